package com.ibm.jvm.oldformat;

/**
 * A trace buffer written out to a trace file, read on from an entry that the thread's previous
 * buffer began.
 */
public class ExternalTraceBuffer extends TraceBuffer
{
	ExternalTraceBuffer(byte[ ] data)
	{
		super(data);
	}

	/** The spanned entry made whole from the start of this buffer, then this buffer's entries. */
	public TraceEntryList readEntries(SpannedTraceEntry spanner)
	{
		int first = getOffsetToFirstEntry();
		TraceEntryList entries = readEntries(first);
		// The rest of the spanned entry lies between this buffer's 88-byte header and its first
		// whole entry.
		TraceEntry whole = spanner.complete(data, TraceBufferHeader.LENGTH, first);
		// This buffer's own unfinished last entry, if any, stays first in the list, so the
		// completed one goes second. On an empty list the index is 0.
		if (whole != null)
			entries.add(entries.getFirst() instanceof SpannedTraceEntry ? 1 : 0, whole);
		else
			Util.Debug.println("spanned entry of thread " + Long.toHexString(spanner.threadID) + " not complete, dropped");
		return entries;
	}
}
