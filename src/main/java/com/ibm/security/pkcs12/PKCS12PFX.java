package com.ibm.security.pkcs12;

import java.io.IOException;

/**
 * A PKCS #12 PFX, under the name the key tool uses.
 */
public class PKCS12PFX extends PFX
{
	public PKCS12PFX()
	{
	}

	/**
	 * Reads a PFX from its DER encoding; PFX does all the parsing.
	 */
	public PKCS12PFX(byte[] encoded) throws IOException
	{
		super(encoded);
	}
}
