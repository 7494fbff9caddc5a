package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Apply this token when an error is encountered.
 */
class ErrorToken extends Token {
	
	/** 
	 * Constructor returns a <code> ErrorToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ErrorToken (String line, StringTokenizer st) {
		super (34, "Error", line, st);
		// Type 34 makes getNextRequest stop reading and mark the whole message as in error.
		isError = true;
		parse(); 
	} // end ErrorToken
	
	/* Capture the line and tokenizer of another Token */
	ErrorToken(Token t) {
		this(t.line, t.st);
	} // end ErrorToken()
	
	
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
	

} // end ErrorToken
