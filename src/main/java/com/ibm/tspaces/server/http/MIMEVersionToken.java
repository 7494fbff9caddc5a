/*
 * Marks a MIME-Version header; parse reads nothing from the line, so version stays empty until
 * setVersion assigns it, as getversion and toString show.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class MIMEVersionToken extends Token {
	
	String version = "";
	
	MIMEVersionToken( String line, StringTokenizer  st ) {
		super( MIMEVERSION, MIMEVERSIONString, line, st );
		parse();
	}
	
	void parse() {
	}
	
	void setVersion( String version ) {
		this.version = version;
	}
	
	String getversion() { return version; }
	public String toString() {
		return getTokenString() + ": " + version;
	}
};
