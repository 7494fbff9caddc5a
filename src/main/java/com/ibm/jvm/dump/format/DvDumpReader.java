package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.TargetReader;

/**
 * Reads the storage of an address space of a dump for the frame traverser.
 */
public class DvDumpReader extends TargetReader {

	DvAddressSpace as;

	public DvDumpReader(DvAddressSpace as) {
		this.as = as;
	}

	public DvAddressSpace getAddressSpace() {
		return as;
	}

	/**
	 * Returns the number of bytes copied, or 0 when the address is not in the dump. The buffer
	 * must hold at least what is read.
	 */
	public int readBytes(byte[] buffer, long address, int length) {
		try {
			byte[] b = as.readBytes(as.createAddress(address), length);
			System.arraycopy(b, 0, buffer, 0, b.length);
			return b.length;
		} catch (DvAddressException e) {
			return 0;
		}
	}
}
