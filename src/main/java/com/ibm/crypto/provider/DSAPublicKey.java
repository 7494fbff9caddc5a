package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
    static final long serialVersionUID = -2034453286688059956L;

    // Public key
    private BigInteger y;

    // Cached class object of the parameter specification
    static Class dsaParameterSpecClass;

    /**
     * Make a DSA public key out of a public key and the
     * associated parameters.
     *
     * @param y a public key value.
     * @param p the prime.
     * @param q the subprime.
     * @param g the base.
     */
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException
    {
        this.y = y; /* store public key value */

        /* store algorithm information */
        super.algid = new AlgIdDSA(p, q, g);

        /* put key value into DerValue */
		try
		{
        	super.key = (new DerValue(DerValue.tag_Integer, y.toByteArray())).toByteArray();

        	/* generate the ASN.1 encoding */
        	encode();
        }
        catch (IOException e)
        {
        	throw new InvalidKeyException(decodeString("") + e.getMessage());
        }
    }

    /**
     * Make a DSA public key from its DER encoding (X.509).
     *
     * @param encoded the encoded key.
     */
    public DSAPublicKey(byte[] encoded) throws InvalidKeyException
    {
    	decode(encoded);
    }

	static Class loadClass(String className) 
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cloake)
		{
			throw new NoClassDefFoundError(cloake.getMessage());
		}
	}
	
    public DSAParams getParams()
	{
		try
		{
			if (!(super.algid instanceof DSAParams))
			{
				/* get the AlgorithmParameters object */
				AlgorithmParameters parameters = super.algid.getAlgParameters();

				/* check that we can get the parameters */
				if (parameters != null)
				{
					return (DSAParameterSpec) parameters.getParameterSpec(dsaParameterSpecClass != null ? dsaParameterSpecClass : (dsaParameterSpecClass = DSAPublicKey.loadClass(decodeString(""))));
				}
				else
				{
				    return null;
				}   
			}
			else
			{
				/* the algorithm id itself carries the DSA parameters */
				return (DSAParams) super.algid;
			}
		}
		catch (InvalidParameterSpecException e)
		{
		    return null;
		}
    }

    /**
     * Get the public key value 'y'.
     * 
     * @return the y value.
     */
    public BigInteger getY()
    {
        return y;
    }

    /**
     * Decodes the key's DER encoded representation.
     */
    protected void parseKeyBits() throws InvalidKeyException
    {
        try 
        {
            /* retrieve Y from the DER encoding */
            y = new DerInputStream(key).getInteger();     
        }
        catch (IOException e) 
        {
            throw new InvalidKeyException(decodeString("") + e.getMessage());
        }
    }

    /**
     * Returns a printable representation of the key.
     *
     * @return a printable representation of the key.
     */
    public String toString()
    {
    	if (Security.getProvider(decodeString("")) == null)
		{
    		return decodeString("") + y.toString() + "\n";
		}
    	else
    	{
    		return decodeString("") + y.toString() + "\n";    	
    	}
    }
	
	private static String decodeString(String input)
    {
		/* Retrieve the chars */
		char inputArray[] = input.toCharArray();
		char[] outputArray = inputArray;
		int len = outputArray.length;
		
		/* loop control variable */
		int fence = 0;
		
		/* loop through and convert chars, the first one always */
		do
		{
			outputArray[fence] ^= (fence % 5 == 2 ? 69 : (fence % 5 == 1 ? 110 : (fence % 5 == 3 ? 82 : (fence % 5 == 4 ? 61 : 61))));
			
			fence++;
		}
		while (fence < len);
		
		/* return the output string */
		return new String(outputArray);
    }
}
