/*
 * Forwards each connection, listener, profile and host-lookup request to a single pluggable
 * Transport. It also builds the client and server Connection objects that the transport asks for.
 * The transport field starts null, so setTransport must run before any delegating method.
 * Server-side transport setup runs only on the first initTransports call, and getServerIIOPProfile
 * triggers it itself. get stamps each returned connection with the partner version and extended
 * flag from the target profile.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

/**
 * TransportManager is an implementation of ORBForTransports. It acts
 * as the hook by which the Transport objects can get back to the ORB
 * to do any necessary real work.
 **/

public class TransportManager implements ORBForTransports
{
    /**
     * Null until setTransport is called; every method that delegates dereferences it.
     */
    private Transport theTransport = null;
    private GIOPImpl theGIOPImpl = null;
    private ORB theORB = null;
    /**
     * Set once the transport has been initialised, so later calls skip the setup.
     */
    private boolean serverHasBeenInitialized = false;

    public TransportManager(ORB orb, GIOPImpl g)
    {
        theGIOPImpl = g;
        theORB = orb;
    }

    public Connection get (Profile p, 
                           ClientSubcontract sc, 
                           String target)
    {
        if (ORBRas.isTrcLogging)
        {
            StringBuffer traceEvent = new StringBuffer();
            traceEvent.append("before calling Transport.getConnection");
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "get:78",
                                      traceEvent.toString());
        }

        // The cast requires the transport to return this package's Connection type.
        Connection x = (Connection) theTransport.getConnection(p,target,sc);

        // make sure we know which version compatibility to use
        if (p != null)
        {
            // The int carries two shorts: 0x00010002, for example, splits into 1 from the high 16
            // bits and 2 from the low 16 bits. When the profile is null the connection keeps
            // whatever version it already had.
            int version = p.getPartnerVersion();
            x.setPartnerVersion((short)(version >>> 16), (short)(version & 0xffff));
            x.setPartnerExtended(p.getPartnerExtended());
        }

        return (Connection)x;
    }

    public void setTransport(Transport theTransport)
    {
        this.theTransport = theTransport;
    }

    public ORBConnection createORBConnection ()
    {
        // The false flag marks a client-side connection, as opposed to the true used in
        // createORBConnectionForServer.
        Connection c = new Connection (theORB, (GIOPImpl) theGIOPImpl,false) ;

        if (ORBRas.isTrcLogging)
        {
            StringBuffer traceEvent = new StringBuffer();
            traceEvent.append(" created ").append(c);
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "createORBConnection:111",
                                      traceEvent.toString());
        }

        return c;
    }

    public ORBConnection createORBConnectionForServer ()
    {
        Connection c = new Connection (theORB, (GIOPImpl) theGIOPImpl,true) ;

        if (ORBRas.isTrcLogging)
        {
            StringBuffer traceEvent = new StringBuffer();
            traceEvent.append(" created ").append(c);
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "createORBConnectionForServer:131",
                                      traceEvent.toString());
        }

        return c;
    }

    public void initTransports()
    {
        // Only the first call reaches the transport; the flag is set only after initTransports
        // returns, so a throwing transport is tried again on the next call.
        if (! this.serverHasBeenInitialized)
        {
            if (ORBRas.isTrcLogging)
            {
                StringBuffer traceEvent = new StringBuffer();
                traceEvent.append("before calling Transport.initTransports");
                ORBRas.orbTrcLogger.trace(4112L,
                                          this,
                                          "initTransports:149",
                                          traceEvent.toString());
            }

            theTransport.initTransports();
            this.serverHasBeenInitialized = true;
        }
    }
  
    public com.ibm.rmi.Profile getServerIIOPProfile()
    {
        // Makes sure the transport is set up before its IIOP profile is read.
        initTransports();
        return (Profile) theTransport.getIIOPProfile();
    }

    public String getProperty(String key)
    {
        return theORB.getProperty(key);
    }

    public void createListener(int port)
    {
        theTransport.createListener(port);
    }

    public void shutdown()
    {
        theTransport.shutdown();
    }

    public String getHostIPAddress(String hostname)
    {
        return theTransport.getHostIPAddress(hostname);
    }

    public String getLocalHost()
    {
        return theTransport.getLocalHost();
    }
}
