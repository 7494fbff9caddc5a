package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Exceptions of the tuple space databases. The message is either the given text or a pattern
 * looked up by key in TSDBERB and filled by MessageFormat.
 */
public class TSDBException extends TupleSpaceException {
	private static final Locale[] supportedLocales = { Locale.US };
	/**
	 * Messages are looked up for the US locale only.
	 */
	private static Locale currentLocale = supportedLocales[0];
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.tspaces.server.TSDBERB";
	/**
	 * The bundle is loaded on the first keyed exception and cached. A missing key makes getString
	 * throw MissingResourceException.
	 */
	private static ResourceBundle resourceBundle = null;

	public TSDBException(String msg) {
		super(msg);
	}

	public TSDBException(String messageKey, Object[] messageParameters) {
		// The parameters fill the pattern's {0}, {1} and so on; for example, "TSDBType" gets
		// (type, tsName).
		super(MessageFormat.format(getBundle().getString(messageKey), TupleSpaceException.removeNulls(messageParameters)));
	}

	protected static ResourceBundle getBundle() {
		if (resourceBundle == null)
			resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, currentLocale);
		return resourceBundle;
	}
}
