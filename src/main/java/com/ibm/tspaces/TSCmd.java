package com.ibm.tspaces;

/**
 * How a TupleSpace reaches its server; TupleSpace.setTSCmdImpl names the class to use.
 * TSCmdSocketImpl, the default, speaks the socket protocol of the server's TSIOHandler;
 * TSCmdLocalImpl calls a TSServer running in the same JVM. Each answer of the server, and each
 * event, is handed to the client's answer(status, seq, value); a connection that dies is told
 * with the client's connectionLost().
 */
public interface TSCmd {

    /** Logs in to the server as user; an unknown user or a wrong password is refused. */
    void connect(String host, int port, String user, String password, TupleSpace client)
            throws TupleSpaceException;

    /** Sends a transport tuple (Integer seq, Tuple (tsName, command, arg), String clientID, Integer flag). */
    void send(Tuple request) throws TupleSpaceException;

    /** Ends the connection; the client is not told. */
    void close();
}
