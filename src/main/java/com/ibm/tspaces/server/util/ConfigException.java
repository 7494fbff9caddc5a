package com.ibm.tspaces.server.util;

/**
 * Thrown when a value in the server configuration is not of the form asked for.
 */
public class ConfigException extends Exception {
    /**
     * Only a message is carried; Configuration.getIntValue puts the section, key and bad value
     * into it.
     */
    public ConfigException(String msg) {
        super(msg);
    }
}
