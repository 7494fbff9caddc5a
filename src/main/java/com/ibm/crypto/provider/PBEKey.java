package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password as a PBE key: its characters as 7-bit bytes, from a PBEKeySpec or
 * PKCS5KeySpec, or the bytes of a SecretKeySpec.
 */
final class PBEKey implements SecretKey
{
    static final long serialVersionUID = 1L;
    private byte[] key;

    PBEKey(KeySpec keySpec)
    {
        // A SecretKeySpec's bytes are kept as they are, with no 7-bit masking.
        if (keySpec instanceof SecretKeySpec) {
            key = ((SecretKeySpec) keySpec).getEncoded();
            return;
        }
        // Any other KeySpec fails with a ClassCastException.
        char[] password = keySpec instanceof PKCS5KeySpec
            ? ((PKCS5KeySpec) keySpec).getPassword() : ((PBEKeySpec) keySpec).getPassword();
        key = new byte[password.length];
        for (int i = 0; i < password.length; i++)
            key[i] = (byte) (password[i] & 0x7F);
        // Blanks the array the spec returned once its bytes are taken.
        Arrays.fill(password, ' ');
    }

    public String getAlgorithm()
    {
        return "PBE";
    }

    public String getFormat()
    {
        return "RAW";
    }

    public byte[] getEncoded()
    {
        // A copy, so callers cannot change the key.
        return key.clone();
    }
}
