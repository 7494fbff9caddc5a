package com.ibm.tspaces.server.http;

public class DefaultURIReqProcessorFactory 
	implements URIReqProcessorFactory {
	
	/**
	 * One instance serves every uri that no other processor takes. It holds no fields, so
	 * sharing it is not a problem.
	 */
	private DefaultURIReqProcessor defaultProcessor =
		new DefaultURIReqProcessor ();
	private URIReqProcessor rootProcessor = null;

	public DefaultURIReqProcessorFactory () {
	} // end DefaultURIReqProcessorFactory()

	/**
	 * The given processor takes every uri that begins with "/".
	 */
	public DefaultURIReqProcessorFactory (URIReqProcessor rootProcessor) {
		this.rootProcessor = rootProcessor;
	} // end DefaultURIReqProcessorFactory()

	public URIReqProcessor getURIReqProcessor (String uri) {
		if (rootProcessor != null && uri.startsWith("/"))
			return rootProcessor;
		return (URIReqProcessor)defaultProcessor;
	} // end getURIReqProcessor()

} // end DefaultURIReqProcessorFactory class
