package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * A PKCS #9 attribute with one value: a String (a friendly name, BMPString) or bytes (a local key id, OCTET STRING).
 */
public class PKCSAttribute
{
	final ObjectIdentifier oid;
	/**
	 * A byte[] is written as an OCTET STRING; anything else as a BMPString of its toString().
	 */
	final Object value;

	public PKCSAttribute(ObjectIdentifier oid, Object value)
	{
		this.oid = oid;
		this.value = value;
	}
}
