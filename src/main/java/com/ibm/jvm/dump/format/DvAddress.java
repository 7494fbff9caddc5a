package com.ibm.jvm.dump.format;

/**
 * An address in a dump. An int address is taken as unsigned.
 */
public class DvAddress {

	long address;

	public DvAddress(long address) {
		this.address = address;
	}

	public DvAddress(int address) {
		this.address = address & 0xFFFFFFFFL;
	}

	public long getAddressAsLong() {
		return address;
	}
}
