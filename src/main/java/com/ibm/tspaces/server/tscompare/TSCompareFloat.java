/*
 * Orders two Float objects numerically into 1, 0 or -1; a null key gives -1, a null target gives
 * 1, and any non-Float argument raises a TupleSpaceException.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Float
 *
 */

public class TSCompareFloat implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		if (key_ instanceof Float && target_ instanceof Float) {
			float keyVal = ((Float)key_).floatValue();
			float targetVal = ((Float)target_).floatValue();
			if(keyVal > targetVal) return 1;
			// 0.0f and -0.0f count as equal here.
			if(keyVal == targetVal) return 0;
			return -1;
		}		
		else throw new TupleSpaceException("TSCompareFloat: Invalid parameters");		
	}
}
