package com.ibm.jvm.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * This class handles the properties file for the svcdump process.
 * It retrieves default settings from the .svcdumprc file and
 * provides methods for accessing those setting.
 **/

public class SvcdumpProperties
{
  protected static Properties props;
  static
  {
    try
    {
      props = new Properties();

      // initialize the file seperator and user home for
      // all platforms
      String userHome = System.getProperty("user.home");
      String fileSep = System.getProperty("file.separator");

      // The stream is never closed; a missing file throws here and leaves props empty but not
      // null.
      FileInputStream fis = new FileInputStream(userHome + fileSep +
                                                ".svcdumprc");
      props.load(fis);
    }
    catch (Exception e)
    {
      // a missing or unreadable .svcdumprc leaves the defaults empty
    }
  }

  /**
   * Returns the value of a named property.property names are case sensitive
   * Will check command line system properties first and then
   * the defaults from the user's ".svcdumprc" file.
   *@param key property name
   *@return value of property
   */
  public static String getProperty(String key)
  {
    String value = null;
    // A system property set on the command line wins over the same key in .svcdumprc; an empty
    // string still counts as set.
    if ((value = System.getProperty(key)) != null)
    {
      return value;
    }
    // Null when neither source has the key, including when .svcdumprc could not be loaded.
    return (String) props.getProperty(key);
  }

  /**
   * Returns the boolean value of a property, which is true if it is
   * "true" (ignoring case) or empty.
   *@param key property name
   *@param defaultValue default value to be returned if the property is
   * not in the svcdumprc file
   *@return value of property
   */
  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null) return defaultValue;
    // Any other non-null text, such as "yes" or "1", yields false rather than the default.
    return ((value.equals("") || value.equalsIgnoreCase("true")));
  }

  /**
   * Returns the integer value of a property
   *@param key property name
   *@param defaultValue default value to be returned if the property is
   * not in the svcdumprc file
   *@return value of property
   *@exception Throws Error w/message if the property is not numeric
   */
  public static int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null) return defaultValue;
    try {
      // Leading or trailing blanks in the file value are not trimmed, so " 5" fails here.
      return Integer.parseInt(value);
    }
    catch(NumberFormatException e) {
      // Error, not an exception, so callers catching Exception will not absorb a bad setting.
      throw new Error("bad property: " + key + " should be numeric but found " + value);
    }
  }

}
