package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.lock.LockNotObtainedException;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The In-Memory Database: tuples are kept in Partitions, found through their TupleID, and
 * indexed by the IndexManager (each named field under its name). A space with the option
 * ResultOrderFIFO keeps the "TimeStamp Index" and gives the oldest matching tuple first.
 * Each tuple that a command writes, removes or finds is locked for the client's transaction
 * (Write, or Read for a find): what a transaction has written or taken is not seen by the
 * others until it ends, their commands wait for it.
 */
public class TSMMDB extends TSDB {

	/** Partitions in use; partition i is _partTable[i]. */
	public int _partCount = 0;
	/**
	 * Starts with room for 8 partitions and doubles when full (8, 16, 32…).
	 */
	public Object[] _partTable = new Object[8];

	private int _tupleCount = 0;
	/** Slots freed by deletes, reused before new ones. */
	private EmptyTupleSlot _emptySlots = null;
	/** Unique ID (Integer) to the MMTupleID of the tuple. */
	private Hashtable _idTable = new Hashtable();
	/**
	 * Unique IDs start at 1 and only grow. The value is saved by dumpCtlInfo and read back by
	 * readCtlInfo.
	 */
	private int _uniqueID = 1;
	private IndexManager _indexManager;
	private boolean _fifo;
	/** The indexCreate arguments (name, Class, ConfigTuple) that a restore repeats. */
	private Vector _indexDefs = new Vector();
	/** Blocked finds, in the order they came. */
	private Vector _waiters = new Vector();
	/** Event registrations. */
	private Vector _events = new Vector();

	public TSMMDB(String tsName_, Checkpointer checkpointer_, ConfigTuple ct_) throws TupleSpaceException {
		super(tsName_, checkpointer_);
		_indexManager = new IndexManager(this);
		// A null ConfigTuple means the space is not FIFO.
		_fifo = (ct_ != null) && ct_.getOptionBoolean("ResultOrderFIFO", false);
		if (_fifo) {
			createIndex("TimeStamp Index", Long.class, null, true);
		}
	}

	public int getNumberOfTuples() {
		return _tupleCount;
	}

	/**
	 * @return the tuple stored at tid_, or null
	 */
	public SuperTuple fetchTuple(MMTupleID tid_) {
		// A partition number past the last one gives null instead of an index error.
		if (tid_._partitionNumber >= _partCount)
			return null;
		return ((Partition) _partTable[tid_._partitionNumber]).fetchTuple(tid_);
	}

	//--------------------------------------------------------------------
	// storage
	//--------------------------------------------------------------------

	private MMTupleID store(SuperTuple tuple_) throws TupleSpaceException {
		MMTupleID tid;
		// The slot freed last is reused first.
		if (_emptySlots != null) {
			tid = new MMTupleID(_emptySlots._thisPart, _emptySlots._thisOffset);
			_emptySlots = _emptySlots._nextEmpty;
		} else {
			// Only the last partition is asked for room; free slots in earlier partitions come
			// from _emptySlots.
			if (_partCount == 0 || !((Partition) _partTable[_partCount - 1]).spaceAvail()) {
				if (_partCount == _partTable.length) {
					Object[] table = new Object[_partCount * 2];
					System.arraycopy(_partTable, 0, table, 0, _partCount);
					_partTable = table;
				}
				_partTable[_partCount] = new Partition(_partCount);
				_partCount++;
			}
			tid = new MMTupleID(_partCount - 1, ((Partition) _partTable[_partCount - 1]).nextAvailable());
		}
		((Partition) _partTable[tid._partitionNumber]).insertTuple(tuple_, tid._offset);
		_tupleCount++;
		try {
			_indexManager.indexTuple(tuple_, tid._partitionNumber, tid._offset);
		} catch (TupleSpaceException e) {
			// a key the index refuses (a duplicate in a unique index, another class): not stored
			unindex(tid, tuple_);
			freeSlot(tid);
			throw e;
		}
		// Registered by unique ID only after every index has taken the tuple.
		_idTable.put(new Integer(tuple_.getTupleID().getUniqueID()), tid);
		return tid;
	}

