/*
 * Marks an If-Modified-Since header on top of DateToken; its own parse reads nothing more.
 */
package com.ibm.tspaces.server.http;

import java.util.StringTokenizer;

class IfModifiedSinceToken extends DateToken {
    
    IfModifiedSinceToken (String line, StringTokenizer  st) {
	super (IFMODIFIEDSINCE, IFMODIFIEDSINCEString, line, st);
	parse();
    }
    void parse() {}
    
};
