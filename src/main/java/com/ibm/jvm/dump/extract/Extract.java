/*
 * Reads a core file through native methods and writes its contents as an SDFF file. The
 * constructor creates the output with createSDFFfile, runs the native doExtract, and writes four
 * parts in order: the system-info segment, the RAS data, the process/thread segment and the memory
 * segment with its memory map. Each inner section class gathers its data from native calls in its
 * constructor and works out its byte length there; its dump method then writes the same fields in
 * the same order. All output goes through the sdffWrite helpers, which count bytes and print '#'
 * progress marks to stderr. The frame traverser in ft is built once, when the first SDFFTHREAD is
 * constructed, and later stack sections use it.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.frame.TargetReader;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.SdffConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 *  Top level control structure for extraction processing
 *
 *  Arguments are :-
 *
 *  1. Trace level
 *  2. Core file name
 *  3. SDFF file name
 *  4. Working directory (not used)
 *  5. HeaderOnly - when true no memory ranges are written.
 *
 */

public class Extract {

	/**
	 * Trace level from the caller: at 2 or above, section lengths are printed to stderr; at 3,
	 * per-thread, per-range and per-module detail is also printed.
	 */
	private static int   trace = 0;
	/**
	 * Bytes written so far through the sdffWrite helpers; savedBytesWritten is the count at the
	 * last '#' progress mark.
	 */
	private long currentBytesWritten = 0;
	private long savedBytesWritten = 0;
	/**
	 * A '#' is printed after this many bytes until useIncrement2 is set, and after increment2
	 * bytes from then on.
	 */
	private static int increment1 = 50000;
	private static int increment2 = 1000000;
	private boolean useIncrement2 = false;
	Sdff file = null;
	/**
	 * File position of the memory segment header's length field, recorded before that header is
	 * written so writeLength can later overwrite it in place.
	 */
	private long currFileLengthPtr = 0;
	private static boolean headerOnly = false;
	private static String sdffName;
	private static String coreName;
	/**
	 * One entry per memory range, filled by dumpMemory; these entries are later written out as the
	 * memory map.
	 */
	private SDFFMemRanges[] ranges = null;
	private int nRanges = 0;

	/**
	 * Set once the frame traverser has been built, so later SDFFTHREAD constructors reuse ft.
	 */
	private boolean frameSetup = false;
	private static FrameTraverser ft;
	static {
		// Loads the library named java when the class is first used, before any native method
		// below is called.
		System.loadLibrary("java");
	}

	/**
	 * Returns -1 in place of any exception from the file, so callers that record offsets get -1
	 * when the position can't be read.
	 */
	private long getFilePointer()
	{
		long rc = -1;
		try {
			rc = file.getFilePointer();
		} catch (Exception e) {
		}
		return rc;
	}

