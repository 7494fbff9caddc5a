/*
 * Checks IBMJCE's ciphers, key generators and secret-key factories through the JCA lookups,
 * comparing output with SunJCE where both offer an algorithm and with fixed expectations
 * elsewhere. Every key is derived from the one byte pattern in KEY by key(), and roundTrip runs
 * the encrypt, decrypt and wrong-key cycle shared by the cipher tests. install must run before any
 * test, since the tests look algorithms up through the ibm field it sets.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.security.util.DerInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cipher, key generator and secret-key factory jobs through the JCA from IBMJCE, and the padding under them. */
class CiphersTest {

	/**
	 * Set by install; passing this object to getInstance sends each lookup to IBMJCE rather than
	 * to the first registered provider that has the algorithm.
	 */
	static Provider ibm;
	/**
	 * 32 ASCII bytes; key() takes the first 8, 16 or 24 of them, and the DES factory checks
	 * compare against them byte by byte.
	 */
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
	/**
	 * Used when roundTrip gets no messages: 13 and 40 bytes long, so with 8- or 16-byte blocks and
	 * PKCS5 padding they encrypt to 16 and 48 bytes.
	 */
	static final String[] MESSAGES = { "first message", "a second message, longer than two blocks" };

	@BeforeAll
	static void install() {
		Security.addProvider(new IBMJCE());
		ibm = Security.getProvider("IBMJCE");
	}

	/**
	 * Flip 0 gives the reference key, and a nonzero flip a key one byte off: key("DES", 8, 4)
	 * turns byte 3 from '3' (0x33) into 0x37.
	 */
	static SecretKeySpec key(String alg, int len, int flip) {
		byte[] k = Arrays.copyOf(KEY, len);
		k[3] ^= flip;
		return new SecretKeySpec(k, alg);
	}

