/*
 * Runs AES through two engines, one keyed to encrypt and one to decrypt, so both directions work
 * without re-keying. init only checks and stores the key; prepare must come after it and before
 * encrypt or decrypt, since only prepare keys the engines.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The AES cipher core: init takes the key, prepare expands it into the
 * round keys of both directions.
 */
final class KeySchedule implements BlockMode
{
	private final BlockCipher encryptor = AESEngine.newInstance();
	private final BlockCipher decryptor = AESEngine.newInstance();
	private byte[] key;

	public int getBlockSize()
	{
		return 16;
	}

	public void init(Key key) throws InvalidKeyException
	{
		byte[] k = key.getEncoded();
		// 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes; any other length, or
		// a key with no encoding, is refused.
		if (k == null || (k.length != 16 && k.length != 24 && k.length != 32))
			throw new InvalidKeyException("an AES key is 16, 24 or 32 bytes long");
		this.key = k;
	}

	public void init(Key key, IvParameterSpec iv) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("a cipher core takes no IV");
	}

	void prepare()
	{
		encryptor.init(true, new KeyParameter(key));
		decryptor.init(false, new KeyParameter(key));
	}

	public void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		CipherCore2.blocks(encryptor, in, inOff, len, out, outOff);
	}

	public void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		CipherCore2.blocks(decryptor, in, inOff, len, out, outOff);
	}
}
