/*
 * Serves one client connection on its own thread. It reads tokens from the input stream, groups
 * them into request messages, and hands each message to the processor that the server's factory
 * picks for its URI. run calls getNextRequest and then processHTTPMessage in a loop until the
 * latter returns false. The server's active count stays raised for the whole loop, and the input
 * is closed in a finally block. A message's body is not read here; the body token holds the same
 * input stream the tokenizer reads from.
 */
package com.ibm.tspaces.server.http;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

class HTTPProtocol extends Thread implements Logger {
	protected boolean logProtocol = false;
	protected PrintStream out = null;
	protected BufferedInputStream in = null;
	protected HTTPServer httpServer = null;
	protected int instance = 0;
	protected Tokenizer tkizer = null;
	protected InetAddress clientAddr = null;

	// Constructors
	HTTPProtocol (PrintStream out, BufferedInputStream in, 
		HTTPServer httpServer, int instance, boolean logProtocol, 
		int priority, InetAddress clientAddr)   {

		super ("HTTPProtocol-" + instance);
		
		this.out = out;
		this.in = in;
		this.httpServer = httpServer;
		this.instance = instance;
		this.logProtocol = logProtocol;
		this.clientAddr = clientAddr;
		this.tkizer = new Tokenizer(in);
		return;
	} // end HTTPProtocol 
	
	
	/**
	 * The main logic of this class.
	 */
	public void run() {
		boolean notDone = true;
		HTTPMessage httpMessage = null;
		Debug.out("Protocol thread started");
		log ("HTTPProtocol thread started.");
                // This is paired with decActive in the finally block, so the count drops even when
                // processing throws.
                httpServer.incActive();
		try {
		while (notDone) {
			httpMessage = getNextRequest();
			log("HTTPProtocol: received a request");
			Debug.out("HTTPProtocol: received a request");
			
			// The connection stays open only while processing returns true; the processor's false,
			// or a message without a method token, ends the loop.
			notDone = processHTTPMessage(httpMessage);
			
			log("HTTPProtocol: processed one message");
			Debug.out("HTTPProtocol: Processed a message");
		} // end while
		} finally {
			try {
                                httpServer.decActive();
				log("Closing connection");
				in.close();
			} catch (IOException e) {
				log(getName() + " caught IOException");
				log(e.getMessage());
				log(e);
			} catch (Exception ex) {
				log(getName() + " caught Exception.");
				log(ex.getMessage());
				log(ex);
			} catch (Error err) {
				log(getName() + " caught error.");
				log(err.getMessage());
				log(err);
			}
		} // end try
		log ("HTTP Protocol Thread Stopped.");
	} // end HTTPProtocol.run()
		
	protected boolean processHTTPMessage (HTTPMessage httpMessage) {
		boolean retValue = true;
		log("Received HTTP Message\n" + httpMessage.toString());
		
		MethodToken mt = httpMessage.getMethodToken();
		// With no method token, for example after end of input yields an empty message, false is
		// returned and the connection closes.
		if (mt != null) {
			log ("HTTPProtocol: processHTTPMessage, message = "
				+ mt.toString());
			String uri = mt.getURI();
			// The processor is chosen per URI; with DefaultURIReqProcessorFactory every URI gets
			// the processor that answers 404.
			URIReqProcessor reqP = httpServer.uriReqProcessorFactory.
				getURIReqProcessor(uri);
			log("HTTPProtocol: processHTTPMessage, reqProcessor = "
				+	reqP.toString());
			
			FullResponse fr;
			switch (mt.type()) {
                            // Type 18 and any type with no case below get a 501 reply, but the
                            // connection is kept open by returning true.
                            case 18:
                                // simple GET: not implemented
                                fr = new FullResponse ("501");				
                                log("HttpProtocol: SIMPLEGET->" + fr.toString());
                                out.println(fr.toString());
                                retValue = true;
                                break;
                            case 19:
                                retValue = reqP.processGET(out, 
                                    uri, httpMessage, clientAddr);
                                break;
                            case 20:
                                retValue = reqP.processHEAD(out, 
                                    uri, httpMessage, clientAddr);
                                break;
                            case 21:
				System.out.println("POST MESSAGE HIT!");				
                                retValue = reqP.processPOST(out, 
                                    uri, httpMessage, clientAddr);
                                break;
                            default:
				fr = new FullResponse ("501");				
				out.println(fr.toString());
				retValue = true; 
				break;
			} // end switch
		} else {
			retValue = false;
		} // end if
		return retValue;
		
	} // end processHTTPMessage()		
	
	
	/**
	 * Reads tokens until an empty line, an error or the end of input
	 * and collects them into one message.
	 */
	protected HTTPMessage getNextRequest() {
		Token t;
		boolean notDone = true;
		HTTPMessage httpMessage = new HTTPMessage();
		
		t = null;
		while (notDone) {
			t = tkizer.nextToken();
			if (t != null) {
				log("Received token: " + t.toString());
				// An error token stops reading and flags the message, but headers added before it
				// are kept, so a method token read earlier is still dispatched.
				if (t.type() == 34) {
					log(t.toString());
					notDone = false;
					httpMessage.errorFound();
				} else if (t.type() == 33) {
					notDone = false;
					// contentLength comes from a Content-Length header passed to addHeader; for
					// example, "Content-Length: 12" gives 12, so a body token wrapping the shared
					// input stream is attached. A length of 0 or no header means no body.
					if (httpMessage.getContentLength() > 0L) {
						httpMessage.addBody(
							new EntityBodyToken(in));
					} // end if
				} else {
					httpMessage.addHeader(t);
				} // end if
			} else {
				// A null token ends the message with whatever was collected so far.
				notDone = false;
			} // end if
		} // end while
		return httpMessage;
	} // end getNextRequest( )
	
	/**
	 * Logging of protocol messages is disabled.
	 */
	public void log (String str) {
	} // end log()

	/* Implements Logger */
	public void log (Throwable t) {
		Debug.out(t);
	} // end log() 

	/* Implements Logger */
	public void log (Throwable t, String msg) {
		Debug.out(msg, t);
	} // end log() 

	/* Implements Logger */
	public void log (Properties p) {
		Debug.out("Properties: " + p);
		return;
	} // end log() 

	/**
	 * With no arguments, this runs one protocol thread over requests read from a fixed file path,
	 * writes replies to standard output and waits for the thread to finish. With arguments, it
	 * only prints the final message.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			String fileName =
				"/users/tester/work/testinput1"; 
			try {
			HTTPProtocol httpProtocol = null;
			File file = new File(fileName);
			BufferedInputStream in = 
				 new BufferedInputStream(
				 new FileInputStream(file));
			httpProtocol = new HTTPProtocol(
				new PrintStream (System.out, true), 
				in, new HTTPServer(0, null, new DefaultURIReqProcessorFactory()), 0, true, 10, null);
			httpProtocol.start();	
			httpProtocol.join();
			} catch (FileNotFoundException fe) {
			Debug.out("File \"" + fileName + "\" not found.");
			} catch (Exception e) {
			Debug.out("Caught exception " + e.getMessage());
			} // end try
		} // end if
		Debug.out("\nAll done.");
		return;
	} // end main()

} // end HTTPProtocol
