package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;

/** A private key entry of a JCEKS-format key store: the key as KeyProtector protects it, and its chain. */
class PrivateKeyEntry
{
	/**
	 * The constructor keeps nothing; every field starts null until set.
	 */
	Date creationDate;
	byte[] encryptedKey;
	Certificate[] certChain;

	/** An empty entry of the given key store. */
	PrivateKeyEntry(KeyStoreSpi store)
	{
	}
}
