/*
 * Answers every request with a 404 full response written to the given writer, then returns false,
 * whatever the URI, method token or message.
 */
package com.ibm.tspaces.server.http;

import java.io.PrintWriter;
import java.net.InetAddress;

public class DefaultHTTPReqProcessor implements HTTPReqProcessor {

	public boolean process (	PrintWriter out, 
					String uri, 
					MethodToken mt, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
            FullResponse fr = new FullResponse ("404");
            out.println(fr.toString());
            return false;
	} // end process()
		
    } // end DefaultHTTPReqProcessor class
