package com.ibm.tspaces.server.http;

import java.io.PrintStream;
import java.net.InetAddress;

public class DefaultURIReqProcessor implements URIReqProcessor {

	/**
	 * All four public handlers funnel here. So HEAD, GET, POST and anything else get the same 404
	 * and a false return. In HTTPProtocol that false ends the read loop and closes the input.
	 */
	private boolean process(	PrintStream out, 
					String uri, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
            FullResponse fr = new FullResponse ("404");
            out.println(fr.toString());
            return false;
	} // end process()

	/** 
	 * Handle HEAD Message.
	 * 
	 * @return true for success, false for failure.
	 */
	public boolean processHEAD (	PrintStream out, 
					String uri, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
           return process(out, uri, httpMessage, clientAddress);
	} // end processHEAD()
	
	/** 
	 * Handle GET Message.
	 * 
	 * @return true for success, false for failure.
	 */
	public boolean processGET (	PrintStream out, 
					String uri, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
           return process(out, uri, httpMessage, clientAddress);
	} // end processGET()
	
	/** 
	 * Handle POST Message.
	 * 
	 * @return true for success, false for failure.
	 */
	public boolean processPOST (	PrintStream out, 
					String uri, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
           return process(out, uri, httpMessage, clientAddress);
	} // end processPOST()
	
	/**
	 * Handle any other Message.
	 * 
	 * @return true for success, false for failure.
	 */
	public boolean processOther (	PrintStream out, 
					String uri, 
					HTTPMessage httpMessage,
					InetAddress clientAddress) {
           return process(out, uri, httpMessage, clientAddress);
		
	} // end processOther()

	/**
	 * Name reported for this processor.
	 */
	public String getName () { return "Default"; }

} // end DefaultURIReqProcessor
