package com.ibm.tspaces.lock;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Thrown to a transaction that the LockManager chose as the victim of a
 * deadlock: its locks are released and it has to be aborted.
 */
public class LMAbortedException extends TupleSpaceException
{
	public LMAbortedException()
	{
		super("Transaction aborted by the lock manager (deadlock)");
	}

	protected LMAbortedException(String msg)
	{
		super(msg);
	}
}
