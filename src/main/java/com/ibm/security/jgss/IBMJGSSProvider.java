/*
 * Defines a java.security provider that names itself with decoded strings and version 1.01, then
 * passes itself to a registration action run under doPrivileged. Static helpers expose the
 * provider name, the Kerberos mechanism OID held by GSSManagerImpl and the Kerberos factory class
 * name.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

public final class IBMJGSSProvider extends Provider
{

    private static final String info = "";
    private static final double version = 1.01d;
    private static final String className = "";
    private static final String krb5FactoryClassName = "";

    public IBMJGSSProvider()
    {
        super(decryptString(""), 1.01d, decryptString(""));
        // doPrivileged lets the registration action run with this class's own permissions rather
        // than those of the code constructing the provider.
        AccessController.doPrivileged(new ProviderRegistrationAction(this));
        Debug debug = new Debug();
        debug.out(8, decryptString(""));
    }

    static final String getProviderName()
    {
        return decryptString("");
    }

    static final Oid getKrb5MechType()
    {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    static String getKrb5FactoryClassName()
    {
        return decryptString("");
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key
    private static String decryptString(String s)
    {
        // Same per-character XOR scheme as GSSNameImpl.decryptString, with a different five-value
        // key chosen by index mod 5.
        char chars[] = s.toCharArray();
        int i = 0;
        do
        {
            char c = chars[i];
            switch(i % 5)
            {
            case 0:
                c ^= 3;
                break;

            case 1:
                c ^= 0x70;
                break;

            case 2:
                c ^= 0x6d;
                break;

            case 3:
                c ^= 0x1b;
                break;

            case 4:
                c ^= 0xf;
                break;
            }
            chars[i] = c;
            i++;
        } while(i < chars.length);

        return new String(chars);
    }
}
