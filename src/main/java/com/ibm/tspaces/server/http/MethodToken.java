/*
 * Parses the rest of a request line after its method word into a URI and an HTTP version; a line
 * with no version becomes a simple GET on HTTP/0.9, whatever its method.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

public class MethodToken extends Token {

	private String requestURI = "";
	private String httpVersion = "HTTP/1.0";
	
	MethodToken( int tokenType, String str, String line, StringTokenizer  st ) {
		super( tokenType, str, line, st );
		parse();
	}
	
	void parse() {
	    
	    if (st.hasMoreTokens() ) {
		requestURI = st.nextToken();
	    }
	    if (st.hasMoreTokens()) {
		String version = st.nextToken();
		// "GET /a HTTP/1.1" stores "HTTP/1.1", HTTP/1.0 keeps the default, and a word not starting
		// with HTTP/ marks the token as an error.
		if (version.equals( "HTTP/1.0")) {
		} else if (version.startsWith("HTTP/")) {
			httpVersion = version;
		} else
			isError = true;
	    } else {
		// It is a "simple-get":
		tokenType = SIMPLEGET;
		httpVersion = "HTTP/0.9";
	    }
	}
	void setURI( String URI ) {
		requestURI = URI;
	}
	
	public String getURI() { return requestURI; }
	
	void setHTTPVersion( String httpVersion ) {
		this.httpVersion = httpVersion;
	}
	
	String getHTTPVersion() { return httpVersion; }
	
	public String toString() {
	    String  retValue = null;

	    // Simple-get lines print without a version.
	    if (tokenType == SIMPLEGET) {
		retValue = getTokenString() + " " + requestURI;
	    }
	    else {
		retValue = getTokenString() + " " + requestURI + " " + httpVersion;
	    }
	    return  retValue;
	}
	
};
