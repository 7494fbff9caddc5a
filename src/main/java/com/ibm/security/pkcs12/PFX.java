/*
 * Builds or reads a PKCS #12 PFX through BouncyCastle. For writing, addSafeBags and
 * addSafeBagsWithPasswordPrivacy feed bags straight into the builder, while addPrivateKey and
 * addCertificate only queue into keys and certs until protect shrouds and encrypts them. applyMac,
 * called by protect or directly, must come after all additions, because it builds the pdu that
 * encode reads. For reading, the byte-array constructor sets pdu, and every getter goes through
 * bags, which collects the bags of each content, decrypting encrypted ones only when a password is
 * given, then through values, which filters by bag type, friendly name and local key id.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A PKCS #12 PFX: safe bags of keys and certificates, in plain or password-encrypted contents, under a MAC
 * (SHA-1). Built, read and checked by BouncyCastle. Bags in encrypted contents are read only with a password.
 */
public class PFX
{
	/**
	 * One provider object serves every MAC, encryptor and decryptor built here; it is passed as an
	 * object, so nothing has to be registered with java.security.Security.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	// the PKCS #12 PBE algorithms, pkcs-12PbeIds 1 to 6
	private static final String[] PBE_NAMES = { "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd40BitRC4",
		"PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC2" };

	/**
	 * Collects each content in the order added; only applyMac turns them into pdu.
	 */
	private final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
	/**
	 * Index 0 of each element is the PrivateKey and index 1 its PKCSAttributes, as protect casts
	 * them.
	 */
	private final Vector<Object[]> keys = new Vector<Object[]>();	// private key, attributes; shrouded by protect
	private final Vector<PKCS12SafeBag> certs = new Vector<PKCS12SafeBag>();	// encrypted by protect
	/**
	 * Null until applyMac or protect runs, or the byte-array constructor parses input; encode and
	 * all readers dereference it.
	 */
	private PKCS12PfxPdu pdu;

	public PFX()
	{
	}

	public PFX(byte[] encoded) throws IOException
	{
		try {
			pdu = new PKCS12PfxPdu(encoded);
		} catch (RuntimeException e) {
			throw new IOException("not a PKCS #12 PFX: " + e.getMessage());
		}
	}

	public void addSafeBags(SafeBag[] bags) throws IOException
	{
		// Each addData call puts this single bag in its own plain content, so three bags give
		// three contents.
		for (int i = 0; i < bags.length; i++)
			builder.addData(bags[i].bag);
	}

	/** Adds the bags in one content encrypted with the PBE algorithm (a PKCS #12 name or an OID) under the password. */
	public void addSafeBagsWithPasswordPrivacy(SafeBag[] bags, String algorithm, char[] password) throws IOException
	{
		// Unlike addSafeBags, all these bags share one encrypted content.
		PKCS12SafeBag[] list = new PKCS12SafeBag[bags.length];
		for (int i = 0; i < bags.length; i++)
			list[i] = bags[i].bag;
		builder.addEncryptedData(encryptor(algorithm, password), list);
	}

