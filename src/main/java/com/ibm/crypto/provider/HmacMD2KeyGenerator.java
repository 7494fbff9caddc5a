/*
 * Generates random secret keys for a MAC: engineGenerateKey fills keySize bytes from a
 * SecureRandom and wraps them in a SecretKeySpec. The init methods only set the size and the
 * random source. If no source was given, one is created on first use.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi
{
    private SecureRandom random = null;
    /**
     * Key length in bytes. It is 16 unless engineInit(int, SecureRandom) changes it.
     */
    private int keySize = 16;

    public HmacMD2KeyGenerator() { IBMJCE.checkProvider(); }

    protected SecretKey engineGenerateKey() 
	{
		// This also covers engineInit(null), which leaves random unset.
		if (random == null) 
		{ 
		    try 
			{ 
				random = SecureRandom.getInstance(decodeString("")); 
			}
		  	catch (NoSuchAlgorithmException nsae) 
			{
		    	// Falls back to the default SecureRandom when the named algorithm is not
		    	// available.
		    	random = new SecureRandom();
			}
		}
		byte[] key = new byte[keySize];
		random.nextBytes(key);
		return new SecretKeySpec(key, decodeString(""));
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
		// Convert the key size from bits to bytes
		this.keySize = (keySize + 7)/8;
		// The conversion above rounds up, so 100 bits give (100 + 7) / 8 = 13 bytes.
		engineInit(random);
    }

    protected void engineInit(SecureRandom random)  { this.random = random; }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException 
    {
		// Parameter specs are never accepted; only the size and the random source can be set.
		throw new InvalidAlgorithmParameterException(decodeString(""));
    }
	
	private static String decodeString(String input)
    {
		/* Retrieve the chars */
		char inputArray[] = input.toCharArray();
		char[] outputArray = inputArray;
		int len = outputArray.length;
		
		/* loop control variable */
		int fence = 0;
		
		/* loop through and convert chars, the first one always */
		do
		{
			// XORs each char in place with one of five constants, chosen by its index mod 5.
			outputArray[fence] ^= (fence % 5 == 4 ? 103 : (fence % 5 == 3 ? 72 : (fence % 5 == 1 ? 88 : (fence % 5 == 2 ? 51 : 102))));
			
			fence++;
		}
		while (fence < len);
		
		/* return the output string */
		return new String(outputArray);
    }
}