	/**
	 * Overwrites the 8-byte length at currFileLengthPtr with the final value, then seeks back so
	 * that later writes continue at the end of the data.
	 */
	private void writeLength(long length)
	{
		long rc = -1;
		try {
			long lp = file.getFilePointer();
			file.seek(currFileLengthPtr);
			sdffWriteLong(length);
			file.seek(lp);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the output named by sdffName; on failure it prints a message and returns false, and
	 * the constructor then stops before any native extraction.
	 */
	private boolean createSDFFfile()
	{
		try {
			file = new Sdff(sdffName);
		} catch (Exception e) {
			System.err.println("Can't make new SDFF");
			return false;
		}
		return true;
	}

	private native int doExtract(int trace, String fileName);
	private native int  getSubsystem();
	private native int  getArchitecture();
	private native void setTraceLevel(int trace);
	private native int  getMemoryRangeCount();

	/**
	 * Writes the -1 long that this code places at the end of segments in its nullMetaData fields;
	 * write errors are reported but not rethrown.
	 */
	private void writeNullMetaData()
	{
		try {
			sdffWriteLong(-1);
		} catch (Exception e) {
			System.err.println("Error writing meta data");
		}
	}
	private native long getMemRangeStart(int i);
	private native long getMemRangeLength(int i);

	private native long getNextMem(int i);
	private native void getMemData(long addr, byte[] buf);
	private void dumpSysInfo()
	{
		// Builds the system-info segment: a 32-byte standard header, eight ints, a 128-byte filler
		// block and the trailing null metadata.
		SDFFSTD sys = new SDFFSTD(SdffConstants.SEGMENT_SdffHead);
		final int md_data_len = 128;
		byte[] md_data = new byte[md_data_len];

		// header, eight ints, the data area and the null meta data
		sys.setLength(sys.length + (long)(4 * 8) + md_data_len + 8);

		sys.dump(file);
		// Fills the 128-byte data area with the byte value 127, as the other spare areas in this
		// class are filled.
		for (int i = 0; i < md_data.length; md_data[i++] = 127);
		try {
			sdffWriteInt(1);
			sdffWriteInt(getSubsystem());
			sdffWriteInt(getArchitecture());
			sdffWriteInt(1);
			sdffWriteInt(-1); // no instruction locs
			sdffWriteInt(1);
			sdffWriteInt(0);
			sdffWriteInt(0);
			sdffWrite(md_data);
		} catch (Exception e) {
			System.err.println("Error writing sys info");
		}
		writeNullMetaData();
	}

	private native void getRas(DvRas ras);
	private void dumpRas()
	{
		// The native getRas fills the RAS object from the core, and that object then writes its
		// own SDFF form at the current file position.
		SDFFRas sdffRas = new SDFFRas();
		getRas(sdffRas);
		sdffRas.printSdff(file);
	}
	/** Given a "true" address, find a memory range for it and calculate the
	 *  offset into the range.
	 */
	private void findMemRange32(int addr)
	{
		// Picks the range whose start is strictly below addr and closest to it. For example, with
		// starts 0x1000 and 0x3000 and addr 0x3500, the offsets are 0x2500 and 0x500, so the
		// second range wins. An offset of 0 stands for "none found yet", and the result is only
		// printed at trace level 3.
		int range = -1;
		int offset = 0;
		for (int i = 0 ; i < nRanges ; i++) {
			if (ranges[i].start_address < addr) {
				int thisOne = addr - (int)ranges[i].start_address;
				if (offset == 0) {
					range = i;
					offset = thisOne;
				} else {
					if (thisOne < offset) {
						offset = thisOne;
						range = i;
					}
				}
			}
		}
		if (trace == 3) {
			System.err.println("True address " + Integer.toHexString(addr) +
							   " found in mem range " + range +
							   ", offset " + Integer.toHexString(offset));
			System.err.println(" Offset in file = " + Long.toHexString(ranges[range].offset + (long)offset));
		}
	}
	private void dumpMemory()
	{
		long memRangeLength;
		long memRangeStart;
		long nextMem;
		long fileOffset = 0;
		long fileEndPtr = 0;
		byte[] data = null;
		// The native range count sizes the ranges array; headerOnly skips the data copy but not
		// this allocation.
		nRanges = getMemoryRangeCount();
		ranges = new SDFFMemRanges[(int)nRanges];
		if (trace >= 2) {
			System.err.println("No of mem ranges = " + getMemoryRangeCount());
		}
		SDFFSTD header = new SDFFSTD(SdffConstants.SEGMENT_Sdffmem);

		// Records where the header starts, because its length is only known after every range is
		// copied and is patched in by writeLength.
		currFileLengthPtr = getFilePointer();
		header.dump(file);
		data = new byte[4096];
		if (headerOnly == false) {
			for (int i = 0 ; i < nRanges ; i++) {
				memRangeLength = getMemRangeLength(i);
				memRangeStart  = getMemRangeStart(i);
				ranges[i] = new SDFFMemRanges();
				if (trace == 3)
					System.err.println("Mem range " + i + ", start = " +
									   Long.toHexString(memRangeStart) + ", length = " +
									   Long.toHexString((long)memRangeLength));
				ranges[i].start_address = memRangeStart;
				ranges[i].memory_length = memRangeLength;
				// The file position before the copy is this range's data offset, which the memory
				// map written below stores so that a reader can find the bytes.
				ranges[i].offset = getFilePointer(); // set the offset
				// The header length grows by each range's size. For example, ranges of 0x1000 and
				// 0x800 bytes give 32 + 4096 + 2048, and the +8 on the later writeLength call adds
				// the null metadata, for 6184 in all.
				header.incLength((long)memRangeLength);
				nextMem = getNextMem(i);

				// Copies in 4096-byte blocks, with a shorter final block when the range's length
				// isn't a multiple of 4096.
				while (memRangeLength > 0) {
					// A range of 5000 bytes is read as one 4096-byte block using the shared
					// buffer, then as a new 904-byte array, so the final write never goes past the
					// range's end.
					byte[] block = (memRangeLength < data.length) ? new byte[(int)memRangeLength] : data;
					getMemData(nextMem, block);

					try {
						fileOffset = getFilePointer();
						sdffWrite(block);
					} catch (Exception e) {
						System.err.println("Exception witing to SDFF");
						String s = e.toString();
					}
					memRangeLength -= block.length;
					nextMem += block.length;
				}
				if (trace == 3)
					System.err.println(" mem range " + i + " written at offset " +
									   Long.toHexString(fileOffset));
			}
		}
		// Each 8-byte length patch goes through sdffWriteLong and is also added to the progress
		// count.
		writeLength(header.getLength() + 8);

		writeNullMetaData();

		SDFFSTD mem_mmap = new SDFFSTD(SdffConstants.SEGMENT_Sdffmmap);
		// normal length, plus 64 bytes per written mem range, 32 bytes spare and the null meta data
		mem_mmap.setLength(mem_mmap.getLength() + (headerOnly ? 0 : nRanges * 64) + 32 + 8);
		mem_mmap.dump(file);
		for (int i = 0 ; i < nRanges ; i++) {
			try {
				sdffWriteLong(ranges[i].memory_id);
				sdffWriteLong(ranges[i].spare);
				sdffWriteLong(ranges[i].start_address);
				sdffWriteLong(ranges[i].memory_length);
				sdffWriteLong(ranges[i].offset);
				sdffWriteLong(ranges[i].flags1);
				sdffWriteLong(ranges[i].flags2);
				sdffWriteLong(ranges[i].flags3);
			} catch (Exception e) {
			}
		}
		byte[] spare = new byte[32];
		for (int i = 0 ; i < spare.length ; spare[i++] = 127);
		try {
			sdffWrite(spare);
		} catch (Exception e) {
		}

		writeNullMetaData();
	}
	private native long getStackTrace(int i, long[] info);
	private native long getThreadCount();
	private native long getThreadData(int i, long[] info);
	private native long getCurrThread();

	private void dumpProcessThread()
	{
		new SDFFPRTH().dump(file);
	}

	/**
	 * Lets the frame traverser read the target's memory through the static native readBytes.
	 */
	class ExReader extends TargetReader {
		public int readBytes(byte[] buf, long offset, int len) {
			return com.ibm.jvm.dump.extract.Extract.readBytes(buf, offset, len);
		}
	}

	/**
	 * Process/thread segment. Building it builds the address space, which builds the process, each
	 * thread and their stacks and registers, so every native call for that data runs inside this
	 * constructor.
	 */
	class SDFFPRTH {
		private SDFFSTD header = null;
		private long nAddressSpaces = 1;
		private SDFFADDRESSSPACE addressSpace = null;
		private byte[] spare = new byte[32];
		private long nullMetaData = -1;
		private transient long length;

		SDFFPRTH()
		{
			// The header is created with 1 as its version, in place of the default version
			// constant.
			header = new SDFFSTD(SdffConstants.SEGMENT_Sdffprth, 1);
			addressSpace = new SDFFADDRESSSPACE();
			// Stores the whole segment's size in its own header: 32 for the header, 16 for the
			// nAddressSpaces and nullMetaData longs, the address space, and 32 spare bytes.
			header.setLength(getLength());
			for (int i = 0 ; i < spare.length  ; spare[i++] = 127);
		}

		protected long getLength()
		{
			length = (header.getLength() + 16 + addressSpace.getLength() + 32);
			if (trace >= 2) {
				System.err.println("PRTH: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				header.dump(file);
				sdffWriteLong(nAddressSpaces);
				addressSpace.dump(file);
				sdffWrite(spare);
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping PRTH section");
			}
			return;
		}
	}

	class SDFFADDRESSSPACE {
		/**
		 * 104 covers the fixed fields written by dump: length, eyecatcher, id, nProcesses and the
		 * null metadata (8 bytes each), the 4-byte index and 60 spare bytes. The process length is
		 * added in the constructor.
		 */
		private long length = 104;
		private byte[] eyecatcher = {'A', 'D', 'D', 'R', 'S', 'P', 'C', ' '};
		private long id = 0;
		private long nProcesses = 1;
		private int index = 0;
		private byte[] spare = new byte[60];
		private SDFFPROCESS process;
		private long nullMetaData = -1;
		SDFFADDRESSSPACE()
		{
			process = new SDFFPROCESS();
			length += process.getLength();
			for (int i = 0 ; i < spare.length ; spare[i++] = 127);
		}
		protected long getLength() {
			if (trace >= 2) {
				System.err.println("ADDSPC: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}
		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				sdffWriteLong(id);
				sdffWriteLong(nProcesses);
				sdffWriteInt(index);
				sdffWrite(spare);
				process.dump(file);
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping ADDRESS SPACE section");
			}
		}


	}

	class SDFFPROCESS {
		private long length;
		private byte[] eyecatcher = {'P', 'R', 'O', 'C', 'E', 'S', 'S', ' '};
		private long pid;
		private long nThreads;
		private long currThread;
		private long signal;
		private byte[] signalName;
		private byte[] commandLine;
		private long threadOffset;
		private SDFFENVDATA env;
		private SDFFLOADED loaded;
		private SDFFTHREAD[] thread;
		private long nullMetaData = -1;

		SDFFPROCESS()
		{
			// 328 is the fixed part: nine 8-byte fields (length, eyecatcher, pid, nThreads,
			// currThread, signal, signalName, threadOffset, nullMetaData) plus the 256-byte
			// command line. Threads, environment and loaded modules are added to it.
			length = 328;
			signal = 0;
			signalName = new byte[8];
			for (int i = 0 ; i < signalName.length ; signalName[i++] = '0');
			commandLine = new byte[256];
			// getThreadData fills four values per thread: [0] thread id, [1] stack pointer (only
			// traced), [2] instruction pointer and [3] execution environment.
			long[] threadData = new long[4];
			nThreads = getThreadCount();
			if (nThreads > 0) {
				if (trace >= 2) {
					System.err.println("SDFFPROCESS - threads = " + nThreads);
				}
				thread = new SDFFTHREAD[(int)nThreads];
				for (int i = 0 ; i < (int)nThreads ; i++) {
					// The thread is constructed before these fields are set, so the ee from
					// threadData replaces the value that the SDFFTHREAD constructor got from
					// getExecEnv.
					thread[i] = new SDFFTHREAD(i);
					getThreadData(i, threadData);
					thread[i].tid = threadData[0];
					thread[i].ip = threadData[2];
					thread[i].ee = threadData[3];
					if (trace == 3) {
						System.err.println("SDFFPROCESS:thread " + i);
						System.err.println("  tid = " + threadData[0] +
										   "(0x" + Long.toHexString(threadData[0]) + ")");
						System.err.println("  esp = " + Long.toHexString(threadData[1]));
						System.err.println("  eip = " + Long.toHexString(threadData[2]));
						System.err.println("  ee  = " + Long.toHexString(threadData[3]));
						System.err.println("  len = " + thread[i].getLength());
					}
					length += thread[i].getLength();
				}
				currThread = getCurrThread();
				if (trace == 3) {
					System.err.println("SDFFPROCESS: curr thread = " + currThread +
									   "(0x" + Long.toHexString(currThread) + ")");
				}
				// The environment and loaded-module sections are built only when the core reports
				// at least one thread.
				env = new SDFFENVDATA();
				length += env.getLength();
				loaded = new SDFFLOADED();
				length += loaded.getLength();
			}
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("PROCESS: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				// The field order here must match the lengths counted in the constructor, because
				// readers skip sections by their stored length.
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				sdffWriteLong(pid);
				sdffWriteLong(nThreads);
				sdffWriteLong(currThread);
				sdffWriteLong(signal);
				sdffWrite(signalName);
				sdffWrite(commandLine);
				sdffWriteLong(threadOffset);
				if (env != null) {
					env.dump(file);
				}
				loaded.dump(file);
				for (int i = 0 ; i < (int)nThreads ; i++) {
					thread[i].dump(file);
				}
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping PROCESS section");
			}
		}
	}

	class SDFFTHREAD {
		/**
		 * 104 is the fixed part: length, eyecatcher, tid, pStack, ip, ee and nullMetaData (8 bytes
		 * each), four 4-byte ints, and 32 spare bytes. The stacks and registers are added to it.
		 */
		private long length = 104;
		private byte[] eyecatcher = {'T', 'H', 'R', 'E', 'A', 'D', ' ', ' '};
		private long tid;
		private int type = -1;
		private int state = -1;
		private long pStack;
		private long ip;
		private long ee;
		private int processor = -1;
		private int spare1;
		private SDFFJSTACK jstack;
		private SDFFNSTACK nstack;
		private SDFFREGS   registers;
		private byte[] spare2 = new byte[32];
		private long nullMetaData = -1;
		SDFFTHREAD(int ind)
		{
			long[] stackInfo = new long[2];

			long rc = getStackTrace(ind, stackInfo);
			if (trace == 3) {
				System.err.println("SDFFTHREAD: rc = " + rc + ", stack base = " +
								   Long.toHexString(stackInfo[0]) + ". stack size = " +
								   Long.toHexString(stackInfo[1]));
			}
			ee = getExecEnv(ind);

			// Only set up once per extraction
			if (frameSetup == false) {
				SDFFRas sdffRas = new SDFFRas();
				getRas(sdffRas);
				int noOfModules = (int)getModuleCount();
				int nameLen = 0;
				LoadMap[] maps = null;
				if (noOfModules > 0) {
					maps = new LoadMap[noOfModules];
				}
				String mapName = null;
				long[] modInfo = null;
				for (int i = 0 ; i < (int)noOfModules ; i++) {
					modInfo = new long[2];
					// getModuleData returns the name length, which sizes the char buffer that
					// getModuleName fills; surrounding whitespace is trimmed from the name.
					nameLen = (int)getModuleData(i, modInfo);
					char[] nameBuf = new char[nameLen];
					long rc2 = getModuleName(i, nameBuf);
					mapName = (new String(nameBuf)).trim();
					maps[i] = new LoadMap(mapName, modInfo[0], modInfo[1]);
				}
				File jvmMapFile = getJvmMapFile(null);
				String mapP = "";

				if (jvmMapFile == null) {
					mapP = null;
				} else {
					mapP = jvmMapFile.getPath();
				}
				ExReader reader = new ExReader();
				// The temporary map file is needed only while the traverser is constructed, and it
				// is deleted right after.
				ft = new FrameTraverser(reader, sdffRas.jvmRas, maps, null, mapP);
				if (jvmMapFile != null) {
					jvmMapFile.delete();
				}
				frameSetup  = true;
			}
			// Each stack section fetches the thread's context again with getFrameContext and walks
			// it with the shared ft.
			jstack = new SDFFJSTACK(ind);
			nstack = new SDFFNSTACK(ind);
			registers = new SDFFREGS(ind);
			length += jstack.getLength();
			length += nstack.getLength();
			length += registers.getLength();
			// The spare fields are filled with fixed values (32639 and bytes of 127), not with
			// zeros.
			spare1 = 32639;
			for (int i = 0 ; i < spare2.length ; spare2[i++] = 127);
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("THREAD: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				sdffWriteLong(tid);
				sdffWriteInt(type);
				sdffWriteInt(state);
				sdffWriteLong(pStack);
				sdffWriteLong(ip);
				sdffWriteLong(ee);
				sdffWriteInt(processor);
				sdffWriteInt(spare1);
				jstack.dump(file);
				nstack.dump(file);
				registers.dump(file);
				sdffWrite(spare2);
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping THREAD section");
			}
		}
	}

	class SDFFREGS {
		/**
		 * 40 covers length, eyecatcher, count, the constant 8 written after count, and the null
		 * metadata. Each register then adds its name bytes plus an 8-byte value.
		 */
		private long length = 40;
		private byte[] eyecatcher = {'R', 'E', 'G', 'I', 'S', 'T', 'E', 'R'};
		private long count = 0;
		private SDFFREGISTER[] regs;
		private long nullMetaData = -1;
		SDFFREGS(int ind)
		{
			// The native call creates the register objects from the class it is given, including
			// their names and values.
			regs = getRegisters(ind, SDFFREGISTER.class);
			count = regs.length;

			for (int i = 0 ; i < regs.length ; i++) {
				length += regs[i].getLength();
				if (trace > 2) {
					System.err.println("  " + regs[i].name + " = " +
									   Long.toHexString(regs[i].value));
				}
			}
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("REGS: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				sdffWriteLong(count);
				sdffWriteLong(8);
				for (int i = 0 ; i < (int)count ; i++) {
					regs[i].dump(file);
				}
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping REGS section");
			}
		}
	}

	/**
	 * One register: its raw name bytes followed by its 8-byte value. It writes straight to the
	 * file, so these bytes are left out of the progress count.
	 */
	class SDFFREGISTER {
		private byte[] name;
		private long value = 0;

		protected long getLength()
		{
			return (name.length + 8);
		}
		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				file.write(name);
				file.writeLong(value);
			} catch (Exception e) {
				System.err.println("Error dumping REGISTER section");
			}
		}
	}

	class SDFFENVDATA {
		/**
		 * 64 covers length and eyecatcher (8 each), the 32-byte version and the four 4-byte size
		 * fields. Each string area and the trailing metadata length are added in the constructor.
		 */
		private long length = 64;
		private byte[] eyecatcher = {'E', 'N', 'V', 'D', 'A', 'T', 'A', ' '};
		private byte[] version = new byte[32];
		private int homeDirLen = 0;
		private byte[] homeDir;
		private int libDirSize = 0;
		private byte[] libDir;
		private int envSize = 0;
		private byte[] env;
		private int classSize = 0;
		private byte[] classPath;
		private long nullMetaData = -1;
		private byte[] metaData;
		private long metaDataLength = 0;
		SDFFENVDATA()
		{
			byte[] data;
			int size;
			String Na = "Not available";
			String sValue = getVersion();

			if (sValue == null) {
				sValue = Na;
			}
			data = sValue.getBytes();
			// A version string longer than 32 bytes is cut off; a shorter one leaves the rest of
			// the field as zero bytes.
			size = Math.min(data.length, version.length);
			// Copies into a fixed 32-byte field, truncating a longer version string.
			System.arraycopy(data, 0, version, 0, size);

			sValue = getHomeName();
			if (sValue == null) {
				sValue = Na;
			}

			size = sValue.length();
			// Rounds the size up to a multiple of 4. "Not available" has 13 characters, 13/4<<2 =
			// 12, so it becomes 16, and the three padding bytes are zero.
			int aligned = size / 4 << 2;
			if ((size - aligned) != 0) {
				aligned += 4;
			}
			homeDir = new byte[aligned];
			System.arraycopy(sValue.getBytes(), 0, homeDir,0, sValue.length());
			homeDirLen = aligned;
			length += aligned;

			sValue = getClasspath();
			if (sValue == null) {
				sValue = Na;
			}

			size = sValue.length();
			aligned = size / 4 << 2;
			if ((size - aligned) != 0) {
				aligned += 4;
			}
			classPath = new byte[aligned];
			System.arraycopy(sValue.getBytes(), 0, classPath, 0, sValue.length());
			classSize = aligned;
			length += aligned;

			sValue = getLibName();
			if (sValue == null) {
				sValue = Na;
			}
			size = sValue.length();
			aligned = (size / 4) << 2;
			if ((size - aligned) != 0) {
				aligned += 4;
			}

			libDir = new byte[aligned];
			System.arraycopy(sValue.getBytes(), 0, libDir, 0, sValue.length());
			libDirSize = aligned;
			length += aligned;

			// The native length of the environment variables is rounded up to a multiple of 4 the
			// same way, and the buffer is filled by getEnvVars; when the length is 0, the "Not
			// available" text is stored instead.
			envSize= getEnvVarLength();
			if (envSize != 0) {
				aligned = (envSize / 4) << 2;
				if ((envSize - aligned) != 0) {
					aligned += 4;
				}
				envSize = aligned;
				length += aligned;
				env = new byte[envSize];
				long envDataLen = getEnvVars(env);
			} else {
				String ev = "Not available";
				aligned = ((ev.length() + 3) >> 2 )<< 2;
				env = new byte[aligned];
				System.arraycopy(ev.getBytes(), 0, env, 0, ev.length());
				envSize = aligned;
				length += envSize;
			}

			sValue = getCommandLine();
			if (sValue == null) {
				sValue = Na;
			}
			// The command line goes into the metadata area with a "Command line = " prefix. Dump
			// writes the area followed by its padded length, and the +8 below counts that trailing
			// long.
			StringBuffer sb = new StringBuffer("Command line = " + sValue);
			size = sb.length();
			aligned = (size / 4) << 2;
			if ((size - aligned) != 0) {
				aligned += 4;
			}
			metaData = new byte[aligned];
			System.arraycopy(sb.toString().getBytes(), 0, metaData, 0, sb.length());
			length += aligned;
			metaDataLength += aligned;
			length += 8;
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("ENV: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				sdffWrite(version);
				sdffWriteInt(homeDirLen);
				sdffWrite(homeDir);
				sdffWriteInt(libDirSize);
				sdffWrite(libDir);
				sdffWriteInt(envSize);
				sdffWrite(env);
				sdffWriteInt(classSize);
				sdffWrite(classPath);
				if (metaDataLength == 0) {
					sdffWriteLong(nullMetaData);
				} else {
					sdffWrite(metaData);
					sdffWriteLong(metaDataLength);
				}
			} catch (Exception e) {
				System.err.println("Error dumping ENVDATA section");
			}
		}
	}

	class SDFFLOADED {

		class MODDATA {
			/**
			 * 24 covers the startAddress, moduleSize and nameLength longs; the name bytes and
			 * filler are added below.
			 */
			private long length = 24;
			private long startAddress;
			private long moduleSize;
			private long nameLength;
			private transient long fillerLen;
			private char[] name;
			private transient long Clen = 0;
			MODDATA(int ind)
			{
				long[] modInfo = new long[2];
				nameLength = getModuleData(ind, modInfo);
				if (trace >= 2) {
					System.err.println("SDFFLOADED: module " + ind + ", returned length " + nameLength);
					System.err.println("            start Address =  " + Long.toHexString(modInfo[0]) +
							   ", size = " + Long.toHexString(modInfo[1]));
				}
				startAddress = (long)modInfo[0];
				moduleSize = (long)modInfo[1];
				name = new char[(int)nameLength];
				// Only half of the reported name length is written, one byte per char, so Clen is
				// the number of name bytes in the file.
				Clen = nameLength / 2;
				length += Clen;
				// pad the name to an 8 byte boundary
				fillerLen = (long)(8 - ((Clen - ((Clen / 8) * 8))));
				if (fillerLen == 8) {
					fillerLen = 0;
				}
				if (trace >= 2) {
					System.err.println("  module " + ind + ", str len added " + Clen +
										", filler = " + fillerLen);
				}
				length += fillerLen;
				getModuleName(ind, name);
				if (trace == 3) {
					System.err.println("SDFFLOADED: module "+ ind + ", name = " + new String(name));
				}
			}

			private long getLength()
			{
				if (trace >= 2) {
					System.err.println("MODDATA: length = " + length + "(0x" +
						Long.toHexString(length) + ")");
				}
				return length;
			}

			protected void dump(java.io.RandomAccessFile file)
			{
				// Filler is at most 7 bytes, taken from a new array of zeros.
				byte[] filler = new byte[7];
				int len = name.length / 2;
				try {
					sdffWriteLong(startAddress);
					sdffWriteLong(moduleSize);
					sdffWriteLong((long)name.length / 2);
					for (int i = 0 ; i < len; i++) {
						// convert names to bytes for now
						byte b = (byte)name[i];
						sdffWrite(b);
					}
					long fPtr = getFilePointer();
					if (fillerLen != 0) {
						sdffWrite(filler, 0, (int)fillerLen);
					}
				} catch (Exception e) {
					System.err.println("Error dumping LOADED:MODDATA section");
				}
			}
		}

		/**
		 * 24 covers the length, the eyecatcher and the null metadata long; each module's MODDATA
		 * length is added in the constructor.
		 */
		private long length = 24; // plus MODDATA for each module
		private byte[] eyecatcher = {'L', 'O', 'A', 'D', 'E', 'D', ' ', ' '};
		private MODDATA[] modData;
		private long nullMetaData = -1;
		private long count = 0;
		SDFFLOADED()
		{
			count = getModuleCount();
			if (trace == 3) {
				System.err.println("SDFFLOADED: module count = " + count);
			}
			modData = new MODDATA[(int)count];
			for (int i = 0 ; i < (int)count ; i++) {
				modData[i] = new MODDATA(i);
				length += modData[i].getLength();
			}
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("LOADED: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWrite(eyecatcher);
				for (int i = 0 ; i < (int)count ; i++) {
					modData[i].dump(file);
				}
				sdffWriteLong(nullMetaData);
			} catch (Exception e) {
				System.err.println("Error dumping LOADED section");
			}
		}
	}

	class SDFFNSTACK {
		private SDFFNativeStack nativeStack;

		SDFFNSTACK(int ind)
		{
			// Turns the thread's context into native frames with the shared ft; when the walk
			// returns null, a null frame array is passed to SDFFNativeStack.
			ThreadContext tc = new ThreadContext();
			getFrameContext(ind, tc);
			NativeFrame[] nativeFrames = ft.getNativeFrames(tc);
			DvNativeFrame[] dvNativeFrames = null;

			if (nativeFrames != null) {
				dvNativeFrames = new DvNativeFrame[nativeFrames.length];
				for (int i = 0 ; i < nativeFrames.length ; i++) {
					dvNativeFrames[i] = new DvNativeFrame(nativeFrames[i]);
				}
			}
			nativeStack = new SDFFNativeStack(dvNativeFrames);
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("NSTACK: length = " + nativeStack.getLength() +
								   "(0x" + Long.toHexString(nativeStack.getLength()) + ")");
			}
			return nativeStack.getLength();
		}
		protected void dump(java.io.RandomAccessFile file)
		{
			nativeStack.printSdff(file);
		}
	}

	class SDFFJSTACK {
		private SDFFJavaStack javaStack;

		SDFFJSTACK(int ind)
		{
			// Java frames are collected the same way as native frames, and each is wrapped as a
			// DvJavaFrame before being stored.
			ThreadContext tc = new ThreadContext();
			getFrameContext(ind, tc);
			JavaFrame[] javaFrames = ft.getJavaFrames(tc);
			DvJavaFrame[] dvJavaFrames = null;

			if (javaFrames != null) {
				dvJavaFrames = new DvJavaFrame[javaFrames.length];
				for (int i = 0 ; i < javaFrames.length ; i++) {
					dvJavaFrames[i] = new DvJavaFrame(javaFrames[i]);
				}
			}
			javaStack = new SDFFJavaStack(dvJavaFrames);
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("JSTACK: length = " + javaStack.getLength() +
								   "(0x" + Long.toHexString(javaStack.getLength()) + ")");
			}
			return javaStack.getLength();
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			javaStack.printSdff(file);
		}
	}


