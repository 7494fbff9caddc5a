package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A certificate-authority entry of a RACF key ring, as RACFInputStream writes it into a JCEKS stream. */
class TrustedCertEntry
{
	/**
	 * Set field by field after construction; each starts null.
	 */
	String alias;
	Date date;
	X509Certificate cert;
}
