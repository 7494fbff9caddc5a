package com.ibm.tspaces;

/**
 * Implemented by a client that registers for events of a tuple space. The client's event thread
 * calls it once for each event (or exception) that the server sends for the registration.
 */
public interface Callback {

    /**
     * @param eventName the command that caused the event (e.g. "Write", "Delete")
     * @param tsName the space the event came from
     * @param seqNum the sequence number that the registration returned
     * @param tuple the tuple of the event, or a tuple holding the exception
     * @param isException true when tuple holds an exception
     * @return true when the callback wants no more events
     */
    boolean call(String eventName, String tsName, int seqNum, SuperTuple tuple, boolean isException);
}
