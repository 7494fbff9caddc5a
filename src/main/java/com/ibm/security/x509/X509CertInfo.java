package com.ibm.security.x509;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * The fields of an X.509 certificate that a signer sets, by name: serialNumber (CertificateSerialNumber),
 * validity (CertificateValidity), issuer.dname and subject.dname (X500Name), key (PublicKey),
 * algorithmID.algorithm (AlgorithmId).
 */
public class X509CertInfo
{
	static final String SERIAL_NUMBER = "serialNumber";
	static final String VALIDITY = "validity";
	static final String ISSUER = "issuer.dname";
	static final String SUBJECT = "subject.dname";
	static final String KEY = "key";

	/**
	 * Hashtable refuses null, so get or set with a null name, or set with a null value, throws
	 * NullPointerException.
	 */
	private final Hashtable<String, Object> fields = new Hashtable<String, Object>();

	X509CertInfo()
	{
	}

	/** The fields of the certificate. */
	X509CertInfo(X509Certificate cert)
	{
		// Each field is stored under its name constant, and set may later replace it with any
		// object.
		fields.put(SERIAL_NUMBER, new CertificateSerialNumber(cert.getSerialNumber()));
		fields.put(VALIDITY, new CertificateValidity(cert.getNotBefore(), cert.getNotAfter()));
		// The names are rebuilt from X500Principal.getName(), the RFC 2253 string form.
		fields.put(ISSUER, new X500Name(cert.getIssuerX500Principal().getName()));
		fields.put(SUBJECT, new X500Name(cert.getSubjectX500Principal().getName()));
		fields.put(KEY, cert.getPublicKey());
	}

	public Object get(String name)
	{
		return fields.get(name);
	}

	public void set(String name, Object value)
	{
		fields.put(name, value);
	}
}
