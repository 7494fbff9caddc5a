/*
 * Models one save area on a stack in a dump. The constructor copies its sixteen saved registers,
 * and previous follows the back pointer at +4 to the caller's area and caches it. findStack and
 * findTop choose where a walk starts. entryPoint locates the routine's entry from the caller's
 * area, and function, program and service decode strings from that routine's prolog, each caching
 * its result. method adds a Java class and method name for interpreter frames by reading a method
 * entry through the caller's registers.
 */
package com.ibm.jvm.svcdump;

import java.util.Hashtable;

public class Dsa extends Base {
    int address;
    Dsa previous;

    AddressSpace space;
    Tcb tcb;

    /* Registers saved in this save area */
    int [] registers = new int[16];

    /**
     * Cached results of function, program and service; each is null until first computed.
     */
    String function, program, service;

    static int micb = 0;

    /**
     * Lets previous cache a null result too, so a missing caller is not read again on every call.
     */
    boolean foundPrevious;
    /**
     * Starts at -1 because the loop in prevCount also counts this frame, leaving the number of
     * frames below it.
     */
    int prevCount = -1;
    boolean foundPrevCount;

    boolean is118;

    public int stackPointer() {
	return address;
    }

    public String functionName() {
	return function();
    }

    /**
     * Pairs of routine name and description, read two at a time into knownFunctionsTable, so the
     * array length must stay even.
     */
    static String [] knownFunctions = {
	"CEEOPEF", "pthread exit forced",
	"CEEHSGL", "raise a condition",
	"CEEOSIGG", "deliver signal",
	"CEEOPCT", "pthread_cond_timedwait",
	"CEEOPML2", "pthread_mutex_lock",
	"CEEOPMU2", "pthread_mutex_unlock",
	"CEEPMDEL",  "delete a load module",
	"CEEVGSTR", "get main storage",
	"CEEOPGS", "pthread_getspecific",
	"CEECZLOD", "process level load under CICS",
	"CEEPVDEL", "delete a module",
	"CEEVGQP", "get heap pool storage",
	"CEEOPCS", "pthread_cond_signal",
	"CEEOPMI", "pthread_mutex_init",
	"CEEPVLOD", "load module",
	"CEEVFQP", "free heap pool storage",
	"CEEVSTLO", "get heap latch",
	"CEEVCZST", "realloc",
	"CEEHDSP", "exception dispatcher",
	"CEEOPMD", "pthread_mutex_destroy",
	"CEEHHDLR", "register user condition handler",
	"CEEVGTST", "get heap storage",
	"CEEVGTSI", "extend stack",
	"CEEVFSTR", "free main storage",
	"CEEPTLC", "load dll",
	"CEEBTERM", "batch termination",
	"CEEM@MOU", "output MVS message",
	"CEEV#GTS", "get heap storage",
	"CEEOGLAT", "get contended latch",
	"CEEORLAT", "release contended latch",
	"CEEBBEXT", "bootstrap routine",
	"CEEOTERM", "posix termination",
	"CEEZRET", "thread termination",
	"EDCZMINV", "main invocation event handler",
	"CEEHSFXS", "stack frame exit schedule",

	/* JVM invoke functions; marked "java" and not annotated
	   in the function name. */
	"mmipSelectInvokeJavaMethod", "java",
	"mmipSelectInvokeSynchronizedJavaMethod", "java",
	"mmipInvokeJavaMethod", "java",
	"mmipInvokeSynchronizedJavaMethod", "java",
    };

    static Hashtable knownFunctionsTable = new Hashtable();
    static {
	for (int i = 0; i < knownFunctions.length; i += 2) {
	    knownFunctionsTable.put(knownFunctions[i],
				    knownFunctions[i+1]);
	}
    }

    Dsa(Tcb tcb, int address) throws Exception {
	this.tcb = tcb;
	this.space = tcb.space;
	this.address = address;
	// Registers 14 and 15 are saved at +12 and +16, and registers 0 to 13 follow from +20, four
	// bytes each, so register 5 is at +40.
	registers[14] = (int)space.readInt(address + 12);
	registers[15] = (int)space.readInt(address + 16);
	for (int i = 0; i < 14; i++) 
	    registers[i] = (int)space.readInt(address + 20 + i * 4);
    }

    public Dsa previous() {
	if (!foundPrevious) {
	    foundPrevious = true;
	    try {
		// A zero back pointer or one naming this area ends the chain; a read failure also leaves
		// previous null.
		int dsa = (int)space.readInt(address + 4);
		if (dsa != 0 && dsa != address) {
		    previous = new Dsa(tcb, dsa);
		}
	    } catch (Exception e) {
		// leave previous null
	    }
	}
	return previous;
    }

