package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.engines.DESEngine;

/** The DES cipher: DESedeCipher's modes and padding over a single-DES core. */
public final class DESCipher extends DESedeCipher
{
	public DESCipher()
	{
	}

	DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super(mode, padding);
	}

	protected void initCore()
	{
		// A single-DES engine in the shared core class, so keys of 8 bytes apply.
		core = new CipherCore2(new DESEngine());
	}
}
