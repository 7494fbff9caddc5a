/*
 * Orders two Long objects by value into 1, 0 or -1, with a null key below, a null target above,
 * and other types rejected with a TupleSpaceException.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Long
 *
 */

public class TSCompareLong implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		if (key_ instanceof Long && target_ instanceof Long) {
			long keyVal = ((Long)key_).longValue();
			long targetVal = ((Long)target_).longValue();
			// Comparing directly avoids the overflow that subtracting two longs could cause.
			if(keyVal > targetVal) return 1;
			if(keyVal == targetVal) return 0;
			return -1;
		}
		else throw new TupleSpaceException("TSCompareLong: Invalid parameters");
	}
}
