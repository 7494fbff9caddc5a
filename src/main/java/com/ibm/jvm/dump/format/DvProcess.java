package com.ibm.jvm.dump.format;

/**
 * A process in an address space, with its threads.
 */
public abstract class DvProcess {

	public abstract String id();

	public abstract DvThread[] getThreads();

	/** The signal that ended the process, 0 where the dump format does not know it. */
	public int getSignal() {
		// Formats that know the signal override this.
		return 0;
	}

	/** The loaded modules, null where the dump format does not know them. */
	public DvLoaded getLoaded() {
		// Null, not an empty DvLoaded, so callers must test for it.
		return null;
	}

	/**
	 * Null where the format keeps no Java environment.
	 */
	public DvEnvData getEnvData() {
		return null;
	}
}
