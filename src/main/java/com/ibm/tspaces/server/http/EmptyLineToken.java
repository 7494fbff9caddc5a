package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Type 33 marks the blank line that ends the header block. getNextRequest stops reading headers at
 * it, then decides whether to attach a body.
 */
class EmptyLineToken extends Token {
	
	/** 
	 * Constructor returns a <code> EmptyLineToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	EmptyLineToken (String line, StringTokenizer st) {
		super (33, "<empty line>", line, st);
		parse(); 
	} // end EmptyLineToken
	
	/** 
	 * Called by the constructor; nothing is parsed from the line.
	 */
	void parse() {
		return;
	} // end parse()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": \"" + line + "\"";
	} // end toString()
	

} // end EmptyLineToken
