/*
 * Orders two Character objects by their char code, returning 1, 0 or -1; any non-Character
 * argument raises a TupleSpaceException.
 */
package com.ibm.tspaces.server.tscompare;

import com.ibm.tspaces.TupleSpaceException;

/**
 * This Objects contains a compare method for Character
 *
 */

public class TSCompareCharacter implements TSCompare {
	public int compare(Object key_, Object target_) throws TupleSpaceException {
		char keyVal;
		char targetVal;
		if (key_ == null) return -1;
		if (target_ == null) return 1;
		if (key_ instanceof Character && target_ instanceof Character) {
			keyVal = ((Character)key_).charValue();
			targetVal = ((Character)target_).charValue();
			// Chars compare as unsigned 16-bit codes, so 'B' (66) against 'a' (97) gives -1.
			if(keyVal > targetVal) return 1;
			if(keyVal == targetVal) return 0;
			return -1;
		}
		else throw new TupleSpaceException("TSCompareCharacter: Invalid parameters");		
	}
}
