// Stand-in for z/OS RACF key-ring access (a host API that can't be had off z/OS): a certificate of a key ring.
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A key-ring certificate-authority entry. */
class TrustedCertEntry
{
	String alias;
	Date date;
	X509Certificate cert;
}
