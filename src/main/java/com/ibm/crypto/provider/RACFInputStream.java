/*
 * Reads a user's RACF key ring records and turns them into one in-memory keystore image that
 * callers consume as an ordinary byte stream. The constructor does all the work up front:
 * loadEntries fetches the records, getEntry turns each one into a key entry or a
 * trusted-certificate entry, and PKIX path building then extends each key entry's chain using the
 * ring's own certificates. The entries are then written as a header and tagged records, followed
 * by a password digest when a password is given. Read calls only walk the finished byte array, and
 * mark and reset are not supported.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;

public class RACFInputStream extends InputStream{
    /**
     * Entries returned by loadEntries, written to the image in this order.
     */
    Vector entries = null;
    /**
     * Collects the serialized image; dos writes into it, through a digest stream when a password
     * is given.
     */
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;	
    /**
     * Finished image served by the read methods, with current as the next index to return; it
     * stays null unless serialization completes.
     */
    byte bytes[] = null;	
    int current = 0;
    RACF racf=null;
    /**
     * Must be set before loadEntries runs, because getEntry parses every certificate with it.
     */
    CertificateFactory certFactory=null;

    /**
     * A null debug means tracing is off, so every trace call below is guarded by a null check.
     */
    private static Debug debug = Debug.getInstance(decryptString(""));
    private static String className = decryptString("");

    private static final int VERSION_1 = 0x01;
    private static final int VERSION_2 = 0x02;
    private static final int JCEKS_MAGIC = 0xcececece;
    private static final int JKS_MAGIC = 0xfeedfeed;

    /**
     * The userid is upper-cased before the lookup. A null idname skips all loading, which leaves
     * bytes null and ends in an IOException. Without a password, no digest is kept and no trailer
     * is written.
     */
    public RACFInputStream (String userid, String idname, final char[] password) throws IOException {
	super();
	if (debug!=null) {
	    Object methodArgs[] = {userid, idname, password};
	    debug.entry(16384L,className,decryptString(""),methodArgs);
	}

	String user=null;
	if (userid!=null){
	    user=userid.toUpperCase();
	}

	if (idname != null) {
	    baos = new ByteArrayOutputStream();
	    MessageDigest md=null;
	    if (password!=null){
		String passwordStr=new String(password);
		try {
		    md = createDigest(passwordStr.toCharArray());
		} catch (Exception e) {
		    System.out.println(decryptString("")+e+decryptString(""));
		}
	    }

	    try{
		// Created before loadEntries, because getEntry depends on this factory.
		certFactory=CertificateFactory.getInstance(decryptString(""),decryptString(""));
	    } catch (Exception e) {
		throw new IOException(e.toString());
	    }

	    // With a password, every byte later written through dos also updates md, so the trailer
	    // digest covers the header and every entry.
	    if (password!=null){
		dos = new DataOutputStream(new DigestOutputStream(baos, md));
	    } else {
		dos = new DataOutputStream(baos);
	    }

	    racf = new RACF();
	    if (debug!=null) { racf.setDebug(true); }

	    entries = (Vector) loadEntries(user, idname, password);
	    // The header is three ints: the constant named JCEKS_MAGIC, VERSION_2, and the entry
	    // count. Two entries therefore give a 12-byte header with count 2.
	    dos.writeInt(JCEKS_MAGIC);
	    dos.writeInt(VERSION_2);
	    dos.writeInt(entries.size());
	    try {			
		for (int i = 0; i < entries.size(); i++) {
		    Object o = entries.elementAt(i);
		    if (o instanceof HWKeyEntry) {
			HWKeyEntry keyEntry = (HWKeyEntry) o;
			String alias = keyEntry.alias;
			// Tag 1 starts a key record: alias, creation time in milliseconds, the length-prefixed
			// protected key token, then the chain count and each certificate as its type, its
			// length and its encoding.
			dos.writeInt(1);
			dos.writeUTF(alias);				
			dos.writeLong(keyEntry.date.getTime());
			dos.writeInt(keyEntry.encToken.length);
			dos.write(keyEntry.encToken);

			int chainLen;
			// A null chain is written as a count of zero with no certificates after it.
			chainLen = keyEntry.chain == null ? 0 : keyEntry.chain.length;
			dos.writeInt(chainLen);
			for (int j = 0; j < chainLen; j++) {
			    byte[] encoded = keyEntry.chain[j].getEncoded();
			    dos.writeUTF(keyEntry.chain[j].getType());
			    dos.writeInt(encoded.length);
			    dos.write(encoded);
			}
		    } else if (o instanceof TrustedCertEntry) {
			TrustedCertEntry certEntry = (TrustedCertEntry) o;
			String alias = certEntry.alias;
			// Tag 2 starts a trusted-certificate record: alias, time, then one certificate as
			// type, length and encoding.
			dos.writeInt(2);
			dos.writeUTF(alias);
			dos.writeLong(certEntry.date.getTime());
			byte[] encoded = certEntry.cert.getEncoded();
			dos.writeUTF(certEntry.cert.getType());
			dos.writeInt(encoded.length);
			dos.write(encoded);
		    }
		}

		/*
		 * Thumbprint bytes from the digest stream.
		 */
		if (password!=null){
		    byte[] digest = md.digest();
		    dos.write(digest);
		}
		dos.flush();
		// The snapshot is taken after flush, so it holds everything written, including the
		// trailer.
		bytes = baos.toByteArray();
	    } catch (Exception e) {				
		e.printStackTrace();
		if(debug!=null)
		    debug.text(16384L,className,decryptString(""),decryptString("")+e.toString()+decryptString(""));
		throw new IOException(e.toString());
	    }


	}
	if (bytes==null){	    
	    if(debug!=null)
		debug.text(16384L,className,decryptString(""),decryptString(""));
	    throw new IOException(decryptString(""));
	}
	if (debug!=null)
	    debug.exit(16384L,className,decryptString(""));
    }

    /**
     * Counts the bytes not yet read; bytes is non-null once the constructor has returned.
     */
    public int available(){
	return (bytes.length-current);
    }


    public void close()
	    throws IOException{
	// Only the buffer is closed; bytes and current are untouched, so later reads still return the
	// remaining data.
	baos.close();
    }

    /**
     * Converts each RACF record through getEntry and drops the null results. A second pass then
     * tries to complete the chain of every key entry. Every converted entry is returned, in its
     * original order, whether or not its chain was extended.
     */
    private Vector loadEntries(String user, String idname, char password[]) throws IOException{
	Object  obj       = null;
	Vector  certChain = new Vector();
	Vector  hwEntries = new Vector();
	int     rc        = 0;
	Object returnToken=null;

	if (debug!=null){
	    Object methodArgs[] = { user, idname };
	    debug.entry(16384L,className, decryptString(""), methodArgs); 
	}

	RACF racf = new RACF();
	try {
	    rc=racf.getRecords(user,decryptString(""),idname);
	} catch (Exception e) {
	    System.out.println(decryptString("")+e.toString());
	    throw new IOException(e.getMessage());
	}

	// A return code of 8 or lower counts as success; a higher code loads no records, so the path
	// pass runs on an empty list and returns an empty vector.
	if (rc<=8){
	    Hashtable h = racf.getRACFHashtable();

	    // Hashtable key order is unspecified, so the entry order is not guaranteed to follow the
	    // ring.
	    Enumeration e = h.keys();
	    while (e.hasMoreElements()) {
		String keyName = (String) e.nextElement();
		if (debug!=null)
		    debug.text(16384L,className, decryptString(""),decryptString("")+keyName);

		Object retObj = getEntry(h, keyName, password);
		if (retObj != null){
		    hwEntries.addElement(retObj);
		} else { 
		    if (debug!=null)
			debug.text(16384L,className, decryptString(""),decryptString("")+keyName+decryptString(""));
		}
	    }
	}

	try {
	    CertPathBuilder cpb =CertPathBuilder.getInstance(decryptString(""), decryptString("" ));
	    // This single selector is reused, and its subject is reset for each key entry.
	    X509CertSelector tcs = new X509CertSelector();
	    ArrayList intermediates=new ArrayList();		
	    HashSet trustAnchor=new HashSet();	
	    Enumeration anchors=hwEntries.elements();
	    // First pass: the leaf of every key entry and every trusted certificate go into one
	    // candidate pool, and trusted certificates also become anchors without name constraints.
	    while (anchors.hasMoreElements()){
		Object entry=anchors.nextElement();
		if (entry instanceof HWKeyEntry){					
		    if (debug!=null){
			debug.text(16384L,className, decryptString(""), decryptString("")+
				((HWKeyEntry)entry).chain[0].getClass().getName());
			debug.text(16384L,className, decryptString(""),decryptString("")+
				((HWKeyEntry)entry).alias);
		    }
		    // At this point each key entry holds only the single certificate set by getEntry.
		    intermediates.add(((HWKeyEntry)entry).chain[0]);						
		} else if (entry instanceof TrustedCertEntry) {
		    if (debug!=null){
			debug.text(16384L,className, decryptString(""), decryptString("")+ 
				((TrustedCertEntry)entry).cert.getClass().getName());
			debug.text(16384L,className, decryptString(""),decryptString("")+
				((TrustedCertEntry)entry).alias);
		    }
		    trustAnchor.add(new TrustAnchor (((TrustedCertEntry)entry).cert,null));
		    intermediates.add(((TrustedCertEntry)entry).cert);						
		}
	    }

	    // Second pass: build a path for each key entry's leaf against the anchors, drawing
	    // intermediates from the pool.
	    anchors=hwEntries.elements();
	    while (anchors.hasMoreElements()){
		Object entry=anchors.nextElement();
		PKIXCertPathBuilderResult cpbr=null;
		if (entry instanceof HWKeyEntry) {
		    if (debug!=null)
			debug.text(16384L,className, decryptString(""),decryptString("")+((HWKeyEntry)entry).alias);
		    tcs.setSubject(((HWKeyEntry)entry).chain[0].getSubjectDN().toString());
		    PKIXBuilderParameters builderParams=new PKIXBuilderParameters(trustAnchor,tcs);
		    ((PKIXParameters)builderParams).setRevocationEnabled(false);
		    builderParams.setMaxPathLength(-1);
		    CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(intermediates);			
		    ((PKIXParameters) builderParams).addCertStore(CertStore.getInstance(decryptString(""), ccsp, decryptString("")));
		    try {
			cpbr=(PKIXCertPathBuilderResult) cpb.build(builderParams);
			CertPath certPath=cpbr.getCertPath();
			if (certPath!=null){							
			    if (entry instanceof HWKeyEntry){
				List certList=certPath.getCertificates();								
				((HWKeyEntry)entry).chain=new X509Certificate[certList.size()+1];
				int i=0;
				for (Iterator iterator = certList.iterator(); iterator.hasNext();){
				    ((HWKeyEntry)entry).chain[i++]=(X509Certificate)iterator.next();
				}
				((HWKeyEntry)entry).chain[i]=cpbr.getTrustAnchor().getTrustedCert();
			    }
			    if (debug!=null)
				debug.text(16384L,className, decryptString(""),decryptString("")+((HWKeyEntry)entry).alias);
			    certChain.addElement(entry);	
			} else {
			    if (debug!=null)
				debug.text(16384L,className, decryptString(""),decryptString("")+((HWKeyEntry)entry).alias);
			    certChain.addElement(entry);
			}
		    } catch (CertPathBuilderException e) {
			if (debug!=null)
			    debug.text(16384L,className, decryptString(""),decryptString("")+e.getMessage());
			if (debug!=null)
			    debug.text(16384L,className, decryptString(""),decryptString("")+((HWKeyEntry)entry).alias);
			certChain.addElement(entry);	
		    }
		} else if (entry instanceof TrustedCertEntry) {
		    if (debug!=null)
			debug.text(16384L,className, decryptString(""),decryptString("")+((TrustedCertEntry)entry).alias);					
		    certChain.addElement(entry);	
		}
	    }

	} catch (Exception e) {
	    System.out.println(decryptString("")+e.toString()+decryptString(""));
	    e.printStackTrace(); 
	    throw new IOException(e.getMessage());
	}
	if(debug!=null)
	    debug.exit(16384L,className, decryptString(""), certChain);

	return certChain;
    }
    /**
     * Returns a TrustedCertEntry for usage 2 and an HWKeyEntry for key type 1; every other case
     * returns null. A null password is replaced by a fixed string so that a key can still be
     * protected.
     */
    public Object getEntry(Hashtable h, String keyName, char[] password){

	X509Certificate x509=null;
	Object returnToken=null;
	HWKeyEntry keyEntry=null;

	if (debug!=null)
	    debug.entry(16384L,className, decryptString(""), h, keyName);
	if (password==null)
	    password =  decryptString("") .toCharArray();
	RACFObject RACFObject  = (RACFObject)h.get(keyName);

	if (RACFObject==null){
	    if (debug!=null){
		debug.exit(16384L,className, decryptString(""),decryptString("")+ keyName );
		debug.exit(16384L,className, decryptString(""), null);
	    }
	    return null;
	}
	// A record without certificate bytes is skipped, as is a missing record.
	if (RACFObject.getCert()==null)  {
	    if (debug!=null){
		debug.exit(16384L,className, decryptString(""),decryptString("")+ keyName  );
		debug.exit(16384L,className, decryptString(""), null );
	    }
	    return null;
	}

	// If parsing fails, the error is only printed and x509 stays null, so the entry built below
	// carries a null certificate.
	try {
	    x509=(X509Certificate)certFactory.generateCertificate(
		    new ByteArrayInputStream(RACFObject.getCert()));
	} catch (Exception e){
	    System.out.println( decryptString("")+e.toString()+decryptString(""));
	    if (debug!=null)
		debug.text(16384L,className, decryptString(""),
			decryptString("")+e.toString()+decryptString(""));
	}

	if (debug!=null){
	    debug.text(16384L,className, decryptString(""),decryptString("")+ keyName+decryptString(""));
	    debug.text(16384L,className, decryptString(""),decryptString("")+ keyName+decryptString("")+RACFObject.getUsage());
	}

	// Usage 2 marks a trusted certificate; its key data is ignored.
	if (RACFObject.getUsage()==2){
	    if (debug!=null)
		debug.text(16384L,className, decryptString(""),decryptString("")+ keyName+decryptString(""));
	    TrustedCertEntry tce = new TrustedCertEntry();
	    tce.alias=new String(keyName);
	    tce.date=new Date();
	    tce.cert=x509;
	    if (debug!=null)
		debug.exit(16384L,className, decryptString(""), tce);

	    return tce;
	} else {
	    if (debug!=null)
		debug.text(16384L,className, decryptString(""),decryptString("")+ keyName+decryptString(""));
	}
	// Key type 2 is only traced, and keyEntry stays null, so the caller drops the record.
	if (RACFObject.getKeyType()==2) {
	    if (debug!=null){
		debug.text(16384L,className,decryptString(""),decryptString("")+ keyName+decryptString(""));
		debug.text(16384L,className,decryptString(""),decryptString("")+ keyName);
	    }
	} else if (RACFObject.getKeyType()==1) {			    		
	    if (debug!=null){
		debug.text(16384L,className, decryptString(""),decryptString("")+ keyName+decryptString(""));
	    }
	    try{
		keyEntry = new HWKeyEntry();
		keyEntry.date =  new Date();
		keyEntry.alias=new String(keyName);						
		keyEntry.chain = new X509Certificate[1];						
		keyEntry.chain[0]= x509;
		keyEntry.keyType=RACFObject.getKeyType();

		// The PKCS#8 key from the record is decoded and then protected with the password; the
		// resulting token is what the constructor writes. If this fails, the error is printed and
		// the entry is returned with only the fields set before the failure.
		KeyProtector protector = new KeyProtector(password);
		PKCS8EncodedKeySpec pkcsKeySpec = new PKCS8EncodedKeySpec(RACFObject.getKey());
		PrivateKey privKey=KeyFactory.getInstance(decryptString(""), decryptString("")).generatePrivate(pkcsKeySpec);
		keyEntry.encToken = protector.protect(privKey);
	    } catch(Exception e) {
		System.out.println(decryptString("")+e.toString()+decryptString(""));
		e.printStackTrace();
	    }
	}
	if (debug!=null)
	    debug.exit(16384L,className, decryptString(""), keyEntry);

	return keyEntry;
    }

    /**
     * Tries the named provider first and falls back to any provider for the same algorithm. The
     * returned digest has already taken in the password bytes and the fixed string, so only the
     * image bytes follow.
     */
    private MessageDigest createDigest (char[] charPasswd) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	MessageDigest md=null;
	try {
	    md = MessageDigest.getInstance(decryptString(""), decryptString(""));
	} catch (NoSuchProviderException e) {
	    md = MessageDigest.getInstance(decryptString(""));
	}
	// Each char becomes two bytes, high byte first, so 'A' (0x0041) gives 0x00 then 0x41.
	byte [] bytes = new byte[charPasswd.length*2];
	int j=0;
	for (int i=0; i<charPasswd.length;i++){
	    bytes[j++] = (byte) (charPasswd[i] >> 8);
	    bytes[j++] = (byte) charPasswd[i];
	}
	/*
	 * Feed the password bytes and then a fixed string into the digest,
	 * clearing the password bytes in between.
	 */
	md.update(bytes);
	Arrays.fill(bytes,(byte)0);
	md.update(decryptString("").getBytes(decryptString("")));   
	return md;
    }

    /**
     * Does nothing, which is consistent with markSupported returning false.
     */
    public synchronized void mark (int readlimit) {
    } 

    public boolean markSupported () {
	return false;
    }

    public int read()
	    throws IOException{		
	if (debug!=null)
	    debug.entry(16384L,className,decryptString(""));
	// Masking with 0xff maps bytes 0x80 to 0xff onto 128 to 255, so only end of data returns -1.
	if (current >= bytes.length) return -1;
	int c=bytes[current] & 0xff;
	current++;
	if (debug!=null)
	    debug.exit(16384L,className,decryptString(""),c);

	return c;
    }
    public int read(byte[] b)
	    throws IOException{
	if (debug!=null){
	    Object methodArgs[] = {b};
	    debug.entry(16384L,className,decryptString(""),methodArgs);
	}
	return read(b,0,b.length);
    }

    public int read(byte[] b,
	    int off,
	    int len)
	    throws IOException{

	if (debug!=null){
	    Object methodArgs[] = {b,new Integer(off),new Integer(len)};
	    debug.entry(16384L,className,decryptString(""),methodArgs);
	}

	// A len larger than b.length returns -1 without copying anything.
	if (b.length<len) return -1;
	if (current >= bytes.length) return -1;
	// The copy is cut to what remains: with 10 bytes left and len 64, it copies 10 and returns 10,
	// and the next call returns -1.
	if (len > bytes.length - current) len = bytes.length - current;
	System.arraycopy(bytes, current, b, off,len);
	current=current+len;

	if (debug!=null)
	    debug.exit(16384L,className,decryptString(""),len);

	return len;
    }

    public synchronized void reset()
	    throws IOException{
	// Always fails, because mark is not supported.
	throw new IOException(decryptString(""));
    }


    /**
     * Produces a hex dump: two hex digits per byte, a space after each group of four, and a text
     * rendering of each completed 16-byte row. A partial last row is padded from spaceFormat at an
     * offset of two per byte plus one per completed group, so i%16 = 5 gives offset 11. Decoding
     * errors are swallowed.
     */
    public String x2c(byte[] b){
	StringBuffer ret = new StringBuffer(b.length+100);
	String spaceFormat=decryptString("");
	ret.append(decryptString("")+b.length+decryptString("")+decryptString(""));
	for (int i=0;i<b.length;i++){
	    int q = (new Byte(b[i])).intValue();
	    q=q&0xff; 
	    if (q<16)ret.append ("" );
	    ret.append(Integer.toHexString((int) q));
	    try {
		if (i%16==15) ret.append(decryptString("")+new String(b,i-15,16,decryptString(""))+decryptString(""));
		else if (i+1==b.length) {
		    ret.append(spaceFormat.substring(i%16*2+ i%16/4));
		    ret.append(new String(b,i-i%16,i%16+1,decryptString(""))+decryptString(""));
		}
		else if (i%4==3)ret.append(" ");
	    } catch (Exception e){}
	}
	return ret.toString();

    }      
    // XORs each character with a key that cycles through five values.
    private static String decryptString (String dm) {
	char[] buffer=dm.toCharArray();
	int len=buffer.length;
	int i = 0;
	do {
	    // The key index is i % 5, so the sixth character reuses the first key.
	    buffer[i] ^= getKey(i % 5);
	    i++;
	} while (i < len);
	return new String(buffer);
    }
    /**
     * Callers pass i % 5, so only indexes 0 to 4 arrive here; 4, or any other value, takes the
     * last branch.
     */
    private static int getKey (int i) {
	return i == 0 ? 0x75
		: i == 1 ? 0x05
			: i == 2 ? 0x7f
				: i == 3 ? 0x64
					: 0x6c;
    }
}
