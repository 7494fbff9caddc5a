package com.ibm.jvm.oldformat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Vector;

/**
 * A trace written to several files in turn, named by a number in place of the '#' of the name
 * given (trace#.trc: trace0.trc, trace1.trc, ... or from trace1.trc). Their buffers are read as
 * those of one file, in the order of the numbers.
 */
public class MultiTraceFile extends TraceFile
{
	private Vector files = new Vector();

	public MultiTraceFile(String name, int punct)
		throws FileNotFoundException
	{
		String before = name.substring(0, punct), after = name.substring(punct + 1);
		// Numbering starts at 0 if that file exists, otherwise at 1. The loop stops at the first
		// missing number, so a gap in the numbers ends the set.
		int number = new File(before + 0 + after).isFile() ? 0 : 1;
		File file;
		while ((file = new File(before + number++ + after)).isFile())
			files.addElement(file);
		if (files.isEmpty())
			throw new FileNotFoundException(name);
	}

	protected Vector readData()
	{
		Vector buffers = new Vector();
		try
		{
			for (int i = 0; i < files.size(); i++)
			{
				Util.Debug.println("reading " + files.get(i));
				byte[ ] data = readFile((File)files.get(i));
				TraceFileHeader fileHeader = createHeader(data);
				// Only the first file's header is kept as this trace's header.
				if (header == null)
					header = fileHeader;
				Vector v = readTraceBuffers(fileHeader, data);
				// Each file is reversed on its own, as SingleTraceFile does, before the files are
				// joined in number order.
				Collections.reverse(v);
				buffers.addAll(v);
			}
		}
		catch (IOException e)
		{
			// readData declares no checked exceptions, so an I/O failure is passed on unchecked.
			throw new UncheckedIOException(e);
		}
		return buffers;
	}

	/** The oldest buffer of all the files is the one after the newest. */
	protected void processData(Vector v)
	{
		Object[ ] buffers = v.toArray();
		if (buffers.length == 0)
			return;
		// The buffers of all the files form one ring. With 6 buffers and the newest at index 5,
		// reading starts at index 0.
		readEntriesFromBuffers(buffers, (findNewest(buffers) + 1) % buffers.length);
	}
}
