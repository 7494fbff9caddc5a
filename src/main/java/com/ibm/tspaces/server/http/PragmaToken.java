package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

public class PragmaToken extends Token {
	
	String pragma = "";
	
	public PragmaToken( String line, StringTokenizer  st ) {
		super( PRAGMA, PRAGMAString, line, st );
		parse();
	}
	
	void parse() {
	}
	
	void setPragma( String pragma ) {
		this.pragma = pragma;
	}
	
	String getPragma() { return pragma; }
	
	public String toString() {
		return getTokenString() + ": " + pragma;
	}
};
