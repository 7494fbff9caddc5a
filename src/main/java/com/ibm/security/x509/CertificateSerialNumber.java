package com.ibm.security.x509;

import java.math.BigInteger;

/**
 * The serial number of an X.509 certificate.
 */
public class CertificateSerialNumber
{
	final BigInteger number;

	public CertificateSerialNumber(int number)
	{
		// Widens the int; a negative int gives a negative serial.
		this(BigInteger.valueOf(number));
	}

	CertificateSerialNumber(BigInteger number)
	{
		this.number = number;
	}
}
