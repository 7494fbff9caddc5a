package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class ConnectionToken extends Token {
	protected String arg	="";
	
	/** 
	 * Constructor returns a <code> ConnectionToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ConnectionToken (String line, StringTokenizer st ) {
		super (24, "Connection", line, st);
		parse(); 
	} // end ConnectionToken
	
	/**
	 * Only the first remaining token is kept; with none left, arg stays empty.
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

} // end ConnectionToken