	class SDFFSTD {
		private long length;
		private long type;
		private byte[] eyecatcher = new byte[8];
		private long version = SdffConstants.VERSION1_0_0;
		/**
		 * The constructor looks up the eyecatcher by using the segment type as an index into this
		 * array, so the type must be between 0 and 3.
		 */
		private String[] eyecatchers = { SdffConstants.SEGMENT_Eye_SdffHead,
										 SdffConstants.SEGMENT_Eye_SdffPrth,
										 SdffConstants.SEGMENT_Eye_SdffMmem,
										 SdffConstants.SEGMENT_Eye_SdffMem };
		SDFFSTD(long t)
		{
			type = t;

			eyecatcher  = eyecatchers[(int)type].getBytes();

			// 32 is the header's own size, for the length, type, eyecatcher and version fields;
			// callers add the size of the body after it.
			length = 32;
		}
		SDFFSTD(long t, long version)
		{
			this(t);
			this.version = version;
		}

		protected void incLength(long len)
		{
			length += len;
		}

		protected void setLength(long l)
		{
			length = l;
		}

		protected long getLength()
		{
			if (trace >= 2) {
				System.err.println("SDFFSTD: length = " + length + "(0x" +
								   Long.toHexString(length) + ")");
			}
			return length;
		}

		protected void dump(java.io.RandomAccessFile file)
		{
			try {
				sdffWriteLong(length);
				sdffWriteLong(type);
				sdffWrite(eyecatcher);
				sdffWriteLong(version);
			} catch (Exception e) {
				System.err.println("Error dumping SDFFSTD section");
			}
		}

	}