    /* Reads the function name from the entry point's prolog */
    public static String function(AddressSpace space, int entry) throws Exception {
	// Picks one of three prolog forms by the word at entry+4, and for the first two the name comes
	// from readFunctionName with an offset. For the first two markers, the byte at the name
	// pointer gives that offset, doubled for the second marker: a byte of 5 gives offset 10, so
	// the length is the short at nameptr+10 and the text starts at nameptr+12.
	String name = null;

	try {
	    int probedir = (int)space.readInt(entry + 4);
	    if (probedir == 0x00C3C5C5 || probedir == 0x01C3C5C5) {
		int nameOffset = (int)space.readInt(entry + 4 + 8);
		int nameptr = entry + nameOffset;
		int count = (int)space.readUnsignedByte(nameptr);
		if (probedir == 0x01C3C5C5) {
		    count = count << 1;
		}
		name = readFunctionName(space, nameptr, count);
	    } else if ((probedir & 0xff0000) == 0xCE0000) {
		// The top byte of the marker word is the offset of the length field from the entry point.
		name = readFunctionName(space, entry, probedir >>> 24);
	    } else if ((space.readInt(entry) & 0xfffff000) == 0x47f0f000) {
		/* length byte followed by the EBCDIC name */
		int len = (int)space.readUnsignedByte(entry + 4);
		byte [] bytes = new byte[len];
		for (int i=0; i < bytes.length; i++) {
		    bytes[i] = (byte)space.readUnsignedByte(entry + 5 + i);
		}
		name = Dump.getEbcdicString(bytes);

		/* reject names that are not alphanumeric */
		for (int i=0; i < name.length(); i++) {
		    if (!Character.isLetterOrDigit(name.charAt(i))) {
			name = "(unknown)";
			break;
		    }
		}
	    } else {
		name = "(unknown)";
	    }
	} catch (Exception e) {
	    throw e;
	}

	/* Lookup known names.
	 * The value "java" marks names that are not annotated.
	 */
	String cmnt = (String) knownFunctionsTable.get(name);
	// Names missing from the table or marked "java" are returned unchanged; others get the
	// description appended, e.g. "CEEHDSP    (exception dispatcher)".
	if (cmnt == null || cmnt.equals("java")) {
	    /* Don't print java vals */
	} else {
	    name = name + "    (" + cmnt + ")";
	}

	return name;
    }

    public String function() {
	if (function != null) return function;
	// The placeholder is cached first, so a zero entry point or a read failure still leaves a
	// stored result.
	function = "(unknown)";

	int entry = entryPoint();
	if (entry == 0) return function;

	try {
	    function = function(space, entry);

	    if (Dump.printArgs) {
		// Appends the first four words of the parameter list that the caller's saved r1 points to,
		// in hex, with "?" for any unreadable word, e.g. "name(1a, 0, ?, 4) ".
		int argument_pointer = previous().registers[1];
		function += "(";
		for (int i = 0; i < 4; i++) {
		    try {
			int word = (int)space.readInt(argument_pointer +
							  (i << 2));
			function += hex(word);
		    } catch (Exception e) {
			function += "?";
		    }
		    if (i == 3) {
			function += ") ";
		    } else {
			function += ", ";
		    }
		}
	    }

	    if (Dump.debug) {
		function += " (ep = " + hex(entry) + ")";
	    }
	} catch (Exception e) {
	}

	// Compared after the argument and debug text are added, so the class name is appended only
	// when neither option changed function.
	if (function.equals("clInitClass")) {
	    // the class block address is in the caller's parameter list
	    try {
		int arg0 = previous().registers[1];
		int ref = (int)space.readInt(arg0 + 4);
		String className = tcb.jvm.cbName(ref);
		function += " (class = " + className + ")";
	    } catch (Exception e) {
		function += " (error reading class: " + e + ")";
	    }
	}

	return function;
    }

    public String program() {
	if (program != null) return program;
	// Cached as empty before reading, so any failure below leaves an empty program name.
	program = "";

	try {
	    int entry = entryPoint();
	    int probedir = (int)space.readInt(entry + 4);
	    if (probedir == 0x00C3C5C5 || probedir == 0x01C3C5C5) {
		int nameOffset = (int)space.readInt(entry + 4 + 8);
		int nameptr = entry + nameOffset;
		if (probedir == 0x01C3C5C5) {
		    // With the second marker the stored pointers are offsets from the entry point or the
		    // block; with the first they are absolute addresses.
		    int blob = entry + (int)space.readInt(nameptr + 4);
		    int offset = (int)space.readInt(blob + 8);
		    if (offset != 0) {
			int nameAddr = blob + offset;
			int count = (int)space.readShort(nameAddr + 12);

			// A length over 1000 is treated as corrupt and abandons the lookup, leaving program
			// empty.
			if (count > 1000) {
			    /* bad */
			    throw new Exception("bad length: " + count);
			}
			// The length is a short at +12 and the text starts at +14.
			program = space.getString(nameAddr + 14, count);
		    }
		} else {
		    /* old behaviour */
		    int blob = (int)space.readInt(nameptr + 4);
		    int nameAddr;

		    nameAddr = (int)space.readInt(blob + 8);
		    if (nameAddr != 0) {
			int count = (int)space.readShort(nameAddr + 12);
			Assert(count < 1000);
			program = space.getString(nameAddr + 14, count);
		    }
		}
	    }
	} catch (Exception e) {
	}

	return program;
    }

