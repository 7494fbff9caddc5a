package com.ibm.security.krb5;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The network addresses of a ticket or of this host.
 */
public class HostAddresses extends sun.security.krb5.internal.HostAddresses {
    public HostAddresses(InetAddress[] addresses) {
        super(addresses);
    }

    public static HostAddresses getLocalAddresses() throws IOException {
        // Wraps the JDK's local addresses in this subclass through their InetAddress array.
        return new HostAddresses(sun.security.krb5.internal.HostAddresses.getLocalAddresses().getInetAddresses());
    }
}
