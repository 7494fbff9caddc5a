package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class UserAgentToken extends Token {
	// String parts of the tokens.
    String userAgent = "";

	/**
    * Constructor used by User-Agent.
    *
    * @param line  the header line
    * @param st    the StringTokenizer
    */  
	UserAgentToken (String line, StringTokenizer st) {
		super(16, "User-Agent", line, st);
		parse();
	}
	/**
	 * Does nothing, so userAgent stays empty until setUserAgent is called; toString then prints an
	 * empty value.
	 */
	void parse() {}

    void setUserAgent(String newUserAgent) {
		userAgent = newUserAgent;
	}

    /** 
	 * Return useragent string 
	 */
	String getUserAgent () {
		return userAgent;
    }
  
	public String toString() {
		return getTokenString() + ": " + userAgent;

    }
}
