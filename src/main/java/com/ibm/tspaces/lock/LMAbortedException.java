package com.ibm.tspaces.lock;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Thrown to a request whose transaction was aborted.
 */
public class LMAbortedException extends TupleSpaceException
{
	public LMAbortedException()
	{
		super("Transaction aborted");
	}

	/**
	 * Protected so that subclasses give their own message while still being caught as an aborted
	 * transaction.
	 */
	protected LMAbortedException(String msg)
	{
		super(msg);
	}
}
