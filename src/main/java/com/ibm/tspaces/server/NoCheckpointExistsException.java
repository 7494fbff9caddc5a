/*
 * Builds checkpoint-related exception messages either from a literal string or from a key looked
 * up in a locale resource bundle. Keyed messages are filled in with up to five arguments by
 * MessageFormat. Every keyed constructor funnels into the array form, which fetches the pattern
 * through getBundle. The first keyed construction therefore loads and caches the bundle, and every
 * later one reuses it.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class NoCheckpointExistsException extends TupleSpaceException {

  /**
   * Only the first entry is ever chosen as the message locale, both at class initialisation and
   * when currentLocale is found null.
   */
  private static final Locale supportedLocales[] = { Locale.US };

  //initialize the current locale
  private static Locale currentLocale = supportedLocales[0];

  private static final String RESOURCE_BUNDLE_NAME =
    "com.ibm.tspaces.server.CheckpointERB";

  /**
   * Filled on the first getBundle call and kept for the life of the class, so a later change to
   * currentLocale would not reload it.
   */
  private static ResourceBundle resourceBundle = null;

  public NoCheckpointExistsException(String msg) {
    super(msg);
  }

  public NoCheckpointExistsException(
    String messageKey,
    Object messageParameters[]) {
    // A key absent from the bundle makes getString throw MissingResourceException before the
    // superclass constructor is reached. Otherwise the arguments pass through removeNulls and then
    // replace {0}, {1} and so on in the pattern.
    super(
      MessageFormat
        .format(
          getBundle().getString(messageKey),
          removeNulls(messageParameters)));
  }

  public NoCheckpointExistsException(String messageKey, Object messageArg1) {
    // Each convenience overload wraps its arguments in an array in order, so messageArg1 fills {0}
    // and messageArg5 fills {4}.
    this(messageKey, new Object[] { messageArg1 });
  }

  public NoCheckpointExistsException(
    String messageKey,
    Object messageArg1,
    Object messageArg2) {
    this(messageKey, new Object[] { messageArg1, messageArg2 });
  }

  public NoCheckpointExistsException(
    String messageKey,
    Object messageArg1,
    Object messageArg2,
    Object messageArg3) {
    this(messageKey, new Object[] { messageArg1, messageArg2, messageArg3 });
  }

  public NoCheckpointExistsException(
    String messageKey,
    Object messageArg1,
    Object messageArg2,
    Object messageArg3,
    Object messageArg4) {
    this(
      messageKey,
      new Object[] { messageArg1, messageArg2, messageArg3, messageArg4 });
  }

  public NoCheckpointExistsException(
    String messageKey,
    Object messageArg1,
    Object messageArg2,
    Object messageArg3,
    Object messageArg4,
    Object messageArg5) {
    this(
      messageKey,
      new Object[] {
        messageArg1,
        messageArg2,
        messageArg3,
        messageArg4,
        messageArg5 });
  }

  protected static ResourceBundle getBundle() {
    // lookup the current locale
    if (com.ibm.tspaces.server.NoCheckpointExistsException.currentLocale == null)
      com.ibm.tspaces.server.NoCheckpointExistsException.currentLocale =
        supportedLocales[0];

    // get the resource bundle
    if (com.ibm.tspaces.server.NoCheckpointExistsException.resourceBundle == null) {
      com.ibm.tspaces.server.NoCheckpointExistsException.resourceBundle =
        ResourceBundle.getBundle(
          RESOURCE_BUNDLE_NAME,
          com.ibm.tspaces.server.NoCheckpointExistsException.currentLocale);
    }
    return com.ibm.tspaces.server.NoCheckpointExistsException.resourceBundle;
  }

}
