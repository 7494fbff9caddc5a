package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A PKCS #8 EncryptedPrivateKeyInfo: a PrivateKeyInfo encrypted under a password
 * with a PBE algorithm, which the installed providers supply.
 */
public class EncryptedPrivateKeyInfo
{
	/**
	 * Iteration count for encryption only; decrypt takes the count from the stored parameters.
	 */
	private static final int ITERATIONS = 1024;

	private final javax.crypto.EncryptedPrivateKeyInfo info;

	public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException
	{
		info = new javax.crypto.EncryptedPrivateKeyInfo(encoded);
	}

	/** Encrypts the key under the password with the PBE algorithm of the provider, with a fresh 8-byte salt. */
	public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo key, String algorithm, String provider)
	throws GeneralSecurityException, IOException
	{
		byte[] salt = new byte[8];
		// A fresh salt per call, so encrypting the same key twice gives different ciphertexts.
		new SecureRandom().nextBytes(salt);
		SecretKey pbeKey = SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance(algorithm, provider);
		cipher.init(Cipher.ENCRYPT_MODE, pbeKey, new PBEParameterSpec(salt, ITERATIONS));
		// cipher.getParameters() carries the salt and iteration count, so decrypt can rebuild them
		// from the encoding alone.
		info = new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded()));
	}

	/** The encoding of the PrivateKeyInfo that the password unlocks. */
	public byte[] decrypt(char[] password) throws GeneralSecurityException
	{
		String algorithm = info.getAlgName();
		// Looks the algorithm up in any installed provider, not necessarily the one that
		// encrypted.
		SecretKey pbeKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, pbeKey, info.getAlgParameters());
		// A wrong password usually shows up here as a GeneralSecurityException (bad padding).
		return cipher.doFinal(info.getEncryptedData());
	}

	public byte[] encode() throws IOException
	{
		return info.getEncoded();
	}
}
