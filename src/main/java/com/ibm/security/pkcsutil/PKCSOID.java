/*
 * Holds the OIDs of the PKCS #9 friendly-name and local-key-id attributes, which PKCSAttribute
 * pairs with a value.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Object identifiers of PKCS #9 attributes.
 */
public final class PKCSOID
{
	public static final ObjectIdentifier FRIENDLY_NAME_OID = new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 9, 20 });
	public static final ObjectIdentifier LOCAL_KEY_ID_OID = new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 9, 21 });

	private PKCSOID()
	{
	}
}
