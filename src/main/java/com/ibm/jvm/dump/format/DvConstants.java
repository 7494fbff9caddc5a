package com.ibm.jvm.dump.format;

/**
 * Constants of the dump viewer.
 */
public class DvConstants {

	/** One description for each bit of an architecture value. */
	public static final String[] ARCH_DESCRIPTIONS = { "32 bit ", "64 bit ", "big endian ", "little endian " };

	/**
	 * The order must follow the bit positions: entry i stands for bit 1 << i.
	 */
	static final String[] ACCESS = { "public", "private", "protected", "static", "final", "synchronized",
		"volatile", "transient", "native", "interface", "abstract" };

	/** The Java access flags (ACC_PUBLIC 0x1 ... ACC_ABSTRACT 0x400) as words. */
	public static String interpretAccess(short flags) {
		String s = "";
		for (int i = 0; i < ACCESS.length; i++)
			if (0 != (flags & (1 << i))) s += " " + ACCESS[i];
		return s;
	}
}
