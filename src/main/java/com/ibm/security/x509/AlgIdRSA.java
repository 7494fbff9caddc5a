package com.ibm.security.x509;

/**
 * The algorithm identifier of RSA keys (PKCS #1 rsaEncryption, with NULL parameters).
 */
public class AlgIdRSA extends AlgorithmId
{
	public AlgIdRSA()
	{
		// No parameters; encode writes NULL in their place.
		super(RSA_oid);
	}
}
