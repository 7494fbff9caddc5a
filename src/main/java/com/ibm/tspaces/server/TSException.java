/*
 * A server-side tuple space exception whose message is either given directly or built from a key
 * in its own resource bundle. Keyed messages are filled with up to five arguments by
 * MessageFormat. Every keyed constructor passes an argument array to one constructor, which
 * obtains the pattern through getBundle. getBundle is public, so other code can read the same
 * bundle; it loads the bundle once per class and caches it.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class TSException extends TupleSpaceException {

  /**
   * currentLocale starts at, and falls back to, the first entry.
   */
  private static final Locale supportedLocales[] = {
    Locale.US,
    new Locale("DE", "DE")};

  //initialize the current locale
  private static Locale currentLocale = supportedLocales[0];

  private static final String RESOURCE_BUNDLE_NAME =
    "com.ibm.tspaces.server.TSERB";

  private static ResourceBundle resourceBundle = null;

  public TSException(String msg) {
    super(msg);
  }

  public TSException(String messageKey, Object messageParameters[]) {
    // The key must exist in the bundle, or getString throws MissingResourceException. The
    // arguments go through removeNulls and fill {0} onward in order.
    super(
      MessageFormat
        .format(
          getBundle().getString(messageKey),
          removeNulls(messageParameters)));
  }

  /**
   * A null currentLocale is reset to the US locale before the first load. After that, the cached
   * bundle is returned without checking the locale again.
   */
  public static ResourceBundle getBundle() {
    // lookup the current locale
    if (currentLocale == null) {
      currentLocale = supportedLocales[0];
    }

    // get the resource bundle
    if (resourceBundle == null) {
      resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, currentLocale);
    }
    return resourceBundle;
  }
  
  public TSException(String messageKey, Object messageArg1) {
    this( messageKey,
          new Object[] { messageArg1} );
  }
  
  public TSException(String messageKey, 
                       Object messageArg1, 
                       Object messageArg2) {
    this( messageKey,
          new Object[] { messageArg1, 
                         messageArg2} );
  }
  
  public TSException(String messageKey, 
                       Object messageArg1, 
                       Object messageArg2,
                       Object messageArg3) {
    this( messageKey,
          new Object[] { messageArg1, 
                         messageArg2,
                         messageArg3} );
  }
  
    public TSException(String messageKey, 
                         Object messageArg1, 
                         Object messageArg2,
                         Object messageArg3,
                         Object messageArg4) {
      this( messageKey,
            new Object[] { messageArg1, 
                           messageArg2,
                           messageArg3,
                           messageArg4} );
    }
    
      public TSException(String messageKey, 
                           Object messageArg1, 
                           Object messageArg2,
                           Object messageArg3,
                           Object messageArg4,
                           Object messageArg5) {
        this( messageKey,
              new Object[] { messageArg1, 
                             messageArg2,
                             messageArg3,
                             messageArg4,
                             messageArg5} );
      }
  
}
