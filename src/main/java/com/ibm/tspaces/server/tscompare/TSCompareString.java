/*
 * Orders two Strings lexicographically with String.compareTo, clamping its result to 1, 0 or -1;
 * nulls and non-String arguments are handled before that.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for String
 *
 */

public class TSCompareString implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		if (key_ == null) return -1;
		if (target_ == null) return 1;

		if (key_ instanceof String && target_ instanceof String) {
			int compare_value = ((String)key_).compareTo((String)target_);
			// For example, "apple" against "banana" gives a negative compareTo, so the result is
			// -1.
			if(compare_value > 0) return 1;
			if(compare_value == 0) return 0;
			return -1;
		} 
		else throw new TupleSpaceException("TSCompareString: Invalid parameters");		
	}
}
