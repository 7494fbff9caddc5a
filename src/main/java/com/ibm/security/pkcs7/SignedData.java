/*
 * Parses PKCS #7 SignedData from its DER encoding and returns the certificates and CRLs it
 * carries, re-encoding each one and reading it as an X509CertImpl or X509CRLImpl. Malformed input
 * fails at construction with an IOException. Each element is parsed only when a getter is called,
 * so a bad certificate or CRL shows up there instead.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

/**
 * PKCS #7 SignedData, for the certificates and CRLs that it carries.
 */
public class SignedData implements Content
{
	private final org.bouncycastle.asn1.pkcs.SignedData data;

	public SignedData(byte[] encoded) throws IOException
	{
		try {
			data = org.bouncycastle.asn1.pkcs.SignedData.getInstance(ASN1Primitive.fromByteArray(encoded));
		} catch (RuntimeException e) {
			throw new IOException("not PKCS #7 SignedData: " + e.getMessage());
		}
	}

	/** The certificates, none where there are none. */
	public X509Certificate[] getCertificates() throws CertificateException
	{
		// An absent certificates field gives an empty array, so the loop runs zero times and an
		// empty result is returned.
		ASN1Encodable[] set = elements(data.getCertificates());
		X509Certificate[] certs = new X509Certificate[set.length];
		try {
			for (int i = 0; i < set.length; i++)
				certs[i] = new X509CertImpl(set[i].toASN1Primitive().getEncoded());
		} catch (IOException e) {
			// Encoding errors are rethrown as the checked exception this method declares, with
			// only their message kept.
			throw new CertificateException(e.getMessage());
		}
		return certs;
	}

	/** The CRLs, none where there are none. */
	public X509CRL[] getCRLs() throws CRLException
	{
		ASN1Encodable[] set = elements(data.getCRLs());
		X509CRL[] crls = new X509CRL[set.length];
		try {
			for (int i = 0; i < set.length; i++)
				crls[i] = new X509CRLImpl(set[i].toASN1Primitive().getEncoded());
		} catch (IOException e) {
			throw new CRLException(e.getMessage());
		}
		return crls;
	}

	private static ASN1Encodable[] elements(ASN1Set set)
	{
		return set == null ? new ASN1Encodable[0] : set.toArray();
	}
}
