package com.ibm.jvm.dump.format;

/**
 * Thrown when an address is not present in the dump.
 */
public class DvAddressException extends Exception {

	/**
	 * Carries only a message; findInMemory and the other readers report it through getMessage().
	 */
	public DvAddressException(String message) {
		super(message);
	}
}
