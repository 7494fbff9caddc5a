package com.ibm.tspaces.server.http;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * Representation of the HTTP Message: a method token,
 *	the header fields and an optional entity body.
 */
public class HTTPMessage {
	
	protected Vector headerFields = new Vector();
	protected long contentLength = 0L;
	protected MethodToken methodToken = null;
	protected EntityBodyToken body = null;
	protected String credential = null;
	boolean error = false;
	
	/** 
	 * Add a header field to this Message.
	 *
	 * @param t The token to be added.
	 */
	public void addHeader(Token t) {
		headerFields.addElement(t);
		
		if (t instanceof MethodToken) {
			methodToken = (MethodToken)t;
		} // end if
		
		// Type 4 is assumed to be a ContentLengthToken; any other class using that number would
		// fail this cast.
		if (t.type() == 4) {
			ContentLengthToken tcl = (ContentLengthToken)t;
			contentLength = tcl.getLength();
		} // end if
		
		// Type 2 is assumed to be an AuthorizationToken. The credentials are read now, so later
		// changes to the token do not reach this message.
		if (t.type() == 2) {
			AuthorizationToken at = (AuthorizationToken) t;
			credential = at.getCredentials();
		} // end if
		
		
		return;
	} // end addHeader()

	/**
	 * Get the value for a given header field as a String.
	 *
	 * @param headerName Name of the header desired
	 */
	public String getHeader(String headerName) {
		Enumeration e = headerFields.elements();
		Token headerToken = null;
		String tokenString = null;
		String headerValue = null;
		
		for (int i = 0; i < headerFields.size(); i++) {
		headerToken = (Token) headerFields.elementAt(i);
		tokenString = headerToken.getTokenString();
			if (tokenString.equalsIgnoreCase(headerName)) {
				String line = headerToken.toString();
				StringTokenizer t = new StringTokenizer(line,":\t");
				try {
					headerValue = t.nextToken();
					int start = line.indexOf(headerValue) + headerValue.length();
					headerValue = t.nextToken();
					headerValue = line.substring(line.indexOf(headerValue, start));
				} catch(NoSuchElementException nsee) {
					return null;
				} // end try
				return headerValue;
	 		 } //end if
		} // end for
		return null;
		
	} // end getHeader()
	
	/**
	 * Get the Credential for this HTTPMessage
	 */	
	 public String getCredential() {
	 	return credential;
	 } // end getCredential()
	
	
	/** 
	 * Add a body to this Message.
	 *
	 * @param ebt The body to be added.
	 */
	public void addBody(EntityBodyToken ebt) {
		body = ebt;
		return;
	} // end addBody()

	public EntityBodyToken getBody() {
		return body;
	} // end getBody()

	/**
	 * An error has occurred for the Message being constructed.
	 */
	void errorFound() {
		error = true;
		return;
	} // end errorFound()
	
	/**
	 * @returns the MethodToken field for this Message.
	 */
	public MethodToken getMethodToken() {
		return methodToken;
	} // end getMethodToken()
	
	/**
	 * Always returns null.
	 */
	public Token getToken(int tokenType) {
		return null;
	} // end getToken()
	
	/**
	 * @returns the long representing length of the entity body
	 */
	public long getContentLength () {
		return contentLength;
	} // end getContentLength()
	
	/**
	 * @returns the string representation of this message.
	 */
	public String toString() {
		Token t;
		StringBuffer sb = new StringBuffer();

		if (error == true) {
			sb.append("Error encountered for this message\n");
		} // end if
		
		for (Enumeration e = headerFields.elements(); e.hasMoreElements();) {
			t = (Token)e.nextElement();
			sb.append(t.toString() + "\r\n");		
		} // end for
		
		if (body != null) {
			sb.append("\r\n" + body.toString() + "\r\n");
		} // end if
			
		return sb.toString();
	} // end toString()
	

} // end HTTPMessage
