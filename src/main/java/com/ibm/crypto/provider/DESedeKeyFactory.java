package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;

/**
 * <p>
 * This class implements a Triple DES key factory. It converts between
 * {@link DESedeKeySpec} key material and {@link DESedeKey} objects.
 * 
 * @see DESedeKey
 */
final public class DESedeKeyFactory extends SecretKeyFactorySpi {
	/**
	 * <p>
	 * Creates the factory after checking in with {@link IBMJCE}.
	 */
	public DESedeKeyFactory() {
		super();

		IBMJCE.ensureInitialized();
	}
	/**
	 * <p>
	 * Trap for classloader misses.
	 * 
	 * @param cn Class name.
	 * @return Class.
	 */
	static Class classForName(String cn) {
		try {
			return Class.forName(cn);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError (cnf.getMessage());
		}
	}
	/** 
	 * <p>
	 * Generate a <code>javax.crypto.SecretKey</code> object 
	 * from the provided key specification (key material).
	 * 
	 * @param keySpec {@link java.security.spec.KeySpec} having provided 
	 * 3DES key material.
	 * 
	 * @return Generated {@link javax.crypto.SecretKey}, or <code>null</code>
	 * if the key material is not a valid 3DES key
	 *  
	 * @exception InvalidKeySpecException If the given 
	 * {@link java.security.spec.KeySpec} is <code>null</code> or not a
	 * {@link javax.crypto.spec.DESedeKeySpec}.
	 * 
	 * @see #engineGetKeySpec(SecretKey, Class)
	 */
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		DESedeKey desKey = null;

		if ((keySpec != null) && keySpec instanceof DESedeKeySpec) {
			try {
				DESedeKeySpec desKeySpec = (DESedeKeySpec)keySpec;
				desKey = new DESedeKey(desKeySpec.getKey());
			} 
			catch (InvalidKeyException ike) {
				// do nothing
			}
		} 
		else {
			throw new InvalidKeySpecException(decodeString(""));
		}

		return(desKey);
	}
	/** 
	 * <p>
	 * Returns a specification (key material) of the given <code>key</code>
	 * object in the provided key specification.
	 * 
	 * @param key {@link javax.crypto.SecretKey} expected as 3DES (Triple DES)
	 * @param keySpecCls {@link java.security.spec.KeySpec} class of desired 
	 * specification type
	 * 
	 * @return Generated {@link java.security.spec.KeySpec}
	 * having 3DES key material (specification)
	 *  
	 * @exception InvalidKeySpecException If the given 
	 * {@link javax.crypto.SecretKey} or the requested specification
	 * class cannot be dealt with by this factory.
	 * 
	 * @see #engineGenerateSecret(KeySpec) 
	 */
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecCls) throws InvalidKeySpecException {
		try 
		{
			if ((key == null) || !(key instanceof SecretKey) || 
					!key.getAlgorithm().equalsIgnoreCase(decodeString("")) || 
					!key.getFormat().equalsIgnoreCase(decodeString("")))  
				throw new InvalidKeySpecException(decodeString(""));
			
			Class keySpecType = Class.forName(decodeString(""));
	
			if ((keySpecCls != null) && keySpecType.isAssignableFrom(
					keySpecCls))  
				return new DESedeKeySpec(key.getEncoded());
			else 
				throw new InvalidKeySpecException(decodeString(""));
		} 
	    catch (InvalidKeyException e) 
		{
			throw new InvalidKeySpecException(
				decodeString(""));
		} 
	    catch (ClassNotFoundException cnfe) 
		{
			throw new InvalidKeySpecException(
				new StringBuffer(decodeString("")).append(
					cnfe.getMessage()).toString());
		}
	}
	/** 
	 * <p>
	 * Translate <code>fromKey</code> object into a <code>javax.crypto.SecretKey</code> of this factory.
	 * 
	 * @param fromKey {@link javax.crypto.SecretKey} expected as 3DES (Triple DES)
	 *  
	 * @exception InvalidKeyException If the given <code>key</code> is
	 * <code>null</code> or cannot be dealt with (for example, the algorithm
	 * is mismatched)
	 * 
	 * @return a key object originating from the given 
	 * <code>fromKey</code>. 
	 * 
	 * @see #engineGetKeySpec(SecretKey, Class)
	 */
	protected SecretKey engineTranslateKey(SecretKey fromKey) throws InvalidKeyException {
		try {
		    if ((fromKey == null) || !fromKey.getAlgorithm().equalsIgnoreCase(decodeString("")) || !fromKey.getFormat().equalsIgnoreCase(decodeString("")))
				throw new InvalidKeyException(decodeString(""));
			
			if (fromKey instanceof DESedeKey)
		    	return(fromKey);
			else {
			    return(engineGenerateSecret((DESedeKeySpec)engineGetKeySpec(fromKey, (desedeKeySpecClass != null) ? desedeKeySpecClass : (desedeKeySpecClass = classForName(decodeString(""))))));
		    }
		} catch (InvalidKeySpecException ikse) {
		    throw new InvalidKeyException(decodeString(""));
		}
	}
	/**
	 * <p>
	 * Decodes an obfuscated string literal by XOR with a five-value key.
	 */
	private static String decodeString(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		// the first character is read before any length check
		do {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 56;
					break;
				case 2:
					mask = 75;
					break;
				case 3:
					mask = 56;
					break;
				default:
					mask = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);

		return new String(chars);
	}
	/**
	 * <b>Internal:</b><i>Cached key specification class used by
	 * {@link #engineTranslateKey(SecretKey)}.</i>
	 */
	static Class desedeKeySpecClass;
}