    public String service() {
	if (service != null) return service;
	try {
	    int entry = entryPoint();
	    int probedir = (int)space.readInt(entry + 4);

	    if (probedir == 0x00C3C5C5 || probedir == 0x01C3C5C5) {
		int nameOffset = (int)space.readInt(entry + 4 + 8);

		int nameptr = entry + nameOffset;
		if (probedir == 0x01C3C5C5) {
		    // The service record lies at the block plus the word at its +12; its length is the
		    // short at +20 and its EBCDIC text starts at +22.
		    int blobptr = entry + (int)space.readInt(nameptr + 4);
		    int offset = (int)space.readInt(blobptr + 12);
		    int srvCbPtr = blobptr + offset;
		    int length = (int)space.readShort(srvCbPtr + 20);
		    byte [] bytes = new byte[length];
		    for (int i = 0; i < length; i++) {
			bytes[i] = (byte)space.readUnsignedByte(srvCbPtr + 22 + i);
		    }
		    service = Dump.getEbcdicString(bytes);
		} else if (probedir == 0x00C3C5C5) {
		    /* old behavior: the service block is read but not decoded */
		    int blob = (int)space.readInt(nameptr + 4);
		    space.readInt(blob + 12);
		}
	    } else if ((probedir & 0xff0000) == 0xCE0000) {
		/* walk to find the name */
		int nameptr = (int)space.readInt(entry + 4);
		nameptr = (int)space.readInt(nameptr + 16);
		service = function(space, nameptr);
	    } else {
		// unknown
		service = "(unknown)";
	    }
	} catch (Exception e) {
	    service = "(unknown)";
	}
	return service;
    }

    /* Follows the forward chain at +76 while the next save area
     * points back to the current one.
     */
    public static Dsa findTop(Tcb memory, int stackTop) throws Exception {
	// Moves to the save area whose address is stored at +76 for as long as that area's back
	// pointer at +4 names the current one. If top+76 holds 0x2000 and 0x2004 holds top, the walk
	// moves to 0x2000. A read failure stops the walk where it is.
	int top = stackTop;
	try {
	    while (true) {
		int pip = memory.space.readInt(top + 76);
		int pfp = memory.space.readInt(pip + 4);
		if (pfp == top) {
		    top = pip;
		} else {
		    break;
		}
	    }
	} catch (Exception e) {
	}
	return new Dsa(memory, top);
    }

    /* Scans the 4K below stack_top for linked save areas and keeps
     * the one with the longest back chain.
     */
    public static Dsa findStack(Tcb tcb, int stack_top) {
	// Tries each word-aligned address in the 4096 bytes at and below stack_top; one qualifies when
	// the area its +76 word points to links back to it. Only a strictly longer back chain replaces
	// max, so on a tie the higher address found first wins; null if none qualifies.
	Dsa max = null;
	for (int i = stack_top; i > stack_top - 4096; i -= 4) {
	    try {
		int pip = tcb.space.readInt(i + 76);
		int pfp = tcb.space.readInt(pip + 4);
		if (pfp == i) {
		    Dsa dsa = findTop(tcb, i);
		    if (max == null ||
			max.prevCount() < dsa.prevCount()) {
			max = dsa;
		    }
		}
	    } catch (Exception ignore) {
	    }
	}
	return max;
    }

    /* Number of frames below this one on the stack */
    public int prevCount() {
	if (!foundPrevCount) {
	    foundPrevCount = true;
	    Dsa dsa = this;
	    while (dsa != null) {
		prevCount++;
		dsa = dsa.previous();
	    }
	}
	return prevCount;
    }


    /**
     * Rejects "." (empty class and method names joined by the dot) and any name holding a
     * character that Character.isIdentifierIgnorable accepts, such as a control character.
     */
    boolean badName(String name) {
	if (name.equals(".")) return true;
	for (int i = 0; i < name.length(); i++) {
	    if (Character.isIdentifierIgnorable(name.charAt(i))) {
		return true;
	    }
	}
	return false;
    }

