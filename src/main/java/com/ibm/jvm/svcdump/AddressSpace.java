/*
 * Presents one address space from a dump as readable 32-bit memory. add() records each page
 * address with the offset of its block in the dump, and sort() orders them and merges neighbours
 * into memory ranges. readInt(long) finds a page, reads its block from the dump and returns words
 * from it, caching pages through soft references after many misses; every byte, short, long,
 * pointer and string read is built on readInt. On top of this sit TCB discovery, which walks a
 * chain from ascbasxb and then tid chains, and trace handling, which counts PSWs and resolves them
 * to function names by scanning memory backwards. Serialization keeps only the id and the page
 * lists.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.io.RandomAccessStream;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class AddressSpace extends DvAddressSpace
	implements Serializable, RandomAccessStream
{
	/**
	 * Page addresses and the offsets of their blocks on the dump,
	 * kept as parallel lists.
	 */
	IntegerArray addresses = new IntegerArray();
	IntegerArray blocks = new IntegerArray();
	/**
	 * Page cache indexed by address >>> 12. It stays null until more than 1000 misses have
	 * occurred; its 512*1024 slots cover every page below the top bit (2^31 / 4096).
	 */
	SoftReference blockPointers[];
	int id;
	Dump dump;
	/**
	 * Count of trace entries per PSW value. addTraceEntry fills it and traceFunctions() reads it.
	 */
	Hashtable traceTable = new Hashtable();
	/**
	 * Cache for getString, keyed only by address, so a later call at the same address with another
	 * length returns the first string.
	 */
	Hashtable strings = new Hashtable();
	/**
	 * Holds names under both PSW values and function start addresses, so each kind of lookup hits
	 * the cache.
	 */
	Hashtable functionNames = new Hashtable();
	Function traceFunctions[];
	Tcb tcbs[];
	/**
	 * The Tcb matched for the previous trace entry, which lets consecutive entries for the same
	 * tcb skip the search.
	 */
	Tcb lastTcb;
	/**
	 * Maps addresses found on tid chains to their Tcb, so each chain entry becomes at most one
	 * Tcb.
	 */
	HashMap tcbMap = new HashMap();
	Jvm jvms[];
	int lastAddress;

	public DvMemRanges[] getMemRanges()
	{
		return memRanges;
	}

	public DvProcess[] getProcesses()
	{
		// Created lazily with exactly one Process for the whole address space.
		if (processes == null)
		{
			processes = new Process[1];
			processes[0] = new Process(this);
		}
		return processes;
	}

	public DvProcess getCurrentProcess()
	{
		throw new Error("unimplemented method");
	}

	public DvAddress createAddress(long addr)
	{
		// Truncates to int, matching the 4-byte pointerSize.
		return new Address((int) addr);
	}

	public byte[] readBytes(DvAddress dvAddr, long length)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		byte[] buffer = new byte[(int) length];

		// A failure on the first byte throws. A later failure stops the loop and returns the
		// full-length buffer, with the unread tail left as zeros.
		for (int i = 0; i < length; ++i)
		{
			try
			{
				buffer[i] = readByte(addr + i);
			}
			catch (IOException e)
			{
				if (i == 0)
					throw new DvAddressException("Could not read: " + hex(addr + i));
				break;
			}
		}

		return buffer;
	}

	public byte readByte(DvAddress dvAddr)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		try
		{
			return readByte(addr);
		}
		catch (IOException e)
		{
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public short readShort(DvAddress dvAddr)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		try
		{
			return (short) readShort(addr);
		}
		catch (IOException e)
		{
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public int readInt(DvAddress dvAddr)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		try
		{
			return readInt(addr);
		}
		catch (IOException e)
		{
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public long readLong(DvAddress dvAddr)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		try
		{
			// The low word is masked so its sign does not spread into the high half; for example,
			// high 1 and low -1 give 0x00000001FFFFFFFF.
			return ((long) readInt(addr)) << 32 | (readInt(addr + 4) & 0xFFFFFFFFL);
		}
		catch (IOException e)
		{
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public String id()
	{
		return Integer.toHexString(id);
	}

	public DvAddress readPointer(DvAddress dvAddr)
			throws DvAddressException
	{
		int addr = (int) dvAddr.getAddressAsLong();
		int ptr;
		try
		{
			ptr = readInt(addr);
		}
		catch (IOException e)
		{
			throw new DvAddressException("Could not read: " + hex(addr));
		}
		return new Address(ptr);
	}

	public int pointerSize()
	{
		return 4;
	}

	/**
	 * Returns the existing Jvm when one has the same jvmp. Otherwise it grows the array by one,
	 * building the new Jvm before replacing the array, so a constructor exception leaves jvms
	 * unchanged.
	 */
	public Jvm addJvm(int Jvmp, boolean check)
			throws Exception
	{
		if (jvms == null)
			jvms = new Jvm[0];

		for (int looper = 0; looper < jvms.length; looper++)
		{
			if (jvms[looper].jvmp == Jvmp)
				return jvms[looper];
		}

		Jvm tempjvms[] = new Jvm[jvms.length + 1];
		System.arraycopy(jvms, 0, tempjvms, 0, jvms.length);
		Jvm temp = new Jvm(this, Jvmp, check);

		jvms = tempjvms;
		jvms[jvms.length - 1] = temp;

		return temp;
	}

	public String getString(int address, int length)
			throws Exception
	{
		Integer key = new Integer(address);
		String s = (String) strings.get(key);
		if (s == null)
		{
			byte bytes[] = new byte[length];
			for (int looper = 0; looper < length; looper++)
			{
				// Each byte comes from readUnsignedByte, so an unmapped byte throws before
				// anything is cached.
				bytes[looper] = (byte) readUnsignedByte(address + looper);
			}
			s = Dump.getEbcdicString(bytes);
			strings.put(key, s);
			return s;
		}
		else
			return s;
	}

	public boolean isJava()
	{
		// Runs TCB discovery before testing jvms, which stays null until addJvm is first called.
		tcbs();
		return jvms != null;
	}

	public void mapTid(int tid, Tcb tcb)
	{
		tcbMap.put(new Integer(tid), tcb);
	}

	MemRange memRanges[];

	/**
	 * Counts leading entries equal to zero in the current order. Because add() rejects duplicate
	 * pages, the result is 0 or 1.
	 */
	public int zeroBlocks()
	{
		int count = 0;
		for (int i = 0; i < addresses.size(); i++)
		{
			if (addresses.get(i) != 0) break;
			count++;
		}
		return count;
	}

	long milli(long tod)
	{
		// Drops the low 12 bits, divides by 1000 and subtracts a fixed offset of 613608 hours to
		// get milliseconds for Date.
		return (tod >>> 12) / 1000 - (613608L*3600L*1000L);
	}

	// Lists every trace entry in time order.
	public void printFullTrace(Document doc)
	{
		// With no entries, nothing is printed, not even the header.
		if (traceEntries.size() == 0)
			return;
		TraceEntry tes[] = (TraceEntry[])
		   traceEntries.toArray(new TraceEntry[0]);
		// Ascending by tod. Arrays.sort on objects is stable, so equal times keep their insertion
		// order.
		Arrays.sort(tes,
			    new Comparator() {
				    public int compare(Object o1, Object o2) {
					    TraceEntry te1 = (TraceEntry)o1;
					    TraceEntry te2 = (TraceEntry)o2;
					    if (te1.tod > te2.tod)
						    return 1;
					    if (te1.tod < te2.tod)
						    return -1;
					    return 0;
				    }
			    });
		// The earliest entry after sorting supplies the start time in the header.
		TraceEntry first = tes[0];
		Date date = new Date(milli(first.tod));
		doc.printHeader("Trace for asid "+hexId()+
				" started at "+date);
		doc.println("");
		Table table = new Table(new String[] {
			"Time", "Tcb", "Psw", "Type", "Function" } );
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS");
		for (int i = 0; i < tes.length; i++)
		{
			TraceEntry te = tes[i];
			Date d = new Date(milli(te.tod));
			String date_s = format.format(d);
			table.addRow(new String[] {
				date_s, hex(te.tcb), hex(te.psw),
				te.typeString, te.functionName } );
		}
		doc.addElement(table);
	}

	static class TraceEntry {
		String typeString;
		String functionName;
		int psw;
		int tcb;
		long tod;
		TraceEntry(String ts, String fn, int ps, int t, long t2)
		{
			typeString = ts;
			functionName = fn;
			psw = ps;
			tcb = t;
			tod = t2;
		}
	}

	ArrayList traceEntries = new ArrayList();
	public void addTraceEntry(int id, String ts, int psw, int tcb, long tod)
	{
		Integer key = new Integer(psw);
		Integer count = (Integer) traceTable.get(key);
		// Increments the per-PSW count, starting at 1 for a new PSW.
		traceTable.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
		// The tcbs() list is searched only when the tcb differs from the last one matched; a tcb
		// of 0 is never searched.
		if (lastTcb == null || lastTcb.tcbid != tcb)
		{
			if (tcbs() != null && tcb != 0)
			{
				for (int i = 0; i < tcbs.length; i++)
				{
					lastTcb = tcbs[i];
					if (lastTcb.tcbid == tcb)
					{
						lastTcb.addTraceEntry(id,psw);
						break;
					}
				}
			}
		}
		else
		{
			lastTcb.addTraceEntry(id,psw);
		}
		String function = functionName(new Integer(psw));
		traceEntries.add(new TraceEntry(function,ts,psw,tcb,tod));
	}

	String functionName(Integer key)
	{
		String function = (String) functionNames.get(key);
		if (function != null)
			return function;
		int psw = key.intValue();
		boolean debug = Dump.debug;
		// Clears the top bit and the low two bits, then starts one word above. For example, psw
		// 0x80012346 gives addr 0x12344, and the first word read is at 0x12348.
		int addr = psw & 0x7ffffffc, step = 4 + addr;
		// walk backwards looking for a function entry eyecatcher
		for (int looper = 0; looper < 4096; looper++)
		{
			try
			{
				int eyeCatcher = readInt(step);
				if (eyeCatcher == 0xC3C5C5 || eyeCatcher == 0x1C3C5C5)
				{
					// The function starts one word before the eyecatcher. Its name comes from
					// Dsa.function and is cached under that start address, so other PSWs in the
					// same function reuse it.
					Integer start = new Integer(step-4);
					function = (String) functionNames.get(start);
					if (function == null)
					{
						try
						{
							function = Dsa.function(this,step-4);
							functionNames.put(start,function);
						}
						catch (Exception e)
						{
							if (debug)
								System.out.println("problem creating function at "+
										   hex(step));
						}
					}
					break;
				}
			}
			catch (Exception e)
			{
				if (debug) System.out.println("problem reading "+hex(step));
				// A read failure ends the backward search, and the fallback name is used.
				break;
			}
			step -= 4;
		}
		if (function == null)
			function = "unknown function (0x"+hex(addr)+")";
		// Cached under the PSW as well, failures included, so each PSW is resolved at most once.
		functionNames.put(key,function);
		return function;
	}

	public Function[] traceFunctions(Hashtable traces)
	{
		// Adds counts together by name, because many PSW values resolve to the same function.
		Hashtable functions = new Hashtable();
		boolean debug = Dump.debug;
		for (Enumeration e = traces.keys(); e.hasMoreElements();)
		{
			Integer key = (Integer) e.nextElement();
			String function = functionName(key);
			if (debug)
				System.out.println(
					"address "+hex(key.intValue())+
					" maps to "+function);
			int count = ((Integer) traces.get(key)).intValue();

			Function temp = (Function) functions.get(function);
			if (temp == null)
			{
				temp = new Function(function,count);
			}
			else
			{
				temp.addCount(count);
			}
			functions.put(function,temp);
		}

		Function sorted[] = (Function[]) functions.values().toArray(new Function[]{});
		// Descending by entryCount, so the most frequently traced functions come first.
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				Function f1 = (Function) o1;
				Function f2 = (Function) o2;
				return f2.entryCount - f1.entryCount;
			}
		});
		return sorted;
	}

	public Function[] traceFunctions()
	{
		if (traceFunctions == null)
			traceFunctions = traceFunctions(traceTable);
		return traceFunctions;
	}

	public boolean isTrace()
	{
		try
		{
			// Any exception, including none being registered, counts as false.
			return readInt(addresses.get(0)) == 0xE3E3C3C8;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	AddressSpace(Dump dump, int id)
	{
		this.dump = dump;
		this.id = id;
	}

	static String hex(int addr)
	{
		return Integer.toHexString(addr);
	}

	Process processes[];

	String hexId()
	{
		return Integer.toHexString(id);
	}

	public String toString()
	{
		return hexId();
	}

	/**
	 * Static, so one value is shared by every instance. validTCBs reads the first and last TCB
	 * pointers at ascbasxb+4 and ascbasxb+8.
	 */
	static int ascbasxb;

	/**
	 * Static address space used as a second source for the first and last TCB pointers when this
	 * space yields identical ones.
	 */
	static AddressSpace root;

	public boolean validTCB(int tcb, boolean quiet)
	{
		try
		{
			// A TCB is accepted only if the word 256 bytes in matches the eyecatcher. quiet
			// suppresses debug output for bulk scanning.
			int eyeCatcher = readInt(tcb + 256);
			if (eyeCatcher == 0xE3C3C240)
				return true;
			if (!quiet && Dump.debug)
				System.out.println("bad eyecatcher: "+hex(eyeCatcher));
			return false;
		}
		catch (Exception e)
		{
			if (!quiet && Dump.debug)
				System.out.println("could not read "+hex(tcb+256));
			return false;
		}
	}

	public int nextTcb(int tcb)
			throws Exception
	{
		// The forward link is the word at offset 116; prevTcb reads the backward link at offset
		// 220.
		return readInt(tcb+116);
	}

	int firsttcb = 0;

	public int prevTcb(int tcb)
			throws Exception
	{
		return readInt(tcb+220);
	}

	/**
	 * Returns the number of TCBs from first to last inclusive, or 0 on any failure. It also leaves
	 * firsttcb set, which tcbs() then uses as the starting point.
	 */
	public int validTCBs()
	{
		int count = 0, lasttcb = 0;
		try
		{
			firsttcb = readInt(ascbasxb+4);
		}
		catch (Exception e)
		{
			if (Dump.debug)
				System.out.println("asid "+hexId()+": could not read first tcb at "+
					(ascbasxb + 4));
			return 0;
		}
		try
		{
			lasttcb  = readInt(ascbasxb+8);
		}
		catch (Exception e)
		{
			if (Dump.debug)
				System.out.println("asid "+hexId()+": could not read last tcb at "+(ascbasxb + 8));
			return 0;
		}

		if (firsttcb == lasttcb)
		{
			if (Dump.debug)
				System.out.println("first and last tcb the same! "+hex(firsttcb));

			try
			{
				// The pointers are reread from root, and firsttcb keeps the root value for tcbs().
				firsttcb = root.readInt(ascbasxb+4);
				lasttcb  = root.readInt(ascbasxb+8);
			}
			catch (Exception e)
			{
				if (Dump.debug)
					System.out.println("nice try");
				return 0;
			}

			if (firsttcb == lasttcb)
			{
				if (Dump.debug)
					System.out.println("first and last tcb STILL the same! "+hex(firsttcb));
				return 0;
			}
		}
		
		try
		{
			int tcb = firsttcb;
			// Stops at the last TCB or a zero link. Any invalid TCB or unreadable link makes the
			// whole count 0.
			while (tcb != 0)
			{
				if (Dump.debug)
					System.out.println("asid "+hexId()+": process tcb at "+hex(tcb));
				if (!validTCB(tcb, false))
				{
					if (Dump.debug)
						System.out.println("asid "+hexId()+": invalid tcb at "+hex(tcb));
					return 0;
				}
				count++;

				if (tcb == lasttcb)
					break;

				tcb = nextTcb(tcb);
				
			}
			if (Dump.debug)
				System.out.println("asid "+hexId()+": processed all tcbs from "+
					hex(firsttcb)+" to "+hex(lasttcb));
		}
		catch (Exception e)
		{
			if (Dump.debug)
				System.out.println("asid "+hexId()+": error processing a tcb");
			return 0;
		}

		return count;
	}

	
	void lastDitch()
	{
		try
		{
			int current = readInt(ascbasxb+4);
			// Rounds the first TCB pointer down to a 1 MB boundary and tests every word in that
			// megabyte. For example, 0x00A3B120 scans 0x00A00000 up to 0x00B00000.
			current = current & 0xFFF00000;
			int end = current + (1*1024*1024);
			Vector traces = new Vector();
			while (current < end)
			{
				if (validTCB(current, true))
					traces.add(new Tcb(this,current));
				current += 4;
			}
			tcbs = (Tcb[]) traces.toArray(new Tcb[]{});
		}
		catch (Exception e)
		{
			if (Dump.debug)
				System.out.println("could not recover tcbs");
			// An empty array rather than null is stored, so tcbs() returns it without trying
			// again.
			tcbs = new Tcb[]{};
		}
	}

	void addTcb(Tcb tcb)
	{
		// Grows the array by one and requires tcbs to be non-null already.
		Tcb t[] = new Tcb[tcbs.length+1];
		System.arraycopy(tcbs, 0, t, 0, tcbs.length);
		t[tcbs.length] = tcb;
		tcbs = t;
	}

	public Tcb[] tcbs()
	{
	    // After the first successful build, the same array is returned on every call.
	    if (tcbs != null)
	    		return tcbs;
	    
	    int count = validTCBs();
	    
	    if (count == 0)
	    {
		if (Dump.debug)
			System.out.println("in asid "+hexId()+" corrupt tcb chain...");
		lastDitch();

	    }
	    else
	    {
        		try
        		{
				tcbs = new Tcb[count];
				int tcb = firsttcb;
				// Follows nextTcb exactly count times from firsttcb, as counted by validTCBs.
				for (int i = 0; i < count; i++)
				{
					tcbs[i] = new Tcb(this,tcb);
					tcb = nextTcb(tcb);
				}
			}
			catch (Exception e)
			{
				if (Dump.debug)
				{
					System.out.println("in asid "+hexId()+" problem creating tcbs:");
					e.printStackTrace(System.out);
				}
				// Null is not cached, so a later call tries the whole discovery again.
				tcbs = null;
				return null;
			}
		}
		if (tcbs == null)
			return null;

		// follow the tid chains of each tcb to pick up further tcbs
		for (int i = 0; i < tcbs.length; i++)
		{
			Tcb tcb = tcbs[i];
			if (!tcb.scannedTid)
			{
				// The word at tid links forward and tid+4 links backward. Each walk stops at zero
				// or at an entry already scanned, and new Tcbs are appended only if isKnownType.
				// The loop rereads tcbs.length, so appended Tcbs are scanned as well. A read
				// failure silently keeps whatever was found.
				int tid = tcb.tid();
				if (tid != 0)
				{
					try
					{
						int t = readInt(tid);
						while (t != 0)
						{
							Tcb be = (Tcb) tcbMap.get(new Integer(t));
							if (be == null)
							{
								be = new Tcb(this,0,t);
								mapTid(t, be);
								if (be.isKnownType())
									addTcb(be);
							}
							else if (be.scannedTid)
								break;
							be.scannedTid = true;
							t = readInt(t);
						}
						t = readInt(tid+4);
						while (t != 0)
						{
							Tcb be = (Tcb) tcbMap.get(new Integer(t));
							if (be == null)
							{
								be = new Tcb(this,0,t);
								mapTid(t, be);
								if (be.isKnownType())
									addTcb(be);
							}
							else if (be.scannedTid)
								break;
							be.scannedTid = true;
							t = readInt(t+4);
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return tcbs;
	}

	int cacheMisses;

	/**
	 * One bit per page number, used to reject duplicate pages.
	 */
	BitSet pages = new BitSet();

	public void add(int address, int onDumpAddress)
	{
		// Addresses must be page aligned. For a duplicate page the first registration wins and
		// later ones are ignored.
		if ((address & 4095) != 0)
			throw new Error("address "+hex(address)+" is not page aligned!");

		int page = address >>> 12;

		if (pages.get(page))
		{
			if (Dump.debug)
				System.out.println("duplicate address "+hex(address)+" for asid "+hexId());
			return;
		}
		pages.set(page);

		addresses.add(address);
		blocks.add(onDumpAddress);
	}

	public void sort()
	{
		// Sorts addresses and moves blocks along with them, keeping the two lists parallel. At
		// least one page must be registered, because get(0) follows.
		addresses.sort(blocks);
		Vector vector = new Vector();

		int first = addresses.get(0), last = first, each;
		boolean matched = false;
		
		for (int looper = 1; looper < addresses.size(); looper++)
		{
			each = addresses.get(looper);
			// For example, pages 0x1000, 0x2000 and 0x5000 give ranges (0x1000, length 0x2000) and
			// (0x5000, length 0x1000).
			if (each != last + 4096)
			{
				vector.addElement(new MemRange(first, last + 4096 - first));
				matched = false;
				first = each;
			}
			else
			matched = true;
			last = each;
		}

		// Adjacent pages merge into one range; the final run is added too.
		vector.addElement(new MemRange(first, last + 4096 - first));

		memRanges = (MemRange[]) vector.toArray(new MemRange[0]);
	}

	int currentOffset;

	public final void seek(long offset)
		throws IOException
	{
		// Sets the position used by the sequential read methods, truncated to int.
		currentOffset = (int) offset;
	}

	public void search(int bytes)
	{
		for (int looper = 0; looper < addresses.size(); looper++)
		{			
			int block = addresses.get(looper);
			for (int looper2 = 0; looper2 < 0x1000; looper2++)
			{
			}
		}
	}

	public final int readInt(long offset)
		throws IOException
	{
		int address = (int) offset;

		// Address zero and addresses with the top bit set always throw.
		if (address == 0 || (address & 0x80000000) != 0)
			throw new IOException("cannot read "+Integer.toHexString(address));

		int absolute = address & 0x7FFFF000;
		int data[];

		// Uses the cached page when the cache exists and the soft reference has not been cleared;
		// otherwise it goes to the dump.
		if (blockPointers == null || blockPointers[absolute>>12] == null ||
			(data = (int[]) blockPointers[absolute>>12].get()) == null
		)
		{
			int index = addresses.indexOf(absolute);
			if (index == -1)
				throw new IOException("cannot read "+Integer.toHexString(address));
			// The block offset is treated as unsigned, and the page's words start 64 bytes into
			// the block.
			long location = blocks.get(index) & 0xFFFFFFFFL;
			dump.seek(location+64);
			data = dump.readBlock();

			// Blocks are stored only once the cache array exists; the block read on the miss that
			// creates the array is not kept.
			if (blockPointers != null)
				blockPointers[absolute>>12] = new SoftReference(data);

			// start caching blocks once there have been enough misses
			if (cacheMisses++ > 1000)
			{
				if (blockPointers == null)
				{
					blockPointers = new SoftReference[512*1024];
				}
			}
		}

		// Word index within the 4 KB page.
		address = (address & 0xFFF) >> 2;

		// unaligned reads take the remaining bytes from the next word
		switch (((int) offset) & 0x00000003)
		{
			case 0: return data[address];
			// The word at the aligned address supplies the leading bytes and the next word
			// supplies the rest; the recursive call also handles crossing into the next page. At
			// offset+1, for example, the result is bytes 1 to 3 followed by the next word's byte
			// 0.
			case 1: return  
				(data[address] << 8) |
				(readInt((((int)offset)&(~0x03))+4) >>> 24);

			case 2: return  
				(data[address] << 16) |
				(readInt((((int)offset)&(~0x03))+4) >>> 16);
			case 3: return  
				(data[address] << 24) |
				(readInt((((int)offset)&(~0x03))+4) >>> 8);
		}
		return 0;
	}

	public final int readInt()
		throws IOException
	{
		// Each sequential read advances currentOffset by the size it read.
		int ret = readInt(currentOffset);
		currentOffset += 4;
		return ret;
	}

	public final int readUnsignedByte()
		throws IOException
	{
		// A byte is the top 8 bits of the unaligned word at that offset. For a byte in the last
		// three of a page, that word reaches into the next page, so the read throws if the next
		// page is not registered.
		int ret =  (readInt(currentOffset) >>> 24);
		currentOffset++;
		return ret;
	}

	public final int readUnsignedByte(long offset)
		throws IOException
	{
		int b = readInt(offset) >>> 24;
		return b;
	}

	public final byte readByte(long offset) throws IOException
	{
		byte b = (byte) readUnsignedByte(offset);
		return b;
	}

	public final byte readByte() throws IOException
	{
		byte b = (byte) readUnsignedByte();
		return b;
	}

	public int readShort(int offset)
		throws IOException
	{
		// Returns 0 to 65535; readShort(DvAddress) casts this to a signed short.
		return readInt(offset) >>> 16;
	}

	public String readString(int offset)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();

		for (;;)
		{
			// Reads until a zero byte or a read failure, turning each byte straight into a char
			// with no EBCDIC conversion.
			int b = readUnsignedByte(offset++);
			if (b == 0)
				break;
			sb.append((char) b);
		}

		return sb.toString(); 
	}

	public String readStringObject(int offset)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();

		// Reads the words at +8, +12 and +16 as a character array address, an offset and a length.
		// Character i is read from chars + 8 + ofs + 2*i, and newline characters are skipped.
		int chars = readInt(offset+8);
		int ofs   = readInt(offset+12);
		int len   = readInt(offset+16);

		for (int i = 0; i < len; i++)
		{
			char c = (char) readShort(
				chars + 8 + ofs + (i << 1));
			if (c != '\n')
				sb.append(c);
		}

		return sb.toString(); 
	}

	private void writeObject(java.io.ObjectOutputStream out)
		throws IOException
	{
		// Only the id and the two page lists are written; the dump, the caches and the discovered
		// TCBs are not.
		out.writeInt(id);
		out.writeObject(addresses);
		out.writeObject(blocks);
	}

	private void readObject(java.io.ObjectInputStream in)
	       throws IOException, ClassNotFoundException
   	{
		id = in.readInt();
		addresses = (IntegerArray) in.readObject();
		blocks = (IntegerArray) in.readObject();
		// Recreates the hashtables and lists so the lookup methods find empty tables rather than
		// null. dump is left unset by this method.
		traceTable = new Hashtable();
		strings = new Hashtable();
		functionNames = new Hashtable();
		traceEntries = new ArrayList();
		tcbMap = new HashMap();
   	}
}