	// Maintain list for memory section
	class SDFFMemRanges {
		/**
		 * Each entry becomes one 64-byte map record of eight longs; only the start address, length
		 * and file offset are filled in, and the other fields stay 0.
		 */
		private long memory_id = 0;
		private long spare = 0;
		private long start_address;
		private long memory_length;
		private long offset;
		private long flags1 = 0;
		private long flags2 = 0;
		private long flags3 = 0;
		SDFFMemRanges()
		{
		}
	}

	/**
	 * Each write helper writes its data, adds the byte count, and prints a '#' once more than the
	 * current increment has been written since the last mark. With increment1, the mark follows
	 * the first write that takes the count past 50000.
	 */
	protected void sdffWriteLong(long l)
		throws java.io.IOException
	{
		file.writeLong(l);
		currentBytesWritten += 8;
		if (false == useIncrement2) {
			if ((currentBytesWritten - savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten - savedBytesWritten) > increment2) {
				doWriteHash();
			}
		}
	}

	protected void sdffWriteInt(int i)
		throws java.io.IOException
	{
		file.writeInt(i);
		currentBytesWritten += 4;
		if (false == useIncrement2) {
			if ((currentBytesWritten - savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten - savedBytesWritten) > increment2) {
				doWriteHash();
			}

		}
	}

