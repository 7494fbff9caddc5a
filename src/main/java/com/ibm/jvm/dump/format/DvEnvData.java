package com.ibm.jvm.dump.format;

/**
 * The Java environment of a process: version, home and class path.
 */
public abstract class DvEnvData {

	/**
	 * Subclasses read these from the dump; DvProcess.getEnvData gives null where none is known.
	 */
	public abstract String javaVersion();

	public abstract String javaHomeDir();

	public abstract String javaDllDir();

	public abstract String classpath();
}
