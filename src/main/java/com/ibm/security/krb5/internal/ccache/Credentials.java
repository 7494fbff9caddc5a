package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.net.InetAddress;

import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.TicketFlags;

/**
 * A ticket in a credential cache.
 */
public class Credentials {
    private final sun.security.krb5.internal.ccache.Credentials creds;

    /**
     * Package-private: CredentialsCache.getCredentials builds one of these per cache entry.
     */
    Credentials(sun.security.krb5.internal.ccache.Credentials creds) {
        this.creds = creds;
    }

    public KerberosTime getStartTime() {
        return creds.getStartTime();
    }

    public KerberosTime getEndTime() {
        return creds.getEndTime();
    }

    /** The principal of the service that the ticket is for. */
    public PrincipalName getPrincipal() throws RealmException {
        try {
            // The JDK's service principal object is wrapped as it is.
            return new PrincipalName(creds.getServicePrincipal());
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage(), e.returnCode());
        }
    }

    /** The encryption type of the session key. */
    public int getKeyType() {
        return creds.getEType();
    }

    public TicketFlags getTicketFlags() {
        return creds.getTicketFlags();
    }

    /** The client addresses of the ticket, null where it has none. */
    public HostAddresses getAddresses() {
        // Converts to the JDK's Credentials to read the addresses. A ticket without addresses
        // gives null, not an empty HostAddresses.
        InetAddress[] addresses = creds.setKrbCreds().getClientAddresses();
        return addresses == null ? null : new HostAddresses(addresses);
    }
}
