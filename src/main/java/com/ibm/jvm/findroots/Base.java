package com.ibm.jvm.findroots;

import java.text.DateFormat;
import java.util.Date;

/**
 * What the graph classes and the heap dump printer share: assertions, hex ids, timed log lines
 * (printed when verbose is set) and the parsing of "-option=value" arguments.
 */
abstract class Base {
	static boolean verbose = false;
	static DateFormat logFormat = DateFormat.getTimeInstance();

	// the class name that usage() shows
	abstract String className();

	/**
	 * An Error thrown whether or not the JVM runs with assertions enabled.
	 */
	static void Assert(boolean b) {
		if (!b) {
			throw new Error("assert failed!");
		}
	}

	static String hex(int i) {
		return Integer.toHexString(i);
	}

	static void log(String s) {
		if (verbose) {
			System.out.println(logFormat.format(new Date()) + ": " + s);
		}
	}

	// handles one option, returns false if it is not known
	boolean parseOption(String arg, String value) {
		return false;
	}

	// every argument but the last (the file name) is an option, "-name" or "-name=value"
	void parseOptions(String[] a) {
		// The last argument is the file name and is never parsed, so one argument or none gives no
		// options.
		for (int i = 0; i < a.length - 1; i++) {
			String arg = a[i];
			String value = null;
			int eq = arg.indexOf('=');
			// A '=' at the start stays part of the name; with no '=' the value is null.
			if (eq > 0) {
				value = arg.substring(eq + 1);
				arg = arg.substring(0, eq);
			}
			if ("-verbose".equals(arg)) {
				verbose = true;
			} else if (!parseOption(arg, value)) {
				System.err.println("Unknown option: " + a[i]);
				usage();
			}
		}
	}

	void usage() {
		System.err.println("Usage: java " + getClass().getPackage().getName() + "." + className()
				+ " [-verbose] [-excludeobject=<hex id>] [-excludeclass=<name>] <heapdump file>");
		// Ends the process with status 1 after printing.
		System.exit(1);
	}
}
