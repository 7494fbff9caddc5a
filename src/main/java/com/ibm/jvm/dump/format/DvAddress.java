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
		// The int is masked to be unsigned: -1 becomes 0xFFFFFFFF, not -1.
		this.address = address & 0xFFFFFFFFL;
	}

	public long getAddressAsLong() {
		return address;
	}

	/** The address in hex: 8 digits, or 16 above 4 GB. */
	public String convertToHex() {
		String h = Long.toHexString(address);
		// 0x1000 gives "00001000", and 0x100000000 gives 16 digits.
		int n = (address >>> 32) == 0 ? 8 : 16;
		while (h.length() < n) h = "0" + h;
		return h;
	}

	public void offsetBy(long offset) throws DvAddressException {
		// The comparison is unsigned, so addresses above 2^63 are not taken as negative.
		if (offset < 0 && Long.compareUnsigned(address, -offset) < 0)
			throw new DvAddressException("Address " + convertToHex() + " offset by " + offset + " is below 0");
		address += offset;
	}

	public void offsetBy(int offset) throws DvAddressException {
		offsetBy((long) offset);
	}

	/** 1, 0 or -1 as the other address is above, at or below this one. */
	public int compare(DvAddress other) {
		// The argument order is other, then this, so the result is positive when the other address
		// is higher.
		return Integer.signum(Long.compareUnsigned(other.address, address));
	}
}
