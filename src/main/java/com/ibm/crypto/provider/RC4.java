/*
 * Wraps a Bouncy Castle RC4 engine as a JCE cipher: init checks the key length and keys the
 * engine, update runs bytes straight through it, and doFinal does the same and then rekeys from
 * the saved key, so the next message starts the key stream afresh. The engine is always
 * initialised for encryption, because RC4 encrypts and decrypts with the same XOR, so the opmode
 * and any parameters passed to init are ignored.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The RC4 stream cipher. It takes no mode, padding or parameters; doFinal
 * starts the key stream again from the key.
 */
public final class RC4 extends CipherSpi
{
	private final RC4Engine engine = new RC4Engine();
	private KeyParameter key;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Only ECB is accepted, so a transformation string such as RC4/ECB/NoPadding still
		// resolves.
		if (!mode.equalsIgnoreCase("ECB"))
			throw new NoSuchAlgorithmException("RC4 takes no mode: " + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (!padding.equalsIgnoreCase("NoPadding"))
			throw new NoSuchPaddingException("RC4 takes no padding: " + padding);
	}

	protected int engineGetBlockSize()
	{
		// Zero marks a stream cipher; output is always exactly as long as input.
		return 0;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return inputLen;
	}

	protected byte[] engineGetIV()
	{
		return null;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		byte[] k = key == null ? null : key.getEncoded();
		// A null key, a null encoding, an empty key or one over 256 bytes all fail the same way.
		if (k == null || k.length < 1 || k.length > 256)
			throw new InvalidKeyException("an RC4 key is 1 to 256 bytes long");
		// Kept so doFinal can rekey the engine back to the start of the key stream.
		this.key = new KeyParameter(k);
		engine.init(true, this.key);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException
	{
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException
	{
		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		byte[] out = new byte[inputLen];
		if (inputLen > 0)
			engine.processBytes(input, inputOffset, inputLen, out, 0);
		return out;
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		// Room is checked before the engine runs, so a short buffer leaves the key stream where it
		// was.
		if (output.length - outputOffset < inputLen)
			throw new ShortBufferException("output buffer too short: " + inputLen + " bytes needed");
		if (inputLen > 0)
			engine.processBytes(input, inputOffset, inputLen, output, outputOffset);
		return inputLen;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	{
		byte[] out = engineUpdate(input, inputOffset, inputLen);
		engine.init(true, key);
		return out;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		int n = engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		engine.init(true, key);
		return n;
	}
}
