package com.ibm.jvm.dump.format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A C type of the JVM as the FormatFile (types file) describes it. The file is
 * plain text: a line "struct name size" starts a type, and each following line
 * "offset size field type" adds a field to it; a type "*name" is a pointer to
 * name. Numbers may be decimal or 0x hex; lines starting with # are comments.
 */
public class CType {

	/**
	 * These are replaced whole by load, so find always answers from the last loaded file.
	 */
	static Vector list = new Vector();
	static Hashtable byName = new Hashtable();

	String name;
	int size;
	/**
	 * Fields are held in file order.
	 */
	Vector fields = new Vector();

	/** A field: name, offset, size and type. */
	static class Field {
		String name, type;
		int offset, size;
	}

	CType(String name, int size) {
		this.name = name;
		this.size = size;
	}

	public static CType find(String name) {
		return (CType) byName.get(name);
	}

	public static CType find(int i) {
		return (CType) list.get(i);
	}

	public static int listSize() {
		return list.size();
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	Field field(String n) {
		for (int i = 0; i < fields.size(); i++)
			if (((Field) fields.get(i)).name.equals(n)) return (Field) fields.get(i);
		return null;
	}

	static int number(String s) {
		// Only a lowercase "0x" is taken as hex: "0x1c" gives 28, and "0X1c" fails.
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	/** Reads a FormatFile in place of the types known so far; returns the number of types. */
	static int load(String file) throws IOException {
		// Built apart from the current types, so a failing file leaves the types loaded before
		// untouched.
		Vector l = new Vector();
		Hashtable h = new Hashtable();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			CType t = null;
			String line;
			// n counts blank and comment lines too, so messages give the file's own line number.
			for (int n = 1; null != (line = in.readLine()); n++) {
				StringTokenizer st = new StringTokenizer(line);
				// A # counts only as the first character after leading blanks.
				if (!st.hasMoreTokens() || line.trim().startsWith("#")) continue;
				String first = st.nextToken();
				try {
					if (first.equals("struct")) {
						// Extra tokens after the expected ones are ignored. A repeated name
						// replaces the earlier one in byName, but both stay in list.
						t = new CType(st.nextToken(), number(st.nextToken()));
						l.add(t);
						h.put(t.name, t);
					} else {
						Field f = new Field();
						f.offset = number(first);
						f.size = number(st.nextToken());
						f.name = st.nextToken();
						f.type = st.nextToken();
						// A field line before any struct line has t null, and is reported as a bad
						// line.
						t.fields.add(f);
					}
				} catch (RuntimeException e) {
					// Missing tokens and bad numbers become one IOException naming the line.
					throw new IOException("line " + n + " is not \"struct name size\" or \"offset size field type\"");
				}
			}
		} finally {
			in.close();
		}
		list = l;
		byName = h;
		return l.size();
	}
}
