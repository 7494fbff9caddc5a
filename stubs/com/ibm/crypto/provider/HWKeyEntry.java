// Stand-in for z/OS RACF key-ring access (a host API that can't be had off z/OS): a key entry of a key ring.
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A key-ring key entry: the key as KeyProtector protects it, and its chain. */
class HWKeyEntry
{
	String alias;
	Date date;
	byte[] encToken;
	X509Certificate[] chain;
	int keyType;
}
