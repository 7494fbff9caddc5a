/*
 * Marks a Server header; parse leaves the line unread, so server stays empty unless setServer
 * assigns it, and toString prints it.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class ServerToken extends Token {
	
	String server = "";

	ServerToken( String line, StringTokenizer  st ) {
		super( SERVER, SERVERString, line, st );
		parse();
	}
	
	void parse() {
	}
	void setServer( String server ) { this.server = server; }
	
	String getServer() { return server; }

	public String toString() {
		return getTokenString() + ": " + server;
	}
};