	/**
	 * Takes out the entries that indexTuple made for a tuple before it refused one of its fields;
	 * in a unique index only when the entry of that key is the tuple's own.
	 */
	private void unindex(MMTupleID tid_, SuperTuple tuple_) {
		for (int i = 0; i < tuple_.numberOfFields(); i++) {
			try {
				Field f = tuple_.getField(i);
				Object index = _indexManager.getIndex(f.getName());
				if (index instanceof TTreeRoot && ((TTreeRoot) index).getKeySpec().isCompatible(f.getType())) {
					TTreeRoot tree = (TTreeRoot) index;
					IndexTupleID id = new IndexTupleID(tid_, i);
					if (!tree._unique || tree.tTreeFind(f.getValue()).equals(id))
						tree.tTreeDelete(id);
				}
			} catch (TupleSpaceException e) {
				// no entry of the tuple there
			}
		}
	}

	private void freeSlot(MMTupleID tid_) {
		((Partition) _partTable[tid_._partitionNumber]).deleteTuple(tid_._offset);
		_tupleCount--;
		// The freed slot goes to the front of the list.
		EmptyTupleSlot slot = new EmptyTupleSlot();
		slot._thisPart = tid_._partitionNumber;
		slot._thisOffset = tid_._offset;
		slot._nextEmpty = _emptySlots;
		_emptySlots = slot;
	}

	/**
	 * Removes a stored tuple: its index entries, its slot, and tells the log; with notify_ the
	 * transaction and the events.
	 */
	private SuperTuple remove(String clientID_, MMTupleID tid_, boolean notify_) throws TupleSpaceException {
		SuperTuple tuple = fetchTuple(tid_);
		_indexManager.deleteTuple(tid_, tuple);
		freeSlot(tid_);
		_idTable.remove(new Integer(tuple.getTupleID().getUniqueID()));
		log(clientID_, "Delete", tuple);
		if (notify_ && !changed(clientID_, "Delete", tuple))
			committed("Delete", tuple);
		return tuple;
	}

	/**
	 * Stores the tuple, locked for the client's transaction. The event registrations and the
	 * blocked finds hear of it when it is seen: at once outside a transaction, else at the commit
	 * (the finds of the same transaction at once). A tuple that an abort puts back (notify_ false)
	 * wakes the blocked finds only.
	 */
	private void add(String clientID_, SuperTuple tuple_, boolean notify_) throws TupleSpaceException {
		store(tuple_);
		// The busy array is dropped: the tuple's ID is new, or in updateTuple already write-locked
		// by this client. A null client, as in undo, has no transaction and locks nothing.
		lock(clientID_, tuple_, LockManager.WRITE, new Object[2]);
		log(clientID_, "Write", tuple_);
		if (!notify_)
			wake(tuple_, null);
		else if (!changed(clientID_, "Write", tuple_))
			committed("Write", tuple_);
		else
			wake(tuple_, clientID_);
	}

	protected synchronized void committed(String op_, SuperTuple tuple_) {
		sendEvents(op_, tuple_);
		// Blocked finds are woken only if the written tuple is still stored, not taken meanwhile.
		if (op_.equals("Write") && lookup(tuple_.getTupleID()) != null)
			wake(tuple_, null);
	}

	/**
	 * The blocked reads that match the tuple get it, the blocked takes look again: all, or with a
	 * client those of its transaction.
	 */
	private void wake(SuperTuple tuple_, String clientID_) {
		TransactionManager transMgr = TSServer.getTransMgr();
		int transID = (clientID_ == null) ? -1 : transMgr.getTransID(clientID_);
		// Iterates over a copy, because answered waiters are removed from _waiters inside the
		// loop.
		for (Enumeration e = ((Vector) _waiters.clone()).elements(); e.hasMoreElements(); ) {
			Waiter w = (Waiter) e.nextElement();
			// transID -1 (no client, or no transaction) wakes every matching waiter.
			if (w._template.matches(tuple_) && (transID == -1 || transMgr.getTransID(w._clientID) == transID)) {
				// Removed before it is answered, so each waiter is answered only once.
				_waiters.removeElement(w);
				w.answer(tuple_);
			}
		}
	}

	/** A command run in the monitor; busy_ gets the lock (resource, Integer mode) it must wait for. */
	private interface Command {
		Object run(Object[] busy_) throws TupleSpaceException;
	}

