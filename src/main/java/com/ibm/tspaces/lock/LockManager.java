package com.ibm.tspaces.lock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//==================================================================
// Class: LockManager
// Description:
//	Grants locks on resources (any object used as a key) to
//	transactions in the modes of LockRequest.  A request that conflicts
//	with the holders waits; the waits form the wait-for graph, and a
//	request that would close a cycle is refused with LMAbortedException.
//	All locks of a transaction are released together by unlockAll.
//==================================================================
public class LockManager
{
	public static final int NONE = 0, READ = 1, WRITE = 2, I_READ = 3, I_WRITE = 4, READ_I_WRITE = 5;

	public static String[] Mode = { "None", "Read", "Write", "I-Read", "I-Write", "Read-I-Write", "DeadLock" };

	// COMPATIBLE[held][requested]
	private static final boolean[][] COMPATIBLE =
	{
		// None  Read   Write  I-Read I-Write R-I-W
		{ true,  true,  true,  true,  true,  true  },	// None
		{ true,  true,  false, true,  false, false },	// Read
		{ true,  false, false, false, false, false },	// Write
		{ true,  true,  false, true,  true,  true  },	// I-Read
		{ true,  false, false, true,  true,  false },	// I-Write
		{ true,  false, false, true,  false, false }	// Read-I-Write
	};

	// the weakest mode that covers both: JOIN[a][b]
	private static final int[][] JOIN =
	{
		{ NONE,         READ,         WRITE, I_READ,       I_WRITE,      READ_I_WRITE },
		{ READ,         READ,         WRITE, READ,         READ_I_WRITE, READ_I_WRITE },
		{ WRITE,        WRITE,        WRITE, WRITE,        WRITE,        WRITE },
		{ I_READ,       READ,         WRITE, I_READ,       I_WRITE,      READ_I_WRITE },
		{ I_WRITE,      READ_I_WRITE, WRITE, I_WRITE,      I_WRITE,      READ_I_WRITE },
		{ READ_I_WRITE, READ_I_WRITE, WRITE, READ_I_WRITE, READ_I_WRITE, READ_I_WRITE }
	};

	private Hashtable _lockTable = new Hashtable();	// resource -> LockEntry
	private Hashtable _waitGraph = new Hashtable();	// Integer transID -> GraphNode
	private Hashtable _resources = new Hashtable();	// Integer transID -> Vector of resources
	private Vector    _aborted   = new Vector();	// Integer transIDs aborted while waiting

	//------------------------------------------------------------------------
	// Method: lock()
	// Description:
	//	Obtain (or strengthen) the lock of the transaction on the resource,
	//	waiting while other holders conflict.
	//------------------------------------------------------------------------
	public synchronized void lock(int transID_, Object resource_, int lockMode_)
		throws LMAbortedException
	{
		LockEntry entry = (LockEntry)_lockTable.get(resource_);
		if (entry == null)
		{
			entry = new LockEntry();
			_lockTable.put(resource_, entry);
		}
		LockRequest held = entry.getHolder(transID_);
		int wanted = (held == null) ? lockMode_ : JOIN[held._lockMode][lockMode_];
		if (held != null && wanted == held._lockMode)
			return;

		LockRequest request = new LockRequest(transID_, wanted, Thread.currentThread());
		Vector queue = (held == null) ? entry._lockWaiters : entry._upgradeWaiters;
		queue.addElement(request);
		try
		{
			while (!grantable(entry, request, held != null))
			{
				waitFor(entry, request);
			}
		}
		finally
		{
			queue.removeElement(request);
			removeNode(transID_);
			notifyAll();
		}
		if (held != null)
			held._lockMode = wanted;
		else
		{
			entry._lockHolders.addElement(request);
			Vector v = (Vector)_resources.get(new Integer(transID_));
			if (v == null)
				_resources.put(new Integer(transID_), v = new Vector());
			v.addElement(resource_);
		}
		entry._lockMode = JOIN[entry._lockMode][wanted];
	}

