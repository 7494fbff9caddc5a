package com.ibm.tspaces.lock;

//===================================================================
// Class: LockRequest
//
// Description:
//	This class represents a thread's request for a lock/ownership.
//	Lock requests are maintained in the lock table.
//===================================================================
public class LockRequest
{
	/**
	 * One thread's request for a lock, kept in LockEntry holder and waiter lists and matched only
	 * by _transID.
	 */
	int    _transID  ; // Unique ID of the transaction requesting the lock
	int    _lockMode ; // Mode of the requester
	Thread _thread   ; // The thread owning the transaction (that is requesting the lock)

	/**
	 * Indexed by _lockMode, so valid modes run from 0 ("None") to 6 ("DeadLock").
	 */
	private static final String[] LOCK_TYPE =
	{
	   "None",
	   "Read",
	   "Write",
	   "I-Read",
	   "I-Write",
	   "Read-I-Write",
	   "DeadLock"
	};

	//------------------------------------------------------------------------
	// Method: LockRequest()
	// Description:
	//	Construct a LockRequest
	//------------------------------------------------------------------------
	public LockRequest(int transID_, int lockMode_, Thread thread_)
	{
		_transID  = transID_ ;
		_lockMode = lockMode_;
		_thread   = thread_  ;
	}

	//------------------------------------------------------------------------
	// Method: getLockMode()
	// Description:
	//	Return the mode of the lock request.
	//------------------------------------------------------------------------
	public int getLockMode()
	{
		return _lockMode;
	}

	public int getTransID()
	{
		return _transID;
	}

	/**
	 * Any mode outside 0..6 throws ArrayIndexOutOfBoundsException here, and a null _thread throws
	 * NullPointerException.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("LockRequest: Id=" + _transID);
		sb.append(" LockMode=" + LOCK_TYPE[_lockMode]);
		sb.append(" Thread=" + _thread.getName());
		return sb.toString();
	}
	
}
