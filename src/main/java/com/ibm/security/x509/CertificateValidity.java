package com.ibm.security.x509;

import java.util.Date;

/**
 * The validity of an X.509 certificate: not before, not after.
 */
public class CertificateValidity
{
	final Date notBefore;
	final Date notAfter;

	public CertificateValidity(Date notBefore, Date notAfter)
	{
		// Dates are stored as given, not copied.
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}
}
