/*
 * Maps each service type and algorithm to a class of this package, and offers a check of where the
 * provider's classes were loaded from. The constructor reads SERVICES as name and class pairs and
 * adds the TripleDES aliases. initialize records the code source location of this class, and
 * isVerified compares another class's location against it. The many static check methods are other
 * names for these two: those without a parameter run initialize, and those taking a Class return
 * isVerified.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers each service class of this package under its
 * algorithm, and holds the checks that the service classes run on
 * construction (provider initialised, class verified as the provider's own).
 */
public final class IBMJCE extends Provider
{
	/**
	 * This prefix turns a short class name such as AESCipher into
	 * com.ibm.crypto.provider.AESCipher.
	 */
	private static final String P = "com.ibm.crypto.provider.";

	// type.algorithm, class (in this package)
	private static final String[] SERVICES = {
		"Cipher.AES", "AESCipher",
		"Cipher.DES", "DESCipher",
		"Cipher.DESede", "DESedeCipher",
		"Cipher.Mars", "Mars",
		"Cipher.Seal", "Seal",
		"Cipher.RC2", "RC2",
		"Cipher.RC4", "RC4",
		"Cipher.PBEWithMD2AndDES", "PBEWithMD2AndDESCipher",
		"Cipher.PBEWithMD5AndDES", "PBEWithMD5AndDESCipher",
		"Cipher.PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher",
		"Cipher.PBEWithMD2AndRC2", "PBEWithMD2AndRC2",
		"Cipher.PBEWithSHA1AndRC2", "PBEWithSHA1AndRC2",
		"Cipher.PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher",
		"Cipher.PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher",
		"Cipher.PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2",
		"Cipher.PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd128BitRC2",
		"Cipher.PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4",
		"Cipher.PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4",
		"Cipher.PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher",
		"Cipher.PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher",
		"KeyGenerator.AES", "AESKeyGenerator",
		"KeyGenerator.DES", "DESKeyGenerator",
		"KeyGenerator.DESede", "DESedeKeyGenerator",
		"KeyGenerator.Mars", "MarsKeyGenerator",
		"KeyGenerator.Seal", "SealKeyGenerator",
		"KeyGenerator.RC2", "RC2KeyGenerator",
		"KeyGenerator.RC4", "RC4KeyGenerator",
		"KeyGenerator.HmacMD2", "HmacMD2KeyGenerator",
		"KeyGenerator.HmacMD5", "HmacMD5KeyGenerator",
		"SecretKeyFactory.AES", "AESKeyFactory",
		"SecretKeyFactory.DES", "DESKeyFactory",
		"SecretKeyFactory.DESede", "DESedeKeyFactory",
		"SecretKeyFactory.Mars", "MarsSecretKeyFactory",
		"SecretKeyFactory.Seal", "SealSecretKeyFactory",
		"SecretKeyFactory.RC2", "RC2SecretKeyFactory",
		"SecretKeyFactory.RC4", "RC4SecretKeyFactory",
		"SecretKeyFactory.PBE", "PBEKeyFactory",
		"SecretKeyFactory.PKCS5Key", "PKCS5KeyFactory",
		"SecretKeyFactory.PKCS5DerivedKey", "PKCS5DerivedKeyFactory",
		"Mac.HmacMD2", "HmacMD2",
		"KeyPairGenerator.RSA", "RSAKeyPairGenerator",
		"KeyPairGenerator.DSA", "DSAKeyPairGenerator",
		"KeyPairGenerator.DH", "DHKeyPairGenerator",
		"KeyFactory.RSA", "RSAKeyFactory",
		"KeyFactory.DSA", "DSAKeyFactory",
		"KeyFactory.DH", "DHKeyFactory",
		"KeyAgreement.DH", "DHKeyAgreement",
		"AlgorithmParameterGenerator.DH", "DHParameterGenerator",
		"AlgorithmParameterGenerator.DSA", "DSAParameterGenerator",
		"Signature.MD2withRSA", "MD2withRSA",
		"Signature.MD5withRSA", "MD5withRSA",
		"Signature.SHA1withRSA", "SHA1withRSA",
		"AlgorithmParameters.AES", "AESParameters",
		"AlgorithmParameters.Blowfish", "BlowfishParameters",
		"AlgorithmParameters.DES", "DESParameters",
		"AlgorithmParameters.DESede", "DESedeParameters",
		"AlgorithmParameters.DSA", "DSAParameters",
		"AlgorithmParameters.Mars", "MarsParameters",
		"AlgorithmParameters.RC2", "RC2Parameters",
		"AlgorithmParameters.PBE", "PBEParameters",
		"AlgorithmParameters.PBM", "PBMParameters",
		"KeyStore.PKCS12", "PKCS12KeyStore",
		"KeyStore.JCERACFKS", "JceRACFKeyStore",
		"CertificateFactory.X.509", "X509Factory",
		"SecureRandom.MD5PRNG", "SecureRandom",
	};

