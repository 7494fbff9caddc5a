/*
 * Keeps an 8-byte DES initialization vector for the AlgorithmParameters framework. The IV is set
 * either from an IvParameterSpec or from DER bytes holding one octet string. It is given back as
 * DER bytes, as an IvParameterSpec, or as a hex dump. The iv field is the only state, so one of
 * the engineInit overloads must succeed before any getter runs.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameters (java.security.AlgorithmParameters) used with
 * the <b>DES</b> algorithm: an 8-byte initialization vector.
 */

public final class DESParameters extends AlgorithmParametersSpi
{

   /**
    * Set only by the engineInit overloads and read by the encoding, spec and toString methods; it
    * stays null until an init succeeds.
    */
   private byte[] iv;

   /**
    * Create a DESParameters object.
    *
    */
   public DESParameters ()
   {
      super ();
   }

   protected byte[] engineGetEncoded ()
      throws
         IOException
   {
      DerOutputStream out = new DerOutputStream ();
      out.putOctetString (this.iv);
      // The result is one DER octet string: for an 8-byte IV that is 10 bytes, a tag byte, a
      // length byte of 8, then the IV.
      return ((ByteArrayOutputStream) out).toByteArray ();
   }

   protected byte[] engineGetEncoded (
      String dataDecodingType)
         throws
            IOException
   {
      // The format name is ignored, so DER is the only encoding produced.
      return engineGetEncoded ();
   }

   protected AlgorithmParameterSpec engineGetParameterSpec (
      Class paramSpec)
         throws
            InvalidParameterSpecException
   {

      try
      {
         // The request is accepted when paramSpec is the named class or one of its supertypes.
         if (Class.forName (decodeString("")).isAssignableFrom (paramSpec))
         {
            return new IvParameterSpec (this.iv);
         }
         else
         {
            throw new InvalidParameterSpecException(decodeString(""));
         }
      }
      catch (ClassNotFoundException e)
      {
         throw new InvalidParameterSpecException(
            new StringBuffer (decodeString("")).append (e.getMessage ()).toString ());
      }
   }

   protected void engineInit (
      AlgorithmParameterSpec paramSpec)
         throws
            InvalidParameterSpecException
   {

      byte[] iv = null;
      // A null spec also fails instanceof and is rejected here.
      if (!(paramSpec instanceof IvParameterSpec))
      {
         throw new InvalidParameterSpecException(decodeString(""));
      }
      else
      {
         iv = ((IvParameterSpec) paramSpec).getIV ();

         if (iv.length != 8)
         {
            throw new InvalidParameterSpecException (decodeString(""));
         }
         // Cloning means later changes to the caller's array do not alter the stored IV.
         this.iv = (byte[])iv.clone ();
      }
   }

   protected void engineInit (
      byte[] params)
         throws
            IOException
   {
      DerInputStream in = null;
      byte[] iv = null;
      try
      {
         in = new DerInputStream (params);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // Converted so that callers see only the IOException this method declares.
         throw new IOException(e.getMessage ());
      }

      iv = in.getOctetString ();

      // Bytes left after the octet string make the encoding invalid.
      if (in.available () != 0)
      {
         throw new IOException(decodeString(""));
      }

      if (iv.length != 8)
         throw new IOException(decodeString(""));
      this.iv = iv;

   }

   protected void engineInit (
      byte[] params,
      String dataDecodingType)
         throws
            IOException
   {
      // The format name is ignored and the bytes are parsed as DER.
      engineInit (params);
   }

   protected String engineToString ()
   {
      String equivString = decodeString("");
      CharacterEncoder encoder = new HexDumpEncoder ();
      // The hex dump of the IV sits between two fixed text pieces.
      equivString += encoder.encodeBuffer (this.iv);
      equivString += decodeString("");
      return equivString;
   }

    // XORs each character with a repeating five-value key.
    private static String decodeString(String encoded) {
        char[] data = encoded.toCharArray();
        int len = data.length;

        int i = 0;
        do {
            // The key value depends on i mod 5: for example, index 6 gives 6 mod 5 = 1, which
            // selects 124.
            data[i] = (char)(data[i] ^ (char)((i % 5) == 0 ? 89 : ((i % 5) == 1 ? 124 : ((i % 5) == 2 ? 57 : ((i % 5) == 3 ? 94: 83)))));
            i++;
        } while (i < len);
        return new String(data);
    }

}
