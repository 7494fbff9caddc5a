package com.ibm.jvm.oldformat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The message file (TraceFormat.dat): one trace point a line, "id component type text", the id
 * in hex and the type a number (0 Entry, 1 Exit, 2 Event, 3 Exception, 4 Mem, 5 Debug, 6 Perf);
 * blank lines and lines starting with # are skipped.
 */
public class MessageFile
{
	/**
	 * Each constructor that reads its file to the end replaces the whole table. A failed read
	 * leaves the earlier messages in place.
	 */
	private static Hashtable messages = new Hashtable();

	public MessageFile(String name)
		throws IOException
	{
		Hashtable read = new Hashtable();
		BufferedReader in = new BufferedReader(new FileReader(name));
		try
		{
			String line;
			int number = 0;
			while ((line = in.readLine()) != null)
			{
				number++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// The split makes at most four fields, so the text keeps its inner spaces.
				String[ ] f = line.split("\\s+", 4);
				try
				{
					int type = Integer.parseInt(f[2]);
					if (type < 0 || type >= TraceFormat.MAX_TYPES)
						throw new IllegalArgumentException();
					// When an id is repeated, the last line's message is kept.
					read.put(Long.valueOf(Long.parseLong(f[0], 16)), new Message(f[1], type, f.length > 3 ? f[3] : ""));
				}
				catch (RuntimeException e)
				{
					// Any failure becomes an IOException naming the line: a missing type field, a
					// bad hex id, or a type outside 0 to MAX_TYPES-1.
					throw new IOException(name + " line " + number + " is not \"id component type text\"");
				}
			}
		}
		finally
		{
			in.close();
		}
		messages = read;
	}

	/** The message of the trace point, null when the file has none. */
	static Message getMessage(long id)
	{
		return (Message)messages.get(Long.valueOf(id));
	}
}
