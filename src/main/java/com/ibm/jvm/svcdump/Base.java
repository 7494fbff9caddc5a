package com.ibm.jvm.svcdump;

/**
 * Common base of the svcdump control block classes.
 */
public class Base {

    static void Assert(boolean condition) {
	// Thrown as an Error, so a catch of Exception does not stop it.
	if (!condition) throw new Error("assertion failed");
    }

    boolean verbose() {
	return Dump.verbose;
    }
}
