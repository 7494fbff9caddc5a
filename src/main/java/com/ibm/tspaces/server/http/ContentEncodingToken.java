package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class ContentEncodingToken extends Token {
	
	/**
	 * Stays empty because parse reads nothing from the line. Only setEncoding fills it, so until
	 * then toString gives the header name and a colon.
	 */
	String encoding = "";

	/** 
	 * Constructor returns a <code> ContentEncodingToken </code> 
	 * instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ContentEncodingToken (String line, StringTokenizer st ) {
		super (3, "Content-Encoding", line, st);
		parse(); 
	} // end ContentEncodingToken
	
	/** 
	 * Called by the constructor; nothing is parsed from the line.
	 */
	void parse() {
		return;
	} // end parse()
	
	/**
	 * Set the encoding method to the one given as an argument.
	 *
	 * @param encoding The encoding method of the message.
	 */
	void setEncoding (String encoding) {
		this.encoding = encoding;
		return;
	} // end setEncoding()
	
	
	/**
	 * Returns the encoding method as a String.
	 */
	String getEncoding() {
		return encoding;
	} // end getEncoding()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": " + encoding;
	} // end toString()
	

} // end ContentEncodingToken
