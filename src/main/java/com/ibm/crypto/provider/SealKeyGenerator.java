package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator
extends KeyGeneratorSpi {
    private int keySizeBits = 160;
    private SecureRandom random = null;

    public SealKeyGenerator() {
        IBMJCE.initialize();
    }

    protected SecretKey engineGenerateKey() {
        if (null == this.random) {
            try {
                this.random = SecureRandom.getInstance(SealKeyGenerator.unscramble(""));
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                this.random = new SecureRandom();
            }
        }
        byte[] keyBytes = new byte[this.keySizeBits / 8];
        this.random.nextBytes(keyBytes);
        SealSecretKey sealSecretKey = null;
        try {
            sealSecretKey = new SealSecretKey(keyBytes);
        }
        catch (InvalidKeyException invalidKeyException) {
            // the key has the required length
        }
        return sealSecretKey;
    }

    protected void engineInit(int keySize, SecureRandom secureRandom) {
        if (keySize != 160) {
            throw new InvalidParameterException(SealKeyGenerator.unscramble(""));
        }
        this.keySizeBits = this.keySizeBits;
        this.engineInit(secureRandom);
    }

    protected void engineInit(SecureRandom secureRandom) {
        this.random = secureRandom;
    }

    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(SealKeyGenerator.unscramble(""));
    }

    private static String unscramble(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            chars[index] = (char)(chars[index] ^ "J\u0007$LN".charAt(index % 5));
            ++index;
        } while (index < length);
        return new String(chars);
    }
}
