/*
 * Contract for handling one HTTP request: write the reply to the writer and return a success flag.
 */
package com.ibm.tspaces.server.http;

import java.io.PrintWriter;
import java.net.InetAddress;

public interface HTTPReqProcessor {
	public boolean process (PrintWriter out, String uri, MethodToken methodToken, HTTPMessage httpMessage, InetAddress clientAddress);

} // end HTTPReqProcessor interface
