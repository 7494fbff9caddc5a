package com.ibm.tspaces.lock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//==================================================================
// Class: LockManager
// Description:
//	The lock table of the server: locks on resources (any object used
//	as a key, such as a tuple of a space) held by transactions in the
//	modes of LockRequest.  A request that conflicts with another
//	holder waits (a Read holder that asks for Write waits as an
//	upgrader); the waits form the wait-for graph of GraphNodes, and a
//	request that would close a cycle is refused with LMAbortedException.
//	All locks of a transaction are released together at its end.
//==================================================================
public class LockManager
{
	/**
	 * The modes are ordered by strength: lock() treats a held mode as enough when it is at least
	 * the mode asked for.
	 */
	public static final int NONE = 0, READ = 1, WRITE = 2;

	/**
	 * Indexed by mode; the last name, "DeadLock", is the mode given to a refused request.
	 */
	public static String[] Mode = { "None", "Read", "Write", "I-Read", "I-Write", "Read-I-Write", "DeadLock" };

	private Hashtable _lockTable = new Hashtable();	// resource -> LockEntry
	private Hashtable _waitGraph = new Hashtable();	// Integer transID -> GraphNode of its waiting requests
	private Hashtable _resources = new Hashtable();	// Integer transID -> Vector of the resources it holds
	private Vector    _aborted   = new Vector();	// Integer transIDs aborted while they waited

	//------------------------------------------------------------------------
	// Method: lock()
	// Description:
	//	Obtain (or upgrade to) the lock of the transaction on the resource.
	//	While another holder conflicts, the request waits, or with wait_
	//	false throws LockNotObtainedException.  A wait that would close a
	//	cycle of the wait-for graph throws LMAbortedException.
	//------------------------------------------------------------------------
	public synchronized void lock(int transID_, Object resource_, int lockMode_, boolean wait_)
		throws LMAbortedException
	{
		LockEntry entry = (LockEntry)_lockTable.get(resource_);
		if (entry == null)
			_lockTable.put(resource_, entry = new LockEntry());
		LockRequest held = entry.getHolder(transID_);
		// A transaction that already holds this mode or a stronger one gets no new request; Read
		// after Write does nothing.
		if (held != null && held._lockMode >= lockMode_)
			return;

		LockRequest request = new LockRequest(transID_, lockMode_, Thread.currentThread());
		// The queues only record who waits; grantable looks at the holders alone, so waiters are
		// not served in order of arrival.
		Vector queue = (held == null) ? entry._lockWaiters : entry._upgradeWaiters;
		Vector edges = new Vector();	// the edges of this request in the node of its transaction
		queue.addElement(request);
		try
		{
			// Checked again after each wake, because notifyAll wakes the waiters of every
			// resource.
			while (!grantable(entry, request))
			{
				if (!wait_)
					throw new LockNotObtainedException(request);
				waitFor(entry, request, edges);
			}
		}
		catch (RuntimeException | LMAbortedException e)
		{
			// A failed request leaves no trace: out of its queue, its edges out of the graph, and
			// an entry with nobody in it out of the table.
			queue.removeElement(request);
			removeEdges(transID_, edges);
			if (entry.empty())
				_lockTable.remove(resource_);
			throw e;
		}
		queue.removeElement(request);
		removeEdges(transID_, edges);
		// An upgrade changes the held request in place, so a transaction has one holder request
		// per resource and _resources lists the resource once.
		if (held != null)
			held._lockMode = lockMode_;
		else
		{
			entry._lockHolders.addElement(request);
			Vector v = (Vector)_resources.get(new Integer(transID_));
			if (v == null)
				_resources.put(new Integer(transID_), v = new Vector());
			v.addElement(resource_);
		}
		entry._lockMode = Math.max(entry._lockMode, lockMode_);
	}

	//------------------------------------------------------------------------
	// Method: unlockAll()
	// Description:
	//	Release every lock of the transaction and wake the waiters.
	//------------------------------------------------------------------------
	public synchronized void unlockAll(int transID_)
	{
		// An unknown transaction releases nothing, but the waiters are still woken.
		Vector v = (Vector)_resources.remove(new Integer(transID_));
		for (Enumeration e = (v == null) ? null : v.elements(); e != null && e.hasMoreElements(); )
		{
			Object resource = e.nextElement();
			LockEntry entry = (LockEntry)_lockTable.get(resource);
			entry.removeHolder(transID_);
			// The mode is rebuilt from the remaining holders; e.g. when two Read holders remain it
			// is Read.
			entry._lockMode = NONE;
			for (Enumeration h = entry._lockHolders.elements(); h.hasMoreElements(); )
				entry._lockMode = Math.max(entry._lockMode, ((LockRequest)h.nextElement())._lockMode);
			if (entry.empty())
				_lockTable.remove(resource);
		}
		notifyAll();
	}

