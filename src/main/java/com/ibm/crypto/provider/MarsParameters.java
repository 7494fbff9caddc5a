package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class MarsParameters
extends AlgorithmParametersSpi
{
    private byte[] iv;

    /**
     * Return the ASN.1 DER encoded algorithm parameters. The encoding is
     * the initialization vector as a single OCTET STRING.
     */
    protected byte[] engineGetEncoded()
    throws IOException {
        DerOutputStream out = new DerOutputStream();

        out.putOctetString(iv);

        return out.toByteArray();
    }

    /**
     * Return the ASN.1 DER encoded algorithm parameters.
     * The format argument is ignored.
     */ 
    protected byte[] engineGetEncoded(String format)
	throws IOException {
	return engineGetEncoded();
    }

    /**
     * Returns a specification of this algorithm parameter
     * if the requested class is compatible with the supported
     * specification class.
     *
     * @param paramSpec				the requested specification class
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(
    Class paramSpec)
    throws InvalidParameterSpecException {
	try {
            if (Class.forName(decodeString("")).
		isAssignableFrom(paramSpec))
	    { return new IvParameterSpec(iv); }

	    throw new InvalidParameterSpecException(decodeString(""));
	} catch (ClassNotFoundException e) {
	    throw new InvalidParameterSpecException
		(new StringBuffer(decodeString("")).append
		    (e.getMessage()).toString());
	}
    }

    /**
     * Initialize this parameter object using the
     * specified algorithm parameter specification.
     * @param paramSpec			the algorithm parameter specification
     * @exception InvalidParameterSpecException	on invalid or inappropriate algorithm parameter specification
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {
	if (!(paramSpec instanceof IvParameterSpec))
	    { throw new InvalidParameterSpecException(decodeString("")); }

	byte[] _iv = ((IvParameterSpec) paramSpec).getIV();
	if (_iv.length != 16) // bytes
	    { throw new InvalidParameterSpecException(decodeString("")); }
	iv = (byte[]) _iv.clone();
    }

    /**
     * Import the specified ASN.1 DER encoded algorithm parameters and decode
     * them. The encoding is presumed to be a single OCTET STRING holding
     * the initialization vector.
     */
    protected void engineInit(byte[] encoded)
    throws IOException {
	DerInputStream	in;

        try { in = new DerInputStream(encoded); }
        catch (ArrayIndexOutOfBoundsException e)
            { throw new IOException(e.getMessage()); }
	byte[] encodedIV = in.getOctetString();

	if (in.available() != 0)
	    { throw new IOException(decodeString("")); }

	if (encodedIV.length != 16) // bytes
	    { throw new IOException(decodeString("")); }

        iv = encodedIV;
    }

    /**
     * Import the specified ASN.1 DER encoded algorithm parameters and decode
     * them. The format argument is ignored.
     */
    protected void engineInit(
    byte[] encoded,
    String format)
    throws IOException {
	engineInit(encoded);
    }

    /**
     * This method returns a <code>String</code> representation of this
     * algorithm parameter.
     *
     * @return				the information inside this algorithm parameter
     */
    protected String engineToString() {
        String result = decodeString("");

        HexDumpEncoder hde = new HexDumpEncoder();
        result += hde.encodeBuffer(iv);

        result += decodeString("");

        return result;
    }

	/**
	 * Decodes a string by XOR-ing each character with a five-character key.
	 */
	private static String decodeString(String s) {
		char c[] = s.toCharArray();
		int x = c.length;
		int y = 0;
		do
		{
			char cc = c[y];
			char cx;
			switch(y % 5)
			{
			case 0:
				cx = 'B';
				break;

			case 1:
				cx = 'p';
				break;

			case 2:
				cx = 'y';
				break;

			case 3:
				cx = '/';
				break;

			default:
				cx = '\031';
				break;
			}
			c[y] = (char)(cc ^ cx);
			y++;
		} while (y < x);
		
		return new String(c);
	}
}
