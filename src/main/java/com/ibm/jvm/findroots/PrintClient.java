package com.ibm.jvm.findroots;

/**
 * Names the vertices of a graph when it prints them.
 */
public interface PrintClient {
	/**
	 * Returns the text printed for the vertex with the given id.
	 */
	String getName(int id);
}
