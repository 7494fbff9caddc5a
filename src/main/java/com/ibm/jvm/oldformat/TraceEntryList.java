package com.ibm.jvm.oldformat;

import java.util.LinkedList;

/**
 * The entries of a buffer or a file, in the order read. A buffer's list starts with its
 * SpannedTraceEntry when its last entry goes on in the next buffer.
 */
public class TraceEntryList extends LinkedList
{
	/** The first entry, null when there is none. */
	public Object getFirst()
	{
		// LinkedList.getFirst throws on an empty list, but ExternalTraceBuffer tests the first
		// entry with instanceof and relies on getting null instead.
		return isEmpty() ? null : super.getFirst();
	}
}
