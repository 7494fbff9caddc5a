package com.ibm.tspaces.lock;

//==================================================================
// Class: LockManager
// Description:
//	The names of the lock modes of LockRequest, by mode number.
//==================================================================
public class LockManager
{
	public static String[] Mode = { "None", "Read", "Write", "I-Read", "I-Write", "Read-I-Write", "DeadLock" };
}
