package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SealedObject;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Protects keys of a key store under a password: private keys as a PKCS #8 EncryptedPrivateKeyInfo
 * (PBEWithSHA1AndDESede), secret keys sealed as a JCEKS key store seals them (PBEWithMD5AndTripleDES).
 * The PBE algorithms come from the installed providers.
 */
final class KeyProtector
{
	private static final String KEY_ALG = "PBEWithSHA1AndDESede";
	private static final String SEAL_ALG = "PBEWithMD5AndTripleDES";

	private final char[] password;

	KeyProtector(char[] password)
	{
		if (password == null)
			throw new IllegalArgumentException("password can't be null");
		// The array is kept, not copied, so later changes to it change the password used.
		this.password = password;
	}

	/** The encoded EncryptedPrivateKeyInfo of the key. */
	byte[] protect(PrivateKey key) throws IOException, GeneralSecurityException
	{
		// The PBE runs in the named provider, not the first provider that has the algorithm.
		return new EncryptedPrivateKeyInfo(password, new PrivateKeyInfo(key.getEncoded()), KEY_ALG, "SunJCE").encode();
	}

	byte[] protectKey(PrivateKey key) throws IOException, GeneralSecurityException
	{
		return protect(key);
	}

	/** The private key that the password unlocks. */
	Key recover(EncryptedPrivateKeyInfo encrInfo) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try {
			byte[] encoded = encrInfo.decrypt(password);
			// The algorithm comes from the decrypted PKCS #8 itself, so any installed KeyFactory
			// for it can rebuild the key.
			String algorithm = new PrivateKeyInfo(encoded).getAlgorithm();
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (NoSuchAlgorithmException e) {
			// Rethrown as is; it is also a GeneralSecurityException and would otherwise be caught
			// below.
			throw e;
		} catch (GeneralSecurityException | IOException e) {
			// A wrong password shows up here as a decode or key spec failure.
			throw new UnrecoverableKeyException("key can't be recovered: " + e.getMessage());
		}
	}

	Key recoverKey(EncryptedPrivateKeyInfo encrInfo) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		return recover(encrInfo);
	}

	/** The secret key that the password unseals. */
	Key recover(SealedObject sealedKey) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try {
			// The password alone makes the PBE key; SealedObject supplies salt and count from its
			// own parameters.
			Key pbeKey = SecretKeyFactory.getInstance(SEAL_ALG).generateSecret(new PBEKeySpec(password));
			return (Key) sealedKey.getObject(pbeKey);
		} catch (NoSuchAlgorithmException e) {
			// Must stay before the multi-catch, for the same reason as in recover above.
			throw e;
		} catch (GeneralSecurityException | IOException | ClassNotFoundException | ClassCastException e) {
			throw new UnrecoverableKeyException("key can't be recovered: " + e.getMessage());
		}
	}
}
