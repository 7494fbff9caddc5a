package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The store of one tuple space. The handlers call it with the client ID of the calling
 * transaction; a template matches a tuple as SuperTuple.matches says. Changes go to the space's
 * Checkpointer as (op, tuple) records, op "Write" or "Delete", which redo replays. The changes
 * of an open transaction are remembered until it ends: an abort undoes them, a commit lets the
 * other clients see them (the TSDB locks each tuple for the transaction that wrote, removed or
 * saw it, through the TransactionManager).
 */
public abstract class TSDB {

  protected String _tsName;
  protected Checkpointer _checkpointer;

  /** The changes (TSDB, op, tuple) of each open transaction, by client ID. */
  private static Hashtable _changes = new Hashtable();

  protected TSDB(String tsName_, Checkpointer checkpointer_) {
    _tsName = tsName_;
    _checkpointer = checkpointer_;
  }

  /**
   * Makes the database for a space. The ConfigTuple's TSDBTYPE chooses it: "MMDB", the default,
   * and "SmallDB" both get the In-Memory Database.
   * @param checkpointer_ the space's Checkpointer; null keeps the space in memory only.
   */
  public static TSDB makeTSDB(String tsName_, Checkpointer checkpointer_, ConfigTuple ct_) {
    // no checked exception: Checkpointer.rollback calls this outside its try
    try {
      // With no ConfigTuple, or no TSDBTYPE field, the type is null and the default database is
      // used.
      String type = (ct_ == null || !ct_.fieldExists("TSDBTYPE")) ? null
          : (String) ct_.getField("TSDBTYPE").getValue();
      if (type == null || type.equals("MMDB") || type.equals("SmallDB")) {
        return new TSMMDB(tsName_, checkpointer_, ct_);
      }
      // An unknown type reaches the catch below and leaves as an IllegalArgumentException.
      throw new TSDBException("TSDBType", new Object[] {type, tsName_});
    } catch (TupleSpaceException tse) {
      throw new IllegalArgumentException(tse.getMessage());
    }
  }

  /** The first tuple that matches the template, or null. */
  public abstract SuperTuple findTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Removes and returns the first tuple that matches the template, or null. */
  public abstract SuperTuple findAndDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Like findTuple, but waits for a matching tuple to be written. */
  public abstract SuperTuple blockingFindTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Like findAndDeleteTuple, but waits for a matching tuple to be written. */
  public abstract SuperTuple blockingDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Stores the tuple under a new TupleID and returns that ID. */
  public abstract TupleID insertTuple(String clientID_, SuperTuple tuple_) throws TupleSpaceException;

  /** Stores a tuple that already has its TupleID, as a restore does: no log, no waiters. */
  public abstract void insertTuplePlain(String clientID_, SuperTuple tuple_) throws TupleSpaceException;

  /** Replaces the tuple that matches the template (or has its TupleID) by replacer. */
  public abstract TupleID updateTuple(String clientID_, SuperTuple template_, SuperTuple replacer_) throws TupleSpaceException;

  public abstract SuperTuple fetchTupleById(String clientID_, TupleID id_) throws TupleSpaceException;

  public abstract void deleteTupleById(String clientID_, TupleID id_) throws TupleSpaceException;

  /** All tuples that match the template, each as one field of the returned tuple. */
  public abstract Tuple scanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Like scanTuple, and removes the tuples returned. */
  public abstract Tuple consumingScanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  public abstract Tuple scanAllTuple(String clientID_) throws TupleSpaceException;

  public abstract int countTuple(String clientID_, SuperTuple template_) throws TupleSpaceException;

  /** Removes the tuples that match the template and returns how many. */
  public abstract int deleteTuples(String clientID_, SuperTuple template_) throws TupleSpaceException;

  public abstract int deleteAll(String clientID_) throws TupleSpaceException;

  /**
   * Registers for events: argTuple_ is (String "Write" or "Delete", SuperTuple template,
   * Integer seqNumber). Each tuple written or removed later that matches the template is sent
   * to response_ as sendResponse("OK", seqNumber, tuple).
   */
  public abstract void addExternalWaiter(SuperTuple argTuple_, TSResponse response_) throws TupleSpaceException;

  /** argTuple_ is (Integer seqNumber); 0 removes all registrations of response_. */
  public abstract void removeExternalWaiter(SuperTuple argTuple_, TSResponse response_) throws TupleSpaceException;

  /** Ends the blocking finds of the client; they end with LMAbortedOKException. */
  public abstract void removeInternalWaiter(String clientID_) throws TupleSpaceException;

  /**
   * argTuple_ is (String name, keyClass, ConfigTuple options, Boolean rebuild), the key class as
   * the type of field 1 (a formal, as new Tuple(name, keyClass, ...) makes it).
   */
  public abstract Tuple indexCreate(String clientID_, SuperTuple argTuple_) throws TupleSpaceException;

