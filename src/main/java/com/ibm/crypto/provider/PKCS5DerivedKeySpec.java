package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class implements the KeySpec interface for PKCS5DerivedKeys
 *
 */

public class PKCS5DerivedKeySpec implements KeySpec {
    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String encryptionFunction;


    /**
     * Creates a new PKCS5DerivedKeySpec object with specified
     * password, salt, iteration count, key length and encryption function.
     *
     * @exception IllegalArgumentException if password is null,
     *   or if salt is null, or if iteration count is less than 1,
     *   or if encryption function is null.
     */
    public PKCS5DerivedKeySpec(char[] password, byte[] salt,
	int iterationCount, int keyLength, String encryptionFunction)
    {
	if (password == null || password.length == 0)
            throw new IllegalArgumentException(decodeString(""));
	else
	    this.password = (char[])password.clone();

    if (encryptionFunction == null || encryptionFunction.length() == 0)
            throw new IllegalArgumentException(decodeString(""));
	else
	    this.encryptionFunction = new String(encryptionFunction);

	if (salt == null)
            throw new IllegalArgumentException(decodeString(""));
	if (this.encryptionFunction.equals(decodeString("")) ||
            this.encryptionFunction.equals(decodeString("")) ||
            this.encryptionFunction.equals(decodeString(""))) {
	    if (salt.length != 8) {
                throw new IllegalArgumentException(
						   decodeString(""));
	    }
	} else {
	    if (salt.length < 8)
                throw new IllegalArgumentException(decodeString(""));
	}
	this.salt = salt;

	if (iterationCount < 1)
            throw new IllegalArgumentException(decodeString(""));
	else
	    this.iterationCount = iterationCount;

	if (keyLength <= 16 || (!this.encryptionFunction.equals(decodeString("")) &&
                                !this.encryptionFunction.equals(decodeString("")))) {
	    if (keyLength <= 20 || !this.encryptionFunction.equals(decodeString(""))) {
		if (keyLength > 29)
		    throw new IllegalArgumentException(decodeString("")+keyLength+
                                                       decodeString("")+this.encryptionFunction+
                                                       "");
	    } else {
                throw new IllegalArgumentException(decodeString("")+keyLength+
                                                   decodeString("")+this.encryptionFunction+"");
	    }
	} else {
            throw new IllegalArgumentException(decodeString("")+keyLength+
					       decodeString("")+this.encryptionFunction+"");
	}
	this.keyLength = keyLength;
    }



    protected void finalize() {
	if (this.password != null) {
	    Arrays.fill(this.password, ' ');
	    this.password = null;
	}
    }


    public final String getAlgorithm() {
        return null;
    }

    /**
     * Get the encryption function used to derive the key.
     *
     * @return PKCS #5 encryption function.
     */
    public final String getEncryptionFunction() {
        return new String(encryptionFunction);
    }

    /**
     * Get the iteration count used to derive the key.
     *
     * @return PKCS #5 iteration count.
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    /**
     * Get the key length used to derive the key.
     *
     * @return PKCS #5 key length.
     */
    public final int getKeyLength() {
        return keyLength;
    }

    /**
     * Get the password used to derive the key.
     *
     * @return PKCS #5 password.
     */
    public final char[] getPassword() {
        return (char[])password.clone();
    }

    /**
     * Get the salt used to derive the key.
     *
     * @return PKCS #5 salt.
     */
    public final byte[] getSalt() {
        return (byte[])salt.clone();
    }

   private static String decodeString(String s) {
       char c[] = s.toCharArray();
       int len = c.length;
       int i = 0;
       // XOR each character with a five-value repeating key
       do {
           c[i] ^= (char)(i % 5) != 0 ? ((char)(i % 5) != 1 ? ((char)(i % 5) != 2 ? ((char)(i % 5) != 3 ? 102 : 20) : 58) : 91) : 56;
           i++;
       } while (i < len);

       return new String(c);
   }
}
