/*
 * Keeps the first word after the UA-color name as the color, leaving it empty when nothing
 * follows, and prints it as "UA-color: value".
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class UAColorToken extends Token {
    
  protected  String color = "";
    
  UAColorToken (String line, StringTokenizer  st) {
    super (UACOLOR, UACOLORString, line, st);
    parse();
  }
    
  void parse() {
    if (st.hasMoreTokens()) {
      color = st.nextToken();
    }
  }
    
  String getColor() { return color; }
    
  public String toString() {
    return getTokenString() + ": " + color;
  }
};
