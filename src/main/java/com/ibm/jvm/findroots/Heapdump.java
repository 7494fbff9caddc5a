package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Reads a text heap dump, one object a line:
 *
 *   0x<id> <kind> <length> <name> [0x<ref> ...]
 *
 * kind is obj (an instance of class name), cls (the class name), arr (an array of references
 * whose elements are of class name) or prim (an array of a primitive type whose type code is
 * name: 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long). length is the
 * size in bytes, for prim the number of elements. Lines that do not start with 0x, such as
 * "//" comments, are skipped.
 */
public class Heapdump {
	HashMap names = new HashMap();

	public void parse(BufferedInputStream in, HeapdumpListener listener) {
		// ISO-8859-1 maps every byte to one char, so no input fails to decode.
		parse(new BufferedReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.ISO_8859_1)), listener);
	}

	public void parse(BufferedReader in, HeapdumpListener listener) {
		int lineNumber = 0;
		String line = null;
		try {
			while ((line = in.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				// The line is trimmed first, so indented lines count.
				if (!line.startsWith("0x")) {
					continue;
				}
				StringTokenizer t = new StringTokenizer(line);
				int id = id(t.nextToken());
				String kind = t.nextToken();
				int length = Integer.parseInt(t.nextToken());
				String name = t.nextToken();
				IntegerArray refs = new IntegerArray();
				while (t.hasMoreTokens()) {
					refs.add(id(t.nextToken()));
				}
				int[] r = refs.toArray();

				// For prim, length is the element count; the listener also gets the bytes: 100
				// ints (10 & 3 = 2) give 400, 100 doubles (7 & 3 = 3) give 800.
				if (kind.equals("prim")) {
					int type = Integer.parseInt(name);
					// elements of type code t take 1 << (t & 3) bytes
					listener.primitiveArrayDump(id, type, length, length << (type & 3));
				} else if (kind.equals("obj")) {
					listener.objectDump(id, name(name, listener), r.length, length, r);
				} else if (kind.equals("cls")) {
					listener.classDump(id, name(name, listener), r.length, length, r);
				} else if (kind.equals("arr")) {
					listener.objectArrayDump(id, name(name, listener), r.length, length, r);
				} else {
					throw new IllegalArgumentException("unknown kind " + kind);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing token or a bad number, stops the parse with its
			// line number and text.
			throw new Error("heap dump line " + lineNumber + ": " + e + ": " + line);
		}
	}

	// the number of a name, told to the listener the first time it is seen
	int name(String name, HeapdumpListener listener) {
		Integer n = (Integer) names.get(name);
		if (n == null) {
			// Numbers start at 0 in order of first appearance, and the listener hears the name
			// before any object that uses it.
			n = new Integer(names.size());
			names.put(name, n);
			listener.stringDump(name);
		}
		return n.intValue();
	}

	static int id(String s) {
		if (!s.startsWith("0x")) {
			throw new NumberFormatException("not a hex id: " + s);
		}
		// Read as a long and cut to 32 bits: 0xFFFFFFFF gives -1, and longer ids keep only their
		// low 32 bits.
		return (int) Long.parseLong(s.substring(2), 16);
	}
}
