/*
 * Orders two Double objects numerically, returning 1, 0 or -1, after placing a null key below and
 * a null target above the other side.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Double
 *
 */

public class TSCompareDouble implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		if (key_ instanceof Double && target_ instanceof Double) {				
			double keyVal = ((Double)key_).doubleValue();
			double targetVal = ((Double)target_).doubleValue();
			// If either value is NaN, both tests fail and -1 results.
			if(keyVal > targetVal) return 1;
			if(keyVal == targetVal) return 0;
			return -1;
		}
		else throw new TupleSpaceException("TSCompareDouble: Invalid parameters");		
	}
}
