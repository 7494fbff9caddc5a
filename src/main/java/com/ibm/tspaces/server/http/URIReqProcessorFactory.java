package com.ibm.tspaces.server.http;

/**
 * URIReqProcessor Factory
 * <p>
 * The Server uses a factory to lookup some URIReqProcessor based on the URI.
 *
 */

public interface URIReqProcessorFactory {
	/**
	 * return a URIReqProcesor based on the URI
	 * 
	 * @param uri  The URI to be used to find a URIReqProcessor
	 * @return URIReqProcessor the URIReqProcessor associated with the given URI
	 */
	public URIReqProcessor getURIReqProcessor(String uri);
}
