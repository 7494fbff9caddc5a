package com.ibm.jvm.findroots;

/**
 * Receives the objects of a heap, one call per object, from whichever reader walks it
 * (the heap dump parsers or an SVC dump's JVM).
 */
public interface HeapdumpContentHandler {
	/**
	 * id and each entry of refs are 32-bit object ids; primitive arrays take no references.
	 */
	void instanceDump(int id, String klass, int[] refs, int length);
	void classDump(int id, String klass, int[] refs, int length);
	void objectArrayDump(int id, String klass, int[] refs, int length);
	void primitiveArrayDump(int id, int type, int length);
	void addEdge(int from, int to);
	void error(String message);
	void log(String s);
}
