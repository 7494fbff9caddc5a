package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Base class for socket-based transports. This class provides generic (i.e. unaware of the actual
 * transport mechanism used) transport behavior.
 */

public abstract class TransportBase implements Transport {
    // information for logging/tracing
    static final String thisClassName = "com.ibm.CORBA.Transport";

    /** Construct and return an on-the-fly TransportConnection */
    public abstract TransportConnection createTransportConnection(Socket sock, Thread readerThread);

    /**
     * Create and return a "bare bones" ListenerThread with parameters appropriate to this
     * transport.
     */
    public Thread createListenerThread(ConnectionTable clientAcceptors, // connection table to add
                                                                       // server-side transport
                                                                       // connections to on-the-fly
                                       ServerSocket acceptingSocket, // listening socket
                                       int listenPort, // listening port
                                       String threadName) // name for the listener thread
    {
        // The listener gets this transport so that it can call createTransportConnection for each
        // accepted socket.
        return new com.ibm.rmi.transport.ListenerThread(clientAcceptors, // connection table to use
                                                                         // on-the-fly
                                                        acceptingSocket, // listening socket
                                                        listenPort, // listening port
                                                        threadName, // name for the listener thread
                                                        this); // implementation producing this
                                                               // thread
    }

    /**
     * Resolve the given host name to its IP address string via java.net.InetAddress.
     */
    public String getHostIPAddress(String hostName) {
        try {
            return InetAddress.getByName(hostName).getHostAddress();
        } catch (UnknownHostException uhe) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "getHostIPAddress:111",
                                          uhe);
            // An unresolvable host is reported as INTERNAL with COMPLETED_MAYBE, unlike
            // getLocalHost, which uses COMPLETED_NO. Callers that decide on retry by completion
            // status see a difference between the two.
            throw new INTERNAL("In TransportBase.getHostIPAddress, InetAddress.getByName("
                               + hostName + ") threw an UnknownHostException", 1229125046,
                               CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // Returns the IP address string of the local host.

    public String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "getLocalHost:143",
                                          e);
            // Any failure, not only UnknownHostException, becomes INTERNAL. The original exception
            // is logged just above but is not chained into the thrown exception.
            throw new INTERNAL(e.getMessage(), 1229124995,
                               CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Get a matching transport connection for the given profile and connection parameters by
     * delegating to the ClientDelegate version.
     * 
     * @param del Delegate giving connection desired
     */
    public ORBConnection getConnection(Profile prof,
                                       String connectionParameterString,
                                       Delegate del) {
        // The cast means a Delegate that is not a ClientDelegate fails here with
        // ClassCastException. Subclasses override the three-argument form; in this class that form
        // always throws INTERNAL.
        return getConnection(prof, (ClientDelegate) del, connectionParameterString);
    }

    /** Invalid in this base class; always throws INTERNAL */
    public ORBConnection getConnection(Profile prof,
                                       ClientDelegate target,
                                       String connectionParameterString) {
        ORBRas.orbTrcLogger.trace(4104L,
                                  this,
                                  "getConnection:172",
                                  " invalid method call");
        // Reaching this line means a subclass did not override the ClientDelegate form.
        // COMPLETED_NO tells the caller no request was sent, so it may retry elsewhere.
        throw new INTERNAL("getConnection call invalid", 0, CompletionStatus.COMPLETED_NO);
    }

}
