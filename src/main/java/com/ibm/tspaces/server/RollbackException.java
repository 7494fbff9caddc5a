/*
 * Builds rollback exception messages either from a literal string or from a key in the same
 * checkpoint resource bundle used by the checkpoint exception. Keyed messages are formatted by
 * MessageFormat with up to five arguments. Every keyed constructor ends in the array form, whose
 * call to getBundle loads the bundle once and caches it in a static field for all later instances.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class RollbackException extends TupleSpaceException {

  /**
   * Declared before the locale fields but only read inside getBundle. Static initialisation
   * completes before any constructor runs, so supportedLocales and currentLocale are already set
   * by then.
   */
  private static ResourceBundle resourceBundle = null;

  private static final String RESOURCE_BUNDLE_NAME =
    "com.ibm.tspaces.server.CheckpointERB";

  public RollbackException(String msg) {
    super(msg);
  }

  public RollbackException(String messageKey, Object messageParameters[]) {
    // Fails with MissingResourceException if the key is not in the bundle. Otherwise the
    // null-filtered arguments replace the numbered placeholders, with messageArg1 going to {0}.
    super(
      MessageFormat
        .format(
          getBundle().getString(messageKey),
          removeNulls(messageParameters)));
  }

  public RollbackException(String messageKey, Object messageArg1) {
    this(messageKey, new Object[] { messageArg1 });
  }

  public RollbackException(
    String messageKey,
    Object messageArg1,
    Object messageArg2) {
    this(messageKey, new Object[] { messageArg1, messageArg2 });
  }

  public RollbackException(
    String messageKey,
    Object messageArg1,
    Object messageArg2,
    Object messageArg3) {
    this(messageKey, new Object[] { messageArg1, messageArg2, messageArg3 });
  }

  public RollbackException(
    String messageKey,
    Object messageArg1,
    Object messageArg2,
    Object messageArg3,
    Object messageArg4) {
    this(
      messageKey,
      new Object[] { messageArg1, messageArg2, messageArg3, messageArg4 });
  }

  public RollbackException(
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

  private static final Locale supportedLocales[] = {
    Locale.US,
    new Locale("DE", "DE")};

  //initialize the current locale
  private static Locale currentLocale = supportedLocales[0];

  /**
   * Resets a null currentLocale to the first supported locale before the one-time bundle load, so
   * the lookup always has a locale.
   */
  protected static ResourceBundle getBundle() {
    // lookup the current locale
    if (com.ibm.tspaces.server.RollbackException.currentLocale == null)
      com.ibm.tspaces.server.RollbackException.currentLocale =
        supportedLocales[0];

    // get the resource bundle
    if (com.ibm.tspaces.server.RollbackException.resourceBundle == null) {
      com.ibm.tspaces.server.RollbackException.resourceBundle =
        ResourceBundle.getBundle(
          RESOURCE_BUNDLE_NAME,
          com.ibm.tspaces.server.RollbackException.currentLocale);
    }
    return com.ibm.tspaces.server.RollbackException.resourceBundle;
  }

}
