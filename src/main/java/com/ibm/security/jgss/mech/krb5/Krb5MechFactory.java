/*
 * Creates Kerberos V5 mechanism elements (names, credentials and security contexts) for the
 * GSS-API layer, reports the Kerberos OID, and takes its supported name types from KerberosName.
 * Credential creation first turns a foreign name into a KerberosName and builds the credential.
 * Then, only when getSecurityManagerIfRestricted returns a manager, it runs the initiate and/or
 * accept ServicePermission checks that the usage selects. Context creation checks the peer and
 * credential types through ErrorReporter before building a KerberosContext. Message,
 * permission-name and action literals all pass through decodeString, which XORs characters against
 * a repeating five-value key.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.ErrorReporter;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Instantiates Krb5 classes.
 */
final public class Krb5MechFactory implements MechanismFactory {
    /**
     * getMechanismOid and getKrb5Oid both return this one value, taken from GSSManagerImpl, so
     * both report the same mechanism.
     */
    final private static Oid krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;
    
    public Krb5MechFactory() {
    }
    
    static Provider getKrb5Provider() {
        return null;
    }
    
    /**
     * Like getKrb5Provider, this returns null, so callers get no Provider object for this
     * mechanism.
     */
    public Provider getProvider() {
        return null;
    }
    
    public Oid getMechanismOid() {
        return krb5Oid;
    }
    
    static Oid getKrb5Oid() {
        return krb5Oid;
    }
    
    public Oid[] getNameTypes() {
        return KerberosName.getNameTypes();
    }
    
    // ###########################################
    //
    // Constructors for all Krb5 elements (creds, names, contexts).
    //
    // ###########################################
    
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
            int initLifetime, int acceptLifetime, int usage)
            throws GSSException {
        // A foreign non-null name is converted to a Krb5 name
        if (name != null && !(name instanceof KerberosName)) {
            // The name is rebuilt from its printed string and its name type, so the cast to
            // KerberosName below holds for any non-null input.
            name = getNameElement(name.toString(), name.getStringNameType());
        }
        KerberosCredential cred = new KerberosCredential((KerberosName) name,
                initLifetime, acceptLifetime, usage);
        
        // Now make Java2 security check if requested. We use the cred name
        // instead of the name passed in (which may be null).
        
        SecurityManager sm = getSecurityManagerIfRestricted();
        // A null manager, meaning subject-creds-only mode is off or no SecurityManager is
        // installed, skips every permission check.
        if (sm != null) {
            KerberosName credName = (KerberosName) cred.getName();
            // Do a permission check only in the context of usage
            switch (usage) {
            case GSSCredential.INITIATE_ONLY: // check initiate perms
                checkInitiatePermission(sm, credName, (KerberosName) name);
                break;
            case GSSCredential.ACCEPT_ONLY: // check accept perms
                checkAcceptPermission(sm, credName, (KerberosName) name);
                break;
            // Any other usage value, such as INITIATE_AND_ACCEPT, needs both permissions; the
            // initiate check runs first, so if it is denied the accept check never runs.
            default: // check both
                checkInitiatePermission(sm, credName, (KerberosName) name);
                checkAcceptPermission(sm, credName, (KerberosName) name);
                break;
            }
        }
        // The credential is returned only after the checks its usage requires have passed; a
        // denial leaves as a SecurityException.
        return cred;
    }
    
    public GSSNameSpi getNameElement(String nameStr, Oid nameType)
            throws GSSException {
        return new KerberosName(nameStr, nameType);
    }
    
    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
            throws GSSException {
        return new KerberosName(name, nameType);
    }
    
    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
            GSSCredentialSpi myCred, int lifetime) throws GSSException {
        // Validate the peer name and the credential type
        if (peer == null) {
            // A null peer also fails the instanceof test on the next line.
            ErrorReporter.report(3, 0, decodeString(""));
        }
        if (!(peer instanceof KerberosName)){
            ErrorReporter.report(3, 0, decodeString(""));
        }
        // A null credential is allowed and reaches KerberosContext as null; only a non-null
        // credential that is not a KerberosCredential is reported.
        if (myCred != null){
            if(!(myCred instanceof KerberosCredential)){
                ErrorReporter.report(13, 0, decodeString(""));
            }
        }
        return new KerberosContext((KerberosName) peer,
                (KerberosCredential) myCred, lifetime);
    }
    
    /**
     * Builds a context with no peer name, from the credential alone, after the same credential
     * type check as above.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred)
            throws GSSException {
        if (myCred != null){
            if(!(myCred instanceof KerberosCredential)){
                ErrorReporter.report(13, 0, decodeString(""));
            }
        }
        return new KerberosContext((KerberosCredential) myCred);
    }
    
    public GSSContextSpi getMechanismContext(byte[] exportedContext)
            throws GSSException {
        // The exported bytes go to KerberosContext without any check here.
        return new KerberosContext(exportedContext);
    }
    
    public static int mode;
    
    /**
     * System.getSecurityManager may itself return null, so a null result here does not by itself
     * mean the flag is off.
     */
    static SecurityManager getSecurityManagerIfRestricted() {
        if (GSSManagerImpl.useSubjectCredsOnly() == true)
            return System.getSecurityManager();
        return null;
    }
    
    // The initiate permission is built from the credential's name string.
    private void checkInitiatePermission(SecurityManager sm, KerberosName cName,
            KerberosName pName) {
        String havePerm = cName.getNameString();
        // The target is a decoded prefix, then the credential's name string, a literal separator,
        // and the name string again.
        String wantPerm = decodeString("") + havePerm + ""
                + havePerm;
        // checkPermission throws SecurityException on denial, and it propagates out of
        // getCredentialElement.
        sm.checkPermission(new ServicePermission(wantPerm, decodeString("")));
    }
    
    // A failed accept check is fatal; for a default name (none given) the
    // exception does not disclose the principal's name.
    private void checkAcceptPermission(SecurityManager sm, KerberosName cName,
            KerberosName pName) {
        // Unlike the initiate check, the target here is cName.toString() rather than
        // getNameString().
        ServicePermission perm = new ServicePermission(cName.toString(), decodeString(""));
        try {
            sm.checkPermission(perm);
        } catch (SecurityException e) {
            // When the caller supplied a name, the original exception and its details are
            // rethrown.
            if (pName != null){
                throw e;
            }
            ErrorReporter.reportError(decodeString(""));
            // The replacement carries neither a message nor a cause.
            throw new SecurityException();
        }
    }
    
    /**
     * Each character is XORed with a key picked by its position modulo 5; positions 0, 5 and 10
     * all use 47. XOR undoes itself, so applying this twice restores the input.
     */
    private static String decodeString(String str) {
        char[] chArray = str.toCharArray();
        int arraylen = chArray.length;
        int counter = 0;
        do {
            int key;
            switch (counter % 5) {
            case 0:
                key = 47;
                break;
            case 1:
                key = 116;
                break;
            case 2:
                key = 109;
                break;
            case 3:
                key = 6;
                break;
            default:
                key = 121;
                break;
            }
            chArray[counter] = (char) (chArray[counter] ^ key);
            counter++;
        } while (counter < arraylen);
        return new String(chArray);
    }
}
