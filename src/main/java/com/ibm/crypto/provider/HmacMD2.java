/*
 * Computes an HMAC as a MacSpi on top of a MessageDigest, with 16-byte keys and pads. engineInit
 * turns the secret key into inner and outer pads. The first update, or engineDoFinal when there
 * was none, feeds the inner pad into the digest, and engineDoFinal then hashes the outer pad with
 * the inner result. The first flag is the state these methods share: it says whether the inner pad
 * still has to go in for the current message.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD2 extends MacSpi implements Cloneable
{

    // The MessageDigest instance
    private MessageDigest digest;
    
    // Indicates if this is the first round
    private boolean first = true;

    // The padding bytes
    private byte[] ipad;
    private byte[] opad;

    /**
     * This is both the pad size and the size a key is padded or hashed to; the pads are allocated
     * with blockLength but filled over keyLength entries, so the two must stay equal.
     */
    private static final int blockLength = 16;
    private static final int keyLength = 16;

    public HmacMD2()
    {
		try 
		{
	    	digest = MessageDigest.getInstance(decodeString(""), decodeString(""));
		} 
		catch (NoSuchAlgorithmException e) 
		{ 
	    	throw new RuntimeException(e.getMessage());
		} 
		catch (NoSuchProviderException e) 
		{
	    	throw new RuntimeException(e.getMessage());
		}

		ipad = new byte[blockLength];
		opad = new byte[blockLength];

		IBMJCE.checkProvider();

    }
    public Object clone()
    {
        HmacMD2 that = null;
        
		try
		{
    	    that = (HmacMD2)super.clone();
    	    // The digest and both pads are copied so the clone can carry on its message without
    	    // changing this instance's state.
    	    that.digest = (MessageDigest)this.digest.clone();
    	    that.ipad = (byte[])this.ipad.clone();
    	    that.opad = (byte[])this.opad.clone();
    	    that.first = this.first;
		}
		catch (CloneNotSupportedException cloake) {}
		
		return that;
    }

    protected byte[] engineDoFinal()
    {
		// Finish up the current hash
		if (this.first) 
		{
	    	this.digest.update(this.ipad);
		} 
		else 
		{
	    	// Re-arms the flag so the next message starts with the inner pad again.
	    	this.first = true;
		}
		// digest() returns the inner hash and also resets the digest, so the outer hash starts
		// fresh on the next line.
		byte[] tmp = this.digest.digest();

		// Now, do the second hash
		this.digest.update(this.opad);
		return this.digest.digest(tmp);    
    }

    protected int engineGetMacLength()
    {
		return this.digest.getDigestLength();    
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
		// Check the key
		if (key == null || !(key instanceof SecretKey))
	    	throw new InvalidKeyException(decodeString(""));
		byte[] tmp = key.getEncoded();
		if (tmp == null || tmp.length == 0) 
	    	throw new InvalidKeyException(decodeString(""));

		// Digest the key, if necessary
		if (tmp.length > keyLength) 
		{
	    	// A key longer than 16 bytes is replaced by its hash. Shorter keys are zero-padded
	    	// below, so a 5-byte key becomes those 5 bytes followed by 11 zeros.
	    	tmp = this.digest.digest(tmp);
		}
		byte[] k = null;
		if (tmp.length == keyLength) 
		{ 
	    	k = tmp;
		} 
		else 
		{ 
	    	k = new byte[keyLength];
	    	System.arraycopy(tmp, 0, k, 0, tmp.length);
	    	for (int i = tmp.length; i < keyLength; i++) 
			{ 
				k[i] = (byte)0; 
			}
		}
		for (int i = 0; i < keyLength; i++) 
		{
	    	// For example, a key byte of 0x00 gives an ipad byte of 0x36 and an opad byte of 0x5c.
	    	this.ipad[i] = (byte)(k[i] ^ 0x36);
	    	this.opad[i] = (byte)(k[i] ^ 0x5c);
		}
		// Clears the working key copies once the pads hold what is needed.
		for (int i = 0; i < tmp.length; i++) 
		{ 
	    	tmp[i] = (byte)0; 
		}
		if (k != tmp) 
		{
	    	for (int i = 0; i < k.length; i++) 
			{ 
				k[i] = (byte)0; 
			}
		}
		k = null;
		tmp = null;

    }

    protected void engineReset()
    {
		this.digest.reset();    
		this.first = true;
    }

    protected void engineUpdate(byte input)
    {
		if (this.first) 
		{
		    this.digest.update(this.ipad);
	    	this.first = false;
		}
		this.digest.update(input);    
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
		if (this.first) 
		{
	    	this.digest.update(this.ipad);
	    	this.first = false;
		}
		this.digest.update(input, offset, len);    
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
			outputArray[fence] ^= (fence % 5 == 2 ? 89 : (fence % 5 == 4 ? 122 : (fence % 5 == 3 ? 55 : (fence % 5 == 1 ? 123 : 22))));
			
			fence++;
		}
		while (fence < len);
		
		/* return the output string */
		return new String(outputArray);
    }
}
