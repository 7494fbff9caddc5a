package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Represents the HTTP Content-Length message header type.
 */
public class ContentLengthToken extends Token {
	long   length = 0L;
	
	/** 
	 * Constructor returns a <code> ContentLengthToken </code> 
	 * instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	ContentLengthToken (String line, StringTokenizer st ) {
		super (4, "Content-Length", line, st);
		parse(); 
	} // end ContentLengthToken
	
	/**
	 * Create a ContentLengthToken from a long.
	 *
	 * @param l The Content Length.
	 */
	public ContentLengthToken (long l) { 
		super( 4, "Content-Length", Long.toString(l), 
			null);
		length = l;
	} // end ContentLength Token
			
	
	/** 
	 * Parse the line and set the length field.
	 * Called by the constructor.
	 */
	void parse() {
		String lengthString = null;
		
		length = 0L;
		try {	
			lengthString = st.nextToken();
			length = Long.parseLong(lengthString);
		} catch (NumberFormatException nfe) {
			length = 0L;
			isError = true;
		} // end try
		return;
	} // end parse()
	
	/**
	 * Set the content length of the message.
	 *
	 * @param length Length of the message body.
	 */
	void setLength (long length) {
		this.length = length;
		return;
	} // end setLength()
	
	
	/**
	 * Get the Length of the message body
	 */
	long getLength() {
		return length;
	} 
	 // end getLength()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": " + length;
	} // end toString()

} // end ContentLengthToken
