package com.ibm.tspaces;

import java.util.Vector;

/**
 * The server side of one client connection: sends the answers to the client's requests and
 * the events it registered for.
 */
public interface TSResponse {

    /**
     * Sends a response to the client.
     * @param status "OK" or "Exception"
     * @param seqNumber the sequence number of the request (or event registration) answered
     * @param retValue the value returned; for an exception a tuple holding it
     * @return false when the response could not be sent
     */
    boolean sendResponse(String status, Integer seqNumber, SuperTuple retValue);

    /**
     * The IDs of the clients served by this connection.
     */
    Vector getTSpaceClients();
}
