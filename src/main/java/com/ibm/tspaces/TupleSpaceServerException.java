package com.ibm.tspaces;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Raised by the server for a request it refuses. The message is either the given text or a
 * pattern looked up by key in TupleSpaceERB and filled by MessageFormat.
 */
public class TupleSpaceServerException extends TupleSpaceException {

    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.TupleSpaceERB";

    public TupleSpaceServerException(String msg) {
        super(msg);
    }

    public TupleSpaceServerException(String messageKey, Object messageArg1, Object messageArg2) {
        // The two arguments fill {0} and {1} of the pattern; a missing bundle or key raises
        // MissingResourceException from this constructor.
        super(MessageFormat.format(ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME).getString(messageKey),
                                   removeNulls(new Object[] { messageArg1, messageArg2 })));
    }
}
