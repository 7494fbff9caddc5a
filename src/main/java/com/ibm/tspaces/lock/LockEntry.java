package com.ibm.tspaces.lock;

import java.util.Enumeration;
import java.util.Vector;

//==================================================================
// Content of an entry in the lock table.
//==================================================================
class LockEntry
{
	// the current mode of the lock 
	public int    _lockMode    = 0;

	// the holders of the locks in _mode
	public Vector _lockHolders = null;

	// transactions trying to acquire the lock in a diff. mode
	public Vector _lockWaiters  = null;

	// holder that wants to upgrade its lock.
	public Vector _upgradeWaiters = null;


	//------------------------------
	// Constructor
	//------------------------------
	public LockEntry()
	{
		_lockHolders  = new Vector();
		_lockWaiters  = new Vector();
		_upgradeWaiters = new Vector();
	}

	//------------------------------------------------------------------------
	// Method: empty()
	// Description:
	//	Check to see if the entry is empty.  An entry is empty if its lock
	//	mode is none and there are no lock holders, lock waiters or
	//	upgrade waiters in the entry.
	//------------------------------------------------------------------------
	synchronized boolean empty()
	{
		return ((_lockMode == 0) &&
		        (_lockHolders.size() == 0) &&
				(_lockWaiters.size() == 0) && 
				(_upgradeWaiters.size() == 0));
	}

	//------------------------------------------------------------------------
	// Method: getHolder // getWaiter 
	// Description:
	//	Get the reference to the holder/waiter with the trans ID.
	//------------------------------------------------------------------------
	public synchronized LockRequest getHolder(int transID)
	{
		return getTransaction(transID, _lockHolders);
	}

	public synchronized LockRequest getWaiter(int transID)
	{
		return getTransaction(transID, _lockWaiters);
	}

	public synchronized LockRequest getUpgrader(int transID)
	{
		return getTransaction(transID, _upgradeWaiters);
	}

	//------------------------------------------------------------------------
	// Method: removeHolder // removeWaiter
	// Description:
	//	Remove the lock from the holder/waiter.
	//------------------------------------------------------------------------
	public synchronized boolean removeHolder(int transID)
	{
		return (removeTransaction(transID, _lockHolders));
	}

	public synchronized boolean removeWaiter(int transID)
	{
		return (removeTransaction(transID, _lockWaiters));
	}

	public synchronized boolean removeUpgrader(int transID)
	{
		return (removeTransaction(transID, _upgradeWaiters));
	}


	//--------------------------------------------------------------------------------------------
	// Private methods
	//--------------------------------------------------------------------------------------------
	private static boolean removeTransaction(int transID_, Vector v_)
	{
		LockRequest le = null;
		for(int i=0; i<v_.size(); i++)
		{
			le = (LockRequest)v_.elementAt(i);
			if (le._transID == transID_)
			{
				v_.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	private static LockRequest getTransaction(int transID_, Vector v_)
	{
		LockRequest lockReq = null;
		for(Enumeration e = v_.elements(); e.hasMoreElements(); )
		{
			lockReq = (LockRequest)e.nextElement();
			if (lockReq._transID == transID_)
				return lockReq;
		}
		return null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// _lockMode is used as an index into LockManager.Mode, so it must be within that array.
		sb.append("LockEntry: LockMode=" + LockManager.Mode[_lockMode] +"\n");
		if (_lockHolders.size() > 0)
			sb.append("       Holders=" + _lockHolders.toString() + "\n");
		if (_lockWaiters.size() > 0)
			sb.append("       Waiters=" + _lockWaiters.toString() + "\n");
		if (_upgradeWaiters.size() > 0)
			sb.append("       Upgrade=" + _upgradeWaiters.toString() + "\n");
		return sb.toString();
	}
}
