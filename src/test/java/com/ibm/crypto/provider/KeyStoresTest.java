/*
 * Registers IBMJCE and checks its JCERACFKS key store against the standard JCEKS type. A store
 * loaded from null is empty. After loading bytes that JCEKS wrote, it reports the secret key entry
 * and gives the key back only with the right key password.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key store jobs, through the JCA from IBMJCE. */
class KeyStoresTest {

	@BeforeAll
	static void install() {
		// Added once for the whole class, so getInstance with the provider name "IBMJCE" finds the
		// provider.
		Security.addProvider(new IBMJCE());
	}

	/** JCERACFKS: load(null) gives an empty store; a JCEKS stream's secret key comes back under its password only. */
	@Test
	void racfKeyStoreReadsJceksSecretKeys() throws Exception {
		KeyStore racf = KeyStore.getInstance("JCERACFKS", "IBMJCE");
		racf.load(null, null);
		assertEquals(0, racf.size());

		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		KeyStore jceks = KeyStore.getInstance("JCEKS");
		jceks.load(null, null);
		jceks.setKeyEntry("Secret", key, "keypass".toCharArray(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		jceks.store(out, "storepass".toCharArray());

		// A null password is passed here, yet the entry is still read; only the key password
		// matters for getKey below.
		racf.load(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals(1, racf.size());
		// The entry was stored as "Secret", and here it is found as "secret" and as "SECRET", so
		// alias lookups ignore case.
		assertTrue(racf.isKeyEntry("secret"));
		assertEquals(key, racf.getKey("SECRET", "keypass".toCharArray()));
		assertThrows(UnrecoverableKeyException.class, () -> racf.getKey("secret", "wrong".toCharArray()));
	}
}
