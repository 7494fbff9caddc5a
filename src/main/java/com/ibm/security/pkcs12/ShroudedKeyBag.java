package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.IOException;

/**
 * A PKCS #12 shrouded key bag: a private key encrypted under a password.
 */
public class ShroudedKeyBag
{
	final org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo info;

	public ShroudedKeyBag(EncryptedPrivateKeyInfo info) throws IOException
	{
		// Re-reads this package's encoding as the BouncyCastle structure that SafeBag puts into
		// the bag.
		this.info = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(info.encode());
	}
}
