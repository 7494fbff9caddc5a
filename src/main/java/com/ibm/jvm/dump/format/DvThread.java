package com.ibm.jvm.dump.format;

/**
 * A thread of a process in the dump.
 */
public abstract class DvThread {

	/** Set once the thread's chain of Java threads has been followed. */
	public boolean scannedTid;

	public abstract String id();

	public abstract boolean isJava();

	/**
	 * jvmFromExecenv and getThreadName format the storage here as type execenv.
	 */
	public abstract DvAddress eeAddress();

	public abstract DvRegister[] getRegisters();

	public abstract DvJavaStack getJavaStack();

	public abstract DvNativeStack getNativeStack();

	/** Data the dump format keeps about the thread, null where there is none. */
	public byte[] getMetadata() {
		// Null, not an empty array, where there is none.
		return null;
	}
}
