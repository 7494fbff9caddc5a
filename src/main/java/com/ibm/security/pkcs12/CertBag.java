/*
 * Holds a certificate's encoding as a BouncyCastle certBag of the X.509 type, for PFX to place in
 * a SafeBag.
 */
package com.ibm.security.pkcs12;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A PKCS #12 certificate bag holding an X.509 certificate.
 */
public class CertBag
{
	final org.bouncycastle.asn1.pkcs.CertBag bag;

	public CertBag(Certificate cert) throws CertificateEncodingException
	{
		// An encoding failure throws CertificateEncodingException before any bag exists.
		bag = new org.bouncycastle.asn1.pkcs.CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cert.getEncoded()));
	}
}
