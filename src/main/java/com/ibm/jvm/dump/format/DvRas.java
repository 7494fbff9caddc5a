package com.ibm.jvm.dump.format;

/**
 * The JVM's RAS (reliability, availability, serviceability) structure in a dump.
 */
public class DvRas {

	/** Address of the JVM's jvm_ras_t. */
	public long jvmRas;
}
