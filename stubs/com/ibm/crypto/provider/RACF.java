// Stand-in for z/OS RACF key-ring access (a host API that can't be had off z/OS): no key ring is found here.
package com.ibm.crypto.provider;

import java.util.Hashtable;

/** Reads the records (certificates and keys) of a user's RACF key ring. */
class RACF
{
	private boolean debug;
	private final Hashtable records = new Hashtable();

	void setDebug(boolean on)
	{
		debug = on;
	}

	/** Reads the ring's records by label into the table; the return code: 0 read, above 8 not found. */
	int getRecords(String userid, String type, String ring)
	{
		if (debug)
			System.err.println("RACF stand-in: no key ring " + ring + " of " + userid);
		return 12;
	}

	/** The records read, a RACFObject per label. */
	Hashtable getRACFHashtable()
	{
		return records;
	}
}
