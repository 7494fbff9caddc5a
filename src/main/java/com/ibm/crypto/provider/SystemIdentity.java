/*
 * Identity subclass with a trusted flag. It gives package code wrappers around Identity's
 * certificate, info and public-key methods, and adds a trust marker to toString.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.PublicKey;

public class SystemIdentity extends Identity implements Serializable
{
	private static final long serialVersionUID = 9060648952088498478L;
    /**
     * Package-private and false by default; setTrusted and same-package code change it, and
     * isTrusted and toString read it.
     */
    boolean trusted = false;
    private String info;

    public SystemIdentity (String name, IdentityScope scope) throws InvalidParameterException, KeyManagementException
    {
		super(name, scope);
    }

    void addCertificateEntry (Certificate cert) throws KeyManagementException
    {
		addCertificate(cert);
    }

    void removeAllCertificates () throws KeyManagementException
    {
		// remove all certificates
		Certificate[] certificates = certificates();
		// The certificate array is fetched once before removing, and every entry in it is passed
		// to removeCertificate.
		for (int i=0; i<certificates.length; i++)
	    	removeCertificate(certificates[i]);
    }

    String getInfoText ()
    {
		return super.getInfo();
    }

    public boolean isTrusted ()
    {
		return trusted;
    }

    void setInfoText (String infoText)
    {
		super.setInfo(infoText);
    }

    void setKey (PublicKey key) throws KeyManagementException
    {
		// KeyManagementException from Identity's setPublicKey reaches the caller unchanged.
		setPublicKey(key);
    }

    protected void setTrusted (boolean trusted)
    {
		this.trusted = trusted;
    }

    @Override
    public String toString ()
    {
		String out = decodeString("");
		if (trusted) {
	    	out = decodeString("");
		}
		// Appends one of two decoded markers, picked by the trusted flag, to Identity's own text.
		return super.toString() + "" + out + "";
    }

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int length = chars.length;
		int index = 0;
		int checkEnd = length <= 1 ? 0 : 1;
		while (true) {
			if (checkEnd != 0) {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = 0;
				continue;
			}
			char[] target = chars;
			int position = index;
			while (true) {
				char c = target[position];
				// The constant for each character comes from its position modulo 5.
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 64 : (slot == 1 ? 90
						: (slot == 2 ? 68 : (slot == 3 ? 102 : 86)))));
				index++;
				if (length != 0) {
					checkEnd = 1;
					break;
				}
				target = chars;
				position = length;
			}
		}
	}
}
