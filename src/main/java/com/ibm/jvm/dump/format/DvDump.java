package com.ibm.jvm.dump.format;

/**
 * A dump as the viewer sees it: a set of address spaces on some architecture
 * and operating system. Each dump format (for example the SVC dump) extends it.
 */
public abstract class DvDump {

	/** Architecture values are bit sets: 1 32 bit, 2 64 bit, 4 big endian, 8 little endian. */
	public static final String[] ARCHITECTURE_DESCRIPTION = new String[16];

	/** Operating systems by number; SVC dumps are 4. */
	public static final String[] SYSTEM_DESCRIPTION = { "Unknown", "Windows", "Linux", "AIX", "z/OS" };

	/** Kinds of dump by number; SVC dumps are 11. */
	public static final String[] SUBSYS_DESCRIPTION = { "Unknown", "", "", "", "", "", "", "", "", "", "",
		"SVC dump" };

	static {
		// Value 0 has no bits, so the loop cannot describe it.
		ARCHITECTURE_DESCRIPTION[0] = "Architecture unknown";
		for (int i = 1; i < 16; i++) {
			String s = "";
			// Value 6 (2|4) gives "64 bit big endian". The trim removes the blank that every entry
			// ends with.
			for (int b = 0; b < 4; b++)
				if (0 != (i & (1 << b))) s += DvConstants.ARCH_DESCRIPTIONS[b];
			ARCHITECTURE_DESCRIPTION[i] = s.trim();
		}
	}

	/** The JVM's RAS structure; its address is 0 where the dump format does not know it. */
	public DvRas getRas() {
		// A DvRas with jvmRas 0; formats that know the structure override this.
		return new DvRas();
	}

	public abstract DvAddressSpace[] getAddressSpaces();

	public abstract DvAddressSpace getCurrentAddressSpace();

	public abstract int getArchitecture();

	public abstract int getSystemType();

	public abstract int getSubSystemType();

	public abstract int getProcessor();
}
