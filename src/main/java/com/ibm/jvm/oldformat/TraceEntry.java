package com.ibm.jvm.oldformat;

import java.math.BigInteger;

/**
 * One trace entry of a buffer, its words in the file's byte order: its length in bytes (4,
 * these 16 bytes included), the trace point id (4), the time stamp in platform ticks (8), then
 * the data that the trace point's message formats.
 */
public class TraceEntry
{
	static final int HEADER = 16;

	protected long threadID;
	protected long id;
	protected BigInteger timeStamp;
	protected byte[ ] data;
	protected int offset;
	protected int end;

	TraceEntry(long threadID, byte[ ] data, int offset, int length)
	{
		this.threadID = threadID;
		this.data = data;
		this.offset = offset;
		// end is exclusive: offset 100 with length 24 gives end 124.
		this.end = offset + length;
		// An entry shorter than its 16-byte header keeps id 0 and a null timeStamp.
		if (length >= HEADER)
		{
			id = Util.constructUnsignedInt(data, offset + 4);
			timeStamp = Util.constructUnsignedLong(data, offset + 8);
		}
	}
}
