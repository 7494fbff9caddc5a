package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A key entry of a RACF key ring, as RACFInputStream writes it into a JCEKS stream: the key as KeyProtector protects it, and its chain. */
class HWKeyEntry
{
	/**
	 * The reader sets these fields; until then they are null or 0.
	 */
	String alias;
	Date date;
	byte[] encToken;
	X509Certificate[] chain;
	int keyType;
}
