package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.ac.AuthChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The socket transport: one thread per client connection.
 * <p>
 * Both sides talk through object streams.  The client logs in as
 * AuthChecker.clientLogin writes it: its user name (String), then the SHA-1
 * key of its password (BigInteger).  Then it sends requests, transport
 * tuples (Integer seq, Tuple cmd, String clientID, Integer flag) with
 * cmd = (String tsName, String command, SuperTuple arg); each runs in its own
 * TSDispatch thread.  Every answer is a tuple (String status, Integer seq,
 * SuperTuple value): status "OK", or "Exception" with value
 * Tuple(TupleSpaceException).  The answer to the login has seq 1 when
 * accepted; a refused login gets seq -1 and the connection is closed.
 * Events registered by a request come back later tagged with its seq.
 */
public class TSIOHandler extends Thread implements TSResponse
{
    private Socket _socket;
    private ObjectInputStream _in;
    private ObjectOutputStream _out;
    private int _connectNumber;
    private int _dispatchThreadNumber = 0;
    private TS _galaxyTS;
    private String _userName;
    private ThreadGroup _dispatchGroup;
    private Vector _tspaceClients = new Vector();

    public TSIOHandler(Socket socket, int connectNumber, TS galaxyTS, ThreadGroup dispatchGroup)
    {
        super("TSIOHandler" + connectNumber);
        _socket = socket;
        _connectNumber = connectNumber;
        _galaxyTS = galaxyTS;
        _dispatchGroup = new ThreadGroup(dispatchGroup, "IO" + connectNumber);
        // a connection left open does not keep a stopped server alive
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            _out = new ObjectOutputStream(_socket.getOutputStream());
            _out.flush();
            _in = new ObjectInputStream(_socket.getInputStream());
            // until the login is checked only its user name and key are read
            _in.setObjectInputFilter(info -> _userName == null ? AuthChecker.LOGIN_FILTER.checkInput(info)
                                                               : ObjectInputFilter.Status.UNDECIDED);
            if (!login())
                return;
            for (;;)
            {
                Tuple transportTuple = (Tuple)_in.readObject();
                Integer seqNumber = (Integer)transportTuple.getField(0).getValue();
                Tuple cmdTuple = (Tuple)transportTuple.getField(1).getValue();
                String clientID = (String)transportTuple.getField(2).getValue() + "." + _connectNumber;
                int flag = ((Integer)transportTuple.getField(3).getValue()).intValue();
                String cmdString = (String)cmdTuple.getField(1).getValue();
                if (Debug.ON) Debug.out("Seq=" + seqNumber + " Tid=" + clientID + " Flg=" + flag + " cmd=" + cmdTuple);

                if (flag == TupleSpace._FIRST_CMD || flag == TupleSpace._STAND_ALONE_CMD)
                {
                    if (TSServer.isShuttingDown())
                    {
                        sendResponse("Exception", seqNumber, new Tuple(new TupleSpaceServerException("Shutdown")));
                        continue;
                    }
                    _tspaceClients.addElement(clientID);
                    // begun in the order of the requests: a later one of the transaction may run first
                    TSServer.getTransMgr().beginTrans(clientID);
                }
                if (cmdString.equals("AbortTrans") || cmdString.equals("CommitTrans"))
                    _tspaceClients.removeElement(clientID);

                new TSDispatch(transportTuple, _connectNumber, _dispatchThreadNumber++,
                               _galaxyTS, this, _userName, _dispatchGroup).start();
            }
        }
        catch (Exception e)
        {
            // the client went away or sent something that is no request
            if (Debug.ON) Debug.out("Connection " + _connectNumber + " ends: " + e);
        }
        finally
        {
            close();
        }
    }

    // reads the user name and password key and answers
    private boolean login()
        throws IOException, TupleSpaceException
    {
        AuthChecker auth = TSServer.getAuthChecker();
        boolean validated;
        // the user name and key are read before the shared checker is locked
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream copy = new ObjectOutputStream(buf);
        try
        {
            copy.writeObject(_in.readObject());
            copy.writeObject(_in.readObject());
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new IOException(cnfe.toString());
        }
        copy.flush();
        ObjectInputStream loginIn = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()));
        synchronized (auth)
        {
            validated = auth.authenticate(loginIn);
            _userName = auth.getUser();
        }
        if (!validated)
        {
            sendResponse("Exception", new Integer(-1),
                         new Tuple(new TupleSpaceServerException("BadPassword", _userName, "*********")));
            return false;
        }
        TSServer.getRef().getClientManager().register(_socket, _userName);
        return sendResponse("OK", new Integer(1), null);
    }

    /**
     * Sends one answer; false if the connection is gone.
     */
    public boolean sendResponse(String status, Integer seqNumber, SuperTuple retValue)
    {
        try
        {
            Tuple response = new Tuple(status, seqNumber);
            response.add(new Field(SuperTuple.class, retValue));
            synchronized (_out)
            {
                _out.writeObject(response);
                _out.flush();
                _out.reset();
            }
            return true;
        }
        catch (Exception e)
        {
            if (Debug.ON) Debug.out("Connection " + _connectNumber + ": response failed " + e);
            return false;
        }
    }

    public Vector getTSpaceClients()
    {
        return _tspaceClients;
    }

    /**
     * Ends the connection: its running requests are marked aborted and
     * interrupted, and its open transactions aborted.
     */
    public void close()
    {
        TSServer.getRef().getClientManager().unregister(_socket);
        try
        {
            _socket.close();
        }
        catch (IOException ioe)
        {
        }
        // the requests still running end without an answer
        Thread[] running = new Thread[_dispatchGroup.activeCount()];
        for (int i = _dispatchGroup.enumerate(running) - 1; i >= 0; i--)
            if (running[i] instanceof TSDispatch)
                ((TSDispatch)running[i]).setAborted();
        _dispatchGroup.interrupt();
        synchronized (_tspaceClients)
        {
            for (Enumeration e = _tspaceClients.elements(); e.hasMoreElements(); )
                TSServer.getTransMgr().abortTrans((String)e.nextElement());
            _tspaceClients.removeAllElements();
        }
    }

    public String toString()
    {
        return "TSIOHandler" + _connectNumber + ": user=" + _userName + " clients=" + _tspaceClients;
    }
}