	/**
	 * Runs the command in the monitor. Where it meets a tuple that another transaction holds, it
	 * waits for that lock out of the monitor (a deadlock ends the transaction there) and runs again.
	 */
	private Object locked(String clientID_, Command command_) throws TupleSpaceException {
		for (;;) {
			Object[] busy = new Object[2];
			Object result;
			// Only the command runs in the monitor. The lock wait below happens outside it, so the
			// holding transaction's commands can still run and end it.
			synchronized (this) {
				result = command_.run(busy);
			}
			if (busy[0] == null)
				return result;
			// Blocks until the lock is granted; the command then runs again and may now succeed. A
			// deadlock aborts the transaction here.
			TSServer.getTransMgr().lock(clientID_, busy[0], ((Integer) busy[1]).intValue(), true);
		}
	}

	/** Locks the tuple for the client's transaction; false, noted in busy_, where another holds it. */
	private boolean lock(String clientID_, SuperTuple tuple_, int mode_, Object[] busy_) throws TupleSpaceException {
		TransactionManager transMgr = TSServer.getTransMgr();
		// The lock resource is the space name plus the unique ID; for example, space "Galaxy" with
		// ID 7 gives "Galaxy/7".
		String resource = _tsName + "/" + tuple_.getTupleID().getUniqueID();
		try {
			// Without a TransactionManager, nothing is locked.
			if (transMgr != null)
				transMgr.lock(clientID_, resource, mode_, false);
			return true;
		} catch (LockNotObtainedException e) {
			// Only the first lock that another transaction holds is recorded.
			if (busy_[0] == null) {
				busy_[0] = resource;
				busy_[1] = new Integer(mode_);
			}
			return false;
		}
	}

	/**
	 * The stored tuples in the order that finds try them: by time stamp in a FIFO space; through
	 * the index of a query's IndexQuery, or of a named actual field of the template, where there
	 * is one; else by slot.
	 */
	private Vector candidates(SuperTuple template_) throws TupleSpaceException {
		Vector tids = new Vector();
		Object timeStamps = _indexManager.getIndex("TimeStamp Index");
		// In a FIFO space, time-stamp order takes precedence over an IndexQuery and over field
		// indexes.
		if (_fifo && timeStamps instanceof TTreeRoot) {
			ScanBlock scan = ((TTreeRoot) timeStamps).openScanBlock(new Range(null, null));
			ResultTuple result;
			while ((result = scan.getNextTuple()) != null)
				tids.addElement(result._tupleID);
			// the index keeps tuples of one time stamp in no order: there the older ID comes first
			Collections.sort(tids, new Comparator() {
				public int compare(Object a_, Object b_) {
					SuperTuple a = fetchTuple((MMTupleID) a_), b = fetchTuple((MMTupleID) b_);
					// For example, equal stamps with IDs 4 and 9 put ID 4 first.
					return (a.getTimeStamp() != b.getTimeStamp()) ? Long.compare(a.getTimeStamp(), b.getTimeStamp())
						: Integer.compare(a.getTupleID().getUniqueID(), b.getTupleID().getUniqueID());
				}
			});
			return tids;
		}
		IndexQuery query = (template_ instanceof Query) ? ((Query) template_).getIndexQuery() : null;
		Object queryIndex = (query == null) ? null : _indexManager.getIndex(query.getIndexName());
		if (queryIndex instanceof TTreeRoot) {
			ScanBlock scan = ((TTreeRoot) queryIndex).openScanBlock(query.getKey());
			ResultTuple result;
			while ((result = scan.getNextTuple()) != null)
				tids.addElement(result._tupleID);
			return tids;
		}
		if (template_ != null) {
			for (int i = 0; i < template_.numberOfFields(); i++) {
				Field f = template_.getField(i);
				Object index = _indexManager.getIndex(f.getName());
				// The first named field that has a value and a compatible index decides the
				// candidates.
				if (f.getValue() != null && index instanceof TTreeRoot
						&& ((TTreeRoot) index).getKeySpec().isCompatible(f.getType()))
					return ((TTreeRoot) index).getAllOccurrences(template_);
			}
		}
		// With no usable index, every occupied slot is tried in partition and slot order.
		for (int p = 0; p < _partCount; p++) {
			Partition part = (Partition) _partTable[p];
			for (int i = 0; i < part._nextFreeIndex; i++) {
				if (!part.slotEmpty(i))
					tids.addElement(new MMTupleID(p, i));
			}
		}
		return tids;
	}

