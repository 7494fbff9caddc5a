package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Raised by a handler.  The message is either the given text or a pattern
 * looked up by key in TSHandlerERB and filled by MessageFormat.
 */
public class TSHandlerException extends TupleSpaceException {
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.handler.TSHandlerERB";

    public TSHandlerException(String msg) {
        super(msg);
    }

    public TSHandlerException(String messageKey, Object[] messageParameters) {
        // A missing bundle or key throws MissingResourceException. The parameters fill {0}, {1}…
        // in the order given, as MessageFormat does.
        super(MessageFormat.format(ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME).getString(messageKey),
                removeNulls(messageParameters)));
    }

    /**
     * Wraps the parameters in an array for the constructor above.
     */
    public TSHandlerException(String messageKey, Object param1) {
        this(messageKey, new Object[]{param1});
    }

    public TSHandlerException(String messageKey, Object param1, Object param2) {
        this(messageKey, new Object[]{param1, param2});
    }

    public TSHandlerException(String messageKey, Object param1, Object param2, Object param3) {
        this(messageKey, new Object[]{param1, param2, param3});
    }
}
