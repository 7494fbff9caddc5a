package com.ibm.jvm.dump.format;

/**
 * The modules (libraries) loaded in a process.
 */
public abstract class DvLoaded {

	/**
	 * DvProcess.getLoaded returns null rather than an empty DvLoaded where modules are not known.
	 */
	public abstract DvModule[] getModules();
}
