/*
 * Passes the objects of a text heap dump from Heapdump's listener calls on to FindRoots, turning
 * name numbers back into names. Names arrive through stringDump before first use and are kept in
 * arrival order.
 */
package com.ibm.jvm.findroots;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a text heap dump (see Heapdump for its lines) into FindRoots.
 */
public class HeapdumpParser implements HeapdumpListener {
	FindRoots fr;
	Vector strings = new Vector();

	public HeapdumpParser(FindRoots fr, String fileName) throws IOException {
		this(fr);
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
		// The stream is closed even when parse throws its Error for a bad line.
		try {
			new Heapdump().parse(in, this);
		} finally {
			in.close();
		}
	}

	HeapdumpParser(FindRoots fr) {
		this.fr = fr;
	}

	/**
	 * Heapdump numbers names from 0, one more for each new name, so n is also its index in
	 * strings.
	 */
	String name(int n) {
		return (String) strings.elementAt(n);
	}

	public void stringDump(String value) {
		strings.add(value);
	}

	public void objectDump(int id, int klass, int z, int size, int[] refs) {
		fr.instanceDump(id, name(klass), refs, size);
	}

	public void classDump(int id, int name, int z, int size, int[] refs) {
		fr.classDump(id, name(name), refs, size);
	}

	/**
	 * z is the element count; size, the byte count, is not passed on.
	 */
	public void primitiveArrayDump(int id, int type, int z, int size) {
		fr.primitiveArrayDump(id, type, z);
	}

	public void objectArrayDump(int id, int klass, int z, int size, int[] refs) {
		fr.objectArrayDump(id, name(klass), refs, size);
	}
}
