package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A password for a PKCS #5 PBE algorithm; encoded as the OCTET STRING of the
 * password's 7-bit bytes followed by the PrintableString of the algorithm's name.
 */
final class PKCS5Key implements SecretKey
{
    static final long serialVersionUID = 1L;
    private byte[] pwd;
    private String algorithm;

    PKCS5Key(PKCS5KeySpec keySpec)
    {
        char[] password = keySpec.getPassword();
        pwd = new byte[password.length];
        for (int i = 0; i < password.length; i++)
            pwd[i] = (byte) (password[i] & 0x7F);
        // Blanks the array the spec returned once its bytes are taken.
        Arrays.fill(password, ' ');
        algorithm = keySpec.getAlgorithm();
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        // Builds a fresh encoding on every call, so callers get their own array.
        DerOutputStream der = new DerOutputStream();
        try {
            der.putOctetString(pwd);
            der.putPrintableString(algorithm);
        } catch (IOException ex) {
            // getEncoded declares no checked exception, so a failed encoding returns null.
            return null;
        }
        return der.toByteArray();
    }
}
