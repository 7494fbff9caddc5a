package com.ibm.security.jgss.i18n;

/**
 * An error whose message comes from the catalog; the static methods throw it.
 */
public class I18NException extends RuntimeException {
    /**
     * Private, so only the static methods below create it.
     */
    private I18NException(String message) {
        super(message);
    }

    /**
     * Each of these always throws.
     */
    public static void error(String key) {
        throw new I18NException(MessageCatalog.getInstance().getString(key));
    }

    public static void errorWithStrings(String key, String[] args) {
        throw new I18NException(MessageCatalog.getInstance().getFormattedString(key, args));
    }

    public static void errorWithIntegers(String key, Integer[] args) {
        throw new I18NException(MessageCatalog.getInstance().getFormattedString(key, args));
    }
}
