package com.ibm.security.krb5;

/**
 * The KDC's reply to an authentication request, decrypted: the credentials it holds.
 */
public class KrbAsRep {
    /**
     * Holds the credentials as decrypted; getCreds returns this same object on every call.
     */
    private final Credentials creds;

    /**
     * Package-private, so replies are built inside this package, as KrbAsReq.send does.
     */
    KrbAsRep(Credentials creds) {
        this.creds = creds;
    }

    public Credentials getCreds() {
        return creds;
    }
}
