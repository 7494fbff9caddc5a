package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**Represents the HTTP Accept token.
 */
class AcceptToken extends Token {
	
	protected String arg = "";
	
	/** 
	 * Constructor returns a <code> AcceptToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	AcceptToken (String line, StringTokenizer st ) {
		super (26, "Accept", line, st);
		parse(); 
	} // end AcceptToken
	
	/**
	 * Keeps only the first remaining token, so a list of media types keeps just its first entry.
	 * With none left, arg stays empty.
	 */
	void parse() {
		if (st.hasMoreTokens()) {
			arg = st.nextToken();
		} // end if
		return;
	} // end parse()
	
	String getArg() {
		return arg;
	} // end getArg()
	
	public String toString() {
		return getTokenString() + ": " + arg;
	} // end toString()
	

} // end AcceptToken
