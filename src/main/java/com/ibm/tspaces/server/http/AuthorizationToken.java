package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Represents the Authorization HTTP Message Header Token.
 */
class AuthorizationToken extends Token {
	
	/**
	 * Stays empty because parse reads nothing. HTTPMessage.addHeader copies this value when the
	 * token is added, so it must be set before that.
	 */
	String credentials = "";

	
	/** 
	 * Constructor returns a <code> AuthorizationToken </code> 
	 * instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	AuthorizationToken (String line, StringTokenizer st ) {
		super (2, "Authorization", line, st);
		parse(); 
	} // end AuthorizationToken
	
	/** 
	 * Called by the constructor; nothing is parsed from the line.
	 */
	void parse() {
		return;
	} // end parse()
	
	/**
	 * Set the credentials of the message.
	 *
	 * @param credentials The credentials.
	 */
	void setCredentials (String credentials) {
		this.credentials = credentials;
		return;
	} // end setCredentials()
	
	
	String getCredentials() {
		return credentials;
	} // end getCredentials()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": " + credentials;
	} // end toString()
	

} // end AuthorizationToken