	// the code source of the provider's own classes, set by initialize()
	private static URL ownSource;

	public IBMJCE()
	{
		super("IBMJCE", 1.0, "JCE provider: ciphers, keys, signatures, key agreement, MACs, parameters, SecureRandom");
		// Even entries are keys and the odd entry after each is its class: SERVICES[0] and
		// SERVICES[1] map Cipher.AES to com.ibm.crypto.provider.AESCipher.
		for (int i = 0; i < SERVICES.length; i += 2)
			put(SERVICES[i], P + SERVICES[i + 1]);
		// The Alg.Alias entries let TripleDES be requested as a cipher, key generator or secret
		// key factory, and each resolves to its DESede entry.
		put("Alg.Alias.Cipher.TripleDES", "DESede");
		put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
		put("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");
	}

	/**
	 * Initialises the provider once: its own classes must come from a known
	 * code source, against which isVerified checks the service classes.
	 */
	public static synchronized void initialize()
	{
		// The method is synchronized and returns once ownSource is set, so the lookup runs only
		// until it first succeeds; a failure leaves ownSource null, and the next call tries again.
		if (ownSource != null)
			return;
		CodeSource cs = IBMJCE.class.getProtectionDomain().getCodeSource();
		// A missing code source or location ends in SecurityException, which every check method
		// passes on to its caller.
		if (cs == null || cs.getLocation() == null)
			throw new SecurityException("provider code source unknown");
		// Only a known location is stored, so a non-null ownSource means initialisation succeeded.
		ownSource = cs.getLocation();
	}

	/** True when the class comes from the provider's own code source. */
	public static boolean isVerified(Class c)
	{
		// Calling initialize here lets isVerified be used before any explicit initialisation.
		initialize();
		CodeSource cs = c.getProtectionDomain().getCodeSource();
		// A class with no code source is never verified; otherwise URL.equals compares the two
		// locations.
		return cs != null && ownSource.equals(cs.getLocation());
	}

	// the names under which the service classes call the two checks
	static void c() { initialize(); }
	/**
	 * Each of these runs initialize and nothing more.
	 */
	static void checkInitialized() { initialize(); }
	static void checkProvider() { initialize(); }
	static void checkSelfIntegrity() { initialize(); }
	static void ensureInitialized() { initialize(); }
	static void ensureVerified() { initialize(); }
	static void verifyProvider() { initialize(); }
	/**
	 * Each of these returns isVerified for the given class.
	 */
	static boolean checkProvider(Class c) { return isVerified(c); }
	static boolean isAllowed(Class c) { return isVerified(c); }
	static boolean isAuthorized(Class c) { return isVerified(c); }
	static boolean isClassVerified(Class c) { return isVerified(c); }
	static boolean isProviderClass(Class c) { return isVerified(c); }
	static boolean isTrusted(Class c) { return isVerified(c); }
	static boolean isTrustedClass(Class c) { return isVerified(c); }
	static boolean isVerifiedClass(Class c) { return isVerified(c); }
}