	/**
	 * The tuples matching the template (all for null), at most max_, each locked in mode_ for the
	 * client's transaction; expired ones are removed. Null, with the lock to wait for in busy_,
	 * where fewer are had because another transaction holds a match, or has taken one that its
	 * abort would put back.
	 */
	private Vector matching(String clientID_, SuperTuple template_, int max_, int mode_, Object[] busy_) throws TupleSpaceException {
		Vector found = new Vector();
		Vector expired = new Vector();
		// Stops once max_ tuples are found; later candidates are not checked, not even for expiry.
		for (Enumeration e = candidates(template_).elements(); e.hasMoreElements() && found.size() < max_; ) {
			MMTupleID tid = (MMTupleID) e.nextElement();
			SuperTuple tuple = fetchTuple(tid);
			// Expired tuples are removed after the scan, without events, whether or not they
			// match.
			if (tuple.isExpired())
				expired.addElement(tid);
			else if ((template_ == null || template_.matches(tuple)) && lock(clientID_, tuple, mode_, busy_))
				found.addElement(new MMTupleID(tid._partitionNumber, tid._offset));
		}
		for (Enumeration e = expired.elements(); e.hasMoreElements(); )
			remove(clientID_, (MMTupleID) e.nextElement(), false);
		for (Enumeration e = removedInTransactions().elements(); e.hasMoreElements() && found.size() < max_; ) {
			SuperTuple tuple = (SuperTuple) e.nextElement();
			if (template_ == null || template_.matches(tuple))
				lock(clientID_, tuple, mode_, busy_);
		}
		// With enough tuples found, any busy lock is irrelevant and is cleared so that locked()
		// returns.
		if (found.size() < max_ && busy_[0] != null)
			return null;
		busy_[0] = null;
		return found;
	}

	private Tuple toTuple(Vector tids_, String clientID_, boolean delete_) throws TupleSpaceException {
		Tuple result = new Tuple();
		for (Enumeration e = tids_.elements(); e.hasMoreElements(); ) {
			MMTupleID tid = (MMTupleID) e.nextElement();
			result.add(delete_ ? remove(clientID_, tid, true) : fetchTuple(tid));
		}
		return result;
	}

	private MMTupleID lookup(TupleID id_) {
		return (id_ == null) ? null : (MMTupleID) _idTable.get(new Integer(id_.getUniqueID()));
	}

	//--------------------------------------------------------------------
	// the TSDB commands
	//--------------------------------------------------------------------

