package com.ibm.jvm.dump.format;

/**
 * A dump as the viewer sees it: a set of address spaces on some architecture
 * and operating system. Each dump format (for example the SVC dump) extends it.
 */
public abstract class DvDump {

	public abstract DvAddressSpace[] getAddressSpaces();

	public abstract DvAddressSpace getCurrentAddressSpace();

	public abstract int getArchitecture();

	public abstract int getSystemType();

	public abstract int getSubSystemType();

	public abstract int getProcessor();
}
