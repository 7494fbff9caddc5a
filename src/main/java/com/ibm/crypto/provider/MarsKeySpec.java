package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/** Class MarsKeySpec is a key spec class for the Mars block cipher. 
 */
public class MarsKeySpec implements KeySpec {

	// The main key in an encoded format
	private byte[] keyBytes;

	/**
	   The constructor of the KeySpec
	   @param keyBytes the main key in an encoded format
	 */
	public MarsKeySpec(byte[] keyBytes) throws InvalidKeyException {
		this(keyBytes, 0);
	}

	/**
	   The constructor of the KeySpec
	   @param keyBytes the main key in an encoded format
	   @param voffset the offset in the byte array where the key begins
	 */
	public MarsKeySpec(byte[] keyBytes, int voffset) throws InvalidKeyException {
		if (keyBytes == null) {
			throw new InvalidKeyException(decodeString(""));
		} else if (keyBytes.length == 0) {
			throw new InvalidKeyException(decodeString(""));
		} else if (keyBytes.length - voffset < 0) {
			throw new InvalidKeyException(decodeString(""));
		}
		if ((keyBytes.length - voffset != 16)
				&& (keyBytes.length - voffset != 24)
				&& (keyBytes.length - voffset != 32)) {
			throw new InvalidKeyException(decodeString(""));
		}
		this.keyBytes = new byte[keyBytes.length - voffset];
		System.arraycopy(keyBytes, voffset, this.keyBytes, 0, keyBytes.length
				- voffset);
	}

	/**
	   The get method
	
	   @return the byte array containing the key
	 */
	public byte[] getKey() {
		return (byte[]) keyBytes.clone();
	}
	
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        int i = 0;
        do
        {
            c[i]=(char)(c[i]^(i%5==0?0x22:i%5==1?0x4a:i%5==2?0x75:i%5==3?0x46:0x15));
            i++;
        } while (i < len);
        return new String(c);
    }
}
