/*
 * Keeps the first word after the UA-CPU name, empty when the line has none, and prints it after
 * the name.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class UACPUToken extends Token {

  protected  String cpu = "";

  UACPUToken (String line, StringTokenizer  st) {
    super (UACPU, UACPUString, line, st);
    parse();
  }

  void parse() {
    if (st.hasMoreTokens()) {
      cpu = st.nextToken();
    }
  }

  String getCPU() { return cpu; }

  public String toString() {
    return getTokenString() + ": " + cpu;
  }
};
