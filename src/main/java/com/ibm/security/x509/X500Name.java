package com.ibm.security.x509;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * An X.500 distinguished name.
 */
public class X500Name
{
	private final X500Principal principal;

	/** The name of an RFC 2253 string, e.g. "CN=Duke, O=Example, C=US". */
	public X500Name(String dn)
	{
		// X500Principal throws IllegalArgumentException on malformed names.
		principal = new X500Principal(dn);
	}

	/** The name CN=commonName, OU=orgUnit, O=org, L=locality, ST=state, C=country. */
	public X500Name(String commonName, String orgUnit, String org, String locality, String state, String country)
	{
		// Each value is escaped so that commas, plus signs and the like stay within their
		// attribute.
		this("CN=" + Rdn.escapeValue(commonName) + ", OU=" + Rdn.escapeValue(orgUnit) + ", O=" + Rdn.escapeValue(org)
			+ ", L=" + Rdn.escapeValue(locality) + ", ST=" + Rdn.escapeValue(state) + ", C=" + Rdn.escapeValue(country));
	}

	/** The common name, or null where there is none. */
	public String getCommonName()
	{
		RDN[] cn = asn1().getRDNs(BCStyle.CN);
		// Only the first CN is returned; its value must be a string type.
		return cn.length == 0 ? null : ((ASN1String) cn[0].getFirst().getValue()).getString();
	}

	/** The name in ASN.1 (BouncyCastle). */
	org.bouncycastle.asn1.x500.X500Name asn1()
	{
		// Re-parsed from the DER on every call.
		return org.bouncycastle.asn1.x500.X500Name.getInstance(principal.getEncoded());
	}

	public String toString()
	{
		return principal.toString();
	}
}
