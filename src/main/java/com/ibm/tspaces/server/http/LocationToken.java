/*
 * Marks a Location header; parse reads nothing from the line, so location stays empty until
 * setLocation assigns it, and toString prints that.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class LocationToken extends Token {
	
	String  location = "";
	
	LocationToken( String  line, StringTokenizer st ) {
		super( LOCATION, LOCATIONString, line, st );
		parse();
	}
	
	void parse() {
	}
	
	void setLocation( String location ) {
		this.location = location;
	}
	
	String getLocation() { return location; }

	public String toString() {
		return getTokenString() + ": " + location;
	}
};
