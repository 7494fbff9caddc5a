package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * This class generates a secret key for the DES algorithm.
 *
 */

public final class DESKeyGenerator extends KeyGeneratorSpi
{

   private SecureRandom random;

   private final static byte[] parityMask =
      new byte[]
      {
       };

   public DESKeyGenerator ()
   {
      super ();
      this.random = null;
      IBMJCE.checkProvider();
   }

   protected SecretKey engineGenerateKey ()
   {
      DESKey desKey = null;
      if (random == null)
      {
         try
         {
            random = SecureRandom.getInstance(decodeString(""));
         }
         catch (NoSuchAlgorithmException e)
         {
            random = new SecureRandom ();
         }
      }

      try
      {
        byte[] key = null;
        do {
         key = new byte[DESKeySpec.DES_KEY_LEN];
         random.nextBytes (key);
         setOddParity (key, 0);
	} while(DESKeySpec.isWeak(key, 0));
         desKey = new DESKey (key);
      }
      catch (InvalidKeyException e)
      {
         // desKey stays null
      }

      return desKey;
   }

   protected void engineInit (int keysize, SecureRandom random)
   {
      if (keysize != 56)
         throw new InvalidParameterException(decodeString(""));
      engineInit (random);
   }

   protected void engineInit (SecureRandom random)
   {
      this.random = random;
   }

   protected void engineInit (
      AlgorithmParameterSpec paramSpec,
      SecureRandom random)
         throws
            InvalidAlgorithmParameterException
   {
      throw new InvalidAlgorithmParameterException(decodeString(""));
   }

   /**
    * Sets the low bit of each of the eight bytes starting at offset,
    * depending on how many parity mask entries the byte matches.
    * Does nothing for a null buffer.
    *
    * @param buf the buffer
    * @param offset the offset of buf
    */
   static void setOddParity (
      byte[] buf,
      int offset)
   {
      if (buf == null)
         return;

      for (int i = 0; i < DESKeySpec.DES_KEY_LEN; i++)
      {
         int count = 0;
         for (int parityMaskOffset = 0; parityMaskOffset < parityMask.length; parityMaskOffset++)
         {
            if ((buf[i + offset] & parityMask[parityMaskOffset]) == parityMask[parityMaskOffset])
               count++;
         }

         if ((count & 01) == 01)
         {
            /* odd count, clear the low bit */
            buf[i + offset] = (byte) (buf[i + offset] & (byte) 0xfe);
         }
         else
         {
            /* even count, set the low bit */
            buf[i + offset] = (byte) (buf[i + offset] | (byte) 0x01);
         }

      }
   }

   // XORs each character with a repeating five-value key.
   private static String decodeString(String encoded) {
        char[] data = encoded.toCharArray();
        int len = data.length;

        int i = 0;
        do {
            data[i] = (char)(data[i] ^ (char)((i % 5) == 0 ? 50 : ((i % 5) == 1 ? 121 : ((i % 5) == 2 ? 97 : ((i % 5) == 3 ? 36: 57)))));
            i++;
        } while (i < len);
        return new String(data);
    }

}
