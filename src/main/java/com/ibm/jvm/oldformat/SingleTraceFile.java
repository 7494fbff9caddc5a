package com.ibm.jvm.oldformat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Vector;

/**
 * A trace file: its header, then buffers of the header's buffer size, which the JVM writes in
 * turn and, when the file wraps, over the oldest.
 */
public class SingleTraceFile extends TraceFile
{
	private File file;

	public SingleTraceFile(String name)
		throws FileNotFoundException
	{
		file = new File(name);
		// This check makes a missing file fail at construction rather than when its data is read.
		if (!file.isFile())
			throw new FileNotFoundException(name);
	}

	/** The buffers in the order of the file. */
	protected Vector readData()
	{
		try
		{
			byte[ ] data = readFile(file);
			header = createHeader(data);
			Vector buffers = readTraceBuffers(header, data);
			Collections.reverse(buffers);
			return buffers;
		}
		catch (IOException e)
		{
			// readData declares no checked exceptions, so an I/O failure is passed on unchecked.
			throw new UncheckedIOException(e);
		}
	}

	/** The oldest buffer is the one after the newest; the entries are read from it on. */
	protected void processData(Vector v)
	{
		Object[ ] buffers = v.toArray();
		if (buffers.length == 0)
			return;
		// The file wraps over its oldest buffer. With 4 buffers and the newest at index 2, reading
		// starts at index 3.
		readEntriesFromBuffers(buffers, (findNewest(buffers) + 1) % buffers.length);
	}
}
