package com.ibm.jvm.oldformat;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The formatted trace: the summary, then a line for each entry of the threads and components
 * chosen, with its thread, time, trace point, type and message.
 */
public class OutputFile
{
	private BufferedWriter writer;

	public OutputFile(String name)
		throws IOException
	{
		writer = new BufferedWriter(new FileWriter(name));
	}

	public BufferedWriter getWriter()
	{
		return writer;
	}

	/**
	 * With INDENT each thread's lines are indented by its depth of Entry trace points not yet
	 * left by an Exit; with SYMBOLIC the trace point is shown by its component's name.
	 */
	public void format(TraceEntryList entries)
		throws IOException
	{
		// Boolean.valueOf returns false for an unset property and for any text other than "true"
		// (in any case).
		boolean indent = Boolean.valueOf(Util.getProperty("INDENT")).booleanValue();
		boolean symbolic = Boolean.valueOf(Util.getProperty("SYMBOLIC")).booleanValue();
		// Nesting depth is kept per thread id, because each thread's entries nest on their own.
		Hashtable depths = new Hashtable();
		writer.write("Thread    Time                Tracepoint  Type       Data");
		writer.newLine();
		for (Iterator i = entries.iterator(); i.hasNext(); )
		{
			TraceEntry e = (TraceEntry)i.next();
			Message m = MessageFile.getMessage(e.id);
			// An entry with no message is tested as component "" and type "". It passes when no
			// component was chosen.
			if (!Util.isThreadSelected(e.threadID)
				|| !Util.isSelected(m == null ? "" : m.component, m == null ? "" : TraceFormat.types[m.type]))
				continue;
			String tracepoint = symbolic && m != null ? m.component : Long.toHexString(e.id);
			String text;
			if (m == null)
			{
				text = "            no message for this trace point, data:";
				// Each data byte after the 16-byte entry header is shown as two hex digits. For
				// example, 0x100 | 0x0A is "10a", and dropping the leading 1 gives "0a".
				for (int b = e.offset + TraceEntry.HEADER; b < e.end; b++)
					text += " " + Integer.toHexString(0x100 | (e.data[b] & 0xFF)).substring(1);
			}
			else
			{
				Long key = Long.valueOf(e.threadID);
				int depth = depths.containsKey(key) ? ((Integer)depths.get(key)).intValue() : 0;
				// The decrement comes before the padding, so an Exit lines up with its Entry. An
				// Exit without a matching Entry stays at depth 0.
				if (m.type == TraceFormat.EXIT_TYPE && depth > 0)
					depth--;
				String pad = "";
				for (int d = 0; indent && d < depth; d++)
					pad += "  ";
				text = TraceFormat.types[m.type] + pad + TraceFormat.Chars[m.type] + " "
					+ m.format(e.data, e.offset + TraceEntry.HEADER, e.end);
				// The lines after an Entry are indented one step further.
				if (m.type == TraceFormat.ENTRY_TYPE)
					depth++;
				depths.put(key, Integer.valueOf(depth));
			}
			writer.write(String.format("%-8s  %-18s  %-10s  %s", Long.toHexString(e.threadID),
				Util.getFormattedTime(e.timeStamp), tracepoint, text));
			writer.newLine();
		}
		// format closes the writer, so the summary must be written through getWriter before format
		// is called.
		writer.close();
	}
}