	public SuperTuple findTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return (SuperTuple) locked(clientID_, busy -> find(clientID_, template_, false, busy));
	}

	public SuperTuple findAndDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return (SuperTuple) locked(clientID_, busy -> find(clientID_, template_, true, busy));
	}

	private SuperTuple find(String clientID_, SuperTuple template_, boolean take_, Object[] busy_) throws TupleSpaceException {
		// One match at most; a take locks it for Write, a read for Read.
		Vector found = matching(clientID_, template_, 1, take_ ? LockManager.WRITE : LockManager.READ, busy_);
		if (found == null || found.isEmpty())
			return null;
		return take_ ? remove(clientID_, (MMTupleID) found.firstElement(), true) : fetchTuple((MMTupleID) found.firstElement());
	}

	public SuperTuple blockingFindTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return blockingFind(clientID_, template_, false);
	}

	public SuperTuple blockingDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return blockingFind(clientID_, template_, true);
	}

	private SuperTuple blockingFind(String clientID_, SuperTuple template_, boolean take_) throws TupleSpaceException {
		for (;;) {
			Waiter w = new Waiter(clientID_, template_);
			SuperTuple tuple = (SuperTuple) locked(clientID_, busy -> {
				SuperTuple found = find(clientID_, template_, take_, busy);
				if (found == null && busy[0] == null)
					_waiters.addElement(w);
				return found;
			});
			if (tuple != null)
				return tuple;
			// Waits outside the monitor.
			tuple = w.waitForAnswer();
			if (tuple == null) {
				// purged, or the thread was interrupted: then the find ends here
				synchronized (this) {
					_waiters.removeElement(w);
					// Returns at once: either the waiter is done, or the interrupt flag was set
					// again and wait throws immediately. After the removal under the monitor, no
					// later answer can come.
					tuple = w.waitForAnswer();
				}
				if (tuple == null)
					throw new LMAbortedOKException();
			}
			// a read locks the tuple that was written, where it is still there and matches (one taken
			// meanwhile is still its answer); a take looks again
			if (!take_) {
				TupleID written = tuple.getTupleID();
				SuperTuple read = (SuperTuple) locked(clientID_, busy -> byId(clientID_, written, false, busy));
				if (read == null)
					return tuple;
				// A tuple that no longer matches sends the read round the loop again.
				if (template_.matches(read))
					return read;
			}
		}
	}

	public synchronized TupleID insertTuple(String clientID_, SuperTuple tuple_) throws TupleSpaceException {
		// The ID is set before add, because the lock resource and _idTable use it.
		TupleID id = new TupleID(_uniqueID++);
		tuple_.setTupleID(id);
		add(clientID_, tuple_, true);
		return id;
	}

	public synchronized void insertTuplePlain(String clientID_, SuperTuple tuple_) throws TupleSpaceException {
		// A tuple that already has an ID keeps it. Nothing is locked, logged or sent as an event.
		if (tuple_.getTupleID() == null)
			tuple_.setTupleID(new TupleID(_uniqueID++));
		store(tuple_);
	}

	public TupleID updateTuple(String clientID_, SuperTuple template_, SuperTuple replacer_) throws TupleSpaceException {
		return (TupleID) locked(clientID_, busy -> {
			// Looked up by ID first when the template carries one; otherwise by matching.
			MMTupleID tid = lookup(template_.getTupleID());
			if (tid != null && !lock(clientID_, fetchTuple(tid), LockManager.WRITE, busy))
				return null;
			if (tid == null) {
				Vector found = matching(clientID_, template_, 1, LockManager.WRITE, busy);
				if (found == null || found.isEmpty())
					return null;
				tid = (MMTupleID) found.firstElement();
			}
			// The replacer takes the removed tuple's ID, which stays write-locked by this client.
			TupleID id = remove(clientID_, tid, true).getTupleID();
			replacer_.setTupleID(id);
			add(clientID_, replacer_, true);
			return id;
		});
	}

	public SuperTuple fetchTupleById(String clientID_, TupleID id_) throws TupleSpaceException {
		return (SuperTuple) locked(clientID_, busy -> byId(clientID_, id_, false, busy));
	}

	public void deleteTupleById(String clientID_, TupleID id_) throws TupleSpaceException {
		locked(clientID_, busy -> byId(clientID_, id_, true, busy));
	}

	/** The tuple of that ID, locked (with take_ for Write, and removed); a taken one is waited for. */
	private SuperTuple byId(String clientID_, TupleID id_, boolean take_, Object[] busy_) throws TupleSpaceException {
		int mode = take_ ? LockManager.WRITE : LockManager.READ;
		MMTupleID tid = lookup(id_);
		if (tid == null) {
			for (Enumeration e = removedInTransactions().elements(); id_ != null && e.hasMoreElements(); ) {
				SuperTuple tuple = (SuperTuple) e.nextElement();
				if (tuple.getTupleID().getUniqueID() == id_.getUniqueID())
					lock(clientID_, tuple, mode, busy_);
			}
			return null;
		}
		if (!lock(clientID_, fetchTuple(tid), mode, busy_))
			return null;
		return take_ ? remove(clientID_, tid, true) : fetchTuple(tid);
	}

	public Tuple scanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return all(clientID_, template_, false);
	}

	public Tuple consumingScanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return all(clientID_, template_, true);
	}

	public Tuple scanAllTuple(String clientID_) throws TupleSpaceException {
		return all(clientID_, null, false);
	}

	public int countTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		// Builds and read-locks every match just to count them.
		return all(clientID_, template_, false).numberOfFields();
	}

	public int deleteTuples(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return consumingScanTuple(clientID_, template_).numberOfFields();
	}

	public int deleteAll(String clientID_) throws TupleSpaceException {
		return all(clientID_, null, true).numberOfFields();
	}

	/** All tuples matching the template (all for null), locked; with delete_ removed. */
	private Tuple all(String clientID_, SuperTuple template_, boolean delete_) throws TupleSpaceException {
		return (Tuple) locked(clientID_, busy -> {
			// Integer.MAX_VALUE means no limit.
			Vector found = matching(clientID_, template_, Integer.MAX_VALUE, delete_ ? LockManager.WRITE : LockManager.READ, busy);
			return (found == null) ? null : toTuple(found, clientID_, delete_);
		});
	}

	//--------------------------------------------------------------------
	// waiters and events
	//--------------------------------------------------------------------

	public synchronized void addExternalWaiter(SuperTuple argTuple_, TSResponse response_) throws TupleSpaceException {
		if (argTuple_.numberOfFields() != 3)
			throw new TSDBException("TSDBArgument", new Object[] {"EventRegister", "(command, template, seqNumber)"});
		_events.addElement(new Event((String) argTuple_.getField(0).getValue(),
			(SuperTuple) argTuple_.getField(1).getValue(),
			((Integer) argTuple_.getField(2).getValue()).intValue(), response_));
	}

	public synchronized void removeExternalWaiter(SuperTuple argTuple_, TSResponse response_) throws TupleSpaceException {
		int seq = ((Integer) argTuple_.getField(0).getValue()).intValue();
		for (Enumeration e = ((Vector) _events.clone()).elements(); e.hasMoreElements(); ) {
			Event ev = (Event) e.nextElement();
			// A sequence number of 0 removes every registration of that response.
			if (ev._response == response_ && (seq == 0 || ev._seq == seq))
				_events.removeElement(ev);
		}
	}

	/** Sends the tuple to each registration of command_ whose template matches it. */
	private void sendEvents(String command_, SuperTuple tuple_) {
		for (Enumeration e = ((Vector) _events.clone()).elements(); e.hasMoreElements(); ) {
			Event ev = (Event) e.nextElement();
			if (ev._command.equals(command_) && ev._template.matches(tuple_)) {
				// a client that can not be reached is dropped
				if (!ev._response.sendResponse("OK", new Integer(ev._seq), tuple_))
					_events.removeElement(ev);
			}
		}
	}

	public synchronized void removeInternalWaiter(String clientID_) throws TupleSpaceException {
		for (Enumeration e = ((Vector) _waiters.clone()).elements(); e.hasMoreElements(); ) {
			Waiter w = (Waiter) e.nextElement();
			if (w._clientID.equals(clientID_)) {
				_waiters.removeElement(w);
				// A null answer makes the blocked find throw LMAbortedOKException.
				w.answer(null);
			}
		}
	}

	//--------------------------------------------------------------------
	// indexes
	//--------------------------------------------------------------------

	private TTreeRoot createIndex(String name_, Class keyClass_, ConfigTuple ct_, boolean rebuild_) throws TupleSpaceException {
		TTreeRoot index = _indexManager.indexCreate(name_, keyClass_, ct_, rebuild_);
		// Recorded only after indexCreate succeeds, so a restore repeats only indexes that exist.
		_indexDefs.addElement(new Object[] {name_, keyClass_, ct_});
		return index;
	}

	public synchronized Tuple indexCreate(String clientID_, SuperTuple argTuple_) throws TupleSpaceException {
		if (argTuple_.numberOfFields() != 4)
			throw new TSDBException("TSDBArgument", new Object[] {"IndexCreate", "(name, keyClass, ConfigTuple, rebuild)"});
		String name = (String) argTuple_.getField(0).getValue();
		// The key class is the type of field 1, not its value.
		createIndex(name, argTuple_.getField(1).getType(), (ConfigTuple) argTuple_.getField(2).getValue(),
			((Boolean) argTuple_.getField(3).getValue()).booleanValue());
		return _indexManager.indexStatus(name);
	}

	public synchronized Tuple indexStatus(String clientID_, SuperTuple argTuple_) throws TupleSpaceException {
		return _indexManager.indexStatus((String) argTuple_.getField(0).getValue());
	}

	public synchronized void indexDestroy(String clientID_, SuperTuple argTuple_) throws TupleSpaceException {
		String name = (String) argTuple_.getField(0).getValue();
		_indexManager.indexDestroy(name);
		for (Enumeration e = ((Vector) _indexDefs.clone()).elements(); e.hasMoreElements(); ) {
			Object[] def = (Object[]) e.nextElement();
			if (def[0].equals(name))
				_indexDefs.removeElement(def);
		}
	}

	//--------------------------------------------------------------------
	// checkpoint and restore
	//--------------------------------------------------------------------

	public synchronized void dumpCtlInfo(ObjectOutputStream out_) throws IOException {
		// readCtlInfo reads the ID first, then the index definitions, in the same order.
		out_.writeObject(new Integer(_uniqueID));
		out_.writeObject(_indexDefs);
	}

	public synchronized void dumpTuples(ObjectOutputStream out_) throws IOException {
		for (int p = 0; p < _partCount; p++) {
			Partition part = (Partition) _partTable[p];
			// Only occupied slots are written; slot positions are not kept.
			for (int i = 0; i < part._nextFreeIndex; i++) {
				if (!part.slotEmpty(i))
					out_.writeObject(part._tupleTable[i]);
			}
		}
	}

	public synchronized void readCtlInfo(ObjectInputStream in_) throws IOException, ClassNotFoundException {
		_uniqueID = ((Integer) in_.readObject()).intValue();
		Vector defs = (Vector) in_.readObject();
		for (Enumeration e = defs.elements(); e.hasMoreElements(); ) {
			Object[] def = (Object[]) e.nextElement();
			// Indexes that already exist, such as the constructor's "TimeStamp Index", are
			// skipped.
			if (_indexManager.getIndex((String) def[0]) == null) {
				try {
					createIndex((String) def[0], (Class) def[1], (ConfigTuple) def[2], true);
				} catch (TupleSpaceException tse) {
					// A failed index is logged and the restore goes on.
					Debug.out(tse);
				}
			}
		}
	}

	public synchronized void redo(String op_, SuperTuple tuple_) throws TupleSpaceException {
		MMTupleID tid = lookup(tuple_.getTupleID());
		// A stored copy with the same ID is dropped without log or event; a Write then stores the
		// new tuple, and a Delete leaves it gone.
		if (tid != null) {
			SuperTuple old = fetchTuple(tid);
			_indexManager.deleteTuple(tid, old);
			freeSlot(tid);
			_idTable.remove(new Integer(old.getTupleID().getUniqueID()));
		}
		if (op_.equals("Write"))
			store(tuple_);
	}

	/** A write is taken back, a removed tuple comes back under its ID; no event tells of either. */
	protected synchronized void undo(String op_, SuperTuple tuple_) throws TupleSpaceException {
		MMTupleID tid = lookup(tuple_.getTupleID());
		// A Write is undone only while it is still stored, and a Delete only while the tuple is
		// not back yet.
		if (op_.equals("Write") && tid != null)
			remove(null, tid, false);
		else if (op_.equals("Delete") && tid == null)
			add(null, tuple_, false);
	}

	public synchronized void setUniqueID(int id_) {
		_uniqueID = id_;
	}

	/** A find that waits for a tuple; answered with a tuple written, or with null when purged. */
	private static class Waiter {
		String _clientID;
		SuperTuple _template;
		private SuperTuple _answer = null;
		private boolean _done = false;

		Waiter(String clientID_, SuperTuple template_) {
			_clientID = clientID_;
			_template = template_;
		}

		/**
		 * Sets _done as well, so that a null answer also ends the wait.
		 */
		synchronized void answer(SuperTuple tuple_) {
			_answer = tuple_;
			_done = true;
			notifyAll();
		}

		synchronized SuperTuple waitForAnswer() {
			try {
				while (!_done)
					wait();
			} catch (InterruptedException ie) {
				Debug.out("TSMMDB: waiting find interrupted");
				// Restores the interrupt flag for the caller. The answer returned may still be
				// null.
				Thread.currentThread().interrupt();
			}
			return _answer;
		}
	}

	/** One event registration of a client. */
	private static class Event {
		String _command;
		SuperTuple _template;
		int _seq;
		TSResponse _response;

		Event(String command_, SuperTuple template_, int seq_, TSResponse response_) {
			_command = command_;
			_template = template_;
			_seq = seq_;
			_response = response_;
		}
	}
}
