/*
 * Wraps a certificate bag or a shrouded key bag into a Bouncy Castle PKCS12SafeBag, along with its
 * attributes converted to an ASN.1 set and the bag-type OID that matches the argument.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSAttributes;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

/**
 * A PKCS #12 SafeBag: a bag and its attributes (friendly name, local key id).
 */
public class SafeBag
{
	/**
	 * Set once by whichever constructor runs, and that constructor decides the bag type.
	 */
	final PKCS12SafeBag bag;

	public SafeBag(CertBag certBag, PKCSAttributes attributes)
	{
		bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.certBag, certBag.bag,
			attributes.toASN1Set()));
	}

	public SafeBag(ShroudedKeyBag keyBag, PKCSAttributes attributes)
	{
		bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
			keyBag.info, attributes.toASN1Set()));
	}
}
