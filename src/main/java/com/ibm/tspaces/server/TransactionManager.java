package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;

import java.util.Hashtable;

/**
 * Keeps the open transactions of the server, one per client ID (a client's
 * connection), numbered in the order they begin.
 */
public class TransactionManager
{
    private int _lastTransID = 0;
    private Hashtable _transactions = new Hashtable();   // clientID -> Integer transID

    /**
     * Begins the transaction of the client; one already open goes on.
     * @return the transaction number
     */
    public synchronized int beginTrans(String clientID)
    {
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
        Integer transID = (clientID == null) ? null : (Integer)_transactions.get(clientID);
        return (transID == null) ? -1 : transID.intValue();
    }

    /**
     * Commits the client's transaction.
     * @return the transaction number, -1 if none was open
     */
    public int commitTrans(String clientID)
    {
        int transID = end(clientID);
        if (transID != -1)
            TSDB.commitTrans(clientID);
        return transID;
    }

    /**
     * Aborts the client's transaction: its changes are undone.
     * @return the transaction number, -1 if none was open
     */
    public int abortTrans(String clientID)
    {
        int transID = end(clientID);
        if (transID != -1)
            TSDB.abortTrans(clientID);
        return transID;
    }

    private synchronized int end(String clientID)
    {
        Integer transID = (Integer)_transactions.remove(clientID);
        return (transID == null) ? -1 : transID.intValue();
    }
}
