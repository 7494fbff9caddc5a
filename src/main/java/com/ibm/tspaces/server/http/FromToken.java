package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class FromToken extends Token {
	
	/**
	 * Stays empty because parse reads nothing; only setAddress fills it.
	 */
	String address = "";
	
	/** 
	 * Constructor returns a <code> FromToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	FromToken (String line, StringTokenizer st ) {
		super (8, "From", line, st);
		parse(); 
	} // end FromToken
	
	/** 
	 * Called by the constructor; nothing is parsed from the line.
	 */
	void parse() {
		return;
	} // end parse()
	
	/**
	 * Set the Address of the Message.
	 *
	 * @param address The address as a String.
	 */
	void setAddress (String address) {
		this.address = address;
		return;
	} // end setAddress()
	
	
	/**
	 * Returns the email address.
	 */
	String getAddress() {
		return address;
	} // end getAddress()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": " + address;
	} // end toString()
	

} // end FromToken
