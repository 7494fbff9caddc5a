package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import sun.security.krb5.KrbAsReqBuilder;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.ktab.KeyTabConstants;
import sun.security.krb5.internal.ktab.KeyTabEntry;
import sun.security.krb5.internal.ktab.KeyTabOutputStream;

/**
 * An authentication request (AS-REQ) to the KDC of the realm for a ticket of the client to the service, with
 * the client's password or key; getReply sends it (pre-authenticating where the KDC asks) and decrypts the reply.
 * The encryption types are those of the key, or of the configuration for a password; an AS request sends no
 * start time and no additional tickets.
 */
public class KrbAsReq {
    private final KDCOptions options;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final HostAddresses addresses;

    public KrbAsReq(StringBuffer password, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] etypes, HostAddresses addresses, Ticket[] additionalTickets) {
        this(options, cname, sname, till, rtime, addresses);
    }

    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] etypes, HostAddresses addresses, Ticket[] additionalTickets) {
        this(options, cname, sname, till, rtime, addresses);
    }

    private KrbAsReq(KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime till, KerberosTime rtime, HostAddresses addresses) {
        this.options = options;
        this.cname = cname;
        this.sname = sname;
        this.till = till;
        this.rtime = rtime;
        this.addresses = addresses;
    }

    /** Sets the realm of the client and of the service. */
    public void setRealm(String realm) throws KrbException {
        cname.setRealm(realm);
        sname.setRealm(realm);
    }

    public KrbAsRep getReply(StringBuffer password) throws KrbException, IOException {
        char[] pw = new char[password.length()];
        password.getChars(0, pw.length, pw, 0);
        try {
            return send(new KrbAsReqBuilder(cname.toKrb5(), pw));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.getMessage(), e.returnCode());
        }
    }

    /** The reply decrypted with the key; KrbCryptoException where the key does not decrypt it. */
    public KrbAsRep getReply(EncryptionKey key) throws KrbException, IOException {
        // the request builder takes a client's keys from a key table (readable by its owner alone)
        File file = Files.createTempFile("krb5", null).toFile();
        file.deleteOnExit();
        try {
            try (KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(file))) {
                out.writeVersion(KeyTabConstants.KRB5_KT_VNO);
                Integer kvno = key.getKeyVersionNumber();
                out.writeEntry(new KeyTabEntry(cname.toKrb5(), cname.toKrb5().getRealm(), new KerberosTime(System.currentTimeMillis()),
                        kvno == null ? 0 : kvno, key.getEType(), key.getBytes()));
            }
            return send(new KrbAsReqBuilder(cname.toKrb5(), javax.security.auth.kerberos.KeyTab.getInstance(file)));
        } catch (sun.security.krb5.KrbCryptoException e) {
            throw new KrbCryptoException(e.getMessage(), e.returnCode());
        } catch (sun.security.krb5.KrbException e) {
            if (e.returnCode() == sun.security.krb5.internal.Krb5.KRB_AP_ERR_BAD_INTEGRITY)
                throw new KrbCryptoException(e.getMessage(), e.returnCode());
            throw new KrbException(e.getMessage(), e.returnCode());
        } finally {
            file.delete();
        }
    }

    private KrbAsRep send(KrbAsReqBuilder builder) throws sun.security.krb5.KrbException, IOException {
        try {
            builder.setOptions(options);
            builder.setTarget(sname.toKrb5());
            builder.setAddresses(addresses);
            builder.setTill(till);
            builder.setRTime(rtime);
            return new KrbAsRep(new Credentials(builder.action().getCreds()));
        } finally {
            builder.destroy();
        }
    }
}
