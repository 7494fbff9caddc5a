/*
 * Serves one client request on its own thread. The request tuple is unpacked, and the command is
 * run either against the transaction manager or through the galaxy space. The result, or a wrapped
 * exception, is then sent back through the communicator. Transactions are keyed by the client ID
 * suffixed with the connection number; they are begun on the first or stand-alone command and
 * committed after a stand-alone one. Another thread may call setAborted, in which case run aborts
 * the transaction and drops the client instead of replying. The paths that abort after a failure,
 * or commit a stand-alone command, also remove the client ID from the communicator's shared client
 * list under that list's lock.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedOKException;

import java.io.Serializable;
import java.util.Vector;

public class TSDispatch extends Thread implements Serializable
{
    protected TS _galaxyTS = null;
    private Integer _seqNumber = null;
    private SuperTuple _requestTuple;
    private TSResponse _communicator;
    /**
     * Appended to the client ID, so requests with different connection numbers use different
     * transaction keys.
     */
    private int _commNum;
    private int _clientSeqNum;
    private String _userName;

    // flag to indicate if transaction is aborted by TSIOHandler
    private boolean _aborted = false;

    ///////////////////////////////////////////////////////////////
    // Constructor for the Dispatch thread.
    ///////////////////////////////////////////////////////////////
    public TSDispatch(SuperTuple requestTuple_, 
                                       int commNum_, 
                                       int myNum_, 
                                       TS galaxyTS_, 
                                       TSResponse communicator_, 
                                       String userName_, 
                                       ThreadGroup dispatchGroup_)
    {
        // The thread joins the given group and is named from the connection and sequence numbers;
        // for example, commNum 3 and myNum 12 give "TSDispatch(3:12) ".
        super(dispatchGroup_, 
                  "TSDispatch(" + 
                  (String.valueOf(commNum_)) + 
                  ":" + String.valueOf(myNum_) + ") ");
        _userName = userName_;
        _communicator = communicator_;
        _requestTuple = requestTuple_;
        _galaxyTS = galaxyTS_;
        _commNum = commNum_;
        _clientSeqNum = myNum_;
    }

    /////////////////////////////////////////////////////////////////////////
    // run is the "business logic" of the thread: it processes the request
    // tuple and sends the response back to the client.
    /////////////////////////////////////////////////////////////////////////
    public
    void run()
    {
        // status and retValue start as an exception with no tuple. flag, clientID and cmdString
        // stay null if unpacking fails, and the checks after the try depend on that.
        String status = "Exception";
        SuperTuple retValue = null;
        boolean aborted = false;
        Integer seqNumber = null;
        Tuple cmdTuple = null;
        String clientID = null;
        Integer flag = null;
        String cmdString = null;

        try
        {
            // Pull off fields from request tuple
            seqNumber = (Integer)_requestTuple.getField(0).getValue();
            // Request layout: field 0 is the Integer sequence number, 1 the command tuple, 2 the
            // client ID string and 3 the Integer command flag. The command tuple carries the
            // command name in its field 1.
            cmdTuple = (Tuple)_requestTuple.getField(1).getValue();
            clientID = (String)_requestTuple.getField(2).getValue();
            // For example, client ID "c1" on connection 3 becomes "c1.3", the key used for every
            // transaction manager call below.
            clientID += ("." + _commNum);
            flag = (Integer)_requestTuple.getField(3).getValue();
            cmdString = (String)cmdTuple.getField(1).getValue();

            // A later command of a multi-command transaction neither begins nor commits here; it
            // uses the transaction begun by its first command.
            if (flag.intValue() == TupleSpace._FIRST_CMD || flag.intValue() == TupleSpace._STAND_ALONE_CMD)
            {
                // Begin a transaction in the TransactionManager
                if (Debug.ON) Debug.out(2, "TSDispatch: Begin transaction");

                TransactionManager transMgr = TSServer.getTransMgr();
                transMgr.beginTrans(clientID);
            }

            if (cmdString.equals("AbortTrans"))
            {
                // Abort a transaction in the TransactionManager
                if (Debug.ON) Debug.out(2, "TSDispatch: Abort transaction");
                TransactionManager transMgr = TSServer.getTransMgr();
                int transID = transMgr.abortTrans(clientID);

                // A -1 from abortTrans is only logged; the client still gets status OK with -1 as
                // the returned ID.
                if (transID == -1)
                {
                    Debug.out("Abort command from client failed. Probably already aborted");
                }

                Integer intObj = new Integer(transID);
                retValue = new Tuple();
                retValue.add(new Field(intObj.getClass(), intObj));
                status = "OK";
            }
            else if (cmdString.equals("CommitTrans"))
            {
                // Commit a transaction in the TransactionManager
                if (Debug.ON) Debug.out(2, "TSDispatch: Commit transaction");
                TransactionManager transMgr = TSServer.getTransMgr();
                int transID = transMgr.commitTrans(clientID);

                Integer intObj = new Integer(transID);
                retValue = new Tuple();
                retValue.add(new Field(intObj.getClass(), intObj));
                status = "OK";
            }
            else // Process the command straight from the "galaxy"
            {
                // Any other command is handed to the galaxy space together with the suffixed
                // client ID, the same key the transaction manager uses.
                retValue = _galaxyTS.command("ProcessCommand", cmdTuple, clientID, _communicator, _userName);
                status = "OK";
            }
        }
        catch (LMAbortedOKException lmae)
        {
            // end the thread without sending a response
            if (Debug.ON) Debug.out("TSDispatch: LMAbortedOK thread ending");

            // No response, commit or client-list removal happens on this path.
            return;
        }
        catch (TupleSpaceException e1)
        {
            if (Debug.ON) Debug.out("Exception processing command. ", e1);
            status = "Exception";

            try
            {
                // Subclasses are replaced by a plain TupleSpaceException whose message begins with
                // the subclass name. For example, a TSException with message "x" becomes
                // "com.ibm.tspaces.server.TSException: x".
                if (e1.getClass() != TupleSpaceException.class)
                {
                    e1 = new TupleSpaceException(e1.getClass().getName() + ": " + e1.getMessage());
                }

                // If building the reply tuple fails, retValue keeps its earlier value and status
                // stays Exception.
                retValue = new Tuple(e1);
            }
            catch (TupleSpaceException e)
            {
                Debug.out("TSDispatch problem", e);
            }
        }
        catch (OutOfMemoryError e)
        {
            Debug.out(0, "Server: out of memory\n" + "Trying to run garbage collector...");

            try
            {
                // Collection is attempted so the small allocations below can succeed; a
                // SecurityException is logged and otherwise ignored.
                System.gc();
            }
            catch (SecurityException se)
            {
                Debug.out(0, "Cannot run collector due to security problem");
            }

            Debug.out(0, "Done running garbage collector");
            status = "Exception";

            try
            {
                // try to get some memory to send back exception
                TupleSpaceException e1 = new TupleSpaceException(e.getClass().getName() + ": " + e.getMessage());

                retValue = new Tuple(e1);
            }
            catch (OutOfMemoryError ee)
            {
                ee.printStackTrace();
                Debug.out(0, "fatal error still not enough memory");
                // A second OutOfMemoryError while building the reply ends the whole JVM with
                // status 1.
                System.exit(1);
            }
            catch (TupleSpaceException tse)
            {
                Debug.out("TSDispatch problem", tse);
            }
        }
        catch (Throwable err)
        {
            // Any other error or runtime exception is wrapped the same way, as "ClassName:
            // message".
            Debug.out(0, "TSDispatch.run(): ", err);
            status = "Exception";

            try
            {
                TupleSpaceException e = new TupleSpaceException(err.getClass().getName() + ": " + err.getMessage());

                retValue = new Tuple(e);
            }
            catch (TupleSpaceException tse)
            {
                Debug.out("TSDispatch problem", tse);
            }
        }

        // When the Transaction is aborted by the TSIOHandler
        // the TSIOHandler sets _aborted flag for the thread working on the client's 
        // transaction and it ends up here 
        if (_aborted == true)
        {
            // Reached after any outcome of the try, including a normal one, and sends no response.
            // The client ID is checked under the list lock, so the abort and removal happen only
            // while the ID is still listed.
            Vector clientids = _communicator.getTSpaceClients();

            synchronized (clientids) // lock the Clients array (safe)
            {
                if (clientids.contains(clientID))   // if it does not contain it, it was aborted
                {
                    Debug.out("Transation " + clientID + " was aborted by TSIOHandler");

                    TransactionManager transMgr = TSServer.getTransMgr();
                    transMgr.abortTrans(clientID);
                    clientids.removeElement(clientID);
                }
            }

            return;
        }

        // If we were running a stand alone operation ...
        if (flag != null && flag.intValue() == TupleSpace._STAND_ALONE_CMD)
        {
            // Commit the transaction we had been working with
            if (Debug.ON) Debug.out(2, "TSDispatch: Commit transaction " + clientID);
            // flag is null when unpacking failed, so no commit is attempted then. Otherwise a
            // stand-alone command is committed even when it produced an exception reply.
            TransactionManager transMgr = TSServer.getTransMgr();
            transMgr.commitTrans(clientID);

            // remove this clientID from the communicator's client list
            Vector clientids = _communicator.getTSpaceClients();

            synchronized (clientids) // lock the Clients array (safe)
            {
                clientids.removeElement(clientID);
            }
        }

        if (Debug.ON) Debug.out(2, "TS Dispatch: send response for " + clientID);

        // The failed-send abort applies only to a command inside a multi-command transaction. A
        // stand-alone command is already committed above, and AbortTrans and CommitTrans have
        // already ended their transaction. A null flag or cmdString also skips it; sendResponse
        // has still been called first, because && evaluates left to right.
        if (!_communicator.sendResponse(status, seqNumber, retValue) && flag != null && cmdString != null && flag.intValue() != TupleSpace._STAND_ALONE_CMD && cmdString.equals("AbortTrans") == false && cmdString.equals("CommitTrans") == false)
        {
            // If the response fails, then we need to abort the current transaction
            Debug.out(0, "TSDispatch: Response failed so abort transaction " + clientID);
            TransactionManager transMgr = TSServer.getTransMgr();
            transMgr.abortTrans(clientID);

            // remove this clientID from the communicator's client list
            Vector clientids = _communicator.getTSpaceClients();

            synchronized (clientids) // lock the Clients array (safe)
            {
                clientids.removeElement(clientID);
            }
        }
    }

    ////////////////////////////////////////////////////////
    // sets the aborted flag
    ////////////////////////////////////////////////////////
    public void setAborted()
    {
        // Called from another thread. run checks the flag only once, after the command finishes,
        // so this does not stop a command in progress.
        _aborted = true;
    }

    ////////////////////////////////////////////////////////
    // Status info for this dispatch thread and its request
    ////////////////////////////////////////////////////////
    public String status()
    {
        // Re-reads the request tuple on each call; the command tuple also supplies the space name
        // in field 0 and the argument tuple in field 2.
        StringBuffer sb = new StringBuffer(200);

        sb.append(getName() + ": ");
        sb.append("User=" + _userName);

        try
        {
            Integer seqNumber = (Integer)_requestTuple.getField(0).getValue();
            Tuple cmdTuple = (Tuple)_requestTuple.getField(1).getValue();
            String clientID = (String)_requestTuple.getField(2).getValue();
            clientID += ("." + _commNum);
            Integer flag = (Integer)_requestTuple.getField(3).getValue();
            String cmdString = (String)cmdTuple.getField(1).getValue();
            String tsName = (String)cmdTuple.getField(0).getValue();
            SuperTuple ArgTuple = (SuperTuple)cmdTuple.getField(2).getValue();
            sb.append(" Req=" + seqNumber + ";" + tsName + ";" + cmdString + ";" + ArgTuple + ";" + clientID + ";" + flag);

        }
        catch (Exception e)
        {
            // A malformed request still yields the thread name and user, followed by an error
            // note.
            Debug.out(e);
            sb.append("Exception while formating status info");
        }

        sb.append("\n");

        return sb.toString();
    }

    ////////////////////////////////////////////////////////
    // toString
    ////////////////////////////////////////////////////////
    public String toString()
    {
        // Gives only the thread name, e.g. "TSDispatch(3:12) : ", without request details.
        StringBuffer sb = new StringBuffer(200);
        sb.append(getName() + ": ");

        return sb.toString();
    }
}
