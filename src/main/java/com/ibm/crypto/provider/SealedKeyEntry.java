package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.util.Date;

import javax.crypto.SealedObject;

/** A secret key entry of a JCEKS-format key store: the key sealed under the password. */
class SealedKeyEntry
{
	/**
	 * The constructor keeps nothing; both fields start null until set.
	 */
	Date creationDate;
	SealedObject sealedKey;

	/** An empty entry of the given key store. */
	SealedKeyEntry(KeyStoreSpi store)
	{
	}
}
