/*
 * Exception for checkpoint failures whose text is either given directly or looked up by key in the
 * CheckpointERB resource bundle and filled in with MessageFormat. The one- to five-argument
 * constructors wrap their arguments in an array and delegate to the array form.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class CheckpointException extends TupleSpaceException {
	private static final Locale[] supportedLocales = { Locale.US };
    private static Locale currentLocale = supportedLocales[0];
	    
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.CheckpointERB";
    /**
     * Loaded lazily by getBundle on first use and then reused for every later message.
     */
    private static ResourceBundle resourceBundle = null;
	    
	public CheckpointException(String msg) {
    	super(msg);
    }

	public CheckpointException(String messageKey, Object[] messageParameters) {
    	// A key missing from the bundle makes getString throw MissingResourceException from inside
    	// this constructor; for a pattern containing {0} and one parameter X, {0} is replaced by
    	// the string form of X.
    	super(MessageFormat.format(getBundle().getString(messageKey), TupleSpaceException.removeNulls(messageParameters)));
    }

	public CheckpointException(String messageKey, Object param1) {
    	this(messageKey, new Object[]{param1});
    }

	public CheckpointException(String messageKey, Object param1, Object param2) {
    	this(messageKey, new Object[]{param1, param2});
    }

	public CheckpointException(String messageKey, Object param1, Object param2, Object param3) {
    	this(messageKey, new Object[]{param1, param2, param3});
    }

	public CheckpointException(String messageKey, Object param1, Object param2, Object param3, Object param4) {
    	this(messageKey, new Object[]{param1, param2, param3, param4});
    }

	public CheckpointException(String messageKey, Object param1, Object param2, Object param3, Object param4, Object param5) {
    	this(messageKey, new Object[]{param1, param2, param3, param4, param5});
    }

	protected static ResourceBundle getBundle() {
	    // Only the US locale is listed and nothing here changes currentLocale, so the bundle is
	    // always fetched for Locale.US.
	    if (currentLocale == null)
	        currentLocale = supportedLocales[0];
	    if (resourceBundle == null)
	        resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, currentLocale);
	    return resourceBundle;
	}
}
