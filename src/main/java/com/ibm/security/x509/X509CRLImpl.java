package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * An X.509 CRL read from its DER encoding (BouncyCastle reads the fields).
 */
public class X509CRLImpl extends X509CRLObject
{
	public X509CRLImpl(byte[] encoded) throws CRLException
	{
		this(new ByteArrayInputStream(encoded));
	}

	/** Reads one CRL from the stream, and no more of it. */
	public X509CRLImpl(InputStream in) throws CRLException
	{
		super(read(in));
	}

	private static CertificateList read(InputStream in) throws CRLException
	{
		try {
			// ASN1InputStream reads only the first object; anything after it is left unread.
			CertificateList crl = CertificateList.getInstance(new ASN1InputStream(in).readObject());
			// readObject gives null on an empty stream.
			if (crl != null)
				return crl;
		} catch (Exception e) {
			throw new CRLException("not an X.509 CRL: " + e.getMessage());
		}
		throw new CRLException("no CRL data");
	}
}
