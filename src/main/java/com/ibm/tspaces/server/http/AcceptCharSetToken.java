package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class AcceptCharSetToken extends Token {
	
	protected String charSet = "";
	
	/** 
	 * Constructor returns a <code> AcceptCharSetToken </code> 
	 * instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	AcceptCharSetToken (String line, StringTokenizer st ) {
		super (27, "Accept-Charset", line, st);
		parse(); 
	} // end AcceptCharSetToken
	
	/**
	 * Takes only the next token from st, so a list of charsets keeps just its first entry. With no
	 * tokens left, charSet stays empty rather than null.
	 */
	void parse() {
		if (st.hasMoreTokens()) {
			charSet = st.nextToken();
		} // end if
		return;
	} // end parse()
	
	String getCharSet() {
		return charSet;
	} // end getCharSet()
	
	public String toString() {
		return getTokenString() + ": " + charSet;
	} // end toString()
	

} // end AcceptCharSetToken
