package com.ibm.jvm.oldformat;

import java.math.BigInteger;

/**
 * The header at the start of each trace buffer (the record that the JVM keeps in front of its
 * entries), its words in the file's byte order:
 * <pre>
 *  0  sequence number (8)                       40  system time of that write (8)
 *  8  thread id (8)                             48  offset of the first whole entry (4)
 * 16  time of the buffer's first entry (8)      52  offset of the first free byte (4)
 * 24  time of its latest entry (8)              56  thread name (32, ended by a zero byte)
 * 32  platform time the buffer was written (8)  88  the entries
 * </pre>
 * Times are in platform ticks but the system time, in milliseconds since 1970. Bytes from 88 to
 * the first whole entry end an entry that the thread's previous buffer began.
 */
public class TraceBufferHeader
{
	/**
	 * Entries, and the end of a spanned entry, never start before this offset.
	 */
	static final int LENGTH = 88;

	private long threadID;
	private BigInteger wrapTime;
	private BigInteger lastTimeStamp;
	private BigInteger writePlatform;
	private BigInteger writeSystem;
	private int firstEntry;
	private int nextEntry;
	private String threadName;

	TraceBufferHeader(byte[ ] data)
	{
		// All 64 bits are kept in a long, so ids above 2^63 become negative.
		threadID = Util.constructUnsignedLong(data, 8).longValue();
		wrapTime = Util.constructUnsignedLong(data, 16);
		lastTimeStamp = Util.constructUnsignedLong(data, 24);
		writePlatform = Util.constructUnsignedLong(data, 32);
		writeSystem = Util.constructUnsignedLong(data, 40);
		firstEntry = (int)Util.constructUnsignedInt(data, 48);
		// Capped at the data so entry reads stay inside the array. For example, a stated 5000 in a
		// 4096-byte buffer gives 4096.
		nextEntry = (int)Math.min(Util.constructUnsignedInt(data, 52), data.length);
		// At most 32 bytes are read; a name that fills all 32 has no zero byte.
		threadName = Util.getString(data, 56, 32);
	}

	public long getThreadID()
	{
		return threadID;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public BigInteger getWrapTime()
	{
		return wrapTime;
	}

	public BigInteger getLastTimeStamp()
	{
		return lastTimeStamp;
	}

	public BigInteger getWritePlatform()
	{
		return writePlatform;
	}

	public BigInteger getWriteSystem()
	{
		return writeSystem;
	}

	int getFirstEntry()
	{
		return firstEntry;
	}

	int getNextEntry()
	{
		return nextEntry;
	}
}
