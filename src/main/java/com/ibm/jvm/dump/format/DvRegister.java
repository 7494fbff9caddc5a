package com.ibm.jvm.dump.format;

/**
 * A saved register of a thread.
 */
public abstract class DvRegister {

	public abstract String getStringValue();
}
