package com.ibm.jvm.findroots;

/**
 * Receives a heap dump from Heapdump.parse. Names come first through stringDump and are then
 * given by their number, in the order they came; z is the number of references of an object,
 * class or object array and the number of elements of a primitive array.
 */
public interface HeapdumpListener {
	void stringDump(String value);
	/**
	 * klass and name are numbers from stringDump; for a primitive array size is the bytes of its
	 * elements, so 3 longs give z 3, size 24.
	 */
	void objectDump(int id, int klass, int z, int size, int[] refs);
	void classDump(int id, int name, int z, int size, int[] refs);
	void primitiveArrayDump(int id, int type, int z, int size);
	void objectArrayDump(int id, int klass, int z, int size, int[] refs);
}
