package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Raised by a factory.  The message is either the given text or a pattern
 * looked up by key in TSFactoryERB and filled by MessageFormat.
 */
public class TSFactoryException extends TupleSpaceException {
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.handler.TSFactoryERB";

    public TSFactoryException(String msg) {
        super(msg);
    }

    public TSFactoryException(String messageKey, Object[] messageParameters) {
        // An unknown key or bundle throws MissingResourceException here. MessageFormat fills {0},
        // {1}… in parameter order; for example, "Space {0}" with "A" gives "Space A".
        super(MessageFormat.format(ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME).getString(messageKey),
                removeNulls(messageParameters)));
    }

    /**
     * Wraps the parameters in an array for the constructor above.
     */
    public TSFactoryException(String messageKey, Object param1) {
        this(messageKey, new Object[]{param1});
    }

    public TSFactoryException(String messageKey, Object param1, Object param2) {
        this(messageKey, new Object[]{param1, param2});
    }

    public TSFactoryException(String messageKey, Object param1, Object param2, Object param3) {
        this(messageKey, new Object[]{param1, param2, param3});
    }
}
