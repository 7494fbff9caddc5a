package com.ibm.security.pkcs7;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * A PKCS #7 ContentInfo: a content type and the content.
 */
public class ContentInfo
{
	private final org.bouncycastle.asn1.pkcs.ContentInfo info;

	public ContentInfo(byte[] encoded) throws IOException
	{
		try {
			// Any parse failure, a structure of the wrong shape included, surfaces as IOException
			// with the library's message.
			info = org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
		} catch (RuntimeException e) {
			throw new IOException("not a PKCS #7 ContentInfo: " + e.getMessage());
		}
	}

	/** The content: SignedData for that type, null for a type not read here or no content. */
	public Content getContent() throws IOException
	{
		// Content types other than SignedData give null, not an error, so callers must check for
		// null.
		if (info.getContent() == null || !PKCSObjectIdentifiers.signedData.equals(info.getContentType()))
			return null;
		return new SignedData(info.getContent().toASN1Primitive().getEncoded());
	}
}
