package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Class MarsKeyGenerator is a engine class for the Mars block cipher. */
public final class MarsKeyGenerator extends KeyGeneratorSpi {

	// the secure random used in the key generation procedure
	private java.security.SecureRandom random;

	// the common size of the key in our keygen. in bytes
	private int keySizeBytes;
	

	/**
	   The constructor of the engine
	 */
	public MarsKeyGenerator() {
		super();
		random = null;
		keySizeBytes = 16;
		IBMJCE.initialize();
	}

	/**
	   Generate key for the specific algorithm
	   
	   @return The specified key generated.
	 */
	protected SecretKey engineGenerateKey() 
	{
        if (random == null) 
        {
            try 
            {
                random = java.security.SecureRandom.getInstance(decodeString(""));
            } 
            catch (NoSuchAlgorithmException nsae) 
            {
                random = new java.security.SecureRandom();
            }
        }                                                         
		// Make the byte[] and hand it in                         
		byte[] keyBits = new byte[keySizeBytes];
		random.nextBytes(keyBits);
		return (new SecretKeySpec(keyBits, decodeString("")));
	}

	/**
	   Init the engine with a specific size of key and a randomiser
	   
	   @param keySize the size of the key, must be 128, 192 or 256
	   @param random the secure random object
	 */
	protected void engineInit(int keySize, java.security.SecureRandom random) 
	{
		// Validate the size parameter & convert it to key byte length
		if ((keySize == 128) || (keySize == 192) || (keySize == 256)) {
			keySizeBytes = keySize / 8;
		} else {
			throw new InvalidParameterException(decodeString(""));
		}
		engineInit(random);
	}	

	/**
	   Init the engine without initiating a key size
	   
	   @param random the secure random object
	 */
	protected void engineInit(java.security.SecureRandom random) {
		this.random = random;
	}

	protected void engineInit(AlgorithmParameterSpec params,
			java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// We always throw, since we don't use an AlgorithmParameterSpec
		throw new InvalidAlgorithmParameterException(decodeString(""));
	}
	
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        do
        {
            c[i]=(char)(c[i]^(i%5==0?0x06:i%5==1?0x1f:i%5==2?0x7a:i%5==3?0x0d:0x7b));
            i++;
        } while (i < len);
        return new String(c);
    }
}
