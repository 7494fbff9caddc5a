/*
 * Marks a line whose first word is HTTP; parse reads nothing, so toString gives "HTTP/ 000 " from
 * the empty version, the default code and the empty reason phrase.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class StatusToken extends Token {

    	protected String version = "";
    	protected String statusCode = "000";
    	protected String reasonPhrase = "";

		StatusToken( String line, StringTokenizer st ) {
		super( STATUS, STATUSString, line, st );
		parse();
	}
	
	void parse() {
	}
	
	String getVersion() { return version; }

	String getStatusCode() { return statusCode; }
	String getReasonPhrase() { return reasonPhrase; }
	
	public String toString() {
		return getTokenString() + "/" + 
			version + " " +statusCode + " " + reasonPhrase;
	}
};