	/** Ends the PFX: its contents under a MAC with the password. */
	public void applyMac(char[] password) throws IOException
	{
		try {
			// The MAC covers the contents added so far; a later applyMac replaces pdu with one
			// built from everything added by then. Any failure surfaces as IOException.
			pdu = builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), password);
		} catch (Exception e) {
			throw new IOException("PFX MAC failed: " + e.getMessage());
		}
	}

	public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId)
	{
		// The key is kept as given; encoding and shrouding wait for protect, which supplies the
		// algorithm and password.
		keys.add(new Object[] { key, attributes(friendlyName, localKeyId) });
	}

	public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId) throws CertificateException
	{
		// The certificate bag is built now, so an encoding failure surfaces here rather than in
		// protect.
		certs.add(new SafeBag(new CertBag(cert), attributes(friendlyName, localKeyId)).bag);
	}

	/** Shrouds the added keys and encrypts the added certificates with the PBE algorithm, then applies the MAC. */
	public void protect(String algorithm, char[] password) throws IOException
	{
		for (int i = 0; i < keys.size(); i++) {
			// Each queued key becomes its own shrouded key bag, placed in a separate plain
			// content.
			PKCS12SafeBagBuilder key = new PKCS12SafeBagBuilder(
				org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(((PrivateKey) keys.get(i)[0]).getEncoded()),
				encryptor(algorithm, password));
			// Only the first value of each attribute is copied into the bag.
			ASN1Encodable[] attrs = ((PKCSAttributes) keys.get(i)[1]).toASN1Set().toArray();
			for (int j = 0; j < attrs.length; j++)
				key.addBagAttribute(((Attribute) attrs[j]).getAttrType(), ((Attribute) attrs[j]).getAttrValues().getObjectAt(0));
			builder.addData(key.build());
		}
		// With no certificates, no empty encrypted content is written; otherwise all of them share
		// one.
		if (!certs.isEmpty())
			builder.addEncryptedData(encryptor(algorithm, password), certs.toArray(new PKCS12SafeBag[0]));
		// Because protect ends with the MAC, keys or bags added after it reach pdu only if
		// applyMac runs again.
		applyMac(password);
	}

	public byte[] encode() throws IOException
	{
		// Needs pdu: call applyMac or protect first when building.
		return pdu.getEncoded();
	}

	public void encode(OutputStream out) throws IOException
	{
		out.write(encode());
	}

	/** Whether the MAC matches the password; true where there is none. */
	public boolean verifyMac(char[] password) throws IOException
	{
		try {
			// A PFX without a MAC counts as verified, so true does not mean that a password was
			// checked.
			return !pdu.hasMac() || pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password);
		} catch (Exception e) {
			throw new IOException("PFX MAC not checked: " + e.getMessage());
		}
	}

	/** The friendly names of the bags, each once. */
	public String[] getFriendlyNames(char[] password) throws IOException
	{
		// Names keep first-seen order; a name repeated across bags of any type appears once.
		Vector<String> names = new Vector<String>();
		// With a null password, bags in encrypted contents are skipped, so their names are absent.
		PKCS12SafeBag[] bags = bags(password);
		for (int i = 0; i < bags.length; i++) {
			String name = friendlyName(bags[i]);
			if (name != null && !names.contains(name))
				names.add(name);
		}
		return names.toArray(new String[0]);
	}

	public Certificate[] getCertificates(char[] password) throws IOException, CertificateException
	{
		// Null name and key id filter nothing: every readable certificate bag is returned.
		return getCertificates(password, null, null);
	}

	public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName) throws IOException, CertificateException
	{
		return getCertificates(password, friendlyName, null);
	}

	/** The certificates of the bags with the friendly name and local key id, where these are given. */
	public Certificate[] getCertificates(char[] password, String friendlyName, byte[] localKeyId) throws IOException, CertificateException
	{
		// BouncyCastle gives certificate bag values as X509CertificateHolder; each is re-encoded
		// into an X509CertImpl.
		Vector<Object> values = values(PKCSObjectIdentifiers.certBag, password, friendlyName, localKeyId);
		Certificate[] list = new Certificate[values.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = new X509CertImpl(((X509CertificateHolder) values.get(i)).getEncoded());
		return list;
	}

	public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException
	{
		return getPrivateKeys(password, null, null);
	}

	public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName) throws IOException
	{
		return getPrivateKeys(password, friendlyName, null);
	}

	/** The plain private keys of the bags with the friendly name and local key id, where these are given. */
	public PrivateKeyInfo[] getPrivateKeys(char[] password, String friendlyName, byte[] localKeyId) throws IOException
	{
		// Only unencrypted key bags match; keys added through protect are shrouded and come from
		// getShroudedKeys instead.
		Vector<Object> values = values(PKCSObjectIdentifiers.keyBag, password, friendlyName, localKeyId);
		PrivateKeyInfo[] list = new PrivateKeyInfo[values.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) values.get(i)).getEncoded());
		return list;
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException
	{
		return getShroudedKeys(password, null, null);
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName) throws IOException
	{
		return getShroudedKeys(password, friendlyName, null);
	}

	/** The shrouded private keys of the bags with the friendly name and local key id, where these are given. */
	public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password, String friendlyName, byte[] localKeyId) throws IOException
	{
		// The keys stay encrypted; decrypting them is left to the caller.
		Vector<Object> values = values(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, password, friendlyName, localKeyId);
		EncryptedPrivateKeyInfo[] list = new EncryptedPrivateKeyInfo[values.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = new EncryptedPrivateKeyInfo(((org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) values.get(i)).getEncoded());
		return list;
	}

	private static PKCSAttributes attributes(String friendlyName, byte[] localKeyId)
	{
		// A null argument leaves that attribute out, so two nulls give an empty set.
		PKCSAttributes attrs = new PKCSAttributes(new PKCSAttribute[0]);
		if (friendlyName != null)
			attrs.addAttribute(new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName));
		if (localKeyId != null)
			attrs.addAttribute(new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, localKeyId));
		return attrs;
	}

	private static OutputEncryptor encryptor(String algorithm, char[] password) throws IOException
	{
		ASN1ObjectIdentifier oid = null;
		// The name match ignores case; index i maps to OID branch i + 1, so
		// PBEWithSHAAnd3KeyTripleDES at index 2 becomes pkcs-12PbeIds.3.
		for (int i = 0; i < PBE_NAMES.length; i++)
			if (PBE_NAMES[i].equalsIgnoreCase(algorithm))
				oid = PKCSObjectIdentifiers.pkcs_12PbeIds.branch(String.valueOf(i + 1));
		try {
			// When no name matched, the argument is parsed as a dotted OID; a malformed one fails
			// inside the try and surfaces as IOException.
			return new JcePKCSPBEOutputEncryptorBuilder(oid != null ? oid : new ASN1ObjectIdentifier(algorithm))
				.setProvider(BC).build(password);
		} catch (Exception e) {
			throw new IOException("no PBE encryption " + algorithm + ": " + e.getMessage());
		}
	}

	/** The bags of all contents; encrypted ones only with a password. */
	private PKCS12SafeBag[] bags(char[] password) throws IOException
	{
		Vector<PKCS12SafeBag> bags = new Vector<PKCS12SafeBag>();
		// Contents are visited in order, so the bags keep their order in the PFX.
		ContentInfo[] infos = pdu.getContentInfos();
		try {
			for (int i = 0; i < infos.length; i++) {
				// Any content type other than encryptedData is read as plain; an encrypted content
				// with a null password is skipped without error.
				if (!PKCSObjectIdentifiers.encryptedData.equals(infos[i].getContentType()))
					bags.addAll(Arrays.asList(new PKCS12SafeBagFactory(infos[i]).getSafeBags()));
				else if (password != null)
					bags.addAll(Arrays.asList(new PKCS12SafeBagFactory(infos[i],
						new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password)).getSafeBags()));
			}
		} catch (Exception e) {
			// A decryption or parsing failure in any one content aborts the whole read.
			throw new IOException("PFX contents not read: " + e.getMessage());
		}
		return bags.toArray(new PKCS12SafeBag[0]);
	}

	private Vector<Object> values(ASN1ObjectIdentifier type, char[] password, String friendlyName, byte[] localKeyId) throws IOException
	{
		Vector<Object> values = new Vector<Object>();
		PKCS12SafeBag[] bags = bags(password);
		for (int i = 0; i < bags.length; i++) {
			ASN1Encodable id = attribute(bags[i], PKCS12SafeBag.localKeyIdAttribute);
			// Every given filter must match and a null filter matches all bags; a non-null
			// localKeyId excludes bags that lack the attribute. With friendlyName "a" and a null
			// localKeyId, every bag of the type named "a" matches.
			if (bags[i].getType().equals(type)
					&& (friendlyName == null || friendlyName.equals(friendlyName(bags[i])))
					&& (localKeyId == null || id != null && Arrays.equals(localKeyId, ((ASN1OctetString) id).getOctets())))
				values.add(bags[i].getBagValue());
		}
		return values;
	}

	private static String friendlyName(PKCS12SafeBag bag)
	{
		ASN1Encodable name = attribute(bag, PKCS12SafeBag.friendlyNameAttribute);
		// A bag without the attribute gives null; otherwise its first value is read as an
		// ASN1String.
		return name == null ? null : ((ASN1String) name).getString();
	}

	private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type)
	{
		Attribute[] attrs = bag.getAttributes();
		// A null attribute array counts as none; the first attribute of the type wins, and only
		// its first value is returned.
		for (int i = 0; attrs != null && i < attrs.length; i++)
			if (attrs[i].getAttrType().equals(type))
				return attrs[i].getAttrValues().getObjectAt(0);
		return null;
	}
}
