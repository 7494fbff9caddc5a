/*
 * Runs RC2 through DESedeCipher's mode and padding handling by giving it a core around an RC2
 * engine, and splits an RC2ParameterSpec into effective key bits and a plain IV before the shared
 * init.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.crypto.engines.RC2Engine;

/**
 * The RC2 cipher: DESedeCipher's modes and padding over an RC2 core; an
 * RC2ParameterSpec gives the effective key bits and the IV.
 */
public final class RC2 extends DESedeCipher
{
	public RC2()
	{
	}

	RC2(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super(mode, padding);
	}

	protected void initCore()
	{
		core = new CipherCore2(new RC2Engine());
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Reset first, so an init without an RC2ParameterSpec does not carry over the bits of an
		// earlier init.
		core.effectiveBits = 0;
		if (params instanceof RC2ParameterSpec) {
			RC2ParameterSpec spec = (RC2ParameterSpec)params;
			core.effectiveBits = spec.getEffectiveKeyBits();
			// The superclass sees only an IvParameterSpec, or null when the spec holds no IV.
			params = spec.getIV() == null ? null : new IvParameterSpec(spec.getIV());
		}
		super.engineInit(opmode, key, params, random);
	}
}
