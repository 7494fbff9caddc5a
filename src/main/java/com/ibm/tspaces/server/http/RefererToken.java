/*
 * Marks a Referer header; parse leaves the line unread, so referer stays empty unless setReferer
 * assigns it, and toString prints that value.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class RefererToken extends Token {
	
	String  referer = "";
	
	RefererToken( String line, StringTokenizer st ) {
		super( REFERER, REFERERString, line, st );
		parse();
	}
	
	void parse() {
	}
	
	void setReferer( String referer ) {
		this.referer = referer;
	}
	
	String getReferer() { return referer; }
	
	public String toString() {
		return getTokenString() + ": " + referer;
	}
};
