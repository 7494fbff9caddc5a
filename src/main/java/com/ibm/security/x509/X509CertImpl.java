package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * An X.509 certificate read from its DER encoding (BouncyCastle reads the fields).
 */
public class X509CertImpl extends X509CertificateObject
{
	public X509CertImpl(byte[] encoded) throws CertificateException
	{
		this(new ByteArrayInputStream(encoded));
	}

	/** Reads one certificate from the stream, and no more of it. */
	public X509CertImpl(InputStream in) throws CertificateException
	{
		super(read(in));
	}

	private static Certificate read(InputStream in) throws CertificateParsingException
	{
		try {
			Certificate cert = Certificate.getInstance(new ASN1InputStream(in).readObject());
			if (cert != null)
				return cert;
		} catch (Exception e) {
			throw new CertificateParsingException("not an X.509 certificate: " + e.getMessage());
		}
		throw new CertificateParsingException("no certificate data");
	}
}
