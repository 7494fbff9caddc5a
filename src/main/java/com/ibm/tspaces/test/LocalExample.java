package com.ibm.tspaces.test;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.TSServer;

/**
 * Runs a TSServer in this JVM, switches clients to the local command implementation, then shuts
 * the server down and waits for it to stop.
 */
public class LocalExample {
	public static void main(String[] argv) {
		int port = 8200;
		String persistentDataRoot = null;
		boolean freshStart = true;
		// A negative checkpoint interval is passed as-is; with freshStart true and a null data
		// root, no earlier server data is reused.
		double timeCheckpoint = -1.0;
		String xmlLog = null;
				
		try {
			// Start a server inside this JVM
			TSServer ts = new TSServer(port, persistentDataRoot, freshStart,
					timeCheckpoint, xmlLog);

			// To start a server on a different thread 
			Thread t = new Thread(ts, "TSServer");
			t.start();
			// This pause gives the server thread time to start before clients use it.
			pause(1000);
			
			// force use of Local TSCmd
			TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
			
			// Now run something. For this example, I'll wait 5 seconds
			pause(5000);
			
			// Shutdown the server
			ts.shutdown(0);
			Debug.out(0,"Shutdown issued");
			
			// Wait for the server to really die
			do {
				pause(5000);
			} while (!TSServer.isShutdown());
			
			Debug.out(0,"Ending");
			// Done, we can quit
			System.exit(0);
		}
		catch (Exception e) {
			Debug.out(e);
		}
	}
	
	/**
	 * Sleeps for the given milliseconds; an interrupt cuts the wait short and is ignored.
	 */
	public static void pause(long time) {
	       try {
	          Thread.sleep(time);
	        }
	        catch(InterruptedException inte) {}
	}

}
