package com.ibm.tspaces.lock;

/**
 * Thrown to a request that waited for a lock while its transaction was
 * aborted from elsewhere: the abort is done, the request just ends.
 */
public class LMAbortedOKException extends LMAbortedException
{
	public LMAbortedOKException()
	{
		super("Transaction was aborted while waiting for a lock");
	}
}
