/*
 * Reads a whole trace file into memory, splits it into a header and fixed-size trace buffers, and
 * turns those buffers into a list of trace entries and a printed summary. getFile chooses
 * SingleTraceFile or MultiTraceFile depending on whether the name contains '#'. parse stores the
 * subclass's readData result in bufVector, and getEntryList and doSummary later hand that same
 * vector to processData and computeSummary, so parse must run first. The time bounds, last write
 * times and thread names are static, so they build up across every TraceFile in the JVM. doSummary
 * relies on header, which this class never assigns, and on TraceFormat.verMod and the start times.
 */
package com.ibm.jvm.oldformat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class TraceFile   
{
	/**
	 * Starts at the largest unsigned 64-bit value so that any real wrap time is smaller and
	 * replaces it in computeSummary; last starts at zero for the same reason.
	 */
	protected static BigInteger first = new BigInteger("FFFFFFFFFFFFFFFF", 16);
	protected static BigInteger last = BigInteger.ZERO;
	/**
	 * Platform and system write times are taken from the same buffer and kept as a pair, so the
	 * conversion in doSummary divides matching samples.
	 */
	protected static BigInteger lastWritePlatform = BigInteger.ZERO;
	protected static BigInteger lastWriteSystem = BigInteger.ZERO;
	/**
	 * Platform ticks per system clock unit; stays zero until doSummary computes it.
	 */
	protected static BigInteger timeConversion = BigInteger.ZERO;
	protected static final String active = "Active Threads :\n";
	protected static final String start  = "Trace Start Time :\n";
	protected static final String finish = "Trace End Time :\n";
	/**
	 * Maps the thread ID in hex to the first thread name seen for that ID.
	 */
	protected static Hashtable   names = new Hashtable();
	/**
	 * Per-thread (hex ID) entry that ran past the end of one buffer and waits to be completed from
	 * that thread's next buffer.
	 */
	protected Hashtable spanners = new Hashtable();
	protected TraceEntryList entryList = null;
	protected TraceFileHeader header;
	/**
	 * Stays null until parse runs, and also if readData throws.
	 */
	private Vector bufVector = null;
	
/*-================================================================================
 * Constructor
 *=================================================================================*/
	
	public TraceFile()
	{
		entryList = new TraceEntryList();
	}
	
/*-=========================================================
 * main methods
 *==========================================================*/

	
	public final static TraceFile getFile(String name)
		throws Exception
	{
		// The position of '#' is passed on so MultiTraceFile can split the name.
		int punct = name.indexOf("#");
		TraceFile file= null;
		try
		{
			if (punct == -1)
			{
				file = new SingleTraceFile(name);
			}
			else
			{
				file = new MultiTraceFile(name, punct);
			}
		}
		catch(FileNotFoundException fnf)
		{
			// A missing file ends the process with code -3 instead of reaching the return below.
			System.out.println("Trace file not found");
			System.exit(-3);
		}
		return file;
	}
	

	protected final void parse()
	{
		try
		{
			// Exceptions are printed, not rethrown, so callers cannot tell that bufVector was left
			// null.
			bufVector = readData();
		}
		catch(Exception e)
		{
			System.out.println("TraceFile.parse() "+ e);
		}
	}
	
	protected final byte[ ] readFile(File file)
		throws FileNotFoundException, IOException
	{
		if(file.exists())
		{
			FileInputStream fileIn = new FileInputStream(file);

			byte[ ] buff = new byte[(int)file.length()];
			
			if (file.length() > 0)
			{
				fileIn.read(buff);
				// Byte order is detected from the loaded data and the encoding from its first
				// byte, before any field is decoded.
				Util.determineEndian(buff);
				Util.determineEncoding(buff[0]);
			}
			else
			{
				System.out.println("Trace file is empty");
				System.exit(-3);
			}
			
			return buff;
		}
		else
		{
			throw new FileNotFoundException();
		}
	}

	/**
	 * processData runs on every call, before entryList is returned.
	 */
	protected final TraceEntryList getEntryList()
	{
		processData(bufVector);
		return entryList;
	}
	
	/**
	 * Buffers are cut from the end of the file backwards, so element 0 is the last buffer in the
	 * file. Example: header 100, buffer size 1000, file 3150 bytes gives count 3 and offsets 2150,
	 * 1150, 150; bytes 100 to 149 are never read.
	 */
	protected final Vector readTraceBuffers(TraceFileHeader header, byte[ ] traceData)
	{		
		Vector bufVect = new Vector(100);
		int bufferSize = (int)header.getBufferSize();
		int count = (traceData.length - header.getLength()) / bufferSize;
		int offset = traceData.length;
		Util.Debug.println("there are " +Integer.toString(count) +" in this file:");
		for(int i=0; i<count; i++)
		{
			Util.Debug.println("Processing buffer at offset " + ((i*header.getBufferSize()) + header.getLength()));
			// Offset is moved back before the copy, so the first copy starts one full buffer
			// before the end of the file.
			offset -= bufferSize;
			byte[ ] buffer = new byte[bufferSize];
			
			System.arraycopy(traceData, offset, buffer, 0, bufferSize );

			bufVect.addElement(TraceBuffer.newBuffer(buffer));
			((TraceBuffer)bufVect.get(bufVect.size()-1)).fileOffset = offset;
		}
		
		return bufVect;
	}

	protected final TraceFileHeader createHeader(byte[ ] traceData)
	{
		// The total header size is an unsigned int at byte 4 of the file.
		int headerSize = (int)Util.constructUnsignedInt(traceData, 4);	// total header size
		byte[ ] buff   = new byte[headerSize];
		System.arraycopy(traceData, 0, buff, 0,  headerSize );
		return new TraceFileHeader(buff);
	}
	
	/**
	 * Returns the index of the buffer with the greatest latest timestamp; ties keep the earlier
	 * index, and 0 is returned if no timestamp exceeds zero. The local last hides the static
	 * field.
	 */
	protected int findNewest(Object[ ] buffers)
	{
		int      newBuff = 0;
		BigInteger last  = BigInteger.ZERO;

		for (int i=0; i<buffers.length; i++)
		{
			// remember most recently updated buffer
			BigInteger time = ((TraceBuffer)buffers[i]).getLatestTimeStamp();
			if (time.compareTo(last) == 1)
			{
				last = time;
				newBuff = i;	
			}
		}

		return newBuff;
	}

	/**
	 * Visits each buffer once, starting at currentBuffer and wrapping: with 4 buffers and a start
	 * of 2 the order is 2, 3, 0, 1.
	 */
	protected final void readEntriesFromBuffers(Object[ ] buffers, int currentBuffer)
	{
		try
		{
			Util.Debug.println("num buffers " +buffers.length);
			TraceBuffer buffer  = null;
			for (int count=0; count<buffers.length; count++)
			{
				buffer = (TraceBuffer)buffers[currentBuffer];
				Util.Debug.println("Processing buffer " + currentBuffer + " for thread " + buffer.getHeader().getThreadName());
				// Same hex key format as names, so both tables agree on thread identity.
				String threadKey = Long.toString( buffer.getHeader().getThreadID(), 16);
				// check if the first entry of this buffer needs to be
				// appended to an existing spanned entry.
				SpannedTraceEntry spanner = (SpannedTraceEntry) spanners.get(threadKey);               
				
				TraceEntryList entries;
				
				if (spanner == null)
				{	
					entries = buffer.readEntries(buffer.getOffsetToFirstEntry());
				}   
				else
				{
					// A pending partial entry is passed in so the buffer can finish it; this path
					// needs the buffer to be an ExternalTraceBuffer.
					entries = ((ExternalTraceBuffer) buffer).readEntries(spanner);                
				}
				
				// A spanned entry at the front is held back rather than added to entryList;
				// otherwise any older pending entry for the thread is dropped.
				if (entries.getFirst() instanceof SpannedTraceEntry)
				{
					spanner = (SpannedTraceEntry)entries.removeFirst();
					spanners.put(threadKey, spanner);
				}
				else
				{
					spanners.remove(threadKey);
				}
				
				entryList.addAll(entries);
				// Wraps the index back to 0 after the last buffer.
				currentBuffer = ++currentBuffer % buffers.length;				
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop; entries already added stay in entryList.
			e.printStackTrace();
		}
	}
		
	protected abstract Vector readData();
	
	protected abstract void processData(Vector bufVect);

	
/*=========================================================
 * output methods
 *==========================================================*/

	protected void doSummary(BufferedWriter output)
	throws IOException
	{
		output.write("                Trace Summary");
		output.newLine();
		output.newLine();
		
		header.summarize(output);
		
		output.write(active, 0, active.length());
		
		// Must run before the name table and the first and last times below are written, since it
		// fills them.
		computeSummary(bufVector);
		
		Enumeration e = names.keys();	
		while(e.hasMoreElements())
		{
			String tidString = (String)e.nextElement();
			String name = (String)names.get(tidString);
			String tab = "        " + tidString + "  ";
			output.write(tab, 0, tab.length());
			output.write(name, 0, name.length());
			output.newLine();
		}
		
		output.newLine();

		// With no threads found, the output is closed and the process exits with code -3.
		if (names.size() == 0)
		{
			output.write("Trace file contains no trace data");
			System.out.println("Trace file contains no trace data");
			output.close();
			System.exit(-3);
		}

		// calc tick conversion factor
		if (TraceFormat.verMod >= 1.1)
		{
			// ratio of tick duration over the life of the trace to system clock    
			timeConversion = lastWritePlatform.subtract(TraceFormat.startPlatform).divide(lastWriteSystem.subtract(TraceFormat.startSystem));
			// timeConversion above is (lastWritePlatform - startPlatform) / (lastWriteSystem -
			// startSystem) in integer arithmetic, e.g. 3,000,000 / 1,000 = 3000; BigInteger.divide
			// throws ArithmeticException when the system difference is zero.
			output.write("JVM started      : " + Util.getFormattedTime(TraceFormat.startPlatform));
			output.newLine();
			output.newLine();
			output.write("Last buffer write: " + Util.getFormattedTime(lastWritePlatform));
			output.newLine();
			output.newLine();
		}

		String f = "First tracepoint:  " + Util.getFormattedTime(first);
		String l = "Last tracepoint :  " + Util.getFormattedTime(last);
		output.write(f, 0, f.length());
		output.newLine();
		output.newLine();
		output.write(l, 0, l.length());
		output.newLine();
		output.newLine();
		output.newLine();
		output.flush();
	}
	
	/**
	 * Per buffer, records the thread name and widens the first (wrap time) and last timestamps;
	 * for version 1.1 and later it also keeps the write times of the latest platform write.
	 */
	protected void computeSummary(Vector bufVect)
	throws IOException
	{
		Object[ ] buffArr = bufVect.toArray();
		
		for(int i=0; i<buffArr.length; i++)
		{
			TraceBufferHeader buff = ((TraceBuffer)buffArr[i]).getHeader();
			String key = Long.toString(buff.getThreadID(), 16);
			String name = buff.getThreadName();
			BigInteger firstEntry = buff.getWrapTime();
			BigInteger lastEntry = buff.getLastTimeStamp();
			
			if (TraceFormat.verMod >= 1.1)
			{
				BigInteger writeTimeP = buff.getWritePlatform();
				BigInteger writeTimeS = buff.getWriteSystem();
				
				// Strict comparison keeps the earlier buffer on ties.
				if (writeTimeP.compareTo(lastWritePlatform) > 0)
				{
					lastWritePlatform = writeTimeP;
					lastWriteSystem   = writeTimeS;
				}
			}
			
			if (names.get(key) == null)
			{
				names.put(key,name);
			}
			
			if ((firstEntry.compareTo(first) < 0) )
			{
				first = firstEntry;
			}
						
			if ((lastEntry.compareTo(last) > 0))
			{
				last = lastEntry;
			}
		}
	}
}
