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
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;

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
 */
public class TSMMDB extends TSDB {

	/** Partitions in use; partition i is _partTable[i]. */
	public int _partCount = 0;
	public Object[] _partTable = new Object[8];

	private int _tupleCount = 0;
	/** Slots freed by deletes, reused before new ones. */
	private EmptyTupleSlot _emptySlots = null;
	/** Unique ID (Integer) to the MMTupleID of the tuple. */
	private Hashtable _idTable = new Hashtable();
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
		if (tid_._partitionNumber >= _partCount)
			return null;
		return ((Partition) _partTable[tid_._partitionNumber]).fetchTuple(tid_);
	}

	//--------------------------------------------------------------------
	// storage
	//--------------------------------------------------------------------

	private MMTupleID store(SuperTuple tuple_) throws TupleSpaceException {
		MMTupleID tid;
		if (_emptySlots != null) {
			tid = new MMTupleID(_emptySlots._thisPart, _emptySlots._thisOffset);
			_emptySlots = _emptySlots._nextEmpty;
		} else {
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
		EmptyTupleSlot slot = new EmptyTupleSlot();
		slot._thisPart = tid_._partitionNumber;
		slot._thisOffset = tid_._offset;
		slot._nextEmpty = _emptySlots;
		_emptySlots = slot;
	}

	/** Removes a stored tuple: its index entries, its slot, and tells the log and the events. */
	private SuperTuple remove(String clientID_, MMTupleID tid_, boolean notify_) throws TupleSpaceException {
		SuperTuple tuple = fetchTuple(tid_);
		_indexManager.deleteTuple(tid_, tuple);
		freeSlot(tid_);
		_idTable.remove(new Integer(tuple.getTupleID().getUniqueID()));
		log(clientID_, "Delete", tuple);
		if (notify_) {
			changed(clientID_, "Delete", tuple);
			sendEvents("Delete", tuple);
		}
		return tuple;
	}

	/**
	 * Stores the tuple unless a blocked take waits for it; the blocked reads that match get it
	 * too, and the event registrations hear of it.
	 */
	private void add(String clientID_, SuperTuple tuple_) throws TupleSpaceException {
		Waiter taker = null;
		for (Enumeration e = _waiters.elements(); e.hasMoreElements() && taker == null; ) {
			Waiter w = (Waiter) e.nextElement();
			if (w._take && w._template.matches(tuple_))
				taker = w;
		}
		if (taker == null) {
			store(tuple_);
			log(clientID_, "Write", tuple_);
		}
		changed(clientID_, "Write", tuple_);
		sendEvents("Write", tuple_);
		for (Enumeration e = ((Vector) _waiters.clone()).elements(); e.hasMoreElements(); ) {
			Waiter w = (Waiter) e.nextElement();
			if (w == taker || (!w._take && w._template.matches(tuple_))) {
				_waiters.removeElement(w);
				w.answer(tuple_);
			}
		}
		if (taker != null) {
			changed(taker._clientID, "Delete", tuple_);
			sendEvents("Delete", tuple_);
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
		if (_fifo && timeStamps instanceof TTreeRoot) {
			ScanBlock scan = ((TTreeRoot) timeStamps).openScanBlock(new Range(null, null));
			ResultTuple result;
			while ((result = scan.getNextTuple()) != null)
				tids.addElement(result._tupleID);
			// the index keeps tuples of one time stamp in no order: there the older ID comes first
			Collections.sort(tids, new Comparator() {
				public int compare(Object a_, Object b_) {
					SuperTuple a = fetchTuple((MMTupleID) a_), b = fetchTuple((MMTupleID) b_);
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
				if (f.getValue() != null && index instanceof TTreeRoot
						&& ((TTreeRoot) index).getKeySpec().isCompatible(f.getType()))
					return ((TTreeRoot) index).getAllOccurrences(template_);
			}
		}
		for (int p = 0; p < _partCount; p++) {
			Partition part = (Partition) _partTable[p];
			for (int i = 0; i < part._nextFreeIndex; i++) {
				if (!part.slotEmpty(i))
					tids.addElement(new MMTupleID(p, i));
			}
		}
		return tids;
	}

	/** The tuples matching the template (all for null), at most max_; expired ones are removed. */
	private Vector matching(String clientID_, SuperTuple template_, int max_) throws TupleSpaceException {
		Vector found = new Vector();
		Vector expired = new Vector();
		for (Enumeration e = candidates(template_).elements(); e.hasMoreElements() && found.size() < max_; ) {
			MMTupleID tid = (MMTupleID) e.nextElement();
			SuperTuple tuple = fetchTuple(tid);
			if (tuple.isExpired())
				expired.addElement(tid);
			else if (template_ == null || template_.matches(tuple))
				found.addElement(new MMTupleID(tid._partitionNumber, tid._offset));
		}
		for (Enumeration e = expired.elements(); e.hasMoreElements(); )
			remove(clientID_, (MMTupleID) e.nextElement(), false);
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

	public synchronized SuperTuple findTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		Vector found = matching(clientID_, template_, 1);
		return found.isEmpty() ? null : fetchTuple((MMTupleID) found.firstElement());
	}

	public synchronized SuperTuple findAndDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		Vector found = matching(clientID_, template_, 1);
		return found.isEmpty() ? null : remove(clientID_, (MMTupleID) found.firstElement(), true);
	}

	public SuperTuple blockingFindTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return blockingFind(clientID_, template_, false);
	}

	public SuperTuple blockingDeleteTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return blockingFind(clientID_, template_, true);
	}

	private SuperTuple blockingFind(String clientID_, SuperTuple template_, boolean take_) throws TupleSpaceException {
		Waiter w;
		synchronized (this) {
			SuperTuple tuple = take_ ? findAndDeleteTuple(clientID_, template_) : findTuple(clientID_, template_);
			if (tuple != null)
				return tuple;
			w = new Waiter(clientID_, template_, take_);
			_waiters.addElement(w);
		}
		SuperTuple tuple = w.waitForAnswer();
		if (tuple == null) {
			// purged, or the thread was interrupted: then the find ends here
			synchronized (this) {
				_waiters.removeElement(w);
				tuple = w.waitForAnswer();
			}
			if (tuple == null)
				throw new LMAbortedOKException();
		}
		return tuple;
	}

	public synchronized TupleID insertTuple(String clientID_, SuperTuple tuple_) throws TupleSpaceException {
		TupleID id = new TupleID(_uniqueID++);
		tuple_.setTupleID(id);
		add(clientID_, tuple_);
		return id;
	}

	public synchronized void insertTuplePlain(String clientID_, SuperTuple tuple_) throws TupleSpaceException {
		if (tuple_.getTupleID() == null)
			tuple_.setTupleID(new TupleID(_uniqueID++));
		store(tuple_);
	}

	public synchronized TupleID updateTuple(String clientID_, SuperTuple template_, SuperTuple replacer_) throws TupleSpaceException {
		MMTupleID tid = lookup(template_.getTupleID());
		if (tid == null) {
			Vector found = matching(clientID_, template_, 1);
			if (found.isEmpty())
				return null;
			tid = (MMTupleID) found.firstElement();
		}
		TupleID id = remove(clientID_, tid, true).getTupleID();
		replacer_.setTupleID(id);
		add(clientID_, replacer_);
		return id;
	}

	public synchronized SuperTuple fetchTupleById(String clientID_, TupleID id_) throws TupleSpaceException {
		MMTupleID tid = lookup(id_);
		return (tid == null) ? null : fetchTuple(tid);
	}

	public synchronized void deleteTupleById(String clientID_, TupleID id_) throws TupleSpaceException {
		MMTupleID tid = lookup(id_);
		if (tid != null)
			remove(clientID_, tid, true);
	}

	public synchronized Tuple scanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return toTuple(matching(clientID_, template_, Integer.MAX_VALUE), clientID_, false);
	}

	public synchronized Tuple consumingScanTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return toTuple(matching(clientID_, template_, Integer.MAX_VALUE), clientID_, true);
	}

	public synchronized Tuple scanAllTuple(String clientID_) throws TupleSpaceException {
		return toTuple(matching(clientID_, null, Integer.MAX_VALUE), clientID_, false);
	}

	public synchronized int countTuple(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return matching(clientID_, template_, Integer.MAX_VALUE).size();
	}

	public synchronized int deleteTuples(String clientID_, SuperTuple template_) throws TupleSpaceException {
		return consumingScanTuple(clientID_, template_).numberOfFields();
	}

	public synchronized int deleteAll(String clientID_) throws TupleSpaceException {
		return toTuple(matching(clientID_, null, Integer.MAX_VALUE), clientID_, true).numberOfFields();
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
				w.answer(null);
			}
		}
	}

	//--------------------------------------------------------------------
	// indexes
	//--------------------------------------------------------------------

	private TTreeRoot createIndex(String name_, Class keyClass_, ConfigTuple ct_, boolean rebuild_) throws TupleSpaceException {
		TTreeRoot index = _indexManager.indexCreate(name_, keyClass_, ct_, rebuild_);
		_indexDefs.addElement(new Object[] {name_, keyClass_, ct_});
		return index;
	}

	public synchronized Tuple indexCreate(String clientID_, SuperTuple argTuple_) throws TupleSpaceException {
		if (argTuple_.numberOfFields() != 4)
			throw new TSDBException("TSDBArgument", new Object[] {"IndexCreate", "(name, keyClass, ConfigTuple, rebuild)"});
		String name = (String) argTuple_.getField(0).getValue();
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
		out_.writeObject(new Integer(_uniqueID));
		out_.writeObject(_indexDefs);
	}

	public synchronized void dumpTuples(ObjectOutputStream out_) throws IOException {
		for (int p = 0; p < _partCount; p++) {
			Partition part = (Partition) _partTable[p];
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
			if (_indexManager.getIndex((String) def[0]) == null) {
				try {
					createIndex((String) def[0], (Class) def[1], (ConfigTuple) def[2], true);
				} catch (TupleSpaceException tse) {
					Debug.out(tse);
				}
			}
		}
	}

	public synchronized void redo(String op_, SuperTuple tuple_) throws TupleSpaceException {
		MMTupleID tid = lookup(tuple_.getTupleID());
		if (tid != null) {
			SuperTuple old = fetchTuple(tid);
			_indexManager.deleteTuple(tid, old);
			freeSlot(tid);
			_idTable.remove(new Integer(old.getTupleID().getUniqueID()));
		}
		if (op_.equals("Write"))
			store(tuple_);
	}

	/** A write is taken back, a removed tuple comes back under its ID. */
	protected synchronized void undo(String op_, SuperTuple tuple_) throws TupleSpaceException {
		if (op_.equals("Write"))
			deleteTupleById(null, tuple_.getTupleID());
		else if (lookup(tuple_.getTupleID()) == null)
			add(null, tuple_);
	}

	public synchronized void setUniqueID(int id_) {
		_uniqueID = id_;
	}

	/** A find that waits for a tuple; answered with the tuple, or with null when purged. */
	private static class Waiter {
		String _clientID;
		SuperTuple _template;
		boolean _take;
		private SuperTuple _answer = null;
		private boolean _done = false;

		Waiter(String clientID_, SuperTuple template_, boolean take_) {
			_clientID = clientID_;
			_template = template_;
			_take = take_;
		}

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
