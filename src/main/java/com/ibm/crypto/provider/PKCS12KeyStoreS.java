/*
 * Implements a Java KeyStore service over an in-memory table of four entry kinds (named key,
 * unnamed key, named certificate, unnamed certificate), keyed by lowercased alias. engineLoad
 * checks a PKCS#12 PFX's MAC, makes one entry per friendly name, and then adds the keys and
 * certificates no name covered under aliases built from certificate fields. Each private key is
 * held re-protected by KeyProtector under the load password; engineGetKey recovers it and
 * engineStore recovers every key to write a new PFX. buildChain pairs a key with its certificate
 * by a sign-and-verify trial and then follows issuer names.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.security.x509.X509CertImpl;

public class PKCS12KeyStoreS extends KeyStoreSpi{

	/**
	 * Fixed at the epoch and shared by every instance; engineGetCreationDate hands out this same
	 * Date object for every alias, present or not.
	 */
	private static Date epochDate = new Date(0L);
	/**
	 * Every insert and lookup lowercases the alias, so aliases are case-insensitive and are
	 * stored, and enumerated, in lower case.
	 */
	private Hashtable entries = new Hashtable(); // holds all objects currently in the KeyStore
	/**
	 * Fixed message that buildChain signs with a private key and verifies with each certificate's
	 * public key; its content only has to be the same on both sides.
	 */
	private final static byte[] challenge = decryptString("").getBytes(); 

	/**
	 * Set only in engineLoad; while non-null, the certificate getters re-generate returned
	 * certificates through it.
	 */
	private CertificateFactory certFactory = null;

	/**
	 * Both arrays must be non-null; engineLoad uses this to match keys and certificates by their
	 * encodings.
	 */
	private boolean arraysEqual( byte[] a, byte[] b)
	{
		if (a.length != b.length)
			return false;		

		for (int i=0; i < a.length;i++)
		{
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	
	/**
	 * The enumeration walks the live table without taking the lock that the writers hold.
	 */
	public Enumeration engineAliases()
	{
		return entries.keys();
	}

	/**
	 * A null alias throws NullPointerException from toLowerCase, as in every method here that
	 * takes an alias.
	 */
	public boolean engineContainsAlias(String alias)
	{
		return entries.containsKey(alias.toLowerCase()); 
	}


	/**
	 * Removing an alias that is not present changes nothing.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		synchronized(entries)
		{
			entries.remove(alias.toLowerCase());
		}
	}


	/**
	 * Certificate entries give their own certificate and key entries give chain[0], which
	 * buildChain fills with the key's own certificate; a key entry with no chain yields null.
	 */
	public Certificate engineGetCertificate(String alias)
	{
		Certificate result = null;
		Object value = entries.get(alias.toLowerCase());

		if (value == null) 
			return null;

		if (value instanceof FriendlyCertEntry)
		{
			result = ((FriendlyCertEntry)value).cert;
		}
		else if (value instanceof CertEntry)
		{
			result = ((CertEntry)value).cert;
		} 
		else if ((value instanceof FriendlyKeyEntry) && (((FriendlyKeyEntry)value).chain != null) )
		{
		    result = ((FriendlyKeyEntry)value).chain[0];
		}
		else if ((value instanceof KeyEntry) && (((KeyEntry)value).chain != null))
		{
		    result = ((KeyEntry)value).chain[0];

		}
		// Round-trips the certificate's encoding through certFactory unless it is already an
		// X509CertImpl; on any failure the stored certificate is returned as it is.
		if ((result != null) && (certFactory != null) && !(result instanceof X509CertImpl))
		{
			Certificate tempCert = result; 
			try
			{
				byte[] temp = result.getEncoded();
				ByteArrayInputStream is = new ByteArrayInputStream(temp);
				result = certFactory.generateCertificate(is);
			}
			catch(Exception e)
			{
				result = tempCert;
			}
		}	
		return result;
	
	}

	/**
	 * Scans in Hashtable order and returns the first alias whose certificate, or chain head, is
	 * equal to cert, so with duplicates the alias found is not fixed; key entries without a chain
	 * are skipped.
	 */
	public String engineGetCertificateAlias(Certificate cert)
	{
		String result = null;
		Enumeration e = entries.keys();

		while( e.hasMoreElements()) {
			String a = (String)e.nextElement();
			Object o = entries.get(a);
			Certificate c;
			if (o instanceof FriendlyCertEntry)
			{
				c = ((FriendlyCertEntry)o).cert;
			}
			else if (o instanceof CertEntry)
			{
				c = ((CertEntry)o).cert;
			} 
			else if ((o instanceof FriendlyKeyEntry) && (((FriendlyKeyEntry)o).chain != null) )
			{
			    c = ((FriendlyKeyEntry)o).chain[0];
			}
			else if ((o instanceof KeyEntry) && (((KeyEntry)o).chain != null))
			{
			    c = ((KeyEntry)o).chain[0];

			} else {
				continue;
			}
			// Certificate.equals compares encoded forms, so a re-parsed copy of a stored
			// certificate still matches.
			if (c.equals(cert)) {
				result = a;
				break;
			}
		}
		return result;
	}


	/**
	 * Only key entries carry chains; certificate entries, chainless keys and unknown aliases give
	 * null.
	 */
	public Certificate[] engineGetCertificateChain(String alias)
	{
		Certificate[] result = null;
		Object value = entries.get(alias.toLowerCase());

		if(value == null)
		    return null;
		else if( (value instanceof FriendlyKeyEntry) && (((FriendlyKeyEntry)value).chain != null))
		{
			// The clone is shallow: the caller can change the returned array without touching the
			// stored one, but the certificates are shared.
			result = (Certificate[])((FriendlyKeyEntry)value).chain.clone();
		}				
		else if ((value instanceof KeyEntry) && (((KeyEntry)value).chain != null))
		{
			result = (Certificate[])((KeyEntry)value).chain.clone();
		}				
		// Conversion runs only when the first element is not an X509CertImpl; null elements are
		// skipped and an element that fails to convert keeps its original.
		if ((result != null) && (certFactory != null) && (result[0] != null) && !(result[0] instanceof X509CertImpl))
		{
			for (int i = 0; i < result.length; i++)
			{
				if (result[i] != null)
				{
					Certificate temp = result[i];
					try
					{
						byte[] temp2 = result[i].getEncoded();
						ByteArrayInputStream is = new ByteArrayInputStream(temp2);
						result[i] = certFactory.generateCertificate(is);
					}
					catch(Exception e)
					{
						result[i] = temp;
					}
					
				}
			}	
		}	
		return result; 
	}


	public Date engineGetCreationDate(String alias)
	{
		return epochDate;  // entries keep no creation date
	}

	/**
	 * Returns null for an unknown alias or a certificate entry; for a key entry the stored bytes
	 * are an EncryptedPrivateKeyInfo encoding made by KeyProtector.protect at load or set time,
	 * and the given password is used to recover it.
	 */
	public Key engineGetKey(
	    final String alias,
	    final char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Key result = null;
		Object value = entries.get(alias.toLowerCase());

		if (value == null)
			return null;


		if ((value instanceof  FriendlyCertEntry) ||
		    (value instanceof CertEntry))
			return null; // this is a cert entry, can't get a key for it.

		KeyProtector kp = new KeyProtector(password);
		EncryptedPrivateKeyInfo epki;


		if (value instanceof FriendlyKeyEntry)
		{
			byte[] temp = (byte[])((FriendlyKeyEntry)value).protectedKey;

			// A stored encoding that does not parse is reported as UnrecoverableKeyException
			// rather than IOException.
			try {
				epki = new EncryptedPrivateKeyInfo(temp);
			} catch (IOException ioe)
			{                               
				throw new UnrecoverableKeyException(decryptString(""));
			}
			result = kp.recover(epki);
		} else if (value instanceof KeyEntry) 
		{
			byte[] temp = (byte[])((KeyEntry)value).protectedKey;

			try {
				epki = new EncryptedPrivateKeyInfo(temp);
			} catch (IOException ioe)
			{                               
				throw new UnrecoverableKeyException(decryptString(""));
			}
			result = kp.recover(epki);
		}
		return result;
	}


	public boolean engineIsCertificateEntry(String alias)
	{
		boolean result = false;
		Object value = entries.get(alias.toLowerCase());

		if ((value != null) &&
		   ((value instanceof FriendlyCertEntry) ||
		    (value instanceof CertEntry)))
		    result = true;

		return result;
	}
	
	public boolean engineIsKeyEntry(String alias)
	{
		boolean result = false;
		Object value = entries.get(alias.toLowerCase());

		if ((value != null) &&
		   ((value instanceof FriendlyKeyEntry) ||
		    (value instanceof KeyEntry)))
		    result = true;

		return result;
	}

	/**
	 * Merges into the existing table rather than clearing it, so a second load adds to or
	 * overwrites aliases. Order: certificate-factory choice, MAC check, friendly-name pass, then
	 * unnamed plain keys, unnamed shrouded keys and finally certificates left over.
	 */
	public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException
	{
        try {
			// Compares a system property lexically with a fixed string and fetches the factory
			// only when the property sorts lower; a missing provider or a SecurityException leaves
			// the factory null.
			if (System.getProperty(decryptString("")).compareTo(decryptString("")) < 0) {
                try
                {
                    certFactory =
                       CertificateFactory.getInstance(decryptString(""), decryptString(""));
                }
                catch (NoSuchProviderException nspe)
                {
                    certFactory = null;
                }
            }
        }
        catch(SecurityException se)
	{
		certFactory = null;
	}

		synchronized(entries)
		{
			// A null stream or password returns before any parsing, leaving the table as it was.
			if (stream == null || password == null)
	    			return;
	
			// The whole stream is read into memory before the PFX is parsed.
			byte[] pfxBytes = stream.readAllBytes();
	
			PFX pfx = new com.ibm.security.pkcs12.PFX(pfxBytes);
	
	      		// The MAC is checked before any content is read, so a wrong password throws here
	      		// and the table is untouched.
	      		if (! pfx.verifyMac(password)) 
			{
				throw new IOException(decryptString(""));
	      		}

	
			String[] frNames = null;
			// If friendly names cannot be read, the error is dropped and only the unnamed passes
			// run.
			try {
				frNames = pfx.getFriendlyNames(password);
			} catch(Exception f) {frNames = null;}

			Certificate[] certsPerp;
			PrivateKeyInfo[] privKeysPerp;
			EncryptedPrivateKeyInfo[] shrouded;
			// certdup, privdup and shroudeddup gather everything found under a friendly name so
			// the later passes can skip it; dupCerts gathers the chain head of every key entry
			// made.
			java.util.Vector certdup = new java.util.Vector();
			java.util.Vector privdup = new java.util.Vector();
			java.util.Vector shroudeddup = new java.util.Vector();
			java.util.Vector dupCerts = new java.util.Vector();
			try 
			{
				// All three full lists are read up front; any failure aborts the load as an
				// IOException.
				certsPerp = pfx.getCertificates(password);
				privKeysPerp = pfx.getPrivateKeys(password);
				shrouded = pfx.getShroudedKeys(password);
			} catch(Exception se)
			{
				
				throw new IOException ( decryptString("") + se.getMessage());
			}


			if ((frNames != null))
			{
				try {
					// For each name a plain key wins over a shrouded key, which wins over
					// certificates; only the first key found under a name becomes an entry, the
					// rest are only recorded as seen.
					for (int i=0; i < frNames.length; i++) {
						PrivateKeyInfo[] privKeys;
						EncryptedPrivateKeyInfo[] privKey2;
						Certificate[] certs;

						privKeys = pfx.getPrivateKeysByFriendlyName(password, frNames[i]);
						privKey2 = pfx.getShroudedKeysByFriendlyName(password, frNames[i]);
						certs = pfx.getCertificatesByFriendlyName(password, frNames[i]);
						if (certs != null) {
							for (int z=0; z < certs.length; z++)
								certdup.add(certs[z]);
						}
						PrivateKey tmp = null;
						if (privKeys != null) {
							for (int z=0; z < privKeys.length; z++)
								privdup.add(privKeys[z]);
						}	
						if (privKey2 != null) {
							for (int z=0; z < privKey2.length; z++)
								shroudeddup.add(privKey2[z]);
						}
				
						if((privKeys != null) && (privKeys.length != 0 ) ) 
						{
							// Rebuilds the key through the provider's KeyFactory from its PKCS#8
							// encoding before it is used for signing in buildChain.
							tmp = reparseKey((PrivateKey)privKeys[0]);
							Certificate[] chain = buildChain(tmp, certsPerp);
							FriendlyKeyEntry fke = new FriendlyKeyEntry(this);
		
							// With no matching certificate the entry is still stored, chainless,
							// so engineGetCertificate returns null for it.
							if (chain != null)
							{
								fke.chain = (Certificate[])chain.clone();
								dupCerts.add(fke.chain[0]);
							}							
							fke.protectedKey = (new KeyProtector(password)).protect(privKeys[0]);
							entries.put(frNames[i].toLowerCase(), fke);

						} else if((privKey2 != null) && (privKey2.length != 0))
						{
							// The shrouded key is decrypted with the same store password used for
							// the MAC.
							PrivateKeyInfo pki = new PrivateKeyInfo(privKey2[0].decrypt(password));
							tmp = reparseKey(pki);
							Certificate[] chain = buildChain(tmp, pfx.getCertificates(password));
							FriendlyKeyEntry fke = new FriendlyKeyEntry(this);
		
							if (chain != null)
							{
								fke.chain = (Certificate[])chain.clone();
								dupCerts.add(fke.chain[0]);
							}							
							fke.protectedKey = (new KeyProtector(password)).protect(tmp);
							entries.put(frNames[i].toLowerCase(), fke);
				
						} else if ((certs != null) && (certs.length != 0))
						{
							// A name with only certificates stores the last certificate listed
							// under it.
							FriendlyCertEntry fce = new FriendlyCertEntry(this);
							fce.cert = certs[ certs.length - 1]; 
							entries.put(frNames[i].toLowerCase(), fce);
						}
					}			
				} catch (Exception e) {throw new IOException (decryptString("") + e.getMessage()); }
			}

			// With no plain key seen under any name every key gets an entry; with some seen, only
			// the keys whose encoding is not among them do; with as many seen as exist, none. Keys
			// without a matching certificate are dropped.
			if ((privKeysPerp != null) && (privKeysPerp.length != 0))
			{
				if (privdup.size() == 0)
				{
					for (int y=0; y < privKeysPerp.length; y++)
					{
						try {
							Certificate[] chain = buildChain( reparseKey(privKeysPerp[y]) , certsPerp);
							KeyEntry ke = new KeyEntry(this);
		
							if (chain != null)
							{
								ke.chain = (Certificate[])chain.clone();
								dupCerts.add(ke.chain[0]);
								ke.protectedKey = (new KeyProtector(password)).protect(privKeysPerp[y]);
								// The alias joins serial number, subject DN and issuer DN,
								// lowercased; serial 4660, subject "CN=A", issuer "CN=B" gives
								// "4660cn=acn=b".
								String alias = ((X509Certificate)ke.chain[0]).getSerialNumber().toString() + ((X509Certificate)ke.chain[0]).getSubjectDN().toString() + ((X509Certificate)ke.chain[0]).getIssuerDN().toString();
								entries.put(alias.toLowerCase(), ke);
							}		
						} catch (Exception e) { throw new IOException ( e.getMessage());}
					}
				} else if (privdup.size() < privKeysPerp.length)
				{  
					 java.util.Vector neededPrivateKeys = new java.util.Vector();
					 for(int y=0; y < privKeysPerp.length; y++)
					 {
						 neededPrivateKeys.add(privKeysPerp[y]); 
					 } 
					 for(java.util.Enumeration e = privdup.elements(); e.hasMoreElements();)
					 {
						PrivateKey currentKey = (PrivateKey)e.nextElement();
	
						 for(int x=0; x < neededPrivateKeys.size(); x++)
						 {
							 // Setting x to the size ends the inner loop, so each named key
							 // removes at most one equal copy from the list.
							 if (arraysEqual(currentKey.getEncoded(), ((PrivateKey)neededPrivateKeys.elementAt(x)).getEncoded()))
							 {
								 neededPrivateKeys.remove(x);
								 x = neededPrivateKeys.size();
							 }
						 }
					 }
	
					 if (neededPrivateKeys.size() != 0)
					 {
						 for (int y=0; y < neededPrivateKeys.size(); y++)
						 {
							 // Unlike the branch above, a failure here skips the key instead of
							 // aborting the load.
							 try {
								 PrivateKey needed = reparseKey(((PrivateKey)neededPrivateKeys.elementAt(y)));
								 Certificate[] chain = buildChain( needed , certsPerp);
								 KeyEntry ke = new KeyEntry(this);
			
								 if (chain != null)
								 {
								 	ke.chain = (Certificate[])chain.clone();
									dupCerts.add(ke.chain[0]);
									ke.protectedKey = (new KeyProtector(password)).protect(needed);
									String alias = ((X509Certificate)ke.chain[0]).getSerialNumber().toString() + ((X509Certificate)ke.chain[0]).getSubjectDN().toString() + ((X509Certificate)ke.chain[0]).getIssuerDN().toString();
									entries.put(alias.toLowerCase(), ke);
								 }		
							} catch (Exception e) {}
						}
					}
				}
			}			
			// Same scheme for shrouded keys, matched on their still-encrypted encodings.
			if ((shrouded != null) && (shrouded.length != 0))
			{
				if (shroudeddup.size() == 0)
				{
					for (int y=0; y < shrouded.length; y++)
					{
						try {
							PrivateKeyInfo pki = new PrivateKeyInfo((shrouded[y]).decrypt(password));
							Certificate[] chain = buildChain( reparseKey(pki) , certsPerp);
							KeyEntry ke = new KeyEntry(this);
										
							if (chain != null)
							{
								ke.chain = (Certificate[])chain.clone();
								dupCerts.add(ke.chain[0]);
								// This branch protects the decrypted PrivateKeyInfo, while the one
								// below protects the re-parsed key.
								ke.protectedKey = (new KeyProtector(password)).protect(pki);
								String alias = ((X509Certificate)ke.chain[0]).getSerialNumber().toString() + ((X509Certificate)ke.chain[0]).getSubjectDN().toString() + ((X509Certificate)ke.chain[0]).getIssuerDN().toString();
								entries.put(alias.toLowerCase(), ke);
							}		
						} catch (Exception e) { throw new IOException ( e.getMessage());}
					}
				} else if (shroudeddup.size() < shrouded.length)
				{  
					 java.util.Vector neededShroudedKeys = new java.util.Vector();
					 for(int y=0; y < shrouded.length; y++)
					 {
						 neededShroudedKeys.add(shrouded[y]); 
					 } 
					 for(java.util.Enumeration e = shroudeddup.elements(); e.hasMoreElements();)
					 {
						EncryptedPrivateKeyInfo currentKey = (EncryptedPrivateKeyInfo)e.nextElement();
						 for(int x=0; x < neededShroudedKeys.size(); x++)
						 {
							 if (arraysEqual(currentKey.encode(), ((EncryptedPrivateKeyInfo)neededShroudedKeys.elementAt(x)).encode()))
							 {
								 neededShroudedKeys.remove(x);
								 x = neededShroudedKeys.size();
							 }
						 }
					 }
	
					 if (neededShroudedKeys.size() != 0)
					 {
						 for (int y=0; y < neededShroudedKeys.size(); y++)
						 {
							 try {
		   						 PrivateKeyInfo pki;
								 PrivateKey needed;
								 EncryptedPrivateKeyInfo epki = (EncryptedPrivateKeyInfo)neededShroudedKeys.elementAt(y);
								 pki = new PrivateKeyInfo(epki.decrypt(password));
								 needed = reparseKey(pki);
								 Certificate[] chain = buildChain(needed, certsPerp);
								 KeyEntry ke = new KeyEntry(this);
			
								 if (chain != null)
								 {
								 	ke.chain = (Certificate[])chain.clone();
									dupCerts.add(ke.chain[0]);
									ke.protectedKey = (new KeyProtector(password)).protect(needed);
									String alias = ((X509Certificate)ke.chain[0]).getSerialNumber().toString() + ((X509Certificate)ke.chain[0]).getSubjectDN().toString() + ((X509Certificate)ke.chain[0]).getIssuerDN().toString();
									entries.put(alias.toLowerCase(), ke);
								 }		
							} catch (Exception e) {}
						}
					}
				}
			}			
			// Without certificates there is nothing left to add.
			if ((certsPerp == null) || (certsPerp.length == 0))
				return;
	
			// When no certificate was named and no key entry got a chain, every certificate
			// becomes a CertEntry under the serial-subject-issuer alias.
			if ((certdup.size() == 0) && (dupCerts.size() == 0)) // nothing matched, so make some stuff up.
			{
				for (int y=0; y < certsPerp.length;y++)
				{
					try {
						CertEntry ce = new CertEntry(this);
						ce.cert = certsPerp[y];
						String alias = ((X509Certificate)ce.cert).getSerialNumber().toString() + ((X509Certificate)ce.cert).getSubjectDN().toString() + ((X509Certificate)ce.cert).getIssuerDN().toString();
						entries.put(alias.toLowerCase(), ce); 
					} catch (Exception e) {throw new IOException ( e.getMessage());}
				}
			} else if (certdup.size() < certsPerp.length)
			{
				 java.util.Vector neededCerts = new java.util.Vector();
				 for(int y=0; y < certsPerp.length; y++)
				 {
					 neededCerts.add(certsPerp[y]); 
				 } 
				 for(java.util.Enumeration e = certdup.elements(); e.hasMoreElements();)
				 {
			  		 Certificate currentCert = (Certificate)e.nextElement();
					 for(int x=0; x < neededCerts.size(); x++)
					 {
						 // A certificate counts as already used only when both its serial number
						 // and its full encoding match.
						 if ((((X509Certificate)currentCert).getSerialNumber().compareTo(((X509Certificate)neededCerts.elementAt(x)).getSerialNumber()) == 0) && arraysEqual(currentCert.getEncoded(), ((X509Certificate)neededCerts.elementAt(x)).getEncoded()))
							 neededCerts.remove(x);
					 }
				 }
	
				 // Only chain heads are removed here, so intermediate and root certificates from
				 // key chains still become their own CertEntry.
				 if (dupCerts.size() != 0)
				 {
				 	for(java.util.Enumeration e = dupCerts.elements(); e.hasMoreElements();)
				 	{
					  		 Certificate currentCert = (Certificate)e.nextElement();
							 for(int x=0; x < neededCerts.size(); x++)
							 {
							 	if ((((X509Certificate)currentCert).getSerialNumber().compareTo(((X509Certificate)neededCerts.elementAt(x)).getSerialNumber()) == 0) && arraysEqual(currentCert.getEncoded(), ((X509Certificate)neededCerts.elementAt(x)).getEncoded()))
								 	neededCerts.remove(x);
						 	}
					 }
				 }
				 if (neededCerts.size() != 0)
				 {
					 for (int y=0; y < neededCerts.size(); y++)
					 {
						 CertEntry ce = new CertEntry(this);
						 ce.cert =  (Certificate)neededCerts.elementAt(y); 
						 // This alias leaves out the subject: serial 4660 and issuer "CN=B" give
						 // "4660cn=b".
						 String alias = ((X509Certificate)ce.cert).getSerialNumber().toString() + ((X509Certificate)ce.cert).getIssuerDN().toString();
						 entries.put(alias.toLowerCase(), ce); 
					 }
				 }
			}
		}
	}

	/**
	 * A key entry under this alias is refused; a certificate entry or absent alias is replaced by
	 * a FriendlyCertEntry.
	 */
	public void engineSetCertificateEntry(String alias,Certificate cert)
	throws KeyStoreException
	{
		synchronized (entries)
		{
			Object value = entries.get(alias.toLowerCase());
			if((value instanceof FriendlyKeyEntry) || (value instanceof KeyEntry))
				throw new KeyStoreException(decryptString(""));
			FriendlyCertEntry entry = new FriendlyCertEntry(this);
			entry.cert = cert;
			entries.put(alias.toLowerCase(), entry);
		}
	}


	/**
	 * Only PrivateKey values are stored; any other key type adds nothing and throws nothing.
	 * engineStore recovers keys with the store password, so this password must match it for a
	 * later store to succeed.
	 */
	public void engineSetKeyEntry(
	    final String alias,
	    final Key key,
	    final char[] password,
	    final Certificate[] chain)
	throws KeyStoreException
	{
		synchronized(entries)
		{
			try {
				KeyProtector kp = new KeyProtector(password);
				if (key instanceof PrivateKey) {
		    			FriendlyKeyEntry entry = new FriendlyKeyEntry(this);
	
		    			entry.protectedKey = kp.protect((PrivateKey)key);
		    			// A null chain leaves the entry chainless; a non-null one is copied
		    			// shallowly.
		    			if (chain != null)
		    				entry.chain = (Certificate[])chain.clone();
						entries.put(alias.toLowerCase(), entry);
					} 
			} catch (Exception e) { throw new KeyStoreException (e.getMessage() ); }	

		}
	}

 
	public void engineSetKeyEntry(
	    final String alias,
	      byte[] key,
	    final Certificate[] chain)
	throws KeyStoreException
	{
		// Raw key bytes are always refused.
		throw new KeyStoreException(decryptString(""));
	}


	public int engineSize()
	{
		return entries.size();
	}


	/**
	 * Each item gets a local key ID from a counter starting at the current time in milliseconds.
	 * With current 1000, a key and its chain[0] both get "1000" and chain[1] gets "1001", and the
	 * next entry starts at "1003". Named entries pass their alias as friendly name; KeyEntry and
	 * CertEntry pass null, so aliases made up at load time are not written.
	 */
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		synchronized(entries)
		{
			if (password == null)
				throw new IllegalArgumentException(decryptString(""));

			java.util.Date d = new java.util.Date();
			long current = d.getTime();
	
			try {
				PFX store = new PFX();
				for (java.util.Enumeration it = entries.keys(); it.hasMoreElements(); ) 
				{
					String alias = (String)it.nextElement();
					Object o = entries.get(alias);
		
					if (o instanceof FriendlyKeyEntry) 
					{
	    					byte[] date =  String.valueOf(current++).getBytes();
						KeyProtector kp = new KeyProtector(password);
	    					byte[] temp = (byte[])((FriendlyKeyEntry)o).protectedKey;
						// Every stored key is recovered with the store password before being
						// re-added in the clear to the new PFX.
						PrivateKey wkey = (PrivateKey)kp.recover(new EncryptedPrivateKeyInfo(temp));
						store.addPrivateKey(wkey, alias, date);
						Certificate[] chain = ((FriendlyKeyEntry)o).chain;
						if (chain != null) {
							for (int i = 0; i < chain.length; i++) {
								store.addCertificate(chain[i], alias, date);
		    						date =  String.valueOf(current++).getBytes();
							}
						}
					} 
					else if (o instanceof KeyEntry) 
					{
	    					byte[] date =  String.valueOf(current++).getBytes();
						KeyProtector kp = new KeyProtector(password);
		    				byte[] temp = (byte[])((KeyEntry)o).protectedKey;
						PrivateKey wkey = (PrivateKey)kp.recover(new EncryptedPrivateKeyInfo(temp));
						store.addPrivateKey(wkey, null, date);
						Certificate[] chain = ((KeyEntry)o).chain;
						if (chain != null)
						{
							for (int i = 0; i < chain.length; i++) {
							    	store.addCertificate(chain[i], null, date);
		    						date =  String.valueOf(current++).getBytes();
							}
						}
					} else if (o instanceof FriendlyCertEntry)
					{
	    					byte[] date =  String.valueOf(current++).getBytes();
						store.addCertificate(((FriendlyCertEntry)o).cert, alias, date); 
					} else if (o instanceof CertEntry)
					{
	    					byte[] date =  String.valueOf(current++).getBytes();
						store.addCertificate(((CertEntry)o).cert, null, date); 
					}
		    		}
				// The PFX is protected with the same password and only then encoded, so a failure
				// while adding entries writes nothing to the stream.
				store.protect(decryptString(""), password);
				store.encode(stream);
			}
				catch(Exception e)
			{
				throw new IOException (decryptString("") + e.getMessage());
			}
		}
	}



	/**
	 * Returns null when no certificate's public key verifies a signature over challenge made with
	 * key; otherwise the chain starts with that certificate and follows issuer DNs through certs.
	 */
	private Certificate[] buildChain(PrivateKey key, Certificate[] certs) throws Exception {
		java.util.Vector chain = null;
		boolean issuerFound = false;
		Certificate foundCert = null;
		// find the certificate whose public key verifies a signature made with the private key
		for (int x=0; ! issuerFound && (x < certs.length); x++) {
			// The algorithm is "SHA1with" plus the key algorithm, RSA giving "SHA1withRSA", except
			// EC, which maps to "SHA1withECDSA"; getInstance errors escape the try and propagate.
			Signature sig = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA1withECDSA" : "SHA1with" + key.getAlgorithm(), decryptString(""));
			try
			{
				sig.initSign(key);
				sig.update(challenge);
				byte[] signed = sig.sign();
				sig.initVerify(certs[x].getPublicKey());
				sig.update(challenge);
				// The first certificate that verifies is taken and the loop condition stops the
				// search.
				if (sig.verify(signed))
				{
					issuerFound = true;
					foundCert = certs[x];
				}
			}
			catch( Exception e)
			{
			}
		}

		if (!issuerFound) 
			return null;

		Certificate[] fullchain;
		boolean done = false;
		tryoutside:
		{
			// a self-signed certificate is a chain on its own
			try
			{
				// Any exception means the certificate is not self-signed, and the issuer walk
				// below runs instead.
				foundCert.verify(foundCert.getPublicKey());
				fullchain = new Certificate[1];
				fullchain[0] = foundCert;
				break tryoutside; 
			}
			catch( Exception e)
		  	{
			}
			
			done = false;
			Certificate oldCert = foundCert;
			chain = new java.util.Vector();
			chain.addElement(foundCert); 
			// Chain building matches on names only; signatures between links are not checked.
			Principal newSub = ((X509Certificate)oldCert).getIssuerDN();
			for (int y=0; ! done && (y < certs.length); y++)
			{
				Principal tmp = ((X509Certificate)certs[y]).getSubjectDN();
	
				if ( tmp.equals(newSub) ) 
				{
						chain.addElement(certs[y]);
						newSub = ((X509Certificate)certs[y]).getIssuerDN(); 
	
						// A certificate whose subject equals its issuer ends the chain; a missing
						// issuer also ends it, when the scan runs out.
						if (tmp.equals(newSub) ) 
							done = true;
						// Set to -1 so the loop's increment restarts the scan at index 0 for the
						// next issuer.
						y = -1;	
				}
			}
	
			fullchain = new Certificate[chain.size()];
			for (int x=0; x < fullchain.length; x++)
				fullchain[x] = (Certificate)chain.elementAt(x);
	
			chain.removeAllElements();
		} 
		return fullchain;
	}

	/**
	 * Throws when the provider has no KeyFactory for the key's algorithm or cannot parse the
	 * encoding.
	 */
	private PrivateKey reparseKey(PrivateKey key) throws Exception
	{
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(key.getEncoded());

		KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), decryptString("")); 

		return kf.generatePrivate(spec);
	}

   /**
    * XOR is its own inverse, so passing a result back through this method returns the original
    * string; it is static so it can initialize challenge.
    */
   private static String decryptString(String str) 
   {
      char[] buf = str.toCharArray();
      int olen = buf.length;
      int i = 0;

      // each char is XORed with a five-char rolling key
      do
      {
	 	 switch(i%5) {
	    		 case 0: buf[i] =
			(char)(buf[i]^'q'); break;
	    		 case 1: buf[i] =
			(char)(buf[i]^'Y'); break;
	    		 case 2: buf[i] =
			(char)(buf[i]^'}'); break;
	    		 case 3: buf[i] =
			(char)(buf[i]^'c'); break;
	             default: buf[i] =
			(char)(buf[i]^'E'); break;
		 }
		 i++;
      } while (i < olen);
      return new String(buf);
    }

}
