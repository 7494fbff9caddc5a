package com.ibm.tspaces.server.http;

/**
 * Checked exception that carries only a message.
 */
public class HTTPProtocolException extends Exception {
	
	public HTTPProtocolException (String str) {
		super(str);
	} // end HTTPProtocolException
	
} // end HTTPProtocolException
