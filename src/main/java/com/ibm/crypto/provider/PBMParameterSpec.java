/*
 * Holds the PBM parameters: a salt, a one-way-function AlgorithmId, an iteration count and a MAC
 * AlgorithmId. The constructor rejects null salt, owf or mac and negative counts. The salt is
 * cloned both when stored and when returned, so callers cannot change the stored bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec implements AlgorithmParameterSpec {
    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount,
            AlgorithmId mac) {
        if (salt == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (owf == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        // Zero passes this check; only negative counts are rejected.
        if (iterationCount < 0) {
            throw new IllegalArgumentException(decodeString(""));
        }
        if (mac == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        // make internal copy
        this.salt = (byte[])salt.clone();
        // The AlgorithmId values are kept and returned by reference, unlike the salt.
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    // Access Methods
    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getMac() {
        return mac;
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public byte[] getSalt() {
        // return internal copy
        return (byte[])salt.clone();
    }
	
	// XOR-decodes an obfuscated string constant with a 5-character rolling key
	private static String decodeString (String s) {
		char ac[] = s.toCharArray();
		int i = ac.length;
		int j = 0;
		do {
			char c1;
			switch(j % 5) {
			case 0:
				c1 = '1';
				break;
			case 1:
				c1 = 'x';
				break;
			case 2:
				c1 = '0';
				break;
			case 3:
				c1 = '.';
				break;
			default:
				c1 = '(';
				break;
			}
			ac[j] = (char)(ac[j] ^ c1);
			j++;
		} while(j < i);
		return new String(ac);
	}
}
