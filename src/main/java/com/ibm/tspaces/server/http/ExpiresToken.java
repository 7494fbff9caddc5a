package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class ExpiresToken extends DateToken {
	
	/** 
	 * Constructor returns a <code> ExpiresToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ExpiresToken (String line, StringTokenizer st ) {
		super (7, "Expires", line, st);
		parse(); 
	} // end ExpiresToken
	
	/**
	 * DateToken's constructor already calls parse, which dispatches here, so it runs twice. Being
	 * empty, that has no effect.
	 */
	void parse() {
		return;
	} // end parse()

} // end ExpiresToken
