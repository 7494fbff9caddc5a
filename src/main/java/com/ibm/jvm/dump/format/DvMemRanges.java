package com.ibm.jvm.dump.format;

/**
 * A range of storage that is present in the dump.
 */
public abstract class DvMemRanges {

	public abstract DvAddress addressStart();

	/**
	 * In bytes; findInMemory treats addressStart plus length as the first address past the range.
	 */
	public abstract long length();
}
