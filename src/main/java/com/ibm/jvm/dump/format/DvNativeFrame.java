package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.NativeFrame;

/**
 * A native stack frame as shown by the dump viewer: its PC and SP.
 */
public class DvNativeFrame {

	long pc;
	long sp;

	/**
	 * Copies pc and sp once, so later changes to the NativeFrame do not show here.
	 */
	public DvNativeFrame(NativeFrame f) {
		pc = f.getPc();
		sp = f.getSp();
	}

	public long getPc() {
		return pc;
	}

	public long getSp() {
		return sp;
	}

	public String toString() {
		// For example "pc 0x1a2b sp 0x7ff0"; hex without leading zeros.
		return "pc 0x" + Long.toHexString(pc) + " sp 0x" + Long.toHexString(sp);
	}
}
