package com.ibm.jvm.findroots;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the heap objects of a javadump or trace file into FindRoots. FindRoots has chosen the
 * character set from the file's first bytes; the object lines are those of a text heap dump (see
 * Heapdump) and every other line of the file is passed over.
 */
public class JavatraceParser extends HeapdumpParser {
	public JavatraceParser(FindRoots fr, InputStreamReader reader) throws java.io.IOException {
		super(fr);
		BufferedReader in = new BufferedReader(reader);
		try {
			new Heapdump().parse(in, this);
		} finally {
			// Closing the BufferedReader also closes the InputStreamReader it wraps, so FindRoots
			// does not need to close that reader itself.
			in.close();
		}
	}
}
