/*
 * Holds the 16-byte IV for AES and converts it between an IvParameterSpec, a DER encoding and a
 * hex dump, for the JCA AlgorithmParameters API. Either engineInit path sets iv, and the getters
 * read it, so they expect init to have run first. The encoding is a single DER OCTET STRING. The
 * variants that take a format name ignore it and use that same encoding.
 */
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

public final class AESParameters extends AlgorithmParametersSpi
{
    public AESParameters() { }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        // Writes the IV as one OCTET STRING, so 16 bytes encode to 18: the tag, the length 16,
        // then the bytes.
        DerOutputStream derOutputStream = new DerOutputStream();
        derOutputStream.putOctetString(iv);
        return derOutputStream.toByteArray();
    }

    protected byte[] engineGetEncoded(String s)
        throws IOException
    {
        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class specType)
        throws InvalidParameterSpecException
    {
        try
        {
            // The IV spec class is loaded by a decoded name. A requested type equal to that class
            // or a subclass of it gets a new IvParameterSpec over iv, and any other type is
            // refused.
            Class ivSpecClass = Class.forName(_UNSCRAMBLE(""));
            if(ivSpecClass.isAssignableFrom(specType))
                return new IvParameterSpec(iv);
            throw new InvalidParameterSpecException(_UNSCRAMBLE(""));
        }
        catch(ClassNotFoundException ex)
        {
            throw new InvalidParameterSpecException(_UNSCRAMBLE("") + ex.getMessage());
        }
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        // Null and any spec that is not an IvParameterSpec fail here. The IV must be exactly 16
        // bytes, and it is cloned so later changes to the caller's array do not reach this object.
        if(!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(_UNSCRAMBLE(""));
        byte ivBytes[] = ((IvParameterSpec)paramSpec).getIV();
        if(ivBytes.length != 16)
            throw new InvalidParameterSpecException(_UNSCRAMBLE(""));
        iv = (byte[])ivBytes.clone();
    }

    protected void engineInit(byte encoded[])
        throws IOException
    {
        DerInputStream derinputstream = null;
        try
        {
            // An ArrayIndexOutOfBoundsException from the parser is turned into IOException, the
            // only checked error this method declares.
            derinputstream = new DerInputStream(encoded);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new IOException(e.getMessage());
        }
        byte octetString[] = derinputstream.getOctetString();
        // Trailing bytes after the OCTET STRING are refused, and so is any IV length other than
        // 16. This keeps the parsed input to one 16-byte value, as engineGetEncoded writes.
        if(derinputstream.available() != 0)
            throw new IOException(_UNSCRAMBLE(""));
        if(octetString.length != 16)
        {
            throw new IOException(_UNSCRAMBLE(""));
        } else
        {
            iv = octetString;
            return;
        }
    }

    protected void engineInit(byte encoded[], String s)
        throws IOException
    {
        engineInit(encoded);
    }

    protected String engineToString()
    {
        // Builds a decoded prefix, then the hex dump of iv, then a decoded suffix.
        String s = _UNSCRAMBLE("");
        CharacterEncoder encoder = new HexDumpEncoder();
        s = s + encoder.encodeBuffer(iv);
        s = s + _UNSCRAMBLE("");
        return s;
    }

    // Decodes an XOR-masked string constant.
    private static String _UNSCRAMBLE(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if(length <= 1)
            checkEnd = 0;
        else
            checkEnd = 1;
        do
        {
            if(checkEnd != 0)
            {
                if(index >= length)
                    return new String(chars);
                checkEnd = 0;
                continue;
            }
            char target[] = chars;
            int pos = index;
            do
            {
                char ch = target[pos];
                int mask;
                // Masks repeat every five characters by index % 5. XORing again with the same
                // sequence gives back the input.
                switch(index % 5)
                {
                case 0:
                    mask = 104;
                    break;

                case 1:
                    mask = 34;
                    break;

                case 2:
                    mask = 117;
                    break;

                case 3:
                    mask = 108;
                    break;

                default:
                    mask = 86;
                    break;
                }
                target[pos] = (char)(ch ^ mask);
                index++;
                if(length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                pos = length;
            } while(true);
        } while(true);
    }

    /**
     * The IV, which is null until one of the engineInit methods succeeds.
     */
    private byte iv[];
}