	//------------------------------------------------------------------------
	// Method: unlockAll()
	// Description:
	//	Release every lock of the transaction and wake the waiters.
	//------------------------------------------------------------------------
	public synchronized void unlockAll(int transID_)
	{
		Vector v = (Vector)_resources.remove(new Integer(transID_));
		if (v == null)
			return;
		for (Enumeration e = v.elements(); e.hasMoreElements(); )
		{
			Object resource = e.nextElement();
			LockEntry entry = (LockEntry)_lockTable.get(resource);
			entry.removeHolder(transID_);
			entry._lockMode = NONE;
			for (Enumeration h = entry._lockHolders.elements(); h.hasMoreElements(); )
				entry._lockMode = JOIN[entry._lockMode][((LockRequest)h.nextElement())._lockMode];
			if (entry.empty())
				_lockTable.remove(resource);
		}
		notifyAll();
	}

	//------------------------------------------------------------------------
	// Method: abort()
	// Description:
	//	A request of the transaction that waits for a lock ends with
	//	LMAbortedOKException; then its locks are released.
	//------------------------------------------------------------------------
	public synchronized void abort(int transID_)
	{
		if (_waitGraph.containsKey(new Integer(transID_)))
			_aborted.addElement(new Integer(transID_));
		unlockAll(transID_);
		notifyAll();
	}

	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer("LockManager:\n");
		for (Enumeration e = _lockTable.keys(); e.hasMoreElements(); )
		{
			Object resource = e.nextElement();
			sb.append(resource + ": " + _lockTable.get(resource));
		}
		return sb.toString();
	}

	// A request is granted when it conflicts with no other holder; a new
	// request also lets the upgrades and the earlier waiters go first.
	private boolean grantable(LockEntry entry_, LockRequest request_, boolean upgrade_)
	{
		for (Enumeration e = entry_._lockHolders.elements(); e.hasMoreElements(); )
		{
			LockRequest holder = (LockRequest)e.nextElement();
			if (holder._transID != request_._transID && !COMPATIBLE[holder._lockMode][request_._lockMode])
				return false;
		}
		if (upgrade_)
			return true;
		return entry_._upgradeWaiters.size() == 0 && entry_._lockWaiters.elementAt(0) == request_;
	}

	// Record the wait in the wait-for graph, refuse it if it closes a cycle,
	// else wait until the lock table changes.
	private void waitFor(LockEntry entry_, LockRequest request_)
		throws LMAbortedException
	{
		Integer id = new Integer(request_._transID);
		GraphNode node = new GraphNode(request_._transID);
		for (Enumeration e = entry_._lockHolders.elements(); e.hasMoreElements(); )
		{
			LockRequest holder = (LockRequest)e.nextElement();
			if (holder._transID != request_._transID)
				node.addEdge(holder._transID, request_);
		}
		_waitGraph.put(id, node);
		if (reaches(node, request_._transID, new Vector()))
		{
			throw new LMAbortedException();
		}
		try
		{
			wait();
		}
		catch (InterruptedException ie)
		{
			throw new LMAbortedOKException();
		}
		if (_aborted.removeElement(id))
			throw new LMAbortedOKException();
	}

	private boolean reaches(GraphNode from_, int transID_, Vector seen_)
	{
		for (Enumeration e = from_._outGoingEdges.elements(); e.hasMoreElements(); )
		{
			Integer next = (Integer)e.nextElement();
			if (next.intValue() == transID_)
				return true;
			if (seen_.contains(next))
				continue;
			seen_.addElement(next);
			GraphNode node = (GraphNode)_waitGraph.get(next);
			if (node != null && reaches(node, transID_, seen_))
				return true;
		}
		return false;
	}

	private void removeNode(int transID_)
	{
		_waitGraph.remove(new Integer(transID_));
	}
}
