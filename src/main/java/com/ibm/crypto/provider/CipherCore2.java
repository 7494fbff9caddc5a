package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The cipher core of DESede (and of DES and RC2, which share its cipher):
 * encrypt and decrypt both run the block cipher in the direction that
 * setEncrypt sets, after init.
 */
final class CipherCore2 implements BlockMode
{
	private final BlockCipher engine;
	private KeyParameter key;
	// the effective key bits of RC2, 0 for the cipher's default
	int effectiveBits;

	CipherCore2()
	{
		this(new DESedeEngine());
	}

	CipherCore2(BlockCipher engine)
	{
		this.engine = engine;
	}

	public int getBlockSize()
	{
		return engine.getBlockSize();
	}

	public void init(Key key) throws InvalidKeyException
	{
		byte[] k = key.getEncoded();
		if (k == null)
			throw new InvalidKeyException("the key has no encoding");
		// With effectiveBits set, RC2 gets RC2Parameters; DES and DESede take the bare key.
		KeyParameter p = effectiveBits > 0 ? new RC2Parameters(k, effectiveBits) : new KeyParameter(k);
		try {
			// Inits for encryption to test the key now; setEncrypt re-inits in the direction
			// actually needed.
			engine.init(true, p);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		// Stored only after the engine accepts it, so a rejected key leaves the old one.
		this.key = p;
	}

	public void init(Key key, IvParameterSpec iv) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("a cipher core takes no IV");
	}

	void setEncrypt(boolean encrypt)
	{
		// Must follow init(Key); until then key is null.
		engine.init(encrypt, key);
	}

	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		blocks(engine, in, inOff, len, out, outOff);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		// Same call as encrypt: the direction is whatever setEncrypt last set.
		blocks(engine, in, inOff, len, out, outOff);
	}

	static void blocks(BlockCipher cipher, byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		// len must be a multiple of the block size.
		for (int i = 0; i < len; i += cipher.getBlockSize())
			cipher.processBlock(in, inOff + i, out, outOff + i);
	}
}
