package com.ibm.jvm.dump.format;

/**
 * A saved register of a thread.
 */
public abstract class DvRegister {

	/**
	 * The value only; getStringArray also carries the name.
	 */
	public abstract String getStringValue();

	/** The register as name and value. */
	public abstract String[] getStringArray();
}