	//------------------------------------------------------------------------
	// Method: abort()
	// Description:
	//	A request of the transaction that waits for a lock ends with
	//	LMAbortedOKException; the locks of the transaction are released.
	//------------------------------------------------------------------------
	public synchronized void abort(int transID_)
	{
		// The mark is set only while a request of the transaction waits; the released locks wake
		// it, and it ends with LMAbortedOKException.
		if (_waitGraph.containsKey(new Integer(transID_)))
			_aborted.addElement(new Integer(transID_));
		unlockAll(transID_);
	}

	// granted when no holder of another transaction conflicts: only Read goes with Read
	private static boolean grantable(LockEntry entry_, LockRequest request_)
	{
		for (Enumeration e = entry_._lockHolders.elements(); e.hasMoreElements(); )
		{
			LockRequest holder = (LockRequest)e.nextElement();
			// A holder of the same transaction never conflicts, so a sole Read holder upgrades at
			// once, while two Read holders that both upgrade wait on each other and one is refused
			// as a deadlock.
			if (holder._transID != request_._transID && (holder._lockMode != READ || request_._lockMode != READ))
				return false;
		}
		return true;
	}

	// Records the wait in the node of its transaction in the wait-for graph
	// (in place of the request's edges of an earlier wait); refuses it if it
	// closes a cycle, else waits until the lock table changes.
	private void waitFor(LockEntry entry_, LockRequest request_, Vector edges_)
		throws LMAbortedException
	{
		Integer id = new Integer(request_._transID);
		// The edges of the previous wait go first, because the holders may have changed since.
		removeEdges(request_._transID, edges_);
		GraphNode node = (GraphNode)_waitGraph.get(id);
		if (node == null)
			_waitGraph.put(id, node = new GraphNode(request_._transID));
		for (Enumeration e = entry_._lockHolders.elements(); e.hasMoreElements(); )
		{
			LockRequest holder = (LockRequest)e.nextElement();
			if (holder._transID != request_._transID)
			{
				node.addEdge(holder._transID, request_);
				edges_.addElement(new Integer(holder._transID));
			}
		}
		// A cycle exists when a path from this transaction's node leads back to it.
		if (reaches(node, request_._transID, new Vector()))
		{
			// Mode.length - 1 is 6, the index of "DeadLock".
			request_._lockMode = Mode.length - 1;
			throw new LMAbortedException("Transaction aborted by the lock manager: deadlock on " + request_);
		}
		try
		{
			// wait releases the lock manager's monitor, so unlockAll and abort can run meanwhile.
			wait();
		}
		catch (InterruptedException ie)
		{
			throw new LMAbortedOKException();
		}
		// After an abort the catch in lock() removes the edges, and with the last of them the
		// mark.
		if (_aborted.contains(id))
			throw new LMAbortedOKException();
	}

	// Takes a request's edges out of the node of its transaction; the node
	// goes (and with it a mark of abort) once no request of it waits.
	private void removeEdges(int transID_, Vector edges_)
	{
		Integer id = new Integer(transID_);
		GraphNode node = (GraphNode)_waitGraph.get(id);
		for (Enumeration e = edges_.elements(); node != null && e.hasMoreElements(); )
			node.removeEdge(((Integer)e.nextElement()).intValue());
		edges_.removeAllElements();
		// The node and its abort mark stay while another request of the same transaction still
		// waits.
		if (node != null && node._outGoingEdges.isEmpty())
		{
			_waitGraph.remove(id);
			_aborted.removeElement(id);
		}
	}

	private boolean reaches(GraphNode from_, int transID_, Vector seen_)
	{
		for (Enumeration e = from_._outGoingEdges.elements(); e.hasMoreElements(); )
		{
			Integer next = (Integer)e.nextElement();
			if (next.intValue() == transID_)
				return true;
			// Nodes already visited are skipped, so a cycle that does not pass through transID_
			// cannot make the search run forever.
			if (seen_.contains(next))
				continue;
			seen_.addElement(next);
			GraphNode node = (GraphNode)_waitGraph.get(next);
			if (node != null && reaches(node, transID_, seen_))
				return true;
		}
		return false;
	}
}
