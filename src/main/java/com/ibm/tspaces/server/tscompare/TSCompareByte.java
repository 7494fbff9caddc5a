/*
 * Orders two Byte objects by numeric value for tuple-space comparisons, returning only 1, 0 or -1,
 * and rejects any other type with a TupleSpaceException.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Byte
 *
 */

public class TSCompareByte implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		// The null key is checked first, so two nulls give -1.
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		if (key_ instanceof Byte && target_ instanceof Byte) {
			int keyVal = ((Byte)key_).intValue();
			int targetVal = ((Byte)target_).intValue();
			if(keyVal > targetVal) return 1;
			if(keyVal == targetVal) return 0;			
			return -1;
		}
		else throw new TupleSpaceException("TSCompareByte: Invalid parameters");		
	}
}
