/*
 * Keeps identities in a Hashtable keyed by name, so adding, finding and removing all go by name,
 * and a duplicate name is refused. fromStream reads a whole database back through Java
 * serialization.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An identity database of the JDK 1.1 kind: the identities (SystemIdentity, SystemSigner) of a scope,
 * by name, kept as a serialized object.
 */
public class IdentityDatabase extends IdentityScope
{
	private static final long serialVersionUID = 1L;

	private final Hashtable<String, Identity> identities = new Hashtable<String, Identity>();

	/** The database serialized in the stream. */
	public static IdentityDatabase fromStream(InputStream in) throws IOException
	{
		try {
			// A stream whose object isn't of this class, or that names an unknown class, becomes
			// an IOException; other read errors pass through unchanged.
			return (IdentityDatabase) new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("not an identity database: " + e);
		}
	}

	public int size()
	{
		return identities.size();
	}

	public Identity getIdentity(String name)
	{
		return identities.get(name);
	}

	public Identity getIdentity(PublicKey key)
	{
		// Lookup by key is a linear scan that returns the first identity, in enumeration order,
		// whose public key equals the given one.
		for (Enumeration<Identity> e = identities.elements(); e.hasMoreElements();) {
			Identity id = e.nextElement();
			if (key.equals(id.getPublicKey()))
				return id;
		}
		return null;
	}

	public void addIdentity(Identity identity) throws KeyManagementException
	{
		if (identities.containsKey(identity.getName()))
			throw new KeyManagementException("identity " + identity.getName() + " already in the database");
		identities.put(identity.getName(), identity);
	}

	public void removeIdentity(Identity identity) throws KeyManagementException
	{
		// Removal goes by name alone, so it drops whatever identity holds that name.
		if (identities.remove(identity.getName()) == null)
			throw new KeyManagementException("identity " + identity.getName() + " not in the database");
	}

	public Enumeration identities()
	{
		return identities.elements();
	}
}
