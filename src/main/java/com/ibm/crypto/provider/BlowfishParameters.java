package com.ibm.crypto.provider;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
  * This class implements the parameter set used with Blowfish,
  * which is the 8-byte CBC initialization vector, encoded in ASN.1
  * as an OCTET STRING.
  */

public final class BlowfishParameters extends AlgorithmParametersSpi {

    /* 64-bit CBC initialization vector */
    private byte[] iv;

    // Constructor
    public BlowfishParameters() {
	super();
    }

    /**
    * ASN.1 Encoding of CBC initialization vector
    *         OCTET STRING
    *
    * @return the ASN.1 representation as a byte array
    */
    protected byte[] engineGetEncoded() throws IOException {
	DerOutputStream out = new DerOutputStream();
	out.putOctetString(iv);
	return out.toByteArray();
    }

    /** 
    * ASN.1 Encoding of CBC initialization vector
    *     OCTET STRING 
    *
    * @param format the format to use for the encoding. Ignored.
    * @return the ASN.1 representation as a byte array
    */
    protected byte[] engineGetEncoded(String format) throws IOException {
	return engineGetEncoded();
    }

    /**
    * Conversion to CBC initialization vector parameter specification
    *
    * @param paramSpec the specification class in which
    * the parameters should be returned
    * @returns the newly created parameter spec returned as an
    * AlgorithmParameterSpec Object
    * @throws InvalidParameterSpecException if the requested
    * parameter spec class is not supported
    */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException {
	try {
	    if (Class.forName(decryptString("")).isAssignableFrom(paramSpec))
		return new IvParameterSpec(iv);
	    else
		throw new InvalidParameterSpecException(decryptString(""));
	} catch (ClassNotFoundException e) {
	    throw new
                InvalidParameterSpecException(decryptString("") + e.getMessage());
	}
    }

    /** 
    * Initialization of blowfish parameters from a parameter-specification. 
    * Called from "java.security.AlgorithmParameters.init(
    *						AlgorithmParameterSpec paramSpec)" with
    *  IvParameterSpec.
    *
    * @param paramSpec the parameter specification: IvParameterSpec
    * 
    * @throws InvalidParameterSpecException when paramSpec
    * is not an instance of IvParameterSpec or the iv array does not
    * have a length of 8 bytes.
    */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
				 throws InvalidParameterSpecException {
	if (!(paramSpec instanceof IvParameterSpec))
	    throw new InvalidParameterSpecException(decryptString(""));
        
        byte[] newIv = ((IvParameterSpec)paramSpec).getIV();

	if (newIv.length != 8)
	    throw new InvalidParameterSpecException(decryptString(""));
	iv = (byte[])newIv.clone();
    }

    /**  
    * Initialize the parameters with the given byte array.
    *
    * @param encodedParam the given byte array which is the initial vector
    * already encoded (ASN.1 encoded)
    *
    * @throws IOException if the byte array is not a valid ASN.1 encoding or
    * the encoded value is not an 8 byte initialization vector 
    */
    protected void engineInit(byte[] encodedParam) throws IOException {
	DerInputStream in = null;
	try {
	    in = new DerInputStream(encodedParam);
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new IOException (e.getMessage ());
	}
	byte[] iv = in.getOctetString();
	if (in.available() != 0)
	    throw new IOException(decryptString(""));
	if (iv.length != 8) 
	    throw new IOException(decryptString(""));
	BlowfishParameters.this.iv = iv;
    }

    /**
    * Initialize the parameters with the given byte array encoded in the
    * supplied format.
    *
    * @param encodedParam a byte array containing the encoded parameters.
    * @param decodingMethod the type of encoding the byte array is in.
    *            Parameter is ignored.
    *
    * @throws IOException if the byte array is not a valid ASN.1 encoding
    * of an 8 byte initialization vector
    */
    protected void engineInit(byte[] encodedParam, String decodingMethod)
	throws IOException {
	engineInit(encodedParam);
    }

    /**
    * Return a printable representation of the parameters.
    *
    * @return the initialization vector sent through HexDumpEncoder,
    * between a fixed prefix and suffix
    * @see HexDumpEncoder
    */
    protected String engineToString() {
	String str;
	str = decryptString("");
	CharacterEncoder encoder = new HexDumpEncoder();
	str += encoder.encodeBuffer(iv);
	str += decryptString("");
	return str;
    }
    
private static String decryptString(String stringToDecrypt) {
   char[] bytes = stringToDecrypt.toCharArray();
   for (int i = 0, length = bytes.length; i < length; i++) 
       bytes[i] = switch (i % 5) {
           case 0 ->(char) ((int) bytes[i] ^ 0x41);
           case 1 ->(char) ((int) bytes[i] ^ 0x51);
           case 2 ->(char) ((int) bytes[i] ^ 0x34);
           case 3 ->(char) ((int) bytes[i] ^ 0x6e);
           default ->(char) ((int) bytes[i] ^ 0x35);
       };
   return new String(bytes);
}

}
