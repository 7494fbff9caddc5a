package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

/**
 * URIReqProcessor interface
 * 
 * <p>
 * The process methods are responsible for handling the request
 * for the given URI and writing the response.
 *
 */

public interface URIReqProcessor {
	/**
	 * This method is invoked by Server on GET request.
	 *
	 * @param request_out  The stream to write the response to.
	 * @param URI  The file requested by the user
	 * @param headers  The headers specified in the user's request.
	 * @param clientIP  The clientIP address
	 *
	 * @return boolean
	 * true - the server should send the response back to the client and
	 *        close the request
	 * false - the server should do nothing. This normally happens in
	 *         a response to an HTTP Authentication requirement.
	 */

	public boolean processGET (PrintStream request_out, 
		String URI, HTTPMessage headers, InetAddress clientIP);
	/**
	 * This method is invoked by Server on POST request.
	 *
	 * @param request_out  The stream to write the response to.
	 * @param URI  The file requested by the user
	 * @param headers  The headers specified in the user's request and any
	 *                 headers that may be inserted by the Server.
	 * @param clientIP  The clientIP address
	 *
	 * @return boolean
	 * true - the server should send the response back to the client and
	 *        close the request
	 * false - the server should do nothing. This normally happens in
	 *         a response to an HTTP Authentication requirement.
	 */
	public boolean processPOST (PrintStream request_out, 
		String URI, HTTPMessage headers, InetAddress clientIP);

	/**
	 * This method is invoked by Server on HEAD request.
	 *
	 * @param request_out  The stream to write the response to.
	 * @param URI  The file requested by the user
	 * @param headers  The headers specified in the user's request.
	 * @param clientIP  The clientIP address
	 *
	 * @return boolean
	 * true - the server should send the response back to the client and
	 *        close the request
	 * false - the server should do nothing. This normally happens in
	 *         a response to an HTTP Authentication requirement.
	 */
	public boolean processHEAD (PrintStream request_out, 
		String URI, HTTPMessage headers, InetAddress clientIP);

	/**
	 * This method is invoked by Server on "other" request types.
	 *
	 * @param request_out  The stream to write the response to.
	 * @param URI  The file requested by the user
	 * @param headers  The headers specified in the user's request.
	 * @param clientIP  The clientIP address
	 *
	 * @return boolean
	 * true - the server should send the response back to the client and
	 *        close the request
	 * false - the server should do nothing. This normally happens in
	 *         a response to an HTTP Authentication requirement.
	 */

	public boolean processOther (PrintStream request_out, 
		String URI, HTTPMessage headers, InetAddress clientIP);
}
