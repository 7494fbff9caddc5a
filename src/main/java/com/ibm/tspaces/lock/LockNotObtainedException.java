/*
 * Unchecked exception signalling a lock that could not be granted; it may carry the failed
 * LockRequest, which getLockRequest returns, or null if none was given.
 */
package com.ibm.tspaces.lock;

import java.io.Serializable;

public class LockNotObtainedException extends RuntimeException implements Serializable
{
	LockRequest _lockRequest = null;

	public LockNotObtainedException()
	{
		super("Unable to obtain lock");
	}
	public LockNotObtainedException(LockRequest lr_)
	{
		super("Unable to obtain lock");
		_lockRequest = lr_;
	}
	public LockRequest getLockRequest()
	 {
	 	return _lockRequest;
	 }
}
