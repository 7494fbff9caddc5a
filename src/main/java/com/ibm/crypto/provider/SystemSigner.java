/*
 * Signer subclass with a trusted flag. It gives package code wrappers for adding and clearing
 * certificates, installing a key pair, reading the private key and setting info text, and it
 * appends a trust marker to toString.
 */
package com.ibm.crypto.provider;

import java.security.Certificate;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signer;

/**
 * Signer implementation for IdentityScope
 *
 */
public class SystemSigner extends Signer
{
	private static final long serialVersionUID = -2127743304301557711L;

	private boolean trusted = false;

    /**
     * Creates a signer with no identity scope; the other constructor places it in a scope.
     */
    public SystemSigner (String name)
    {
		super(name);
    }

    public SystemSigner (String name, IdentityScope scope) throws KeyManagementException
    {
		super(name, scope);
    }

    void addCertificateEntry (Certificate cert) throws KeyManagementException
    {
		addCertificate(cert);
    }

    void removeAllCertificates () throws KeyManagementException
    {
		// remove all the certificates
		Certificate[] certificates = certificates();
		// The certificate array is taken once, then every entry in it is removed.
		for (int i=0; i<certificates.length; i++)
	    	removeCertificate(certificates[i]);
    }

    PrivateKey getSigningKey ()
    {
		// Returns the private key that installKeyPair last set through setKeyPair.
		return getPrivateKey();
    }

    public boolean isTrusted ()
    {
		return trusted;
    }

    void setInfoText (String infoText)
    {
		setInfo(infoText);
    }

    void installKeyPair (KeyPair kp) throws InvalidParameterException, KeyException
    {
		// InvalidParameterException and KeyException from setKeyPair reach the caller unchanged.
		setKeyPair(kp);
    }

    void setTrusted (boolean t)
    {
		this.trusted = t;
    }

    @Override
    public String toString ()
    {
		String out = decodeString("");
		if (trusted)
	    	out = decodeString("");
		// Appends a decoded marker, chosen by trusted, to Signer's own text.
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
				int slot = index % 5;
				target[position] = (char) (c ^ (slot == 0 ? 127 : (slot == 1 ? 32
						: (slot == 2 ? 100 : (slot == 3 ? 101 : 70)))));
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
