package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.lock.LockManager;

import java.util.Hashtable;

/**
 * Keeps the open transactions of the server, one per client ID (a client's
 * connection), numbered in the order they begin, and their locks in the
 * LockManager: the commands of a transaction lock the tuples they see, and
 * ending the transaction releases them.
 */
public class TransactionManager
{
    /**
     * The first transaction gets 1, and numbers are never reused.
     */
    private int _lastTransID = 0;
    private Hashtable _transactions = new Hashtable();   // clientID -> Integer transID
    private LockManager _lockManager = new LockManager();

    /**
     * Begins the transaction of the client; one already open goes on.
     * @return the transaction number
     */
    public synchronized int beginTrans(String clientID)
    {
        // A second begin returns the number already open instead of a new one.
        Integer transID = (Integer)_transactions.get(clientID);
        if (transID == null)
        {
            transID = new Integer(++_lastTransID);
            _transactions.put(clientID, transID);
            if (Debug.ON) Debug.out(2, "Begin transaction " + transID + " of " + clientID);
        }
        return transID.intValue();
    }

    /**
     * @return the number of the client's open transaction, -1 if there is none
     */
    public synchronized int getTransID(String clientID)
    {
        // A null ID gives -1 without touching the Hashtable, whose get would throw on a null key.
        Integer transID = (clientID == null) ? null : (Integer)_transactions.get(clientID);
        return (transID == null) ? -1 : transID.intValue();
    }

    /**
     * Locks the resource for the client's open transaction, if it has one. While
     * another transaction holds it the call waits, or with wait false throws
     * LockNotObtainedException. A transaction whose wait would close a cycle
     * (a deadlock) is aborted, and gets LMAbortedException.
     */
    public void lock(String clientID, Object resource, int mode, boolean wait)
        throws LMAbortedException
    {
        int transID = getTransID(clientID);
        if (transID == -1)
            return;
        try
        {
            _lockManager.lock(transID, resource, mode, wait);
        }
        catch (LMAbortedException e)
        {
            // LMAbortedOKException leaves the transaction open; any other abort ends it before
            // rethrowing.
            if (!(e instanceof LMAbortedOKException))
                abortTrans(clientID);
            throw e;
        }
        // ended while it waited: the lock goes with it
        if (getTransID(clientID) != transID)
            _lockManager.unlockAll(transID);
    }

    /**
     * Commits the client's transaction and releases its locks.
     * @return the transaction number, -1 if none was open
     */
    public int commitTrans(String clientID)
    {
        int transID = end(clientID);
        if (transID != -1)
        {
            _lockManager.unlockAll(transID);
            TSDB.commitTrans(clientID);
        }
        return transID;
    }

    /**
     * Aborts the client's transaction: its changes are undone, a request of it
     * that waits for a lock ends, and its locks are released.
     * @return the transaction number, -1 if none was open
     */
    public int abortTrans(String clientID)
    {
        // Removing the entry first means a second commit or abort of the same client gets -1.
        int transID = end(clientID);
        if (transID != -1)
        {
            // The changes are undone while the locks are still held, so no other transaction sees
            // them before the undo.
            TSDB.abortTrans(clientID);
            _lockManager.abort(transID);
        }
        return transID;
    }

    private synchronized int end(String clientID)
    {
        Integer transID = (Integer)_transactions.remove(clientID);
        return (transID == null) ? -1 : transID.intValue();
    }
}
