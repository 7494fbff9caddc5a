package com.ibm.jvm.dump.format;

/**
 * A process in an address space, with its threads.
 */
public abstract class DvProcess {

	public abstract String id();

	public abstract DvThread[] getThreads();
}
