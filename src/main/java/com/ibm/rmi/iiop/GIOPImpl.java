/*
 * Creates client GIOP requests and locate calls for IORs, and holds the request handler for the
 * server side. Every request id comes from one synchronized counter shared by createRequest,
 * locate and allocateRequestId. For each call, the profile's IIOP version is mapped to a GIOP
 * version and a connection is taken from the TransportManager built in the constructor. The
 * addressing disposition is then chosen from that version and connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

public class GIOPImpl implements ClientGIOP, ServerGIOP
{
    /**
     * The counter starts at 5 and is post-incremented, so the first id handed out is 5; past
     * Integer.MAX_VALUE it wraps to negative values.
     */
    private int requestId = 5;
    protected synchronized int getNextRequestId() {
        return requestId++;
    }

    protected TransportManager transportManager;
    protected ORB orb;
    private RequestHandler handler;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.orb = orb;
        // The transport manager receives this instance while the handler is still unset;
        // setRequestHandler runs only afterwards.
        transportManager = new TransportManager(orb, this);
        setRequestHandler(handler);
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public ClientRequest createRequest(IOR ior,
                                       String op,
                                       boolean spec_ignores_oneway,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate cd) {
        // This overload and the DII one draw a fresh id from the shared counter; this one passes a
        // null diiRequest.
        return createRequest(ior, op, spec_ignores_oneway,
                             target, cd, getNextRequestId(), null);
    }

    // supports DII
    public ClientRequest createRequest(IOR ior,
                                       String op,
                                       boolean spec_ignores_oneway,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate cd,
                                       Request diiRequest) 
    {
        return createRequest(ior, op, spec_ignores_oneway,
                             target, cd, getNextRequestId(), diiRequest);
    }

    // uses the given requestId
    public ClientRequest createRequest(IOR ior,
                                       String op,
                                       boolean spec_ignores_oneway,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate cd,
                                       int requestId,
                                       Request diiRequest)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "createRequest:118", "operationName=" +
                                      op + " target=" + (target == null ? null : target.getClass()) +
                                      " oneway=" + spec_ignores_oneway);
        }
        Profile prof = (Profile)ior.getProfile();

        // Example: an IIOP 1.3 profile gives GIOP 1.2, and 1.1 gives 1.1.
        byte[] iv = GIOPFromIIOP(prof.getMajor(), prof.getMinor());
        byte major = iv[0];
        byte minor = iv[1];

        byte sfv = prof.getStreamFormatVersion();

        Connection conn = transportManager.get(prof, cd, op);

        // Addressing disposition: 0 before GIOP 1.2, otherwise the connection's.

        short addrDisp;
        // GIOP 1.0 and 1.1 always use disposition 0; for minor 2, or any major other than 1, the
        // connection supplies it.
        if (major == 1 && minor < 2)
            addrDisp = 0;
        else
            addrDisp = conn.getAddressingDisposition();

        // spec_ignores_oneway becomes the one-way flag of the new request, and the service
        // contexts are built for this connection and version.
        return new ClientRequestImpl(ior, op, spec_ignores_oneway, 
                                     cd.getServiceContexts(conn, ior, major, minor), 
                                     requestId, conn, major, minor, sfv, target, cd,
                                     diiRequest, addrDisp);
    }

    
    public int allocateRequestId() {
        return getNextRequestId();
    }

    public void setRequestHandler(RequestHandler handler) {
        this.handler = handler;
    }

    public RequestHandler getRequestHandler() {
        return handler;
    }

    public IOR locate(IOR ior, ClientDelegate cd) {
        Profile prof = (Profile)ior.getProfile();
        byte[] iv = GIOPFromIIOP(prof.getMajor(), prof.getMinor());
        byte major = iv[0];
        byte minor = iv[1];

        // An empty operation name is passed when fetching the connection for a locate.
        Connection conn = transportManager.get(prof, cd, "");

        // Addressing disposition: 0 before GIOP 1.2, otherwise the connection's.

        short addrDisp;
        if (major == 1 && minor < 2)
            addrDisp = 0;
        else
            addrDisp = conn.getAddressingDisposition();

        // A locate uses its own fresh id; when the connection returns null, the original IOR is
        // returned unchanged.
        IOR useIOR = conn.locate(getNextRequestId(), ior, major, minor, addrDisp);
        if (useIOR == null)
            useIOR = ior;
        return(useIOR);
    }

    /*
     * Returns the GIOP version {major, minor} to use for the given IIOP
     * profile version: the major is kept and the minor is capped at 2.
     */
    private byte[] GIOPFromIIOP(byte iiopMajor, byte iiopMinor) {

        byte[] iva = new byte[2]; 

        iva[0] = iiopMajor;
        // Example: minor 3 becomes 2. The major is copied as is, even when it is not 1.
        if (iiopMinor > 2) 
            iva[1] = 2;
        else
            iva[1] = iiopMinor;

        return iva;
    }

}
