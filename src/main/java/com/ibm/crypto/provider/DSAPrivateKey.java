package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable
{
    static final long serialVersionUID = 6681063074876594473L;

    // Private key
    private BigInteger x;

	// Cached class object of the parameter specification
	static Class dsaParameterSpecClass;

    /**
     * Make a DSA private key out of a private key and its 
     * associated parameters.
     *
     * @param x the private key.
     * @param p the prime.
     * @param q the subprime.
     * @param g the base.
     */
    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException
    {
        this.x = x; /* store value */

        /* store algorithm information */
        super.algid = new AlgIdDSA(p, q, g);
        
        /* put key value into DerValue */
        try
		{
        	super.key = (new DerValue(DerValue.tag_Integer, x.toByteArray())).toByteArray();

        	/* generate the ASN.1 encoding */
        	encode();
        }
		catch (IOException e)
		{
            throw new InvalidKeyException(decodeString("") + e.getMessage());
		}
    }

    /**
     * Make a DSA private key from its DER encoding (PKCS#8).
     *
     * @param encoded the encoded key.
     */
    public DSAPrivateKey(byte[] encoded) throws  InvalidKeyException
    {
		try
		{
			/* decode the PKCS #8 encoding */
			decode(encoded);
		}
		catch (IOException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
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

				/* check that we have a parameters object */
				if (parameters != null)
				{
					/* retrieve the parameter specification */
					return (DSAParameterSpec) parameters.getParameterSpec(dsaParameterSpecClass != null ? dsaParameterSpecClass : (dsaParameterSpecClass = DSAPrivateKey.loadClass(decodeString(""))));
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
     * Get the private key x value.
     *
     * @return the private key value.
     */
    public BigInteger getX()
    {
        return x;
    }

    /**
     * <b>INTERNAL USE ONLY</b> 
     */
    protected void parseKeyBits() throws IOException
    {
        DerInputStream derStream = new DerInputStream(key);

        try 
        {
            x = derStream.getInteger();
        } 
        catch (IOException e) 
        {
            throw new IOException(e.getMessage());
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
    		return decodeString("") + getX().toString() + "\n";
    	}
    	else
    	{
    		return decodeString("") + getX().toString() + "\n";        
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
			outputArray[fence] ^= (fence % 5 == 3 ? 115 : (fence % 5 == 0 ? 119 : (fence % 5 == 4 ? 113 : (fence % 5 == 2 ? 92 : 19))));
			
			fence++;
		}
		while (fence < len);
		
		/* return the output string */
		return new String(outputArray);
    }
}
