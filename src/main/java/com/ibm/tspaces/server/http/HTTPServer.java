package com.ibm.tspaces.server.http;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Simple HTTP server thread. Accepts connections and hands each one
 * to a new HTTPProtocol thread.
 */


public class HTTPServer extends Thread
{

    protected int  port = 0; 
    protected Logger  logger  = null;		// Destination for messages 
    protected ServerSocket  listenSocket = null;  	// Listening for a connection
    protected int  protocolCount = 0;		// Number of protocols started
    protected boolean  logProtocol = true;	// Log communications if true
    protected long  numConnections = 0;	// Number of connections handled
    protected long  numActive = 0;		// Number of active connections
    private boolean  stopNow = false;
    private boolean  serverRunning = false;
    URIReqProcessorFactory  uriReqProcessorFactory = null;
    
    /**
     * Has server started. 
     */
    public synchronized boolean  isRunning()
	{
	    return serverRunning ;		    
	}
    
    public synchronized int  getPort()
	{
	    return  this.port ;
	}

    public synchronized String  getHostName()
	{
	    InetAddress  ourAddress = null;
	    try {
		// Falls back to "localhost" when the local name cannot be resolved. It is used only for
		// the startup log line.
		ourAddress = InetAddress.getLocalHost();
		return ourAddress.getHostName();
	    } catch (UnknownHostException uhe) {
		return "localhost";
	    }
	}

    public synchronized InetAddress  getInetAddress()
	{
	    // Throws before run has opened the socket, after the loop has ended, or if opening failed.
	    if (isRunning())
		return  listenSocket.getInetAddress();
	    System.err.println("getInetAddress: thread not running!!!");
	    throw new RuntimeException("Server Thread Not Running!!!"); 
	}

    
    /*
     * Creates the server thread. The ServerSocket on the specified
     * port is opened when the thread runs.
     */
    public HTTPServer (int  port, Logger logger, URIReqProcessorFactory uriReqProcessorFactory)
	{
	    super("HTTPServer");
	    this.port = port;
	    this.logger = logger;
	    this.uriReqProcessorFactory = uriReqProcessorFactory;
	}

    
	/**
	 * Opens the listening socket, then accepts until stopped, giving each connection its own
	 * HTTPProtocol thread. If the socket cannot be opened, it returns with serverRunning still
	 * false.
	 */
	public void run ()
		{
		
			HTTPProtocol http = null;
			PrintStream  out = null;
			BufferedInputStream  in = null;
			InetAddress  clientAddr = null;

			log ("HTTPServer thread started.");

			try
			{
				// The second argument is the backlog: up to 5 pending connections wait while this
				// thread is busy between accept calls.
				listenSocket = new ServerSocket (port, 5);

				log (("httpServer started listening on " + getHostName() + ":" + Integer.toString(port)));

				// Set only after the socket is bound, so getInetAddress never sees a null
				// listenSocket while isRunning is true.
				serverRunning = true;
			} 
	    
			catch (IOException ex)
			{
				System.err.println("HttpServer: ServerSocket failure!");
				ex.printStackTrace();
				log(ex);
				return;                
			}
			
			
			// shutDown sets stopNow and closes the socket. The blocked accept then throws, and
			// this test ends the loop on the next pass.
			while (serverRunning && !stopNow)
			{
				try
				{
					Socket clientSocket = listenSocket.accept();
					// Counts every accepted socket, including one whose stream setup then throws.
					numConnections++;
                    clientAddr = clientSocket.getInetAddress();
                    // Autoflush is on, so each println reaches the client without an explicit
                    // flush.
                    out =
						new PrintStream(
							new BufferedOutputStream(clientSocket.getOutputStream()),true);
					in = new BufferedInputStream(clientSocket.getInputStream());
					//output stream, input stream, server, protocol num,
					//logging indicator, HTTP version, client addr
	
					http = new HTTPProtocol(out, in, this, protocolCount++, logProtocol, 10, clientAddr );
					http.start();
					Thread.currentThread().yield();
				}
				catch (ThreadDeath tde)
				{
					log("HTTPServer.java::run, thread death exception");
					log(tde);
				}
				catch (java.io.IOException e)
				{
					// Closing the socket in shutDown lands here. The loop condition, not this
					// handler, decides whether to stop.
					log(getName() + " caught IOException");
					log(e.getMessage());
				}
	    
				catch (Exception ex)
				{
					log(getName() + " caught Exception.");
					log(ex.getMessage());
					log(ex);
				}
        
      
				/*
				 * In case of OutOfMemory call gc to try to free some RAM...
				 */
				catch (OutOfMemoryError ex)
				{
					// This handler and the ThreadDeath one must stay above the catch of Error,
					// since both are Error subclasses.
					log(
						"HTTPServer: Outofmemory, " + Thread.currentThread().getName()
							+ ", garbage collecting, total memory = " + Runtime.getRuntime().freeMemory());
					System.gc();
					log(ex);
					log(
						"HTTPServer: Outofmemory, garbage collected, total memory = "
							+ Thread.currentThread().getName()
							+ ", "
							+ Runtime.getRuntime().freeMemory());
				}
	    
				catch (Error err)
				{
					log(getName() + " caught error.");
					log(err.getMessage());
					log(err);
				}
			}
			// Cleared so isRunning reports false once accepting has ended.
			serverRunning = false;

			log("Stopping.");
			return;
		}


    /**
     * Writes a message through Debug.
     * @param str String to be written
     */
    
    public void log (String str)
	{
	    Debug.out (str);
	}
    
    public void log (Throwable t)
	{
	    Debug.out(t);
	}


    public void log (Throwable t, String msg)
	{
	    Debug.out(msg, t);
	}
    
    
    public void log (Properties  p)
	{
	    Debug.out("Properties: " + p);
	}
    /**
     * Gets the number of connections handled
     */
    public long getNumConnections ()
	{
	    return numConnections;
	}
    
	
    public long getNumActive ()
	{
	    return numActive;
	}

    
    /**
     * Increments the number of active users (i.e. added a user)
     */
    
    public synchronized void  incActive ()
	{
	    // Called by connection threads; the lock keeps concurrent increments and decrements from
	    // being lost.
	    numActive++;
	}
    
    
    /**
     * Decrements the number of active users (i.e. removed a user)
     */
    
    public synchronized void  decActive ()
	{
	    numActive--;
	}

    
    /**
     * Shutdown the ServerSocket and force accept() to unblock...
     */
    
    public void shutDown() {
	// stopNow must be set before close, so the IOException thrown from accept ends the loop rather
	// than being retried. This needs listenSocket to be open already.
	stopNow = true;
	try {
	    listenSocket.close();
	}
	catch (IOException  ioe) {
	}
    }

    
    /**
     * Blocks until run returns. Calling this from the server thread itself would never return.
     */
    public synchronized void stopAndJoin() {

	try {
	    stopNow = true;
	    if (listenSocket != null)
		shutDown();
	    interrupt();
	    join();
	} catch (InterruptedException  e) {
	    log("Interrupted while trying to join with HTTPServer thread.");
	    log(e);
	}
    }

    
}  // End of Class
