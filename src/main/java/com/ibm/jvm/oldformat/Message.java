package com.ibm.jvm.oldformat;

/**
 * The message of one trace point, as the message file gives it: its component, its type (an
 * index into TraceFormat.types) and its text, whose %d, %x, %p and %s take the entry's data in
 * turn (a 4-byte int, shown in decimal or hex, a pointer of the file's pointer size, a string
 * ended by a zero byte).
 */
public class Message
{
	/**
	 * This stays 4 until setPointerSize reads POINTER_SIZE, which TraceFileHeader sets.
	 */
	private static int pointerSize = 4;

	protected String component;
	protected int type;
	protected String text;

	Message(String component, int type, String text)
	{
		this.component = component;
		this.type = type;
		this.text = text;
	}

	/** Takes the pointer size that the trace file's header gave. */
	public static void setPointerSize()
	{
		pointerSize = Integer.parseInt(Util.getProperty("POINTER_SIZE", "4"));
	}

	/** The text with the data of bytes offset to end put in place of its conversions. */
	String format(byte[ ] data, int offset, int end)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A % at the very end of the text is copied as it is.
			if (c != '%' || i + 1 == text.length())
			{
				out.append(c);
				continue;
			}
			c = text.charAt(++i);
			// %s has no fixed size: its length runs to the zero byte.
			int size = c == 'p' ? pointerSize : c == 's' ? 0 : 4;
			// Any other letter after % is copied without the %, so %% gives %.
			if (c != 'd' && c != 'x' && c != 'p' && c != 's')
			{
				out.append(c);
			}
			else if (offset + size > end || (c == 's' && offset >= end))
			{
				out.append("???");
			}
			else if (c == 's')
			{
				String s = Util.getString(data, offset, end - offset);
				out.append(s);
				// Steps over the string and its zero byte. The file's encodings take one byte per
				// character.
				offset += s.length() + 1;
			}
			else
			{
				long v = size == 8 ? Util.constructUnsignedLong(data, offset).longValue()
					: Util.constructUnsignedInt(data, offset);
				// %d shows the unsigned word as signed, so 0xFFFFFFFF prints -1. %p prints, for
				// example, 0x1f.
				out.append(c == 'd' ? Integer.toString((int)v) : (c == 'p' ? "0x" : "") + Long.toHexString(v));
				offset += size;
			}
		}
		return out.toString();
	}
}