	protected void sdffWrite(byte[] b)
		throws java.io.IOException
	{
		file.write(b);
		currentBytesWritten += b.length;
		if (false == useIncrement2) {
			if ((currentBytesWritten - savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten - savedBytesWritten) > increment2) {
				doWriteHash();
			}

		}
	}

	protected void sdffWrite(int i)
		throws java.io.IOException
	{
		file.write(i);
		currentBytesWritten += 1;
		if (false == useIncrement2) {
			if ((currentBytesWritten - savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten - savedBytesWritten) > increment2) {
				doWriteHash();
			}

		}
	}

	protected void sdffWrite(byte[] b, int off, int len)
		throws java.io.IOException
	{
		file.write(b, off, len);
		currentBytesWritten += len;
		if (false == useIncrement2) {
			if ((currentBytesWritten - savedBytesWritten) > increment1) {
				doWriteHash();
			}
		} else {
			if ((currentBytesWritten - savedBytesWritten) > increment2) {
				doWriteHash();
			}

		}
	}
	/**
	 * Resetting the baseline here makes the next mark wait for another full increment.
	 */
	protected void doWriteHash() {
		System.err.print('#');
		savedBytesWritten = currentBytesWritten;
	}

	/**
	 * The arguments are stored in static fields, so a second Extract in the same process
	 * overwrites the trace level, file names and headerOnly of the first.
	 */
	Extract(int trace, String core, String sdffFile, String wkdir, boolean hdrOnly)
	{
		com.ibm.jvm.dump.extract.Extract.trace = trace;
		coreName = core;
		sdffName = sdffFile;
		headerOnly = hdrOnly;

		if (!createSDFFfile()) {
			System.err.println("Can't create dump file !");
			return;
		}

		// Interact with C
		int rc = doExtract(trace, core);

		// A negative result from the native extraction stops processing before any segment is
		// written.
		if (rc < 0) {
			return;
		}
		dumpSysInfo();
		dumpRas();
		dumpProcessThread();
		// The larger 1,000,000-byte increment is switched on just before the memory copy.
		useIncrement2 = true;
		dumpMemory();

	}

