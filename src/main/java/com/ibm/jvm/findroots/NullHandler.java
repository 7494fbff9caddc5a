package com.ibm.jvm.findroots;

/**
 * A handler that discards the objects it is given, for walks that are made for their report alone.
 */
public class NullHandler implements HeapdumpContentHandler {
	public void classDump(int a, String n, int[] r, int s) {}
	public void instanceDump(int a, String n, int[] r, int s) {}
	public void objectArrayDump(int a, String n, int[] r, int s) {}
	public void primitiveArrayDump(int a, int t, int s) {}
	public void addEdge(int from, int to) {}
	public void log(String s) {}

	public void error(String message) {
		// Objects are discarded, but an error is not: it ends the walk with an Error that carries
		// the message.
		throw new Error(message);
	}
}
