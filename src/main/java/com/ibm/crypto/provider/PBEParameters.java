package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters
extends AlgorithmParametersSpi 
{
    private byte[] salt;
    private int    iterationCount;

    /**
     * Returns the ASN.1 DER encoded algorithm parameters.
     * The encoding is:<pre>
     *     SEQUENCE {
     *         salt           OCTET STRING,
     *         iterationCount INTEGER 
     *     } </pre>
     */
    protected byte[] engineGetEncoded()
    throws IOException {
	DerOutputStream out = new DerOutputStream();
	DerOutputStream bytes = new DerOutputStream();

	bytes.putOctetString(salt);
	bytes.putInteger(BigInteger.valueOf(iterationCount));
	out.write(DerValue.tag_Sequence, bytes);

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
		{ return new PBEParameterSpec(salt, iterationCount); }

	    throw new InvalidParameterSpecException(decodeString(""));
	} catch (ClassNotFoundException e) {
	    throw new InvalidParameterSpecException
		(new StringBuffer(decodeString("")).append(e.getMessage()).toString());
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
	if (!(paramSpec instanceof PBEParameterSpec))
	    { throw new InvalidParameterSpecException(decodeString("")); }

	salt = (byte[]) ((PBEParameterSpec) paramSpec).getSalt().clone();
	iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
    }

    /**
     * Imports the specified ASN.1 DER encoded algorithm parameters and decodes
     * them.  The encoding is presumed to be of the following type:<pre>
     *     SEQUENCE {
     *         salt           OCTET STRING,
     *         iterationCount INTEGER 
     *     } </pre>
     */
    protected void engineInit(byte[] encoded)
    throws IOException {
	DerValue encodedParam = null;

	try {
	    encodedParam = new DerValue(encoded);
	    if (encodedParam.getTag() != DerValue.tag_Sequence)
		{ throw new IOException(decodeString("")); }

	    encodedParam.getData().reset();
	    salt = encodedParam.getData().getOctetString();
	    iterationCount = encodedParam.getData().getInteger().intValue();

	    if (encodedParam.getData().available() != 0)
		{ throw new IOException(decodeString("")); }
	} catch (NumberFormatException nfe) {
	    throw new IOException(decodeString(""));
	}
    }

    /**
     * Imports the specified ASN.1 DER encoded algorithm parameters and
     * decodes them. The format argument is ignored.
     */
    protected void engineInit(
    byte[] encoded,
    String format)
    throws IOException {
	engineInit(encoded);
    }

    protected String engineToString() {
	String LINE_SEP = "\n";

        String result = decodeString("");

        HexDumpEncoder hde = new HexDumpEncoder();
        result += hde.encodeBuffer(salt);

        result += decodeString("") + BigInteger.valueOf(iterationCount).toString() + LINE_SEP;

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
	    switch(y % 5) {
	    case 0:
	        cx = '\001';
	        break;

	    case 1:
	        cx = '\t';
	        break;

	    case 2:
	        cx = 't';
	        break;

	    case 3:
	        cx = '\032';
	        break;

	    default:
	        cx = '\177';
	        break;
	    }
	    c[y] = (char)(cc ^ cx);
	    y++;
	} while (y < x);
	
	return new String(c);
    }
}
