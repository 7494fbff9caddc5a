package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;

/** A certificate of a PKCS #12 key store that had no friendly name and matched no key. */
class TrustedCertificateEntry2
{
	/**
	 * The constructor keeps nothing; the field starts null until set.
	 */
	Certificate certificate;

	/** An empty entry of the given key store. */
	TrustedCertificateEntry2(KeyStoreSpi store)
	{
	}
}
