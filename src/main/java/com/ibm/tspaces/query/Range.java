package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * A range of index keys, lower and upper bound excluded; a null bound leaves that side open.
 */
public class Range implements Serializable {
	private Comparable _lower;
	private Comparable _upper;

	/**
	 * Either bound may be null for an open side. If lower lies above upper, no value matches.
	 */
	public Range(Comparable lower, Comparable upper) {
		_lower = lower;
		_upper = upper;
	}

	public Object getLower() {
		return _lower;
	}

	public Object getUpper() {
		return _upper;
	}
}