    /* all the lower case hex digits */
    static String hex(int i) {
	return Integer.toHexString(i);
    }

    public String method() {
	String name = "";
	// Called only to fill the cached function field that the tests below read.
	function();
	try {
	    if (function.startsWith("mmipInvoke") ||
		function.startsWith("mmisInvoke") ||
		function.startsWith("mmipSelectInvoke")) {
		// Invoke frames take the method entry from the caller's saved r6 only.
		name = cbName(false) + "." + mbName(false);
	    } else if (function.equals("EXECJAVA") ||
		       function.equals("mmipExecuteJava")) {
		name = cbName(false) + "." + mbName(false);
		/* retry through the caller's parameter list */
		if (badName(name)) {
		    // For interpreter frames a rejected r6 result is retried through the caller's
		    // parameter list.
		    name = cbName(true) + "." + mbName(true);
		    if (badName(name)) {
			name = "";            // better if unknown than wrong
		    }
		}
	    }
	} catch (Exception e) {
	}
	return name;
    }

    public static String readFunctionName(AddressSpace sto, int nameptr,
					  int offset) throws Exception {
	int count = (int)sto.readShort(nameptr + offset);
	if (count > 500) {
	    throw new Exception("Impossibly long name: " + count);
	}

	byte [] bytes = new byte[count];
	for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) sto.readUnsignedByte(nameptr + offset + 2 + i);
	}

	return Dump.getEbcdicString(bytes);
    }

    /* The method block is found either through the caller's
     * parameter list or in the caller's r6.
     */
    String mbName(boolean mb_via_stacks) {
	String name = "";
	try {
	    int mb;
	    if (mb_via_stacks) {
		// The caller's r1 points to a word, whose target holds at +8 a pointer to a word, whose
		// target holds the method entry at +4.
		int argument_pointer = previous().registers[1];
		int mb_offset = (int)space.readInt(argument_pointer + 0);
		int sb_offset = (int)space.readInt(mb_offset + 8);
		int spq = (int)space.readInt(sb_offset + 0);
		mb = (int)space.readInt(spq + 4);
	    } else {
		mb = previous().registers[6];
	    }
	    // Reads the name byte by byte up to a zero terminator, each byte taken as a char without
	    // EBCDIC conversion; any failure gives an empty string.
	    int mb_name = (int)space.readInt(mb + 8);
	    StringBuffer buffer = new StringBuffer();

	    int ch;
	    while ((ch = (int)space.readUnsignedByte(mb_name++)) != 0) {
		buffer.append((char)ch);
	    }

	    name = buffer.toString();
	} catch (Exception e) {
	}
	return name;
    }

    String cbName(boolean mb_via_stacks) {
	String name = "";
	try {
	    int mb;
	    if (mb_via_stacks) {
	    	// Follows the same pointer chain as mbName, so both halves of the joined name come
	    	// from one method entry.
	    	int argument_pointer = previous().registers[1];
		int mb_offset = (int)space.readInt(argument_pointer + 0);
		int sb_offset = (int)space.readInt(mb_offset + 8);
		int spq = (int)space.readInt(sb_offset + 0);
		mb = (int)space.readInt(spq + 4);
	    } else {
		mb = previous().registers[6];
	    }

	    /* the method block's first word is its class block */
	    int cb = (int)space.readInt(mb);
	    name = tcb.jvm.cbName(cb);
	} catch (Exception e) {
	}
	return name;
    }

    public int entryPoint() {
	// Normally the caller's saved r15, but when the caller is the failing save area, the word at
	// +16 of the area that its +76 word points to. Both are masked to drop the top bit, so
	// 0x80012340 becomes 0x12340.
	if (previous() == null) return 0;
	if (previous().address == tcb.failingDsa()) {
	    try {
		int back = (int)space.readInt(previous().address + 76);
		int ptr = (int)space.readInt(back + 16);
		/* mask bit 31 */
		return ptr & 0x7fffffff;
	    } catch (Exception e) {
		/* fall back to the saved r15 */
	    }
	}
	return previous().registers[15] & 0x7fffffff;
    }

    public int address() {
	return address;
    }


    public int returnAddress() {
	return registers[14] & 0x7fffffff;
    }

    public int offset() {
	// For the failing save area with a nonzero PSW address the offset is measured from the PSW;
	// otherwise it is the return address minus 2, so return 0x1008 and entry 0x1000 give 6.
	if (address == tcb.failingDsa()) {
	    int psw = tcb.failingPsw();
	    if (psw != 0) {
		return psw - entryPoint();
	    }
	}
	return returnAddress() - entryPoint() - 2;
    }

    public int reg(int reg) {
	// Valid indexes are 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
	return registers[reg];
    }
}
