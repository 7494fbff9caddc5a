package com.ibm.jvm.dump.format;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers shared by the dump viewer and its dump formats: the session settings
 * (SET name=value, stored under upper-case names), the viewer properties
 * (Dumpviewer.properties), help texts, hex and character conversions, and the
 * lookups of the current address space, process and thread.
 */
public class DvUtils {

	/** Trace lines go to System.err while this is on (ConsoleTrace=Y in Dumpviewer.properties, SET TRACE=ON). */
	static boolean consoleTrace;

	static Properties settings = new Properties();
	static Properties hints = new Properties();
	static Properties dvProperties;
	static Dvifm theIFM;

	/** Two hex digits for each byte value. */
	public static final String byteToHex;
	/** The printable ASCII character for each byte value, '.' for the rest. */
	public static final String byteToAscii;
	/** The printable EBCDIC (Cp1047) character for each byte value, '.' for the rest. */
	public static final String byteToEbcdic;

	static {
		// Built once from all 256 byte values; each table is indexed by the unsigned byte.
		StringBuffer h = new StringBuffer(), a = new StringBuffer(), e = new StringBuffer();
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) all[i] = (byte) i;
		// Decodes every byte as Cp1047, so entry i of ebc is the character of EBCDIC byte i.
		String ebc = new String(all, java.nio.charset.Charset.forName("Cp1047"));
		for (int i = 0; i < 256; i++) {
			// Byte 0xAB gives "AB", found at offset 2 * 0xAB in byteToHex.
			h.append(Character.forDigit(i >> 4, 16)).append(Character.forDigit(i & 15, 16));
			a.append(i >= 0x20 && i < 0x7F ? (char) i : '.');
			char c = ebc.charAt(i);
			// Decoded characters outside 0x20..0x7E, non-ASCII ones included, show as '.'.
			e.append(c >= 0x20 && c < 0x7F ? c : '.');
		}
		byteToHex = h.toString().toUpperCase();
		byteToAscii = a.toString();
		byteToEbcdic = e.toString();
	}

	public static void writetoTrace(String s) {
		if (consoleTrace) System.err.println(s);
	}

	public static void trace(String s, int level, boolean always) {
		// A line with always set is printed even while the trace is off.
		if (always || consoleTrace) System.err.println(s);
	}

	public static void enableConsoleTrace(boolean on) {
		consoleTrace = on;
	}

	public static void setVerbose(boolean on) {
		// Sets the same flag as enableConsoleTrace.
		consoleTrace = on;
	}

	public static boolean isTraceOn() {
		return consoleTrace;
	}

	/** Whether the plugin runs for a console command (its output paged), not for a screen. */
	public static boolean isConsoleOutput() {
		// Thread-local, so a screen calling a plugin on another thread is not taken for the
		// console.
		return null != DvConsole.running.get();
	}

	public static void setTheIFM(Dvifm ifm) {
		theIFM = ifm;
	}

	public static Dvifm getTheIFM() {
		return theIFM;
	}

	/* Session settings */

	public static void setValue(String name, String value) {
		// Names are upper-cased, so SET and the lookups ignore case. A null value removes the
		// setting.
		if (null == value) settings.remove(name.toUpperCase());
		else settings.setProperty(name.toUpperCase(), value);
	}

	public static String getValue(String name) {
		return settings.getProperty(name.toUpperCase());
	}

	public static Enumeration getPropertyNames() {
		// A sorted snapshot; settings changed later do not show in it.
		return new Vector(new java.util.TreeSet(settings.keySet())).elements();
	}

	/* Viewer properties and help texts */

	static Properties load(String name) {
		Properties p = new Properties();
		try {
			// Paths are below /com/ibm/jvm/dump/. A missing resource gives empty Properties, not
			// an error.
			InputStream in = DvUtils.class.getResourceAsStream("/com/ibm/jvm/dump/" + name);
			if (null != in) {
				p.load(in);
				in.close();
			}
		} catch (java.io.IOException e) {
			writetoTrace("Cannot read " + name + ": " + e);
		}
		return p;
	}

	public static String getDvProperty(String name) {
		// Read once and kept for the rest of the run.
		if (null == dvProperties) dvProperties = load("format/Dumpviewer.properties");
		return dvProperties.getProperty(name);
	}

	public static int getPropertyInt(String name) {
		try {
			return Integer.parseInt(getDvProperty(name).trim());
		} catch (RuntimeException e) {
			// A missing or non-numeric property gives Integer.MAX_VALUE, which callers get as "no
			// limit".
			return Integer.MAX_VALUE;
		}
	}

	/** The lines name.1, name.2, ... of a plugin's properties file; none when name is not there. */
	public static Vector getMultiplePropertyValues(String name, String file) {
		Properties p = load("plugins/" + file);
		Vector v = new Vector();
		// Stops at the first gap: with name.1 and name.3 only name.1 is returned.
		for (int i = 1; null != p.getProperty(name + "." + i); i++)
			v.add(p.getProperty(name + "." + i));
		return v;
	}

	/* Dump formats */

	/** The first dump format of the DumpFormats property whose isSupportedSource accepts the file. */
	public static DvDump findDumpPlugin(String fileName) {
		StringTokenizer st = new StringTokenizer(getDvProperty("DumpFormats"), ", ");
		while (st.hasMoreTokens()) {
			String cls = st.nextToken();
			try {
				Class c = Class.forName(cls);
				Method m = c.getMethod("isSupportedSource", new Class[] { String.class });
				// isSupportedSource must be public static, take a String and return boolean. A
				// format that fails is traced and the next one is tried.
				if (((Boolean) m.invoke(null, new Object[] { fileName })).booleanValue())
					return (DvDump) c.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				writetoTrace("Dump format " + cls + " failed: " + e);
			}
		}
		// Null when no format accepts the file.
		return null;
	}

	public static void loadFormatFile(Vector retMsg) {
		String ff = getValue("FORMATFILE");
		try {
			retMsg.add(" " + CType.load(ff) + " types read from " + ff);
		} catch (Exception e) {
			retMsg.add(" Cannot read FormatFile " + ff + ": " + e.getMessage());
		}
	}

	public static CTypeObject formatAddrAsType(DvAddressSpace as, DvAddress addr, String type) {
		try {
			return new CTypeObject(type, addr, as);
		} catch (RuntimeException e) {
			writetoTrace(" formatAddrAsType: " + e.getMessage());
			return null;
		}
	}

	/* Current address space, process and thread */

	/** "A", "P" or "T": the address space, process or thread named by ASID, PID and THREAD. */
	public static Object getAPT(DvDump dump, String which) {
		DvAddressSpace as = findAsid(dump, getValue("ASID"));
		// An unknown ASID falls back to the first address space, and an unknown PID to its first
		// process. An unknown thread gives null.
		if (which.equals("A") || null == as) return as;
		DvProcess p = findProc(dump, getValue("PID"), as);
		if (which.equals("P") || null == p) return p;
		return findThread(dump, getValue("THREAD"), as, p);
	}

	public static DvAddressSpace findAsid(DvDump dump, String id) {
		DvAddressSpace[] as = dump.getAddressSpaces();
		for (int i = 0; i < as.length; i++)
			if (as[i].id().equalsIgnoreCase(remove0x(String.valueOf(id)))) return as[i];
		return as.length > 0 ? as[0] : null;
	}

	public static DvProcess findProc(DvDump dump, String id, DvAddressSpace as) {
		DvProcess[] p = as.getProcesses();
		for (int i = 0; i < p.length; i++)
			if (p[i].id().equals(id)) return p[i];
		return p.length > 0 ? p[0] : null;
	}

	public static DvThread findThread(DvDump dump, String id, DvAddressSpace as, DvProcess p) {
		return getThread(p, id);
	}

	public static DvThread getThread(DvProcess p, String id) {
		if (null == p || null == id) return null;
		DvThread[] t = p.getThreads();
		for (int i = 0; i < t.length; i++)
			if (t[i].id().equalsIgnoreCase(remove0x(id))) return t[i];
		return null;
	}

	/** The JVM of a thread: the jvmP field of its execenv (0 when the types are not known). */
	public static long jvmFromExecenv(DvAddressSpace as, DvAddress ee) {
		CTypeObject o = formatAddrAsType(as, ee, "execenv");
		try {
			// 0 when the execenv cannot be formatted or has no jvmP field.
			return null == o ? 0 : o.getField("jvmP").getValue();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The JVM of the thread with this id (0 when it is not known). */
	public static long jvmFromThreadId(long tid) {
		// Needs a dump to be set. The tid is matched as hex without 0x, and the first thread found
		// in any space wins.
		DvAddressSpace[] as = DvConsole.theDump.getAddressSpaces();
		for (int a = 0; a < as.length; a++) {
			DvProcess[] p = as[a].getProcesses();
			for (int i = 0; i < p.length; i++) {
				DvThread t = getThread(p[i], Long.toHexString(tid));
				if (null != t) return jvmFromExecenv(as[a], t.eeAddress());
			}
		}
		return 0;
	}

	public static boolean sameJvm(DvAddressSpace as1, DvThread t1, DvAddressSpace as2, DvThread t2) {
		if (null == t1 || null == t2) return false;
		// Threads of different address space objects never match. Two threads whose JVM is unknown
		// (0) do match.
		return as1 == as2 && jvmFromExecenv(as1, t1.eeAddress()) == jvmFromExecenv(as2, t2.eeAddress());
	}

	/** Remembers the values of the fields of the JVM's Jvm structure, as hints named by the fields. */
	public static void setupJVMHints(CTypeObject jvm, long jvmAddr, DvAddressSpace as) {
		CType t = CType.find(jvm.type);
		for (int i = 0; i < t.fields.size(); i++) {
			String name = ((CType.Field) t.fields.get(i)).name;
			try {
				// Keyed by JVM and field: jvmAddr 0x1000 and field heapBase give "1000.HEAPBASE",
				// with the value in hex.
				hints.setProperty(Long.toHexString(jvmAddr) + "." + name.toUpperCase(),
					Long.toHexString(jvm.getField(name).getValue()));
			} catch (RuntimeException e) {
				writetoTrace(" no hint " + name + ": " + e.getMessage());
			}
		}
	}

	/** The hint (a hex value) of the JVM, or null. */
	public static String getJVMHint(long jvm, String name) {
		return hints.getProperty(Long.toHexString(jvm) + "." + name.toUpperCase());
	}

	public static String getThreadName(DvThread t, DvAddressSpace as) {
		CTypeObject o = formatAddrAsType(as, t.eeAddress(), "execenv");
		try {
			return stringFromAddress(o.getField("name").getValue(), as);
		} catch (RuntimeException e) {
			return "<name unknown>";
		}
	}

	/* Memory */

	public static boolean checkAddressInDump(DvAddress addr, DvAddressSpace as) {
		try {
			// Reading one byte is the test; any exception counts as not in the dump.
			as.readByte(addr);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static long getFieldAddress(long base, String[] path, DvAddressSpace as) throws DvAddressException {
		// path[0] is the type at base, and the rest are fields followed in turn.
		// {"execenv","jvmP"} gives the address of jvmP.
		CTypeObject o = new CTypeObject(path[0], base, as);
		for (int i = 1; i < path.length; i++) o = o.getField(path[i]);
		return o.getAddr();
	}

	public static long getPtrFromPtr(DvDump dump, DvAddressSpace as, long addr) throws DvAddressException {
		return as.readPointer(as.createAddress(addr)).getAddressAsLong();
	}

	/** A zero-terminated string at the address, at most 1024 bytes. */
	public static String stringFromAddress(long addr, DvAddressSpace as) {
		try {
			// Always asks for 1024 bytes, so a longer string is cut there. The bytes are decoded
			// in the platform charset.
			return getStringFromBytes(as.readBytes(as.createAddress(addr), 1024));
		} catch (DvAddressException e) {
			return "<not in dump: " + Long.toHexString(addr) + ">";
		}
	}

	/**
	 * Searches the address spaces for the bytes, at addresses from..to that are a multiple of
	 * increment from the start of each range. Returns the addresses found, at most limit (all
	 * when bAll is true).
	 */
	public static Vector findInMemory(DvDump dump, byte[] what, DvAddress from, DvAddress to, int increment,
			int limit, boolean bAll) {
		Vector hits = new Vector();
		long lo = from.getAddressAsLong(), hi = to.getAddressAsLong();
		DvAddressSpace[] spaces = dump.getAddressSpaces();
		for (int s = 0; s < spaces.length; s++) {
			DvMemRanges[] r = spaces[s].getMemRanges();
			for (int i = 0; null != r && i < r.length; i++) {
				long start = r[i].addressStart().getAddressAsLong(), len = r[i].length();
				long a = Math.max(start, lo);
				// A hi of -1 means no upper bound. Otherwise hi is inclusive, so end is hi + 1 and
				// exclusive.
				long end = Math.min(start + len, hi == -1 ? Long.MAX_VALUE : hi + 1);
				if (a >= end) continue;
				// Moves a up to the next address whose distance from lo is a multiple of
				// increment. With lo 0x1000, a range starting at 0x1003 and increment 4, a becomes
				// 0x1004. Increment must be above 0.
				a += (increment - (a - lo) % increment) % increment;
				try {
					byte[] b = spaces[s].readBytes(spaces[s].createAddress(a), end - a);
					// A match must lie wholly inside one range; bytes spanning two ranges are not
					// compared together.
					for (int j = 0; j + what.length <= b.length; j += increment) {
						int k = 0;
						while (k < what.length && b[j + k] == what[k]) k++;
						if (k == what.length) {
							hits.add(spaces[s].createAddress(a + j));
							// The limit applies only when bAll is false.
							if (!bAll && hits.size() >= limit) return hits;
						}
					}
				} catch (DvAddressException e) {
					// A range that cannot be read is traced and skipped, and the search goes on.
					writetoTrace(" findInMemory: " + e.getMessage());
				}
			}
		}
		return hits;
	}

	/* Conversions */

	public static long hexToLong(String s) {
		// Throws NumberFormatException for text that is not hex, and for values above
		// 7FFFFFFFFFFFFFFF.
		return Long.parseLong(remove0x(s.trim()), 16);
	}

	public static int hexValue(char c) {
		// -1 for a character that is not a hex digit.
		return Character.digit(c, 16);
	}

	public static String remove0x(String s) {
		return s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
	}

	public static String rJustify(String s, int len) {
		while (s.length() < len) s = " " + s;
		return s;
	}

	/** Right-justified with leading zeros; with len 0 leading zeros are taken off instead. */
	public static String rJustifyZ(String s, int len) {
		if (0 == len) {
			while (s.length() > 1 && s.charAt(0) == '0') s = s.substring(1);
			return s;
		}
		while (s.length() < len) s = "0" + s;
		return s;
	}

	public static String bytesToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		// Masking with 0xFF makes negative bytes index 0..255.
		for (int i = 0; i < b.length; i++) sb.append(byteToHex.substring((b[i] & 0xFF) * 2, (b[i] & 0xFF) * 2 + 2));
		return sb.toString();
	}

	public static short bytesToShort(byte[] b, int off, int arch) {
		// Bytes 12 34 give 0x1234 with bit 4 of arch set, and 0x3412 without it.
		if (isBigEndian(arch)) return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
		return (short) (((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF));
	}

	/** The bytes of a little-endian value in big-endian order. */
	public static byte[] convertToBigEndian(byte[] b) {
		byte[] r = new byte[b.length];
		// A plain reversal, so it converts in either direction.
		for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
		return r;
	}

	/** The text up to the first zero byte. */
	public static String getStringFromBytes(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n);
	}

	/** Architecture values are bit sets: 1 32 bit, 2 64 bit, 4 big endian, 8 little endian. */
	public static boolean is64BitSystem(int arch) {
		return 0 != (arch & 2);
	}

	public static boolean isBigEndian(int arch) {
		return 0 != (arch & 4);
	}

	/** The response lines as one text; Vectors in it are flattened. */
	public static String convertResponse(Vector v, boolean newLines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Object o = v.get(i);
			// Nested Vectors are flattened recursively. Every other element becomes one line
			// ending in '\n', null as "null".
			if (o instanceof Vector) sb.append(convertResponse((Vector) o, newLines));
			else sb.append(o).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Whether the name passes the filters: "abc*" starts with, "*abc" ends with, "!f" excludes,
	 * anything else must match in full (case is ignored).
	 */
	public static boolean filtrate(String name, Vector filters) {
		String n = name.toUpperCase();
		boolean pass = false, onlyExcludes = true;
		for (int i = 0; i < filters.size(); i++) {
			String f = ((String) filters.get(i)).toUpperCase();
			boolean not = f.startsWith("!");
			if (not) f = f.substring(1);
			else onlyExcludes = false;
			// "*ABC*" means contains, "*ABC" ends with, "ABC*" starts with and "*" matches all.
			// Names are compared upper-cased.
			boolean m = f.equals("*") || (f.startsWith("*") && f.endsWith("*") && f.length() > 1
					&& n.indexOf(f.substring(1, f.length() - 1)) >= 0)
				|| (f.startsWith("*") && n.endsWith(f.substring(1)))
				|| (f.endsWith("*") && n.startsWith(f.substring(0, f.length() - 1))) || n.equals(f);
			if (m && not) return false;
			if (m) pass = true;
		}
		// With no filters, or only exclusions, every name not excluded passes.
		return pass || onlyExcludes;
	}
}
