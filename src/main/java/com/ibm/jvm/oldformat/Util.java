package com.ibm.jvm.oldformat;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings and helpers shared by the trace formatter's classes: the run's properties (kept as
 * system properties, so a caller can save and restore them around a run), the components and
 * threads chosen with -entries: and -thread:, the byte order and encoding of the trace file, and
 * debug output.
 */
public final class Util
{
	public static final DebugOutput Debug = new DebugOutput();

	/**
	 * Big-endian ISO-8859-1 remains the default until the determine methods are called.
	 */
	private static boolean bigEndian = true;
	private static String encoding = "ISO-8859-1";
	// component name (upper case) -> Vector of the classes (trace point types) chosen, empty for all
	private static Hashtable components = new Hashtable();
	private static Vector threadIDs = new Vector();

	/** Prints only once setDebug has been called (-debug). */
	public static final class DebugOutput
	{
		private boolean on = false;

		public void setDebug()
		{
			on = true;
		}

		public void println(String s)
		{
			if (on)
				System.out.println(s);
		}
	}

	public static String getProperty(String name)
	{
		return System.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue)
	{
		return System.getProperty(name, defaultValue);
	}

	public static void setProperty(String name, String value)
	{
		System.setProperty(name, value);
	}

	public static void putComponent(String name)
	{
		components.put(name.toUpperCase(), new Vector());
	}

	public static void putComponent(String name, Vector classes)
	{
		components.put(name.toUpperCase(), classes);
	}

	public static void putThreadID(Long id)
	{
		threadIDs.addElement(id);
	}

	/** Forgets the components and threads chosen by an earlier run in the same program. */
	public static void reset()
	{
		components.clear();
		threadIDs.clear();
	}

	/**
	 * True when no component was chosen, or this component was and either no classes were named
	 * for it or the trace point's class (its type name) is one of them; case is ignored.
	 */
	static boolean isSelected(String component, String type)
	{
		if (components.isEmpty())
			return true;
		// putComponent stores names in upper case, so the lookup upper-cases the name too.
		Vector classes = (Vector)components.get(component.toUpperCase());
		if (classes == null)
			return false;
		if (classes.isEmpty())
			return true;
		for (int i = 0; i < classes.size(); i++)
			if (((String)classes.get(i)).trim().equalsIgnoreCase(type.trim()))
				return true;
		return false;
	}

	static boolean isThreadSelected(long threadID)
	{
		// contains compares with equals, so the id is boxed as a Long to match what putThreadID
		// stores.
		return threadIDs.isEmpty() || threadIDs.contains(Long.valueOf(threadID));
	}

	/**
	 * The header's length, the word at offset 4, is no larger than the file in the byte order
	 * that wrote it; read the other way it is.
	 */
	public static void determineEndian(byte[ ] data)
	{
		// This is set first so the length word is read big-endian, whatever the previous file was.
		bigEndian = true;
		long length = constructUnsignedInt(data, 4);
		// A zero length, or one larger than the file, means little-endian. For example, the bytes
		// 58 00 00 00 read big-endian give 1476395008, which is past any small file.
		bigEndian = length > 0 && length <= data.length;
	}

	/** The file starts with a text eye catcher: EBCDIC letters have the high bit set, ASCII ones not. */
	public static void determineEncoding(byte first)
	{
		// Cp1047 is an EBCDIC code page. Both it and ISO-8859-1 map one byte to one character.
		encoding = (first & 0x80) != 0 ? "Cp1047" : "ISO-8859-1";
	}

	public static long constructUnsignedInt(byte[ ] data, int offset)
	{
		long value = 0;
		for (int i = 0; i < 4; i++)
		{
			// Little-endian reads the same four bytes from last to first.
			int b = data[offset + (bigEndian ? i : 3 - i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	static BigInteger constructUnsignedLong(byte[ ] data, int offset)
	{
		// The leading zero byte keeps the BigInteger non-negative, so eight FF bytes give 2^64-1
		// rather than -1.
		byte[ ] b = new byte[9];
		for (int i = 0; i < 8; i++)
			b[i + 1] = data[offset + (bigEndian ? i : 7 - i)];
		return new BigInteger(b);
	}

	/** The text of the bytes up to the first zero byte or the given length, in the file's encoding. */
	static String getString(byte[ ] data, int offset, int length)
	{
		int end = offset;
		// The scan stops at the end of the array as well as at the zero byte and the length.
		while (end < offset + length && end < data.length && data[end] != 0)
			end++;
		try
		{
			return new String(data, offset, end - offset, encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform's default charset.
			return new String(data, offset, end - offset);
		}
	}

	/**
	 * A time stamp in platform ticks as the time of day (UTC) it stands for, through the JVM's
	 * start time and the ticks per millisecond that the summary computes; as hex ticks while that
	 * ratio is not known.
	 */
	public static String getFormattedTime(BigInteger ticks)
	{
		BigInteger perMilli = TraceFile.timeConversion;
		// Ticks from before the JVM start would give a negative time, so they are shown raw as
		// well.
		if (perMilli.signum() <= 0 || ticks.compareTo(TraceFormat.startPlatform) < 0)
			return "0x" + ticks.toString(16);
		// startSystem % 86400000 is the milliseconds since midnight UTC. For example, with 1000
		// ticks per millisecond, 5000 ticks after a start at 3600000 give 01:00:00.005000000.
		long nanos = ticks.subtract(TraceFormat.startPlatform).multiply(BigInteger.valueOf(1000000))
			.divide(perMilli).longValue() + (TraceFormat.startSystem.longValue() % 86400000L) * 1000000L;
		long seconds = nanos / 1000000000L;
		// Hours are taken modulo 24, so times past midnight wrap round to 00.
		return String.format("%02d:%02d:%02d.%09d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60,
			nanos % 1000000000L);
	}
}
