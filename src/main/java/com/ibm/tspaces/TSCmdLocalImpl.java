/*
 * Connects a TupleSpace client to a TSServer in the same JVM without a socket. connect runs the
 * login bytes through the server's AuthChecker and numbers the connection. send then starts one
 * TSDispatch thread per request, in this connection's thread group, and each dispatch answers
 * through sendResponse to the client's answer. The client IDs with a transaction open are tracked
 * so that close can abort them.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TSDispatch;
import com.ibm.tspaces.server.TSServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The path to a TSServer running in the same JVM: the login is checked by the
 * server's AuthChecker, each request runs in a TSDispatch thread of the server,
 * as those of a socket connection do, and its answers come back through
 * sendResponse. Host and port are not used.
 */
public class TSCmdLocalImpl implements TSCmd, TSResponse {

    /**
     * Counts connections across all instances; it is changed only under the class lock in connect.
     */
    private static int _connections = 0;

    private TupleSpace _client;
    private String _userName;
    private int _connectNumber;
    private int _dispatchNumber = 0;
    private ThreadGroup _dispatchGroup;
    private Vector _tspaceClients = new Vector();

    public void connect(String host, int port, String user, String password, TupleSpace client)
            throws TupleSpaceException {
        TSServer server = TSServer.getRef();
        if (server == null || TSServer.isShutdown())
            throw new TupleSpaceCommunicationException("No TSServer runs in this JVM");
        _client = client;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The login is written to a byte buffer in the form a socket client sends and then
            // read back, so the server authenticates it as it would one from a connection.
            new AuthChecker().clientLogin(out, user, password);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            AuthChecker auth = TSServer.getAuthChecker();
            // The server shares one checker, and getUser reads what authenticate just set, so both
            // run under its lock to keep another login from coming between them.
            synchronized (auth) {
                boolean validated = auth.authenticate(in);
                _userName = auth.getUser();
                if (!validated)
                    throw new TupleSpaceServerException("BadPassword", _userName, "*********");
            }
        } catch (IOException e) {
            throw new TupleSpaceCommunicationException(e.toString());
        }
        synchronized (TSCmdLocalImpl.class) {
            _connectNumber = ++_connections;
        }
        // Every dispatch thread of this connection goes in this group, so close can interrupt them
        // together.
        _dispatchGroup = new ThreadGroup("Local" + _connectNumber);
    }

    public void send(Tuple request) throws TupleSpaceException {
        int flag = ((Integer) request.getField(3).getValue()).intValue();
        // The connection number is appended to make the ID unique per connection: client "c" on
        // connection 3 becomes "c.3".
        String clientID = request.getField(2).getValue() + "." + _connectNumber;
        String cmdString = (String) ((Tuple) request.getField(1).getValue()).getField(1).getValue();
        // The first command of a transaction, or a stand-alone command, records the client;
        // CommitTrans or AbortTrans removes it. The list therefore holds the clients whose
        // transaction may still be open.
        if (flag == TupleSpace._FIRST_CMD || flag == TupleSpace._STAND_ALONE_CMD)
            _tspaceClients.addElement(clientID);
        if (cmdString.equals("AbortTrans") || cmdString.equals("CommitTrans"))
            _tspaceClients.removeElement(clientID);
        new TSDispatch(request, _connectNumber, _dispatchNumber++, TSServer.getRef().galaxy(), this,
                       _userName, _dispatchGroup).start();
    }

    public boolean sendResponse(String status, Integer seqNumber, SuperTuple retValue) {
        _client.answer(status, seqNumber.intValue(), retValue);
        return true;
    }

    public Vector getTSpaceClients() {
        return _tspaceClients;
    }

    /** Ends the requests still running and aborts the open transactions. */
    public void close() {
        // Running dispatches are interrupted first; then each recorded client's transaction is
        // aborted under the vector's lock.
        _dispatchGroup.interrupt();
        synchronized (_tspaceClients) {
            for (Enumeration e = _tspaceClients.elements(); e.hasMoreElements(); )
                TSServer.getTransMgr().abortTrans((String) e.nextElement());
            _tspaceClients.removeAllElements();
        }
    }
}
