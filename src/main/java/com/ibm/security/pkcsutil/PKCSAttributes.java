/*
 * Collects PKCS #9 attributes in the order they are added and converts them to a Bouncy Castle set
 * for a SafeBag. Each attribute becomes one Attribute holding a single value.
 */
package com.ibm.security.pkcsutil;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

/**
 * A set of PKCS #9 attributes, as a PKCS #12 bag carries them.
 */
public class PKCSAttributes
{
	private final Vector<PKCSAttribute> attributes = new Vector<PKCSAttribute>();

	public PKCSAttributes(PKCSAttribute[] attrs)
	{
		for (int i = 0; i < attrs.length; i++)
			attributes.add(attrs[i]);
	}

	/** Adds the attribute; returns this set. */
	public PKCSAttributes addAttribute(PKCSAttribute attr)
	{
		attributes.add(attr);
		return this;
	}

	/** The attributes in ASN.1 (BouncyCastle). */
	public ASN1Set toASN1Set()
	{
		ASN1Encodable[] set = new ASN1Encodable[attributes.size()];
		for (int i = 0; i < set.length; i++) {
			PKCSAttribute a = attributes.get(i);
			// A byte[] value becomes an OCTET STRING. Any other value is turned into text with
			// toString and stored as a BMPString, so a null value fails here.
			ASN1Encodable value = a.value instanceof byte[] ? new DEROctetString((byte[]) a.value)
				: new DERBMPString(a.value.toString());
			set[i] = new Attribute(new ASN1ObjectIdentifier(a.oid.toString()), new DERSet(value));
		}
		return new DERSet(set);
	}
}
