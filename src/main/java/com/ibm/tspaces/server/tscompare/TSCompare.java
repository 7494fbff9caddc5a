package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Compares two index keys of a class that is not Comparable itself.
 */

public interface TSCompare {
	/**
	 * @return 1, 0 or -1 as key_ is greater than, equal to or less than target_
	 */
	public int compare(Object key_, Object target_) throws TupleSpaceException;
}
