package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

/**
 * This class implements a DES secret-key factory.  A secret-key factory is used
 * to convert keys into <b>DES</b> SecretKeys (secret-key objects), and vice versa.
 */
public final class DESKeyFactory extends SecretKeyFactorySpi
{

   static Class keyClass;

   /**
    * Creates a DESKeyFactory object.
    */
   public DESKeyFactory ()
   {
      super ();
      IBMJCE.checkProvider();
   }

   static Class classForName(String s)
   {
      try
      {
         return Class.forName(s);
      }
      catch (ClassNotFoundException classnotfoundexception)
      {
         throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
   }

   /**
    * Generates a DES SecretKey object from the provided key specification.
    *
    * @param keySpec    the specification (DESKeySpec) of the secret-key.
    *
    * @exception InvalidKeySpecException if keySpec is null or not a DESKeySpec
    */
   protected SecretKey engineGenerateSecret (
      KeySpec keySpec)
         throws
            InvalidKeySpecException
   {
      if (keySpec == null || !(keySpec instanceof DESKeySpec))
      {
         throw new InvalidKeySpecException(decodeString(""));
      }

      DESKey desKey = null;

      try
      {
         desKey = new DESKey (((DESKeySpec)keySpec).getKey ());
      }
      catch (InvalidKeyException e)
      {
         // desKey stays null
      }

      return desKey;
   }

   /**
    * Returns a specification for this key in the passed in KeySpec class.
    *
    * @param secretKey    the SecretKey object.
    * @param keySpec      the specification class.
    *
    * @exception InvalidKeySpecException if the key or the requested class is not supported
    */
   protected KeySpec engineGetKeySpec (
      SecretKey secretKey,
      Class keySpec)
         throws
            InvalidKeySpecException
   {

      final String VALID_KEY_ALGORITHM = decodeString("");
      final String VALID_KEY_FORMAT = decodeString("");
      final String VALID_KEY_SPEC_CLASS_STRING = decodeString("");

      try
      {
         if (
            secretKey != null
               && secretKey instanceof SecretKey
               && secretKey.getAlgorithm ().equalsIgnoreCase (VALID_KEY_ALGORITHM)
               && secretKey.getFormat ().equalsIgnoreCase (VALID_KEY_FORMAT)
         )
         {
            Class validKeySpecClass = Class.forName (VALID_KEY_SPEC_CLASS_STRING);

            if (keySpec != null && validKeySpecClass.isAssignableFrom (keySpec))
            {
               return new DESKeySpec (secretKey.getEncoded ());
            }
            else
            {
               throw new InvalidKeySpecException (decodeString(""));
            }
         }
         else
         {
            throw new InvalidKeySpecException (decodeString(""));
         }
      }
      catch (InvalidKeyException e)
      {
         throw new InvalidKeySpecException(decodeString(""));
      }
      catch (ClassNotFoundException e)
      {
         throw new InvalidKeySpecException(
            new StringBuffer (decodeString("")).append (e.getMessage ()).toString ()
         );
      }

   }

   /**
    * Translates a SecretKey object, whose provider may be unknown,
    * into a DES SecretKey object of this provider.
    *
    * @param secretKey    the secretKey object.
    *
    * @exception InvalidKeyException if the key cannot be translated
    */
   protected SecretKey engineTranslateKey (
      SecretKey secretKey)
         throws
            InvalidKeyException
   {
      try
      {
         final String VALID_KEY_ALGORITHM = decodeString("");
         final String VALID_KEY_FORMAT = decodeString("");
         if (
            secretKey != null
               && secretKey.getAlgorithm ().equalsIgnoreCase (VALID_KEY_ALGORITHM)
               && secretKey.getFormat ().equalsIgnoreCase (VALID_KEY_FORMAT)
         )
         {
            if (secretKey instanceof DESKey)
            {
               return secretKey;
            }
            else
            {
               DESKeySpec des =
                  (DESKeySpec) engineGetKeySpec (secretKey, keyClass != null ? keyClass : (keyClass =
                     classForName (decodeString(""))));

               return engineGenerateSecret(des);
            }
         }
         else
         {
            throw new InvalidKeyException(decodeString(""));
         }
      }
      catch (InvalidKeySpecException e1)
      {
         throw new InvalidKeyException(decodeString(""));
      }
   }

   // XORs each character with a repeating five-value key.
   private static String decodeString(String encoded) {
        char[] data = encoded.toCharArray();
        int len = data.length;

        int i = 0;
        do {
            data[i] = (char)(data[i] ^ (char)((i % 5) == 0 ? 37 : ((i % 5) == 1 ? 32 : ((i % 5) == 2 ? 106 : ((i % 5) == 3 ? 57: 53)))));
            i++;
        } while (i < len);
        return new String(data);
    }

}
