/*
 * Orders two Short objects numerically, giving 1, 0 or -1; a null key yields -1 and a null target
 * 1.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Short
 *
 */

public class TSCompareShort implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		// Both must be Short; an Integer holding the same number fails this test and raises a
		// TupleSpaceException.
		if (key_ instanceof Short && target_ instanceof Short) {
			short keyVal = ((Short)key_).shortValue();
			short targetVal = ((Short)target_).shortValue();
			if(keyVal > targetVal) return 1;
			if(keyVal == targetVal) return 0;		
			return -1;
		} 
		else throw new TupleSpaceException("TSCompareShort: Invalid parameters");
	}
}
