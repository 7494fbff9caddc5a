/*
 * Marks a Last-Modified header on top of DateToken; its own parse reads nothing more.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class LastModifiedToken extends DateToken {
    
    LastModifiedToken (String line, StringTokenizer  st) {
	super (LASTMODIFIED, LASTMODIFIEDString, line, st);
	parse();
    }
    void parse() {}
    
};
