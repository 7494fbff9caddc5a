/*
 * Returns the same single default processor instance for any URI; that instance is created once,
 * when the factory is constructed.
 */
package com.ibm.tspaces.server.http;

public class DefaultURIReqProcessorFactory 
	implements URIReqProcessorFactory {
	
	private DefaultURIReqProcessor defaultProcessor =
		new DefaultURIReqProcessor ();

	public URIReqProcessor getURIReqProcessor (String uri) {
		return (URIReqProcessor)defaultProcessor;
	} // end getURIReqProcessor()

} // end DefaultURIReqProcessorFactory class
