/*
 * Adds a status text and a name to the request processor contract.
 */
package com.ibm.tspaces.server.http;

public interface HTTPReqProcessorWithStatus extends HTTPReqProcessor {
	
	public String getStatus();
	public String getName();

} // end HTTPReqProcessorWithStatus
