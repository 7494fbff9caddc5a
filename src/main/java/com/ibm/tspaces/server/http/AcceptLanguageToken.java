package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class AcceptLanguageToken extends Token {
	
	protected String lang = "";
	
	/** 
	 * Constructor returns a <code> AcceptLanguageToken </code> 
	 * instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	AcceptLanguageToken (String line, StringTokenizer st ) {
		super (28, "Accept-Language", line, st);
		parse(); 
	} // end AcceptLanguageToken
	
	/** 
	 * Parse the line and set the language field.
	 * Called by the constructor.
	 */
	void parse() {
		// Only the first remaining token is kept, so a list of languages keeps only its first
		// entry. With nothing left on the line, lang keeps its empty default.
		if (st.hasMoreTokens()) {
			lang = st.nextToken();
		} // end if
		return;
	} // end parse()
	
	/**
	 * 
	 * @returns The language.
	 */
	String getLang() {
		return lang;
	} // end getLang()
	
	public String toString() {
		return getTokenString() + ": " + lang;
	} // end toString()
	

} // end AcceptLanguageToken
