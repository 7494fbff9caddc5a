package com.ibm.tspaces.server.http;

/**
 * The URIReqProcessor that implements this interface are 
 * expected to provide a name and a status description
 * that can be shown on a status page.
 */

public interface URIReqProcessorWithStatus extends URIReqProcessor {
	/**
	 * The name associated with a URIReqProcessor as given at
	 * configuration time.
	 * @return the name
	 */
	public String getName();
	/**
	 * The status describing the URIReqProcessor
	 * @return a description of the status
	 */
	public String getStatus();
}
