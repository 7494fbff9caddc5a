/*
 * Orders two Integer objects numerically into 1, 0 or -1, relying on the casts rather than
 * instanceof tests to reject other types.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for integer
 *
 */

public class TSCompareInteger implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		int keyVal;
		int targetVal;
		if (key_ == null) return -1;
		try {
			keyVal = ((Integer)key_).intValue();
			targetVal = ((Integer)target_).intValue();
		} 
		catch (ClassCastException cce) {
			throw new TupleSpaceException("Trouble in TSCompareInteger: not an Integer" +
				key_ + target_);
		}
		if(keyVal > targetVal) return 1;
		if(keyVal == targetVal) return 0;		
		return -1;
	}
}