  /** argTuple_ is (String name); returns (name, status). */
  public abstract Tuple indexStatus(String clientID_, SuperTuple argTuple_) throws TupleSpaceException;

  public abstract void indexDestroy(String clientID_, SuperTuple argTuple_) throws TupleSpaceException;

  /** Writes what a restore needs besides the tuples. */
  public abstract void dumpCtlInfo(ObjectOutputStream out_) throws IOException;

  /** Writes each tuple as one object. */
  public abstract void dumpTuples(ObjectOutputStream out_) throws IOException;

  public abstract void readCtlInfo(ObjectInputStream in_) throws IOException, ClassNotFoundException;

  /** Replays one record of the redo log. */
  public abstract void redo(String op_, SuperTuple tuple_) throws TupleSpaceException;

  /** Sets the unique ID that the next new tuple gets. */
  public abstract void setUniqueID(int id_);

  /** Undoes one change, "Write" or "Delete" of the tuple, of an aborted transaction. */
  protected abstract void undo(String op_, SuperTuple tuple_) throws TupleSpaceException;

  /**
   * Remembers a change made in the client's transaction, if one is open.
   * @return false when no transaction is open: the change is seen at once
   */
  protected boolean changed(String clientID_, String op_, SuperTuple tuple_) {
    TransactionManager transMgr = TSServer.getTransMgr();
    // A missing TransactionManager, or a transaction ID of -1, means no transaction is open for
    // the client.
    if (transMgr == null || transMgr.getTransID(clientID_) == -1) {
      return false;
    }
    // Handlers of many clients record changes at once, so the table is locked.
    synchronized (_changes) {
      Vector changes = (Vector) _changes.get(clientID_);
      if (changes == null) {
        _changes.put(clientID_, changes = new Vector());
      }
      // Changes are kept in the order they were made. abortTrans walks them backwards, commitTrans
      // forwards.
      changes.addElement(new Object[] {this, op_, tuple_});
    }
    return true;
  }

  /** A change, "Write" or "Delete" of the tuple, is seen by the other clients: its events go. */
  protected abstract void committed(String op_, SuperTuple tuple_);

  /** The tuples of this space that open transactions have removed: an abort puts them back. */
  protected Vector removedInTransactions() {
    // This scans the open transactions of every client, but keeps only the deletes made in this
    // space.
    Vector removed = new Vector();
    synchronized (_changes) {
      for (Enumeration e = _changes.elements(); e.hasMoreElements(); ) {
        for (Enumeration c = ((Vector) e.nextElement()).elements(); c.hasMoreElements(); ) {
          Object[] change = (Object[]) c.nextElement();
          if (change[0] == this && change[1].equals("Delete")) {
            removed.addElement(change[2]);
          }
        }
      }
    }
    return removed;
  }

  /** The client's transaction is committed: its changes stay, and are seen. */
  public static void commitTrans(String clientID_) {
    // The list is taken out before its changes are committed. A client that changed nothing has no
    // list, and nothing happens.
    Vector changes = (Vector) _changes.remove(clientID_);
    for (int i = 0; changes != null && i < changes.size(); i++) {
      Object[] change = (Object[]) changes.elementAt(i);
      ((TSDB) change[0]).committed((String) change[1], (SuperTuple) change[2]);
    }
  }

  /**
   * The client's transaction is aborted: its changes are undone, the last first; until then the
   * tuples it removed stay among removedInTransactions.
   */
  public static void abortTrans(String clientID_) {
    // The list is read with get, not remove, so its deleted tuples stay visible to
    // removedInTransactions until they are put back.
    Vector changes = (Vector) _changes.get(clientID_);
    for (int i = (changes == null) ? -1 : changes.size() - 1; i >= 0; i--) {
      Object[] change = (Object[]) changes.elementAt(i);
      // If one undo fails, it is logged and the earlier changes are still undone.
      try {
        ((TSDB) change[0]).undo((String) change[1], (SuperTuple) change[2]);
      } catch (TupleSpaceException tse) {
        Debug.out(tse);
      }
    }
    // The list is dropped only after every change has been undone.
    _changes.remove(clientID_);
  }

  /**
   * Dumps the space through its Checkpointer; without one there is nothing to do. No change can
   * come between the dump and the new redo log: the changes of TSMMDB lock the database too.
   */
  public synchronized void checkpoint() throws TupleSpaceException {
    // A space kept in memory only has no Checkpointer and is never dumped.
    if (_checkpointer != null) {
      _checkpointer.checkpoint(this);
    }
  }

  /** Appends an (op, tuple) record to the redo log. */
  protected void log(String clientID_, String op_, SuperTuple tuple_) throws TupleSpaceException {
    if (_checkpointer != null) {
      // The record carries the client's transaction ID, or -1 when no transaction is open.
      _checkpointer.logTransactionOperation(TSServer.getTransMgr().getTransID(clientID_), new Tuple(op_, tuple_), this);
    }
  }
}
