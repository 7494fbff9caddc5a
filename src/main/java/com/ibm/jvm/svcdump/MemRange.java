package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvMemRanges;

/**
 * A run of contiguous pages present in the dump.
 */
public class MemRange extends DvMemRanges
{
	int start;
	int length;

	MemRange(int start, int length)
	{
		this.start = start;
		this.length = length;
	}

	public DvAddress addressStart()
	{
		return new Address(start);
	}

	public long length()
	{
		// The length is taken as unsigned, so -1 gives 4294967295 and runs of 2 GB or more stay
		// positive.
		return length & 0xFFFFFFFFL;
	}
}
