package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class WWWAuthenticateToken extends Token {

	String        challenge            = "";
	
	/**
    * Constructor used by WWW-Authenticate.
    *
    * @param line  the header line
    * @param st    the StringTokenizer
    */  
	WWWAuthenticateToken (String line, StringTokenizer st) {
		super(17, "WWW-Authenticate", line, st);
		parse();
	}
    /**
     * Does nothing, so challenge stays empty until setchallenge is called; toString then prints an
     * empty value.
     */
    void parse () {}

    void setchallenge(String newchallengee) {
		challenge = newchallengee;
	}

    String getChallenge() {
		return challenge;
	}
  
	public String toString() {
		return getTokenString() + ": " + challenge;
    }
}
