package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;

/** A private key entry of a PKCS #12 key store that had no friendly name: the key as KeyProtector protects it, and its chain. */
class EncryptedKeyEntry
{
	Certificate[] certificateChain;
	/**
	 * Both fields stay null until the key store sets them; the store argument is not kept.
	 */
	byte[] encoded;

	/** An empty entry of the given key store. */
	EncryptedKeyEntry(KeyStoreSpi store)
	{
	}
}
