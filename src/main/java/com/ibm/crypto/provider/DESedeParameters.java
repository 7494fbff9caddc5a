package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * <p>
 * This class implements the 3DES (Triple DES) parameters, which consist of
 * an 8-byte initialization vector.
 * The encoded representation is a DER OCTET STRING holding the IV.
 * 
 * @see DESedeKey
 */
final public class DESedeParameters extends AlgorithmParametersSpi 
{
	/**
	 * This method returns the parameters in the default encoding format,
	 * a DER OCTET STRING.
	 * 
	 * @return The encoded parameters as a new byte <code>array</code>
	 * 
	 * @exception IOException On encoding errors.
	 * 
	 */
	protected byte[] engineGetEncoded() throws IOException 
	{
		DerOutputStream out = new DerOutputStream();

		out.putOctetString(iv);

		return (out.toByteArray());
	}

	/**
	 * This method returns the parameters in the default encoding;
	 * the format argument is ignored.
	 * 
	 * @param format The format of the encoding.
	 * @return The encoded parameters as a new byte <code>array</code>
	 * 
	 * @exception IOException On encoding errors.
	 * 
	 */
	protected byte[] engineGetEncoded(String format) throws IOException 
	{
		return (engineGetEncoded());
	}

	/**
	 * Return the specified parameter spec for these parameters.
	 * A new {@link javax.crypto.spec.IvParameterSpec} holding the IV
	 * is returned.
	 * 
	 * @param paramSpec The class of the parameter spec to return.
	 * @return The parameter specification.
	 * 
	 * @exception InvalidParameterSpecException If the requested parameter spec
	 * is not supported.
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException 
	{
		try 
		{
			if (Class.forName(decodeString("")).isAssignableFrom(paramSpec)) 
			{
				return (new IvParameterSpec(iv));
			} 
			else
			{
				throw new InvalidParameterSpecException(decodeString(""));
			}

		} 
		catch (ClassNotFoundException cnfe) 
		{
			throw new InvalidParameterSpecException(
				new StringBuffer(decodeString("")).append(
					cnfe.getMessage()).toString());
		}
	}

	/**
	 * Set the parameters using the specified parameter specification.
	 * 
	 * @param paramSpec The parameter spec to set, an
	 * <code>IvParameterSpec</code> with an 8-byte IV.
	 * 
	 * @exception InvalidParameterSpecException If <code>paramSpec</code>
	 * is not an <code>IvParameterSpec</code> or its IV is not 8 bytes long.
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec)
		throws InvalidParameterSpecException {
		if (paramSpec instanceof IvParameterSpec) 
		{
			byte[] newIv = ((IvParameterSpec)paramSpec).getIV();
			if (newIv.length != 8) {
				throw new InvalidParameterSpecException(decodeString(""));
			}
			iv = (byte[])newIv.clone();
		} else {
			throw new InvalidParameterSpecException(decodeString(""));
		}
	}

	/**
	 * Set the parameters in the default format, a DER OCTET STRING
	 * holding an 8-byte IV.
	 * 
	 * @param params The parameters to import.
	 * @exception IOException On decoding errors.
	 * 
	 */
	protected void engineInit(byte[] params) throws IOException 
	{
		DerInputStream in;
		try 
		{
			in = new DerInputStream(params);
		} 
		catch (ArrayIndexOutOfBoundsException aioobe) 
		{
			throw new IOException(aioobe.getMessage());
		}

		byte ivb[] = in.getOctetString();

		if (in.available() != 0) 
		{
			throw new IOException(decodeString(""));
		}

		if (ivb.length != 8) 
		{
			throw new IOException(decodeString(""));
		}

		iv = ivb;
	}

	/**
	 * Set the parameters from the default encoding; the format
	 * argument is ignored.
	 * 
	 * @param params The parameters to import.
	 * @param format The format of the encoding.
	 * 
	 * @exception IOException On decoding errors.
	 */
	protected void engineInit(byte[] params, String format) throws IOException 
	{
		engineInit(params);
	}

	/**
	 * Return the parameters as a human-readable {@link java.lang.String}
	 * containing a hex dump of the IV.
	 * 
	 * @return The parameters as a <code>String</code>.
	 */
	protected String engineToString() 
	{
		String retStr = decodeString("");
		HexDumpEncoder hexEnc = new HexDumpEncoder();

		retStr = new StringBuffer(retStr).append(hexEnc.encodeBuffer(iv)).toString();
		
		retStr = new StringBuffer(retStr).append(decodeString("")).toString();

		return(retStr);
	}

	/**
	 * Decodes an obfuscated string literal by XOR with a five-value key.
	 */
	private static String decodeString(String s) 
	{
		char[] chars = s.toCharArray();
		int i = 0;

		// the first character is read before any length check
		do 
		{
			int mask;
			switch (i % 5) 
			{
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 16;
					break;
				case 3:
					mask = 94;
					break;
				default:
					mask = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);

		return new String(chars);
	}

	private byte[] iv;
}
