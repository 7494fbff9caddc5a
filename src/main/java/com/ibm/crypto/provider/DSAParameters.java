/*
 * Holds DSA domain parameters p, q and g for the AlgorithmParameters service. It converts between
 * a DSAParameterSpec, a DER SEQUENCE of three INTEGERs in p, q, g order, and a decimal text form.
 * The fields start null, so one of the engineInit methods must run before encoding, spec retrieval
 * or toString.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi {

	protected BigInteger prime;
	protected BigInteger subprime;
	protected BigInteger generator;

	/**
	 * Writes p, q and g as INTEGERs into an inner stream, then wraps them under tag 48, the DER
	 * SEQUENCE tag.
	 */
	protected byte[] engineGetEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		DerOutputStream sequence = new DerOutputStream();
		sequence.putInteger(prime);
		sequence.putInteger(subprime);
		sequence.putInteger(generator);
		out.write((byte) 48, sequence);
		return out.toByteArray();
	}

	/**
	 * The format name is ignored; the DER form is always returned.
	 */
	protected byte[] engineGetEncoded(String s) throws IOException {
		return engineGetEncoded();
	}

	/**
	 * Returns a new spec on each call when the requested class is assignable to the looked-up
	 * class, and rejects any other class.
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException {
		try {
			if (Class.forName(decodeString("")).isAssignableFrom(paramSpecClass))
				return new DSAParameterSpec(prime, subprime, generator);
			else
				throw new InvalidParameterSpecException(decodeString(""));
		} catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException((new StringBuffer(String.valueOf(decodeString("")))).append(e.getMessage()).toString());
		}
	}

	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
		if (!(algorithmParameterSpec instanceof DSAParameterSpec))
			throw new InvalidParameterSpecException(decodeString(""));
		prime = ((DSAParameterSpec) algorithmParameterSpec).getP();
		subprime = ((DSAParameterSpec) algorithmParameterSpec).getQ();
		generator = ((DSAParameterSpec) algorithmParameterSpec).getG();
	}

	/**
	 * Requires an outer SEQUENCE, reads the INTEGERs in p, q, g order, and rejects any bytes left
	 * over, putting their count in the message.
	 */
	protected void engineInit(byte encoded[]) throws IOException {
		DerValue derValue = new DerValue(encoded);
		if (derValue.getTag() != 48)
			throw new IOException(decodeString(""));
		derValue.getData().reset();
		prime = derValue.getData().getInteger();
		subprime = derValue.getData().getInteger();
		generator = derValue.getData().getInteger();
		if (derValue.getData().available() != 0)
			throw new IOException((new StringBuffer(String.valueOf(decodeString("")))).append(derValue.getData().available()).append(decodeString("")).toString());
		else
			return;
	}

	/**
	 * The format name is ignored and the bytes are parsed as DER.
	 */
	protected void engineInit(byte encoded[], String s) throws IOException {
		engineInit(encoded);
	}

	/**
	 * Prints the three values in decimal and throws NullPointerException if the parameters were
	 * never initialized.
	 */
	protected String engineToString() {
		return (new StringBuffer(String.valueOf(decodeString("")))).append(prime.toString()).append(decodeString("")).append(subprime.toString()).append(decodeString("")).append(generator.toString()).append("\n").toString();
	}

	// Reverses the XOR obfuscation of string constants
	private static String decodeString(String s) {
		char ac[] = s.toCharArray();
		for (int i = 0, j = ac.length; i < (j > 1 ? j : 1); i++) {
			char c = ac[i];
			switch (i % 5) {
			default:
				c ^= 0x7e;
				break;

			case 0: // '\0'
				c ^= 0x42;
				break;

			case 1: // '\001'
				c ^= 0x25;
				break;

			case 2: // '\002'
				c ^= 0x61;
				break;

			case 3: // '\003'
				c ^= 0x3a;
				break;
			}
			ac[i] = c;
		}

		s = new String(ac);
		return s;
	}

}
