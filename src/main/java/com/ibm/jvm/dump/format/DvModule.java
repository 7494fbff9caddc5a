package com.ibm.jvm.dump.format;

/**
 * A module (library) loaded in a process.
 */
public abstract class DvModule {

	/**
	 * Set by the dump format; size() returns 0 until it is.
	 */
	public long moduleSize;

	public abstract String name();

	public abstract DvAddress address();

	public long size() {
		return moduleSize;
	}
}
