/*
 * Keeps the first word after the UA-OS name, or empty if none follows, and prints it as "UA-OS:
 * value".
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class UAOSToken extends Token {
  
  protected  String os = "";
    
  UAOSToken (String line, StringTokenizer  st) {
    super (UAOS, UAOSString, line, st);
    parse();
  }
    
  void parse() {
    if (st.hasMoreTokens()) {
      os = st.nextToken();
    }
  }
    
  String getOS() { return os; }
    
  public String toString() {
    return getTokenString() + ": " + os;
  }
};
