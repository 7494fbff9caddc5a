package com.ibm.tspaces.server.http;

/**
 * A URIHandler has the ability to retrieve the HTTP Message Processor for a given URI
 * The Server enables the use of different URIHandlers 
 *
 * @see Server
 *
 */

public interface URIHandler {
	/**
	 * Returns the processor that should handle the given request URI.
	 */
	public HTTPReqProcessor getHTTPReqProcessor (String URI);

}
