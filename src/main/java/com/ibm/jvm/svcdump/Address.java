package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;

/**
 * A 31-bit address in an MVS address space.
 */
public class Address extends DvAddress
{
	public Address(int address)
	{
		// The int is passed to DvAddress as it is.
		super(address);
	}
}
