package com.ibm.tspaces;

/**
 * Raised when the connection between a client and the server fails.
 */
public class TupleSpaceCommunicationException extends TupleSpaceException {

    /**
     * TupleSpace fails the waiting requests and informs the callbacks with this when a connection
     * is lost or closed.
     */
    public TupleSpaceCommunicationException(String msg) {
        super(msg);
    }
}
