/*
 * Connects a TupleSpace client to a server over a socket carrying Java object streams. connect
 * logs in and checks the first reply. After that, send writes requests from any thread, while a
 * daemon event thread reads every reply and event and passes it to the client's answer. The
 * connection ends on close, or when a read fails; a failed read is reported through connectionLost
 * unless close caused it.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The socket path to a server (its TSIOHandler): object streams, the login as
 * AuthChecker.clientLogin writes it, then transport tuples out and answers
 * (status, seq, value) in, read by the connection's event thread.
 */
public class TSCmdSocketImpl implements TSCmd, Runnable {

    private Socket _socket;
    private ObjectOutputStream _out;
    private ObjectInputStream _in;
    private TupleSpace _client;
    /**
     * Volatile because close runs on another thread than run, which reads it to tell a requested
     * close from a lost connection.
     */
    private volatile boolean _closed = false;

    public void connect(String host, int port, String user, String password, TupleSpace client)
            throws TupleSpaceException {
        _client = client;
        try {
            _socket = new Socket(host, port);
            _out = new ObjectOutputStream(_socket.getOutputStream());
            new AuthChecker().clientLogin(_out, user, password);
            // The login is flushed before the ObjectInputStream is made, because that constructor
            // blocks until it reads the server's stream header.
            _out.flush();
            _in = new ObjectInputStream(_socket.getInputStream());
            Tuple response = (Tuple) _in.readObject();
            if (response.getField(0).getValue().equals("Exception")) {
                close();
                // An Exception reply carries a tuple whose first field is the TupleSpaceException,
                // which is rethrown as it stands.
                throw (TupleSpaceException) ((SuperTuple) response.getField(2).getValue()).getField(0).getValue();
            }
        } catch (IOException | ClassNotFoundException e) {
            close();
            throw new TupleSpaceCommunicationException("Cannot reach " + host + ":" + port + ": " + e);
        }
        Thread events = new Thread(this, "TupleSpace events " + host + ":" + port);
        // A daemon thread, so a blocked read does not keep the JVM alive.
        events.setDaemon(true);
        events.start();
    }

    public void send(Tuple request) throws TupleSpaceException {
        try {
            synchronized (_out) {
                _out.writeObject(request);
                _out.flush();
                // Reset after each request so the stream keeps no back-references; a tuple that is
                // changed and sent again is written in full, not as a handle to the copy sent
                // before.
                _out.reset();
            }
        } catch (IOException e) {
            throw new TupleSpaceCommunicationException(e.toString());
        }
    }

    /** The event thread: hands each answer to the client until the connection ends. */
    public void run() {
        try {
            for (;;) {
                Tuple response = (Tuple) _in.readObject();
                _client.answer((String) response.getField(0).getValue(),
                               ((Integer) response.getField(1).getValue()).intValue(),
                               (SuperTuple) response.getField(2).getValue());
            }
        } catch (Exception e) {
            if (!_closed)
                _client.connectionLost();
        }
    }

    public void close() {
        _closed = true;
        try {
            if (_socket != null)
                _socket.close();
        } catch (IOException e) {
        }
    }
}
