package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws a GSSException of the major and minor code with its message from the catalog.
 */
public class GSSExceptionHelper {
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        // null arguments make the message the key alone.
        throwGSSExceptionWithArgs(major, minor, key, null);
    }

    public static void throwGSSExceptionWithArgs(int major, int minor, String key, Object[] args) throws GSSException {
        // Always throws.
        throw new GSSException(major, minor, MessageCatalog.getInstance().getFormattedString(key, args));
    }
}
