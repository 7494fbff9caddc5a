package com.ibm.tspaces.server.tsmmdb;

/**
 * Private class to hold a tuple slot available for reuse
 */

public class EmptyTupleSlot
{
	/**
	 * Partition and offset locate the freed slot; _nextEmpty links free slots into a singly linked
	 * list.
	 */
	public int               _thisPart;                        // this object's partition
	public int               _thisOffset;                      // this object's partition offset
	EmptyTupleSlot           _nextEmpty  = null;               // point to next empty slot
}
