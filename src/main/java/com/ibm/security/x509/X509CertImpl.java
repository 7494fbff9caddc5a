/*
 * Holds an X.509 certificate in two forms that are set together: the BouncyCastle ASN.1 structure
 * and a JCA X509Certificate built from it. A certificate is either parsed from DER bytes, or
 * assembled from the fields of an X509CertInfo and then signed by sign. Until one of those
 * happens, every X509Certificate method except toString fails through signed(), so sign must come
 * before any read. get hands out the fields and the signature algorithm by name, for callers that
 * change a certificate and sign it again.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An X.509 certificate: read from its DER encoding, or made from an X509CertInfo and signed (BouncyCastle reads
 * and builds the fields). By name it gives its fields (x509.info) and its signature algorithm (x509.algorithm).
 */
public class X509CertImpl extends X509Certificate
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the X509CertInfo constructor; a parsed certificate leaves it null, and get
	 * rebuilds the fields from the certificate instead.
	 */
	private X509CertInfo info;
	/**
	 * The signed ASN.1 structure; getPublicKey reads the key info from it rather than from cert.
	 */
	private Certificate asn1;
	private X509Certificate cert;	// null until signed

	public X509CertImpl(byte[] encoded) throws CertificateException
	{
		this(new ByteArrayInputStream(encoded));
	}

	/** Reads one certificate from the stream, and no more of it. */
	public X509CertImpl(InputStream in) throws CertificateException
	{
		try {
			// An empty stream yields a null object, which Certificate.getInstance returns as null
			// and the check below turns into a parsing error.
			asn1 = Certificate.getInstance(new ASN1InputStream(in).readObject());
			if (asn1 == null)
				throw new CertificateParsingException("no certificate data");
			cert = new X509CertificateObject(asn1);
		} catch (CertificateException e) {
			// Parsing errors keep their own message; only other failures, such as malformed ASN.1,
			// are wrapped below.
			throw e;
		} catch (Exception e) {
			throw new CertificateParsingException("not an X.509 certificate: " + e.getMessage());
		}
	}

	/** An unsigned certificate of these fields. */
	public X509CertImpl(X509CertInfo info)
	{
		this.info = info;
	}

	/** Signs the fields of the X509CertInfo with the key under the signature algorithm. */
	public void sign(PrivateKey key, String algorithm) throws CertificateException
	{
		try {
			// Each field is fetched from the info and cast. A missing field, or one of the wrong
			// class, fails before asn1 or cert is touched, and the catch below reports it as a
			// CertificateException.
			X509v3CertificateBuilder b = new X509v3CertificateBuilder(
				((X500Name) info.get(X509CertInfo.ISSUER)).asn1(),
				((CertificateSerialNumber) info.get(X509CertInfo.SERIAL_NUMBER)).number,
				((CertificateValidity) info.get(X509CertInfo.VALIDITY)).notBefore,
				((CertificateValidity) info.get(X509CertInfo.VALIDITY)).notAfter,
				((X500Name) info.get(X509CertInfo.SUBJECT)).asn1(),
				SubjectPublicKeyInfo.getInstance(((PublicKey) info.get(X509CertInfo.KEY)).getEncoded()));
			// The content signer for the JCA algorithm name signs the TBS part; asn1 and cert are
			// both replaced, so later calls see the new signature.
			asn1 = b.build(new JcaContentSignerBuilder(algorithm).build(key)).toASN1Structure();
			cert = new X509CertificateObject(asn1);
		} catch (Exception e) {
			throw new CertificateException("certificate not signed: " + e.getMessage());
		}
	}

	/** x509.info: the fields, to change and sign again; x509.algorithm: the signature's AlgorithmId. */
	public Object get(String name) throws CertificateException
	{
		// Names match ignoring case. For a parsed certificate each call builds a fresh
		// X509CertInfo, so changes to it reach this object only if it is passed to a new
		// X509CertImpl and signed.
		if (name.equalsIgnoreCase("x509.info"))
			return info != null ? info : new X509CertInfo(this);
		if (name.equalsIgnoreCase("x509.algorithm")) {
			// The dotted OID string becomes its numeric arcs, so "1.2.3" gives {1, 2, 3}.
			String[] oid = signed().getSigAlgOID().split("\\.");
			int[] values = new int[oid.length];
			for (int i = 0; i < oid.length; i++)
				values[i] = Integer.parseInt(oid[i]);
			return new AlgorithmId(new ObjectIdentifier(values));
		}
		throw new CertificateException("no attribute " + name);
	}

	/**
	 * The guard behind every accessor: cert is non-null only after parsing or a successful sign.
	 * An unsigned certificate raises IllegalStateException, not a checked exception.
	 */
	private X509Certificate signed()
	{
		if (cert == null)
			throw new IllegalStateException("certificate not signed");
		return cert;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		signed().checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
	{
		signed().checkValidity(date);
	}

	public int getVersion()
	{
		return signed().getVersion();
	}

	public BigInteger getSerialNumber()
	{
		return signed().getSerialNumber();
	}

	public Principal getIssuerDN()
	{
		return signed().getIssuerX500Principal();
	}

	public Principal getSubjectDN()
	{
		return signed().getSubjectX500Principal();
	}

	public Date getNotBefore()
	{
		return signed().getNotBefore();
	}

	public Date getNotAfter()
	{
		return signed().getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		return signed().getTBSCertificate();
	}

	public byte[] getSignature()
	{
		return signed().getSignature();
	}

	public String getSigAlgName()
	{
		return signed().getSigAlgName();
	}

	public String getSigAlgOID()
	{
		return signed().getSigAlgOID();
	}

	public byte[] getSigAlgParams()
	{
		return signed().getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID()
	{
		return signed().getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID()
	{
		return signed().getSubjectUniqueID();
	}

	public boolean[] getKeyUsage()
	{
		return signed().getKeyUsage();
	}

	public int getBasicConstraints()
	{
		return signed().getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException
	{
		return signed().getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
		NoSuchProviderException, SignatureException
	{
		signed().verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
		InvalidKeyException, NoSuchProviderException, SignatureException
	{
		signed().verify(key, sigProvider);
	}

	/**
	 * Tests cert directly instead of calling signed(), so an unsigned certificate can still be
	 * printed.
	 */
	public String toString()
	{
		return cert == null ? "unsigned certificate" : cert.toString();
	}

	/** The subject's public key, read by the installed providers; null where none can read it. */
	public PublicKey getPublicKey()
	{
		// Called only for its check; the key itself is read from asn1.
		signed();
		SubjectPublicKeyInfo key = asn1.getSubjectPublicKeyInfo();
		try {
			// The KeyFactory is looked up by the algorithm's OID in dotted form, so the key can be
			// read only if an installed provider knows that OID. Any failure in the lookup or the
			// decoding gives null instead of an exception.
			return KeyFactory.getInstance(key.getAlgorithm().getAlgorithm().getId())
				.generatePublic(new X509EncodedKeySpec(key.getEncoded()));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasUnsupportedCriticalExtension()
	{
		return signed().hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs()
	{
		return signed().getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs()
	{
		return signed().getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid)
	{
		return signed().getExtensionValue(oid);
	}
}
