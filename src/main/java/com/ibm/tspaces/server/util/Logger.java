package com.ibm.tspaces.server.util;

import java.util.Properties;

/**
 * A destination for the messages of a server component.
 */
public interface Logger {
    /**
     * Each method takes one kind of input, so callers need not format throwables or property sets
     * themselves.
     */
    public void log(String msg);

    public void log(Throwable t);

    public void log(Throwable t, String msg);

    public void log(Properties p);
}
