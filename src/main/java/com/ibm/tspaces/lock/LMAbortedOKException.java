package com.ibm.tspaces.lock;

/**
 * Thrown to a request that waited while it was ended from elsewhere
 * (PurgeWait, or its connection closed): the request just ends.
 */
public class LMAbortedOKException extends LMAbortedException
{
	/**
	 * A subclass of LMAbortedException, so a catch of that type also takes this one; code that
	 * treats the two apart must test for this type first.
	 */
	public LMAbortedOKException()
	{
		super("Request ended while waiting");
	}
}
