/*
 * Gives back one shared default processor for every URI; it is built once in the constructor and
 * the URI argument is never consulted.
 */
package com.ibm.tspaces.server.http;

public class DefaultURIHandler implements URIHandler {
	
	private DefaultHTTPReqProcessor defaultProcessor;
	
	public DefaultURIHandler() {
		super();
		defaultProcessor = new DefaultHTTPReqProcessor();
		return;
	} // end DefaultURIHandler
	
	public HTTPReqProcessor getHTTPReqProcessor(String uri) {
			return (HTTPReqProcessor)defaultProcessor;
	} // end getHTTPReqProcessor()

} // end DefaultURIHandler class
