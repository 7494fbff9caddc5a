package com.ibm.jvm.dump.format;

/**
 * Helpers shared by the dump viewer and its dump formats.
 */
public class DvUtils {

	/** Trace lines go to System.err when the system property ConsoleTrace is true. */
	static boolean consoleTrace = Boolean.getBoolean("ConsoleTrace");

	public static void writetoTrace(String s) {
		if (consoleTrace) System.err.println(s);
	}
}