	private native SDFFREGISTER[] getRegisters(int ind, Class regClass);

	private native long getExecEnv(int ind);

	public  native void setupFrameTraverser(String jvmMapPath);
	public  native int  getFrameContext(int ind, ThreadContext tc);
	private static native String getMapName(byte[] dirBytes);

	/**
	 * Asks the native getMapName for an archive path, passing the directory bytes or null. Every
	 * entry whose name starts with "jvmmap" is copied in turn into one temporary ".map" file,
	 * which is returned for the caller to delete. Null is returned when no name is found or on an
	 * I/O error, and a partly written temporary file is deleted first.
	 */
	public static File getJvmMapFile(String mapP) {
		byte[] mapPa =  null;
		File mapFile = null;
		if (mapP != null) {
			mapPa = mapP.getBytes();
		}
		String mapName = getMapName(mapPa);
		if (mapName != null) {
			try {
				FileInputStream is = new FileInputStream(mapName);
				mapFile = File.createTempFile("tmp", ".map");
				FileOutputStream os = new FileOutputStream(mapFile);
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry ze;
				int bytesRead = 0;

				while ((ze = zis.getNextEntry()) != null) {
					if (ze.getName().startsWith("jvmmap")) {
						byte[] buffer = new byte[1024];
						while ((bytesRead = zis.read(buffer, 0, 1024)) != -1) {
							os.write(buffer, 0, bytesRead);
						}
					}
				}
				os.close();
				return mapFile;
			} catch (java.io.IOException ioe) {
				System.err.println("Not using map file");
				if (mapFile != null) {
					mapFile.delete();
				}
				return null;
			}
		} else {
			return null;
		}
	}
	private native long getModuleCount();
	private native long getModuleData(int ind, long[] data);
	private native long getModuleName(int ind, char[] nameBuf);

	private native String getVersion();
	private native String getHomeName();
	private native String getLibName();

	private native int getEnvVarLength();
	private native long getEnvVars(byte[] b);

	private native String getClasspath();
	private native String getCommandLine();
	public static  native int  readBytes(byte[] buf, long addr, int len);

}
