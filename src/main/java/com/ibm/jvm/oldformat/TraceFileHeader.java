package com.ibm.jvm.oldformat;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The header at the start of a trace file, its words in the file's byte order:
 * <pre>
 *  0  eye catcher (4 characters)     16  buffer size (4)
 *  4  header length (4)              20  pointer size (4)
 *  8  version (4)                    24  JVM start time in platform ticks (8)
 * 12  modification (4)               32  JVM start time in milliseconds since 1970 (8)
 * </pre>
 * It gives TraceFormat the version and the start times, and Message the pointer size.
 */
public class TraceFileHeader
{
	private String eyeCatcher;
	private int length;
	private long bufferSize;
	private int pointerSize;

	public TraceFileHeader(byte[ ] data)
	{
		// The eye catcher is decoded in the encoding that Util.determineEncoding chose.
		eyeCatcher = Util.getString(data, 0, 4);
		length = (int)Util.constructUnsignedInt(data, 4);
		// These are statics of TraceFormat, so the last header constructed sets them.
		TraceFormat.versionInfo = Util.constructUnsignedInt(data, 8);
		TraceFormat.modificationInfo = Util.constructUnsignedInt(data, 12);
		// Version 5 and modification 2 give 5.2.
		TraceFormat.verMod = Float.parseFloat(TraceFormat.versionInfo + "." + TraceFormat.modificationInfo);
		bufferSize = Util.constructUnsignedInt(data, 16);
		pointerSize = (int)Util.constructUnsignedInt(data, 20);
		// This is stored as a property for Message.setPointerSize to read. Message keeps its old
		// size until that method is called.
		Util.setProperty("POINTER_SIZE", Integer.toString(pointerSize));
		TraceFormat.startPlatform = Util.constructUnsignedLong(data, 24);
		TraceFormat.startSystem = Util.constructUnsignedLong(data, 32);
	}

	public long getBufferSize()
	{
		return bufferSize;
	}

	public int getLength()
	{
		return length;
	}

	public void summarize(BufferedWriter out)
		throws IOException
	{
		out.write("Trace file header (" + eyeCatcher + "):");
		out.newLine();
		out.write("        Version        : " + TraceFormat.versionInfo + "." + TraceFormat.modificationInfo);
		out.newLine();
		out.write("        Header length  : " + length);
		out.newLine();
		out.write("        Buffer size    : " + bufferSize);
		out.newLine();
		out.write("        Pointer size   : " + pointerSize);
		out.newLine();
		out.newLine();
	}
}
