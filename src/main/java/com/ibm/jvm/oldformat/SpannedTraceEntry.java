package com.ibm.jvm.oldformat;

/**
 * The start of an entry that runs past the end of its buffer; the thread's next buffer holds the
 * rest, between its header and its first whole entry.
 */
public class SpannedTraceEntry extends TraceEntry
{
	SpannedTraceEntry(long threadID, byte[ ] data, int offset, int end)
	{
		// The entry holds its own copy of the buffer's tail, so its offset is 0 and its end is the
		// number of bytes held.
		super(threadID, copy(data, offset, end - offset), 0, end - offset);
	}

	private static byte[ ] copy(byte[ ] data, int offset, int length)
	{
		byte[ ] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	/** The whole entry, with the rest taken from bytes offset to end of the next buffer; null if it is still short. */
	TraceEntry complete(byte[ ] next, int offset, int end)
	{
		byte[ ] whole = new byte[data.length + end - offset];
		System.arraycopy(data, 0, whole, 0, data.length);
		System.arraycopy(next, offset, whole, data.length, end - offset);
		// Fewer than 4 bytes hold no length word; a length of 0 then fails the check below.
		long length = whole.length < 4 ? 0 : Util.constructUnsignedInt(whole, 0);
		// A length shorter than the 16-byte header, or longer than the bytes gathered, returns
		// null.
		if (length < TraceEntry.HEADER || length > whole.length)
			return null;
		// Any gathered bytes past the stated length are left out.
		return new TraceEntry(threadID, whole, 0, (int)length);
	}
}
