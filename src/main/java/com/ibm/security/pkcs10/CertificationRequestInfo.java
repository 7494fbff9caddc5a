package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.X500Name;

import java.security.PublicKey;

/**
 * What a PKCS #10 certification request asks to have signed: the subject's name and its public key (attributes are
 * not carried: the key tool gives none).
 */
public class CertificationRequestInfo
{
	/**
	 * Package-private fields, read by CertificationRequest.sign for the subject name and the
	 * public key.
	 */
	final X500Name subject;
	final PublicKey key;

	public CertificationRequestInfo(X500Name subject, PublicKey key, PKCSAttributes attributes)
	{
		this.subject = subject;
		this.key = key;
	}
}
