/*
 * Holds a secret key derived from a printable-ASCII password and a salt by repeated message
 * digesting, built from a PKCS5DerivedKeySpec. The constructor checks and copies the spec's
 * fields, then picks deriveKey or deriveKeyAlt by the function name and fails if no key results.
 * getEncoded writes the derived key and all its inputs as DER values, and both equals and the key
 * factory rely on that encoding. finalize wipes the key and password bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey implements SecretKey {
    static final long serialVersionUID = 463050993315590179L ;

    private String IBM_PROVIDER = decodeString("");
    private byte[] key;
    private byte[] pwd;
    private byte[] salt;
    private int iCount;
    private int keyLen;
    private String encrFunction;
    private String algorithm;


    public PKCS5DerivedKey(PKCS5DerivedKeySpec paramPKCS5DerivedKeySpec)
	    throws InvalidKeySpecException {
	char[] arrayOfChar = paramPKCS5DerivedKeySpec.getPassword();

	// Only characters from space to tilde (0x20 to 0x7E) pass, so the 0x7F mask below leaves each
	// value unchanged: 'A' (0x41) becomes byte 0x41.
	for (int i = 0; i < arrayOfChar.length; i++) {
	    if ((arrayOfChar[i] < ' ') ||
		    (arrayOfChar[i] > '~'))
		throw new InvalidKeySpecException
		    (decodeString(""));
	}

	this.pwd = new byte[arrayOfChar.length];
	for (int i = 0; i < arrayOfChar.length; i++) {
	    this.pwd[i] = (byte)(arrayOfChar[i] & 0x7F);
	}

	// getPassword hands out a clone, so this wipes only the temporary copy.
	Arrays.fill(arrayOfChar, ' ');

	this.salt = paramPKCS5DerivedKeySpec.getSalt();
	this.iCount = paramPKCS5DerivedKeySpec.getIterationCount();
	this.keyLen = paramPKCS5DerivedKeySpec.getKeyLength();
	this.encrFunction = paramPKCS5DerivedKeySpec.getEncryptionFunction();
	this.algorithm = null;
	if (!(encrFunction.equals(decodeString(""))) &&
            !(encrFunction.equals(decodeString(""))) &&
            !(encrFunction.equals(decodeString("")))) {
            this.key = deriveKeyAlt();
        } else {
	    this.key = deriveKey();
        }
	// deriveKey returns null when neither digest lookup succeeds, which surfaces here as
	// InvalidKeySpecException.
	if (this.key == null) {
	    throw new InvalidKeySpecException
	      (decodeString(""));
        }
    }



    /**
     * Hashes the password bytes followed by the salt once, then rehashes the previous digest
     * iCount-1 more times, and keeps the first keyLen bytes; with iCount 3 the digest runs three
     * times.
     */
    private byte[] deriveKey()
    {
        byte[] dummy, digest, k;
        int i;
        MessageDigest md;

        dummy = new byte[pwd.length + salt.length];
        System.arraycopy(pwd, 0, dummy, 0, pwd.length);
        System.arraycopy(salt, 0, dummy, pwd.length, salt.length);
        try {
           // Any failure with the named provider falls back to the default provider search.
           md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
        } catch (Exception e1) {
           try {
              md = MessageDigest.getInstance(encrFunction);
           } catch (Exception e2) {
              return null;
           }
        }

        md.update(dummy);
        digest = md.digest();

        for (i=1; i<iCount; i++) {
          md.update(digest);
          digest = md.digest();
        }
        Arrays.fill(dummy, (byte)0);

        k = new byte[keyLen];
        System.arraycopy(digest, 0, k, 0, keyLen);

        return k;
    }


    private byte[] deriveKeyAlt()
    {
        return null;
    }


   /**
    * Equality needs matching DER encodings, so the derived key, password, salt, counts and
    * function name must all match; the other key's encoding is zeroed afterwards.
    */
   public boolean equals(Object obj)
   {
      byte[] thiskey, thatkey;

      if (obj == this) {
          return true;
      }

      if (!(obj instanceof SecretKey))
          return false;


      thatkey = ((SecretKey)obj).getEncoded();
      thiskey = this.getEncoded();

      boolean b = java.util.Arrays.equals(thiskey, thatkey);
      Arrays.fill(thatkey, (byte)0);
      return b;
   }


   protected void finalize() {
       if (key != null) {
           Arrays.fill(key, (byte)0);
           key = null;
       }

       if (pwd != null) {
           Arrays.fill(pwd, (byte)0);
           pwd = null;
       }

   }


   public String getAlgorithm() {
       return null;
   }


   /**
    * Six DER values follow one another with no enclosing sequence;
    * PKCS5DerivedKeyFactory.engineGetKeySpec reads them in this order, so both must change
    * together.
    */
   public byte[] getEncoded() {
       DerOutputStream der = new DerOutputStream();
       try {
           der.putOctetString(key);
           der.putOctetString(pwd);
           der.putOctetString(salt);
           der.putInteger(BigInteger.valueOf(iCount));
           der.putInteger(BigInteger.valueOf(keyLen));
           der.putPrintableString(encrFunction);

       } catch (IOException ex) {
           return null;
       }
       return der.toByteArray();
   }


   public byte[] getEncodedKey() {
       return (byte[])key.clone();
   }


   public String getEncryptionFunction() {
       return new String(this.encrFunction);
   }


   public String getFormat() {
       return decodeString("");
   }


   /**
    * Each byte is multiplied by its index starting at 1, so index 0 never counts: key {5,3,2} adds
    * 3*1+2*2=7, salt adds the same way, then the counts and the lowercased function name are XORed
    * in.
    */
   public int hashCode() {
       int i, code = 0;
       for (i=1; i<key.length; i++)
           code += key[i]*i;
       for (i=1; i<salt.length; i++)
           code += salt[i]*i;

       code ^= iCount;
       code ^= keyLen;
       code ^= getEncryptionFunction().toLowerCase().hashCode();

       return code;
   }

   private static String decodeString(String s) {
       char c[] = s.toCharArray();
       int len = c.length;
       int i = 0;
       // XOR each character with a five-value repeating key
       do {
           c[i] ^= (char)(i % 5) != 0 ? ((char)(i % 5) != 1 ? ((char)(i % 5) != 2 ? ((char)(i % 5) != 3 ? 36 : 26) : 62) : 12) : 38;
           i++;
       } while (i < len);

       return new String(c);
   }
}
