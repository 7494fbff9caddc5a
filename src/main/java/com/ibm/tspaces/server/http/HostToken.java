/*
 * Keeps the first word after the Host name as its argument, or empty if none; colons split words,
 * so "Host: a:80" keeps "a".
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class HostToken extends Token {
    
    protected  String  arg = "";
    
    HostToken (String line, StringTokenizer  st) {
	super (HOST, HOSTString, line, st);
	parse();
    }
    
    void parse() {
	if (st.hasMoreTokens()) {
	    arg = st.nextToken();
	}
    }
    
    String getArg() { return arg; }
    
    public String toString() {
	return getTokenString() + ": " + arg;
    }
};
