package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;

/** A certificate entry of a PKCS #12 key store, under its friendly name or the alias it was set under. */
class CertificateEntry
{
	/**
	 * null until the key store sets it; the store argument is not kept.
	 */
	Certificate certificate;

	/** An empty entry of the given key store. */
	CertificateEntry(KeyStoreSpi store)
	{
	}
}
