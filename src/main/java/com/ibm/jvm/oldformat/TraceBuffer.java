package com.ibm.jvm.oldformat;

import java.math.BigInteger;

/**
 * A trace buffer of the file: its header and the entries of one thread.
 */
public class TraceBuffer
{
	/** The buffer's offset in the file, for debug output. */
	public int fileOffset;

	protected byte[ ] data;
	protected TraceBufferHeader header;

	protected TraceBuffer(byte[ ] data)
	{
		this.data = data;
		header = new TraceBufferHeader(data);
	}

	/** The buffers of a trace file, which the JVM wrote out, are external buffers. */
	public static TraceBuffer newBuffer(byte[ ] data)
	{
		return new ExternalTraceBuffer(data);
	}

	public TraceBufferHeader getHeader()
	{
		return header;
	}

	public BigInteger getLatestTimeStamp()
	{
		return header.getLastTimeStamp();
	}

	public int getOffsetToFirstEntry()
	{
		return header.getFirstEntry();
	}

	/**
	 * The entries from offset to the buffer's first free byte. An entry that runs past it is put
	 * first in the list as a SpannedTraceEntry.
	 */
	public TraceEntryList readEntries(int offset)
	{
		TraceEntryList entries = new TraceEntryList();
		// TraceBufferHeader has already capped this at the buffer's length.
		int end = header.getNextEntry();
		while (offset < end)
		{
			// Under 4 bytes there is no length word. A length that runs past end means the entry
			// goes on in the next buffer.
			if (end - offset < 4 || offset + Util.constructUnsignedInt(data, offset) > end)
			{
				// addFirst puts the spanned entry in front of the whole entries, which is where
				// ExternalTraceBuffer looks for it.
				entries.addFirst(new SpannedTraceEntry(header.getThreadID(), data, offset, end));
				break;
			}
			int length = (int)Util.constructUnsignedInt(data, offset);
			// A length under 16, including 0, would not move past the header; reading stops here
			// instead of looping.
			if (length < TraceEntry.HEADER)
			{
				Util.Debug.println("no entry at offset " + offset + " of the buffer at " + fileOffset);
				break;
			}
			entries.add(new TraceEntry(header.getThreadID(), data, offset, length));
			offset += length;
		}
		return entries;
	}
}
