/*
 * Checks IBMJCE's RSA, DSA and DH key factories, its DH key pair generation and key agreement, and
 * its AlgorithmParameters encodings. Most tests take keys or parameters from a JDK provider,
 * rebuild them through IBMJCE, and require byte-equal encodings or equal values. jdkPair makes the
 * JDK reference keys at 1024 bits, and jdkSignatureChecks shows that a rebuilt key still signs and
 * verifies. install runs once before the tests and sets ibm, which every IBMJCE lookup passes
 * explicitly.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The RSA, DSA and DH key jobs and the parameter classes, through the JCA from IBMJCE. */
class KeysAndParametersTest {

	/**
	 * Set by install; passing this object to getInstance sends each lookup to IBMJCE.
	 */
	static Provider ibm;

	@BeforeAll
	static void install() {
		Security.addProvider(new IBMJCE());
		ibm = Security.getProvider("IBMJCE");
	}

	/**
	 * Always 1024 bits. For DH, the SunJCE key also carries the p and g that the DH tests reuse.
	 */
	static KeyPair jdkPair(String alg, String provider) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * No provider is named, so the JCA picks the first installed one that accepts these keys; the
	 * result is true only when the signature over "message" verifies with checker.
	 */
	static boolean jdkSignatureChecks(String alg, PrivateKey signer, PublicKey checker) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initSign(signer);
		s.update("message".getBytes());
		byte[] sig = s.sign();
		s.initVerify(checker);
		s.update("message".getBytes());
		return s.verify(sig);
	}

	@Test
	void rsaKeyFactoryBuildsKeysFromSpecsAndEncodings() throws Exception {
		// SunRsaSign gives a CRT private key, so the modulus, both exponents and the CRT
		// coefficient are at hand.
		KeyPair jdk = jdkPair("RSA", "SunRsaSign");
		java.security.interfaces.RSAPrivateCrtKey crt = (java.security.interfaces.RSAPrivateCrtKey) jdk.getPrivate();
		KeyFactory kf = KeyFactory.getInstance("RSA", ibm);

		// A public key built from modulus and exponent must encode exactly like the JDK's X.509
		// form.
		PublicKey pub = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
		assertArrayEquals(jdk.getPublic().getEncoded(), pub.getEncoded());
		assertEquals("RSA", pub.getAlgorithm());
		assertEquals("X.509", pub.getFormat());
		// Decoding the JDK's X.509 bytes must recover the modulus.
		PublicKey decoded = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
		assertEquals(crt.getModulus(), ((java.security.interfaces.RSAPublicKey) decoded).getModulus());

		// Decoding PKCS#8 must keep the CRT form, the encoding and the coefficient.
		PrivateKey fromPkcs8 = kf.generatePrivate(new PKCS8EncodedKeySpec(crt.getEncoded()));
		assertTrue(fromPkcs8 instanceof java.security.interfaces.RSAPrivateCrtKey);
		assertArrayEquals(crt.getEncoded(), fromPkcs8.getEncoded());
		assertEquals(crt.getCrtCoefficient(), ((java.security.interfaces.RSAPrivateCrtKey) fromPkcs8).getCrtCoefficient());
		// The private key from PKCS#8 must sign so that the public key built from the spec
		// verifies.
		assertTrue(jdkSignatureChecks("SHA256withRSA", fromPkcs8, pub));

		// A key built from only the modulus and private exponent has no CRT parts, yet must still
		// be PKCS#8 and sign for the JDK's public key.
		PrivateKey plain = kf.generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
		assertEquals("PKCS#8", plain.getFormat());
		assertEquals(crt.getPrivateExponent(), ((java.security.interfaces.RSAPrivateKey) plain).getPrivateExponent());
		assertTrue(jdkSignatureChecks("SHA256withRSA", plain, jdk.getPublic()));
	}

	@Test
	void dsaKeyFactoryBuildsKeysFromSpecsAndEncodings() throws Exception {
		KeyPair jdk = jdkPair("DSA", "SUN");
		java.security.interfaces.DSAPublicKey y = (java.security.interfaces.DSAPublicKey) jdk.getPublic();
		java.security.interfaces.DSAPrivateKey x = (java.security.interfaces.DSAPrivateKey) jdk.getPrivate();
		DSAParams pqg = y.getParams();
		KeyFactory kf = KeyFactory.getInstance("DSA", ibm);

		// Keys built from y or x with p, q and g must encode exactly as SUN's do.
		PublicKey pub = kf.generatePublic(new DSAPublicKeySpec(y.getY(), pqg.getP(), pqg.getQ(), pqg.getG()));
		PrivateKey priv = kf.generatePrivate(new DSAPrivateKeySpec(x.getX(), pqg.getP(), pqg.getQ(), pqg.getG()));
		assertArrayEquals(y.getEncoded(), pub.getEncoded());
		assertArrayEquals(x.getEncoded(), priv.getEncoded());
		// Keys from the specs must work together in a signature.
		assertTrue(jdkSignatureChecks("SHA1withDSA", priv, pub));

		// Decoding X.509 and PKCS#8 must restore both the key values and the domain parameters.
		DSAParams decoded = ((java.security.interfaces.DSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(y.getEncoded()))).getParams();
		assertEquals(pqg.getQ(), decoded.getQ());
		java.security.interfaces.DSAPrivateKey x2 = (java.security.interfaces.DSAPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(x.getEncoded()));
		assertEquals(x.getX(), x2.getX());
		assertEquals(pqg.getG(), x2.getParams().getG());
		// A null y or x must be refused with InvalidKeySpecException.
		assertThrows(java.security.spec.InvalidKeySpecException.class, () -> kf.generatePublic(new DSAPublicKeySpec(null, pqg.getP(), pqg.getQ(), pqg.getG())));
		assertThrows(java.security.spec.InvalidKeySpecException.class, () -> kf.generatePrivate(new DSAPrivateKeySpec(null, pqg.getP(), pqg.getQ(), pqg.getG())));
	}

	@Test
	void dhKeyPairFromParametersAndKeyFactory() throws Exception {
		// The group comes from a SunJCE key, so no DH parameters have to be generated.
		DHParameterSpec pg = ((DHPublicKey) jdkPair("DH", "SunJCE").getPublic()).getParams();
		KeyPairGenerator g = KeyPairGenerator.getInstance("DH", ibm);
		// The third argument, 160, asks for a 160-bit private value.
		g.initialize(new DHParameterSpec(pg.getP(), pg.getG(), 160), new SecureRandom());
		KeyPair pair = g.generateKeyPair();
		DHPublicKey y = (DHPublicKey) pair.getPublic();
		DHPrivateKey x = (DHPrivateKey) pair.getPrivate();
		// y must equal g^x mod p, so the two halves of the pair belong together, and the private
		// key must keep l = 160.
		assertEquals(pg.getG().modPow(x.getX(), pg.getP()), y.getY());
		assertEquals(160, x.getParams().getL());

		// the JDK reads the private key's PKCS #8 form, and the factory reads the JDK's encodings back
		KeyFactory jdkKf = KeyFactory.getInstance("DH", "SunJCE");
		assertEquals(x.getX(), ((DHPrivateKey) jdkKf.generatePrivate(new PKCS8EncodedKeySpec(x.getEncoded()))).getX());
		KeyFactory kf = KeyFactory.getInstance("DH", ibm);
		// SunJCE builds a key from our y, so the X.509 bytes the factory decodes are the JDK's
		// encoding.
		PublicKey jdkY = jdkKf.generatePublic(new DHPublicKeySpec(y.getY(), pg.getP(), pg.getG()));
		assertEquals(y.getY(), ((DHPublicKey) kf.generatePublic(new X509EncodedKeySpec(jdkY.getEncoded()))).getY());
		// A private key from the spec, encoded as PKCS#8 and decoded again, must keep p.
		PrivateKey fromSpec = kf.generatePrivate(new DHPrivateKeySpec(x.getX(), pg.getP(), pg.getG()));
		assertEquals(pg.getP(), ((DHPrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(fromSpec.getEncoded()))).getParams().getP());
	}

	@Test
	void dhKeyPairGeneratorDropsItsParametersForANewKeySize() throws Exception {
		DHParameterSpec pg = ((DHPublicKey) jdkPair("DH", "SunJCE").getPublic()).getParams();
		KeyPairGenerator g = KeyPairGenerator.getInstance("DH", ibm);
		// The first initialize gives a full group, and generation with it succeeds.
		g.initialize(new DHParameterSpec(pg.getP(), pg.getG()), new SecureRandom());
		g.generateKeyPair();
		// A bare key size replaces the group given above.
		g.initialize(512, new SecureRandom());
		// a 512-bit key needs new parameters, whose generation stops on a hidden string; the 1024-bit prime is not used again
		Throwable stop = assertThrows(Throwable.class, g::generateKeyPair);
		assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getClassName().endsWith(".DHParameterGenerator")), stop.toString());
	}

	@Test
	void dhKeyAgreementGivesBothPartiesTheJdksSecret() throws Exception {
		KeyPair jdk = jdkPair("DH", "SunJCE");
		DHParameterSpec pg = ((DHPublicKey) jdk.getPublic()).getParams();
		KeyPairGenerator g = KeyPairGenerator.getInstance("DH", ibm);
		// Both IBMJCE pairs use the JDK key's group, so all three keys share p and g.
		g.initialize(pg, new SecureRandom());
		KeyPair a = g.generateKeyPair();
		KeyPair b = g.generateKeyPair();

		KeyAgreement ka = KeyAgreement.getInstance("DH", ibm);
		// A with b's public key and b with a's public key must reach the same secret; one
		// KeyAgreement object is re-initialized for each side.
		ka.init(a.getPrivate());
		ka.doPhase(b.getPublic(), true);
		byte[] secret = ka.generateSecret();
		ka.init(b.getPrivate());
		ka.doPhase(a.getPublic(), true);
		assertArrayEquals(secret, ka.generateSecret());

		// with the JDK as the other party
		ka.init(a.getPrivate());
		// Party a now agrees with the JDK key's public half.
		ka.doPhase(jdk.getPublic(), true);
		KeyAgreement jdkKa = KeyAgreement.getInstance("DH", "SunJCE");
		jdkKa.init(jdk.getPrivate());
		// a's public key is rebuilt by SunJCE from y, p and g, so the JDK agreement gets a key of
		// its own type.
		jdkKa.doPhase(KeyFactory.getInstance("DH", "SunJCE").generatePublic(
			new DHPublicKeySpec(((DHPublicKey) a.getPublic()).getY(), pg.getP(), pg.getG())), true);
		// the JDK pads the secret to the length of p, the provider drops leading zeros
		assertEquals(new BigInteger(1, jdkKa.generateSecret()), new BigInteger(1, ka.generateSecret()));
	}

	@Test
	void parametersEncodeAndDecodeAsTheJdkDoes() throws Exception {
		// The IV is random each run, so the check compares against the JDK's output rather than
		// fixed bytes.
		byte[] iv16 = new byte[16];
		new SecureRandom().nextBytes(iv16);
		// 8-byte IVs for the ciphers with 64-bit blocks, taken from the first 8 bytes of iv16.
		byte[] iv8 = java.util.Arrays.copyOf(iv16, 8);
		DSAParams pqg = ((java.security.interfaces.DSAPublicKey) jdkPair("DSA", "SUN").getPublic()).getParams();
		// Each row holds an algorithm name and a spec: RC2 with 40 effective key bits, and PBE
		// with salt iv8 and 1000 iterations.
		Object[][] cases = {
			{ "AES", new IvParameterSpec(iv16) },
			{ "Blowfish", new IvParameterSpec(iv8) },
			{ "DES", new IvParameterSpec(iv8) },
			{ "DESede", new IvParameterSpec(iv8) },
			{ "RC2", new RC2ParameterSpec(40, iv8) },
			{ "PBE", new PBEParameterSpec(iv8, 1000) },
			{ "DSA", new DSAParameterSpec(pqg.getP(), pqg.getQ(), pqg.getG()) },
			{ "Mars", new IvParameterSpec(iv16) },
		};
		for (Object[] c : cases) {
			String name = (String) c[0];
			AlgorithmParameters ours = AlgorithmParameters.getInstance(name, ibm);
			ours.init((AlgorithmParameterSpec) c[1]);
			byte[] encoded = ours.getEncoded();
			if (name.equals("Mars")) {
				// no JDK provider has MARS: its IV stands as a DER OCTET STRING
				byte[] expected = new byte[18];
				// Tag 4 (OCTET STRING), length 16, then the 16 IV bytes: 18 bytes in all.
				expected[0] = 4;
				expected[1] = 16;
				System.arraycopy(iv16, 0, expected, 2, 16);
				assertArrayEquals(expected, encoded, name);
			} else {
				// DSA parameters come from SUN; all others come from SunJCE.
				AlgorithmParameters jdk = AlgorithmParameters.getInstance(name, name.equals("DSA") ? "SUN" : "SunJCE");
				jdk.init((AlgorithmParameterSpec) c[1]);
				assertArrayEquals(jdk.getEncoded(), encoded, name);
			}
			// Decoding our own encoding and encoding again must give the same bytes.
			AlgorithmParameters decoded = AlgorithmParameters.getInstance(name, ibm);
			decoded.init(encoded);
			assertArrayEquals(encoded, decoded.getEncoded(), name);
		}
	}
}
