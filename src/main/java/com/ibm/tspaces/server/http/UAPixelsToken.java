package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class UAPixelsToken extends Token {

	protected String        pixels            = "";
	
	/**
    * Constructor used by UA-pixels.
    *
    * @param line  the header line
    * @param st    the StringTokenizer
    */  
	UAPixelsToken (String line, StringTokenizer st) {
		super(29, "UA-pixels", line, st);
		parse();
	}
    /**
     * Reads only the next token after the header name, so a value with spaces keeps just its first
     * word; with no token pixels stays empty.
     */
    void parse () {
        if (st.hasMoreTokens()) {
            pixels = st.nextToken();		
        }
	}

    String getPixels() {
		return pixels;
	}
  
	public String toString() {
		return getTokenString() + ": " + pixels;
    }
}
