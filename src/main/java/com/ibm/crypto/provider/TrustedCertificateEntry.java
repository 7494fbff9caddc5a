package com.ibm.crypto.provider;

import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;

/** A trusted certificate entry of a JCEKS-format key store. */
class TrustedCertificateEntry
{
	/**
	 * The constructor keeps nothing; both fields start null until set.
	 */
	Date creationDate;
	Certificate certificate;

	/** An empty entry of the given key store. */
	TrustedCertificateEntry(KeyStoreSpi store)
	{
	}
}
