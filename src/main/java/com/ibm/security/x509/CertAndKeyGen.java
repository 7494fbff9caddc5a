package com.ibm.security.x509;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Generates a key pair and a self-signed certificate for it.
 */
public class CertAndKeyGen
{
	private final String keyAlgorithm;
	private final String sigAlgorithm;
	private KeyPair pair;

	public CertAndKeyGen(String keyAlgorithm, String sigAlgorithm)
	{
		this.keyAlgorithm = keyAlgorithm;
		this.sigAlgorithm = sigAlgorithm;
	}

	/**
	 * Must run before getPrivateKey or getSelfCertificate, which use the pair.
	 */
	public void generate(int keySize) throws java.security.NoSuchAlgorithmException
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlgorithm);
		g.initialize(keySize);
		pair = g.generateKeyPair();
	}

	public PrivateKey getPrivateKey()
	{
		return pair.getPrivate();
	}

	/** A certificate of the public key for the name, valid from now for the seconds given, signed by the private key. */
	public X509Certificate getSelfCertificate(X500Name name, long validity) throws CertificateException
	{
		X509CertInfo info = new X509CertInfo();
		Date now = new Date();
		// The serial is the current time in seconds, so two certificates made in the same second
		// share a serial.
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((int) (now.getTime() / 1000)));
		// validity is in seconds, so it is scaled to milliseconds: 90 days is 7776000 seconds.
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(now, new Date(now.getTime() + validity * 1000)));
		// Issuer and subject are the same name, which makes the certificate self-signed.
		info.set(X509CertInfo.ISSUER, name);
		info.set(X509CertInfo.SUBJECT, name);
		info.set(X509CertInfo.KEY, pair.getPublic());
		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(pair.getPrivate(), sigAlgorithm);
		return cert;
	}
}
