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

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The RMI server handler. It handles authentication and dispatches
 * client commands to TSDispatch.
 */

public class TSRMIHandler extends UnicastRemoteObject implements Serializable,
        TSRMIServer, TSResponse {
    /**
     * Connection number
     */
    protected int _connectNumber;
    /**
     * Dispatch thread counter
     */
    protected int _dispatchThreadNumber = 0;
    /**
     * Galaxy TS reference
     */
    protected transient TS _galaxyTS = null;
    /**
     * Authentication Principle
     */
    private transient Principal _userPrincipal = null;

    /**
     * Debug output in this class goes through Debug.ON and Debug.out; this flag is not read in
     * this class.
     */
    private static boolean _DEBUG = false; // turn on for debugging...

    private static int _RESET = 10;
    /**
     * Response from TSDispatch task (client's request)
     */
    private volatile Object _response;

    /**
     * Responses delivered by each TSDispatch thread of this handler, keyed by that thread
     */
    private final Hashtable _responses = new Hashtable();

    /**
     * Client IDs ("name.connection") registered by a first or stand-alone command. They are
     * removed on AbortTrans, CommitTrans or a command error, and abortTransactions aborts whatever
     * remains.
     */
    Vector _tspaceClients = null;
    /**
     * Set when authentication hits a TupleSpaceServerException, and by the shutdown thread once
     * transactions are aborted.
     */
    boolean _stop = false;

    /**
     * Every TSDispatch thread runs in this group. sendResponse uses membership to tell dispatch
     * threads from other callers, and abortTransactions and status enumerate it.
     */
    ThreadGroup _dispatchGroup = null;

    /**
     * Set by the first shutdown() call; from then on new first or stand-alone commands are
     * rejected.
     */
    boolean _shutdown = false;

    /**
     * Counts every handleCommand call, including rejected and failing ones; reported by status().
     */
    int _transCount = 0;


    /**
     * Ctor
     *
     * @param galaxyTS galaxy TS
     * @throws RemoteException Remote error
     */
    public TSRMIHandler(TS galaxyTS) throws RemoteException {
        _connectNumber = 0;

        _galaxyTS = galaxyTS;
        _tspaceClients = new Vector();
        _dispatchGroup = new ThreadGroup("TSRMIHandler");
    }


    /**
     * Authenticate the client from the AuthChecker
     *
     * @param name     name of client
     * @param password password of client
     * @return the response set by sendResponse
     * @throws RemoteException Remote Error
     */
    public Object authenticateMe(String name, Object password)
            throws RemoteException {
        String userName = null;
        // Starts true so that only a failed check or an exception denies the client.
        boolean validated = true; // unless ...
        try {
            AuthChecker auth = null;
            auth = TSServer.getAuthChecker();

            try {
                validated = auth.authenticate(name, password);
                userName = auth.getUser();


                if (validated) // if credentials check out ok ...
                {
                    // save off principal pointer, to get tspace principle later
                    _userPrincipal = TSServer.getRef().getAclDBase().getPrincipal(userName);

                }
            } catch (TupleSpaceServerException tsse) {
                // A server-side failure during the check both denies this client and marks the
                // handler as stopping.
                Debug.out(0, tsse.getMessage());
                _stop = true;
                validated = false;
            }

            // The BadPassword exception tuple is sent only while _stop is set. Otherwise a failed
            // check reaches the generic Exception response below, whose value is null.
            if (_stop) {
                if (Debug.ON) Debug.out("Shutdown in progress ");

                if (!validated) {
                    if (Debug.ON) Debug.out("Invalid password from user "
                            + userName);

                    TupleSpaceServerException e =
                            new TupleSpaceServerException("BadPassword",
                                    userName, "*********");

                    sendResponse("Exception", new Integer(-1), new Tuple(e));
                    return _response;
                }
            }
        } catch (TupleSpaceException tse) {
            Debug.out(0, "TupleSpaceException for client socket during Authentication", tse);
            validated = false;

        }


        if (validated) {
            sendResponse("OK", new Integer(1), null);
            // sendResponse stores the tuple in _response; this thread is not in the dispatch
            // group, so _responses is not touched.
            return _response;
        } else {
            sendResponse("Exception", new Integer(-1), null);
            return _response;
        }
    }

    /**
     * Handle incoming Tuple from remote client.
     * The command is dispatched to a TSDispatch thread, which delivers
     * its result through sendResponse; this method waits for that result.
     *
     * @param commandTuple Tuple that is a description of what the server will
     *                     handle and return.
     * @return the response set by sendResponse
     * @throws RemoteException Remote error
     */
    public Object handleCommand(Tuple commandTuple)
            throws RemoteException {
        Tuple transportTuple;
        String clientID = null;


        // threaded implementation - each command is dispatched in
        // its own thread (TSDispatch), which returns its response
        // through the sendResponse() method.

        Integer flag = null;
        String user = (_userPrincipal == null) ? null : _userPrincipal.getName();

        boolean awaitingEOF = false;
        boolean closeNeeded = false;
        boolean abortNeeded = false;


        try
        {
                transportTuple = null;

                // the command tuple from the client is the transport level tuple
                transportTuple = commandTuple;

                // A null tuple is only logged; the next getField throws, and the catch below sees
                // clientID still null, so nothing is aborted.
                if (transportTuple == null) {
                    Debug.out(0, "Null parameter");
                }

                _transCount ++;

                // Transport tuple layout: field 0 sequence number, 1 command tuple, 2 client ID, 3
                // command flag.
                Integer seqNumber = (Integer) transportTuple.getField(0).
                        getValue();

                // the cmd field is a tuple
                Tuple cmdTuple = (Tuple) transportTuple.getField(1).getValue();

                String clientID0 = (String) transportTuple.getField(2).getValue();
                // The connection number keeps IDs distinct per handler, e.g. client "abc" on
                // connection 0 becomes "abc.0".
                clientID = clientID0 + "." + _connectNumber;

                flag = (Integer) transportTuple.getField(3).getValue();

                if (Debug.ON) Debug.out("Seq=" + seqNumber + " Tid=" +
                        clientID + " Flg=" +
                        flag + " cmd=" +
                        cmdTuple);

                {

                    String cmdString = (String)cmdTuple.getField(1).getValue();

                    // Only commands that open a unit of work are registered and subject to the
                    // shutdown rejection; follow-on commands of an open transaction still run
                    // during shutdown.
                    if (flag.intValue() == TupleSpace._FIRST_CMD ||
                            flag.intValue() ==
                            TupleSpace._STAND_ALONE_CMD) {
                        if (_shutdown) {
                            Debug.out("Rejected. Shutdown in progress");

                            try {
                                // sleep for sometime to give other threads a chance
                                Thread.sleep(1000);
                                // The rejection carries sequence number -1 rather than the
                                // request's own.
                                Integer sequenceNumber = new Integer(-1);
                                TupleSpaceServerException tsse =

                                        new TupleSpaceServerException("Shutdown");
                                sendResponse("Exception", sequenceNumber,
                                        new Tuple(tsse));
                                return _response;

                            }
                            catch (Exception tse) {
                                Debug.out(tse);
                                // If the sleep is interrupted, the client receives null.
                                return null;
                            }
                        }

                        // Vector allows duplicates, and removeElement drops only the first match.
                        _tspaceClients.addElement(clientID);

                    }

                    // Commit or abort ends the transaction, so the client no longer needs aborting
                    // at shutdown.
                    if (cmdString.equals("AbortTrans")) // client
                    // initiated
                    // abort
                    {
                        _tspaceClients.removeElement(clientID);
                    } else if (cmdString.equals("CommitTrans")) {
                        _tspaceClients.removeElement(clientID);
                    }


                    // yield quickly to the dispatches
                    Thread.yield();

                    _response = null;

                    // One thread per command. Passing this as the TSResponse makes the dispatcher
                    // report back through sendResponse.
                    TSDispatch dispatcher =
                            new TSDispatch(transportTuple, _connectNumber,
                                    _dispatchThreadNumber++, _galaxyTS,
                                    this, user, _dispatchGroup);

                    // The following loop ends only once sendResponse, running on this dispatcher
                    // thread, has stored an entry keyed by it; there is no timeout.
                    dispatcher.start();

                    // simple wait loop until the dispatcher sets the response
                    while (!_responses.containsKey(dispatcher)) {
                    }

                    // Removing the entry returns the dispatcher's own response and keeps the table
                    // from holding finished threads.
                    return _responses.remove(dispatcher);

                }
        } catch (Exception ioe) {

            Debug.out("Connection " + _connectNumber + " " +
                    "IO error in IOClientHandler " + ioe.getMessage());


            // Abort only when field 2 was parsed; earlier failures leave clientID null.
            abortNeeded = (clientID != null);
            closeNeeded = true;

            if (abortNeeded) {
                _tspaceClients.removeElement(clientID);
                TSServer.getTransMgr().abortTrans(clientID);
            }

        }
        // Reached only after an error. It returns whatever _response holds, which may be null or a
        // response set by another caller.
        return _response;
    }

    private synchronized void abortTransactions() {

        // activeCount is an estimate; slots enumerate leaves unfilled stay null and fail the
        // instanceof test.
        int n = _dispatchGroup.activeCount();

        Thread [] list = new Thread[n];
        _dispatchGroup.enumerate(list);

        for (int i=0 ; i < n; i++) {
          if (list[i] instanceof TSDispatch) {
           TSDispatch tsd = (TSDispatch)list[i];

           Debug.out("Interrupt " + tsd.getName());
           // Running dispatch threads are interrupted before their clients' transactions are
           // aborted.
           tsd.interrupt();

          }
        }

        Enumeration e = _tspaceClients.elements();
        int i = 1;
        while (e.hasMoreElements()) {
            String clientID = (String) e.nextElement();
            Debug.out("Abort " + clientID);
          TSServer.getTransMgr().abortTrans(clientID);
        }

        // Clients registered after this point go into the new list.
        _tspaceClients = new Vector();


    }

    /**
     * Two-phase shutdown. The first call only blocks new transactions. A later call interrupts
     * dispatchers and aborts transactions on a separate thread, so the caller does not wait for
     * this handler's monitor.
     */
    public void shutdown() {

        if (!_shutdown) {
            _shutdown = true;
        }
        else {

            Thread inner = new Thread(new Runnable(){
                public void run(){
                abortTransactions();
                _stop = true;
              }// run
            }, "IO" +_connectNumber + "ShutdownThread");
            inner.start();

        }
    }

    /**
     * Callback for asynchronous dispatch response from the TSDispatch thread.
     *
     * @param status    String "OK" or "Exception"
     * @param seqNumber unique sequence number
     * @param retValue  result of command from TSDispatch
     * @return true if the response was set
     */
    public synchronized boolean sendResponse(String status,
                                             Integer seqNumber,
                                             SuperTuple retValue) {
        Field value;
        Tuple response = new Tuple();

        if (Debug.ON) Debug.out("sendResponse: Seq=" + seqNumber +
                            " status=" + status + " Value=" + retValue);

        Debug.out(0, "Status****** " + status + " " + seqNumber );

        // No response is stored on null arguments, so a handleCommand waiting on this thread keeps
        // waiting.
        if (status == null || seqNumber == null) {
            Debug.out(0, "Internal error: null args passed in to sendResponse");
            return false;
        } else {
            try {
                // A null result still yields a two-field response: status, then a SuperTuple-typed
                // field whose value is null.
                if (retValue == null) {
                    // The SuperTuple class is looked up once and cached in superTupleClass.
                    value = new Field(
                            (superTupleClass == null) ?
                                    (superTupleClass = classForName("com.ibm.tspaces.SuperTuple")) :
                                    superTupleClass,
                            null);
                } else {
                    value = new Field(retValue);
                }

                response.add(new Field(status));
                response.add(value); // OK - continue

                // _response is always updated; only dispatch threads are also keyed in _responses,
                // which is what ends a handleCommand wait.
                _response = response;
                if (Thread.currentThread().getThreadGroup() == _dispatchGroup) {
                    _responses.put(Thread.currentThread(), response);
                }

                return true;
            } catch (NullPointerException e) {
                Debug.out(0, "Null pointer Exception  " + '"' +
                        e.getClass().getName() + '"' + " " +
                        " Connection: " + _connectNumber, e);
                // shouldn't get here
                return false;
            } catch (Exception e) {
                Debug.out(0, "Got exception " + '"' +
                        e.getClass().getName() + '"' + " " +
                        " Connection: " + _connectNumber, e);
                return false;
            } catch (Error err) {
                Debug.out(0, "Got error " + '"' +
                        err.getClass().getName() +'"' + err.getMessage()
                        +
                        " Connection: " + _connectNumber);
                Debug.out(err);

                return false;
            }
        }
    }


    /**
     * Sets only _response, so it never ends a handleCommand wait.
     */
    public void setResponse(Tuple response) {
        _response = response;
    }

    /**
     * Hook method for authentication manager
     *
     * @return principle ptr
     */
    public Principal getUserPrincipal() {
        return _userPrincipal;
    }

    public Vector getTSpaceClients() {
        return _tspaceClients;
    }

    public String status() {

                    StringBuffer sb = new StringBuffer(200);
                    sb.append("TSRMIHandler" + _connectNumber + ": " );

                    int n = _dispatchGroup.activeCount();

                    sb.append("Transactions=" + _transCount + "  ");
                    sb.append("Active tasks=" + n + "\n");

                    Thread [] list = new Thread[n];
                    _dispatchGroup.enumerate(list);

                    for (int i=0 ; i < n; i++) {
                      if (list[i] instanceof TSDispatch) {
                       TSDispatch tsd = (TSDispatch)list[i];
                       sb.append(tsd.status() + "\n");
                      }
                     }


                    return sb.toString();
       }


   public String toString() {
              StringBuffer sb = new StringBuffer(200);
              sb.append("TSRMIHandler" + _connectNumber + ": " );

             return sb.toString();
      }

    static Class superTupleClass;

    /**
     * Turns the checked ClassNotFoundException into an Error; in sendResponse it is caught by the
     * Error clause and yields false.
     */
    static Class classForName( String className ) {
        try {
            return Class.forName( className );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
