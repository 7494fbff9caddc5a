// Stand-in for z/OS RACF key-ring access (a host API that can't be had off z/OS): one record of a key ring.
package com.ibm.crypto.provider;

/** A key-ring record: its certificate (DER), private key (PKCS #8), key type and usage (2: certificate authority). */
class RACFObject
{
	private final byte[] cert;
	private final byte[] key;
	private final int keyType;
	private final int usage;

	RACFObject(byte[] cert, byte[] key, int keyType, int usage)
	{
		this.cert = cert;
		this.key = key;
		this.keyType = keyType;
		this.usage = usage;
	}

	byte[] getCert()
	{
		return cert;
	}

	byte[] getKey()
	{
		return key;
	}

	int getKeyType()
	{
		return keyType;
	}

	int getUsage()
	{
		return usage;
	}
}