	/** Encrypts and decrypts two messages with one cipher object; the wrong key does not give them back. */
	static void roundTrip(String alg, Key key, Key wrong, String... messages) throws Exception {
		// One Cipher serves every message: each init resets it, so reuse across modes and keys is
		// exercised as well.
		Cipher c = Cipher.getInstance(alg, ibm);
		for (String m : messages.length == 0 ? MESSAGES : messages) {
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] ct = c.doFinal(m.getBytes());
			// The plaintext must not appear in the clear inside the ciphertext.
			assertFalse(new String(ct).contains(m));
			c.init(Cipher.DECRYPT_MODE, key);
			assertEquals(m, new String(c.doFinal(ct)));
			// With the wrong key, decryption must give different bytes or throw
			// ArrayIndexOutOfBoundsException; any other exception fails the test.
			c.init(Cipher.DECRYPT_MODE, wrong);
			try {
				assertFalse(Arrays.equals(m.getBytes(), c.doFinal(ct)));
			} catch (ArrayIndexOutOfBoundsException hiddenMessage) {
				// the bad padding is found; its message is a hidden string
			}
		}
	}

	@Test
	void blockCiphersEncryptAndDecrypt() throws Exception {
		// AES, DES and DESede encrypt as another provider's ECB with PKCS5 padding does
		for (String[] a : new String[][] { { "AES", "16", "1" }, { "DES", "8", "4" }, { "DESede", "24", "4" } }) {
			// a[1] is the key length in bytes and a[2] the flip for the wrong key; the DES keys
			// use 4 because bit 0 of each DES key byte is parity, so flipping it would leave the
			// key unchanged.
			int len = Integer.parseInt(a[1]);
			roundTrip(a[0], key(a[0], len, 0), key(a[0], len, Integer.parseInt(a[2])));
			Cipher ours = Cipher.getInstance(a[0], ibm);
			Cipher jdk = Cipher.getInstance(a[0] + "/ECB/PKCS5Padding", "SunJCE");
			ours.init(Cipher.ENCRYPT_MODE, key(a[0], len, 0));
			jdk.init(Cipher.ENCRYPT_MODE, key(a[0], len, 0));
			// The 40-byte message spans several blocks, so the comparison covers the
			// block-by-block encryption and the final padding block.
			assertArrayEquals(jdk.doFinal(MESSAGES[1].getBytes()), ours.doFinal(MESSAGES[1].getBytes()), a[0]);
		}
		// RC2 is only round-tripped; no other provider's output is compared.
		roundTrip("RC2", key("RC2", 16, 0), key("RC2", 16, 1));
		// Mars pads nothing: whole blocks only
		roundTrip("Mars", key("Mars", 16, 0), key("Mars", 16, 1), "sixteen byte msg", "a second message of 32 bytes....");
	}

	@Test
	void rc4EncryptsAndDecrypts() throws Exception {
		// RC4 is a stream cipher, so roundTrip's messages need no block alignment.
		roundTrip("RC4", key("RC4", 16, 0), key("RC4", 16, 1));
		// the same key stream as another provider's RC4
		Cipher ours = Cipher.getInstance("RC4", ibm);
		// SunJCE registers RC4 under the name ARCFOUR, and its key spec carries the same name.
		Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
		ours.init(Cipher.ENCRYPT_MODE, key("RC4", 16, 0));
		jdk.init(Cipher.ENCRYPT_MODE, key("ARCFOUR", 16, 0));
		// Encrypting KEY's 32 bytes with both providers shows the same key stream over its first
		// 32 bytes.
		assertArrayEquals(jdk.doFinal(KEY), ours.doFinal(KEY));
	}

	@Test
	void keyGeneratorsAndFactories() throws Exception {
		KeyGenerator des = KeyGenerator.getInstance("DES", ibm);
		// The DES generator gets an explicit SecureRandom; the RC2 generator keeps its default
		// initialization.
		des.init(new java.security.SecureRandom());
		KeyGenerator rc2 = KeyGenerator.getInstance("RC2", ibm);
		for (KeyGenerator g : new KeyGenerator[] { des, rc2 }) {
			byte[] k = g.generateKey().getEncoded();
			// Both generators give 8-byte keys, and two successive keys must differ.
			assertEquals(8, k.length);
			assertFalse(Arrays.equals(k, g.generateKey().getEncoded()));
		}

		// Each of these factories must give back the spec's 16 bytes unchanged.
		for (String alg : new String[] { "AES", "Mars", "RC2", "RC4", "Seal" }) {
			SecretKey k = SecretKeyFactory.getInstance(alg, ibm).generateSecret(key(alg, 16, 0));
			assertArrayEquals(Arrays.copyOf(KEY, 16), k.getEncoded(), alg);
		}
		// the DES keys keep the spec's bytes but for the low (parity) bit
		byte[] d = SecretKeyFactory.getInstance("DES", ibm).generateSecret(new DESKeySpec(KEY)).getEncoded();
		byte[] d3 = SecretKeyFactory.getInstance("DESede", ibm).generateSecret(new DESedeKeySpec(KEY)).getEncoded();
		assertEquals(8, d.length);
		assertEquals(24, d3.length);
		// OR-ing both sides with 1 ignores the parity bit: KEY[0] is 0x30, so a key byte of 0x31
		// passes. d has only 8 bytes, so i % 8 compares them three times.
		for (int i = 0; i < d3.length; i++) {
			assertEquals(KEY[i] | 1, d3[i] | 1);
			assertEquals(KEY[i % 8] | 1, d[i % 8] | 1);
		}
		// The PBE key's encoding is the password's bytes.
		SecretKey pbe = SecretKeyFactory.getInstance("PBE", ibm).generateSecret(new PBEKeySpec("password".toCharArray()));
		assertArrayEquals("password".getBytes(), pbe.getEncoded());
		SecretKey pkcs5 = SecretKeyFactory.getInstance("PKCS5Key", ibm)
			.generateSecret(new PKCS5KeySpec("password".toCharArray(), "PBE"));
		// The PKCS5Key encoding is DER; the octet string read from it must be the password's
		// bytes.
		assertArrayEquals("password".getBytes(), new DerInputStream(pkcs5.getEncoded()).getOctetString());
	}

	/** A key spec of another type, or a key the RC2 key refuses, gives InvalidKeySpecException, not a null key. */
	@Test
	void rc2FactoryRefusesWhatItCannotMake() throws Exception {
		SecretKeyFactory rc2 = SecretKeyFactory.getInstance("RC2", ibm);
		assertThrows(InvalidKeySpecException.class, () -> rc2.generateSecret(new DESKeySpec(KEY)));
		// The RC2KeySpec carries all 32 bytes of KEY with an effective length of 32.
		assertThrows(InvalidKeySpecException.class, () -> rc2.generateSecret(new RC2KeySpec(KEY, KEY.length)));
	}

	/** The published MARS known answers (key, plaintext, ciphertext) in each key length. */
	@Test
	void marsGivesThePublishedAnswers() throws Exception {
		// Each row is the hex key, plaintext and expected ciphertext; the keys are 16, 16, 24 and
		// 32 bytes long.
		String[][] answers = {
			{ "80000000000000000000000000000000", "00000000000000000000000000000000", "b3e2ad5608ac1b6733a7cb4fdf8f9952" },
			{ "cb14a1776abbc1cdafe7243def2cea02", "f94512a9b42d034ec4792204d708a69b", "225da2cb64b73f79069f21a5e3cb8522" },
			{ "d158860838874d9500000000000000000000000000000000", "93a953a82c10411dd158860838874d95", "4fa0e5f64893131712f01408d233e9f7" },
			{ "fba167983e7aef22317ce28c02aae1a3e8e5cc3cedbea82a99dbc39ad65e7227", "1344aba4d3c44708a8a72116d4f49384", "458335d95ea42a9f4dccd41aecc2390d" } };
		// Looked up by provider name rather than through ibm; this works only once install has
		// registered IBMJCE.
		Cipher mars = Cipher.getInstance("Mars", "IBMJCE");
		for (String[] a : answers) {
			mars.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(a[0]), "Mars"));
			// formatHex gives lowercase, matching the table; the key's hex names the failing row.
			assertEquals(a[2], HexFormat.of().formatHex(mars.doFinal(HexFormat.of().parseHex(a[1]))), a[0]);
		}
		// An 18-byte key, none of the lengths above, is refused by the engine itself, outside the
		// JCA.
		assertThrows(java.security.InvalidKeyException.class,
			() -> new MarsEngine().init(new SecretKeySpec(new byte[18], "Mars")));
	}

	@Test
	void onlyTheProvidersOwnClassesAreVerified() {
		// isVerified must hold for a provider class and fail for this test class and a JDK class.
		assertTrue(IBMJCE.isVerified(AESCipher.class));
		assertFalse(IBMJCE.isVerified(CiphersTest.class));
		assertFalse(IBMJCE.isVerified(String.class));
	}
}
