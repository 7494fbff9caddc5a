package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

/**
 * Generic date token handler. The date format is not checked.
 */
class DateToken extends Token {
	
	/**
	 * Stays empty because parse reads nothing; only setDate fills it.
	 */
	String Date = "";

	/** 
	 * Constructor returns a <code> DateToken </code> instance.
	 * 
	 * @param line The line of text that needs to be parsed and
	 *	converted into the equivalent HTTP Message part.
	 *
	 * @param st The StringTokenizer that contains the line of
	 *	that needs to be parsed and converted.
	 */
	DateToken (String line, StringTokenizer st ) {
		super (6, "Date", line, st);
		parse(); 
	} // end DateToken
	
	/** 
	 * Constructor for date headers with another type and name.
	 */
	DateToken (int Type, String headerName, String line, StringTokenizer st) {
		super (Type, headerName, line, st);
		parse();
	} // end DateToken

	void parse() {
		return;
	} // end parse()
	
	/**
	 * Set the date.
	 *
	 * @param Date The date.
	 */
	void setDate (String Date) {
		this.Date = Date;
		return;
	} // end setDate()
	
	/**
	 * Returns the Date
	 */
	String getDate() {
		return Date;
	} // end getDate()
	
	/**
	 * @returns the string representation of this token suitable
	 *	for including in an HTTP Message.
	 */
	public String toString() {
		return getTokenString() + ": " + Date;
	} // end toString()
	

} // end DateToken
