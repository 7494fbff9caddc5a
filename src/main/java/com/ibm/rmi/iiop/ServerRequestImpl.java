/*
 * Represents one incoming GIOP request on the server side. It reads the request body as an input
 * stream, answers header queries from its RequestMessage, and builds replies of several kinds as
 * ServerResponseImpl objects: normal, user exception, system exception, unknown exception,
 * location forward and addressing mode. Before dispatch, consumeServiceContexts applies the
 * client's code sets, codebase reference, partner ORB version and stream format version to the
 * connection or to this object. runInterceptors runs the receive-context interceptors and stores
 * any failure until throwInterceptorException raises it. Reply construction shares state with
 * ServerResponseImpl: each response reports itself through cancelFirstResponse, responseDone lets
 * post-invoke and the send interceptors run only once, and the sending-context contexts are
 * offered only until the connection is flagged.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

public class ServerRequestImpl extends IIOPInputStream implements
                                                       ServerRequest
{
    /**
     * Failure raised by the receive-context interceptors, kept here instead of being propagated so
     * that the caller decides when to raise it.
     */
    private Throwable interceptorException = null;
    /**
     * Created only when the ORB has server interceptors and stays null otherwise;
     * ServerResponseImpl uses null to skip the send interceptors.
     */
    protected ServerRequestInfoImpl interceptorInfo;

    /**
     * Saved by setPostInvoke and passed back to the delegate by callPostInvoke; while sd is null
     * no post-invoke call is made.
     */
    private ServerDelegate sd;
    /**
     * Set by the first ServerResponseImpl built for this request, so post-invoke and the send
     * interceptors run at most once even if several responses are built.
     */
    private boolean responseDone = false;
    private Object cookie;
    private POA poa;
    private Object servant;

    /**
     * Cached so that repeated createReply calls return the same stream; exceptionReplyStream does
     * the same for createExceptionReply.
     */
    OutputStream replyStream;
    OutputStream exceptionReplyStream;
    protected RequestMessage request;

    /**
     * First response built for this request; each later response cancels this one's reply through
     * cancelFirstResponse.
     */
    private ServerResponseImpl firstResponse = null;

    /**
     * Stays zero until a RMICustomMaxStreamFormat context is consumed; responses apply it only
     * when it is greater than zero.
     */
    private byte streamFormatVersion = 0;

    protected ServerRequestImpl(Connection conn, byte[] msg, RequestMessage request, int offset)
        throws IOException
    {
        super(conn, msg, request, offset);
        this.request = request;
    }

    protected ServerRequestImpl() throws IOException
    {
        super();
    }

    protected ServerRequestImpl(Connection conn, byte[] msg, RequestMessage request)
        throws IOException
    {
        super(conn, msg, request);
        this.request = request;
    }

    /**
     * Creates interceptorInfo and runs the receive-context interceptors, but only when the ORB has
     * server interceptors. Any Throwable is stored, not propagated, so request processing goes on
     * until throwInterceptorException is called.
     */
    public void runInterceptors()
    {
        InterceptorManager manager = ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();
        if (manager.haveServerInterceptors()) {
            interceptorInfo = manager.createServerInfo(this, request,conn.getConnectionData(), false);
            try
            {
                manager.iterateReceiveContext(interceptorInfo);
            }
            catch (Throwable t)
            {
                interceptorException = t;
            }
        }
    }

    /**
     * Rethrows the stored interceptor failure; does nothing if runInterceptors caught nothing or
     * was never run.
     */
    public void throwInterceptorException() throws java.lang.Throwable
    {
        if (interceptorException != null)
            throw interceptorException;
    }

    public int getRequestId()
    {
        return request.getRequestId();
    }

    /**
     * A request that expects no response is treated as one-way.
     */
    public boolean isOneWay()
    {
        return !request.isResponseExpected();
    }

    public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList()
    {
        return request.getServiceContextList();
    }

    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id)
    {
        return request.getServiceContext(id);
    }

    public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext serv, boolean replace)
    {
        return request.setServiceContext((com.ibm.rmi.ServiceContext) serv, replace);
    }

    public String getOperationName()
    {
        return request.getOperation();
    }
    
    public com.ibm.CORBA.iiop.ObjectKey getObjectKeyObject()
    {
        return request.getObjectKeyObject();
    }

    public byte[] getObjectKey()
    {
        return request.getObjectKeyObject().getBytes();
    }

    public byte[] getAdapterId()
    {
        return request.getAdapterId();
    }

    public byte getGIOPMajor()
    {
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor()
    {
        return request.getGIOPMinor();
    }

    /**
     * Builds a NO_EXCEPTION reply carrying the given contexts; the ServerResponseImpl constructor
     * writes the reply header into the new stream at once.
     */
    public com.ibm.CORBA.iiop.ServerResponse createResponse(com.ibm.CORBA.iiop.ServiceContext[] response)
    {
        return new ServerResponseImpl(this, response);
    }

    /**
     * Cached context array and the connection it was built for; the array is rebuilt when a
     * different connection is passed.
     */
    private com.ibm.CORBA.iiop.ServiceContext[] firstContexts = null;
    private Connection ctxConnection = null;
    /**
     * Returns null once the connection has been flagged. Otherwise it returns a one-element array
     * holding this ORB's servant IOR as a SendingContextRunTime context when the ORB supports
     * codebase, or an empty array. It flags the connection on every non-null return, so a second
     * call on the same connection yields null.
     */
    private com.ibm.CORBA.iiop.ServiceContext[] getServiceContextReplyList(Connection c)
    {
        if (c.isPostInitialReplyContexts())
            return null;
        
        if ((firstContexts == null) || (ctxConnection != c)) {
            if( ((ORB)orb).getCbSupported() )
            {
                firstContexts = new com.ibm.CORBA.iiop.ServiceContext[1];
                com.ibm.CORBA.iiop.CDROutputStream out;
                out = (com.ibm.CORBA.iiop.CDROutputStream) ((ORB)orb).newOutputStream();
                // The encapsulation starts with the byte-order flag, matching the consumeEndian
                // done when such a context is read in consumeServiceContexts.
                out.putEndian();
                ((ORB)orb).getServantIOR(c).write( out );
                byte[] contextdata = out.toByteArray();
                out.releaseBuffer();
                // 6: SendingContextRunTime
                firstContexts[0] =
                    com.ibm.CORBA.iiop.ORB.createServiceContext(6, contextdata);
            } else {
                firstContexts = new com.ibm.CORBA.iiop.ServiceContext[0];
            }
            ctxConnection = c;
        }
        
        c.setPostInitialReplyContexts();
        
        return firstContexts;
    }

    /**
     * Lazily creates the normal reply. Only the first call takes the connection's initial
     * contexts; later calls return the cached stream.
     */
    public OutputStream createReply()
    {
        if (replyStream == null)
            replyStream = (OutputStream) createResponse(getServiceContextReplyList(getConnection()));

        return replyStream;
    }

    /**
     * Lazily creates the user-exception reply and caches it in the same way as createReply.
     */
    public OutputStream createExceptionReply()
    {
        if (exceptionReplyStream == null)
            exceptionReplyStream = (OutputStream) createUserExceptionResponse();

        return exceptionReplyStream;
    }

    /**
     * Builds a USER_EXCEPTION reply whose service contexts come from the connection's initial
     * reply list.
     */
    public com.ibm.CORBA.iiop.ServerResponse createUserExceptionResponse()
    {
        return new ServerResponseImpl(this, getServiceContextReplyList(getConnection()), true);
    }

    public com.ibm.CORBA.iiop.ServerResponse createUserExceptionResponse(com.ibm.CORBA.iiop.ServiceContext[] serv)
    {
        return createUserExceptionResponse();
    }

    /**
     * Builds a SYSTEM_EXCEPTION reply carrying UNKNOWN with status COMPLETED_MAYBE for a non-CORBA
     * throwable. Two contexts are appended after the connection's initial ones: the original
     * exception written as a value (UnknownExceptionInfo) and a detail message. Example: with one
     * initial context the array is resized to three slots, with UnknownExceptionInfo at 1 and the
     * detail at 2; with no initial contexts a new two-slot array holds them at 0 and 1.
     */
    public com.ibm.CORBA.iiop.ServerResponse createUnknownExceptionResponse(UnknownException e)
    {
        com.ibm.CORBA.iiop.ServiceContext[] serv = getServiceContextReplyList(getConnection());

        UNKNOWN ex =
            new UNKNOWN("Unknown exception:" + e.getMessage(), 1229127302, CompletionStatus.COMPLETED_MAYBE);

        try
        {
            com.ibm.CORBA.iiop.CDROutputStream out;
            out = new CDROutputStream( orb, getGIOPMajor(), getGIOPMinor() );

            out.putEndian();
            out.write_value( e.originalEx);
            byte[] contextdata = out.toByteArray();
            out.releaseBuffer();
            int serv_size = (serv == null) ? 0 : serv.length;
            if (serv_size == 0)
                serv = new com.ibm.CORBA.iiop.ServiceContext[2];
            else
                serv = (com.ibm.CORBA.iiop.ServiceContext[])ExtendedSystem.resizeArray(2+serv_size,serv,0,serv_size);
            // 9: UnknownExceptionInfo
            serv[serv_size] = com.ibm.CORBA.iiop.ORB.createServiceContext(9, contextdata);

            // Exception detail message, which may include the stack trace.
            serv[1+serv_size] = createExceptionDetailMessage(e.originalEx);
        }
        catch (ThreadDeath t)
        {
            // ThreadDeath is rethrown so that thread termination is not swallowed; any other
            // failure is only traced, and the reply is still built below.
            throw t;
        }
        catch (Throwable t)
        {
            if (t instanceof Exception)
                ORBRas.orbTrcLogger.exception( 4104, this, "createUnknownExceptionResponse:294", (Exception) t);
            else
                ORBRas.orbTrcLogger.trace( 4104, this, "createUnknownExceptionResponse:299", t.toString(), t );
        }

        ServerResponseImpl sresp = new ServerResponseImpl(this, serv, ex);

        // The exception body goes right after the reply header, which the constructor has already
        // written.
        Utility.writeSystemException(ex, sresp);

        return sresp;
    }

    /**
     * Copies the caller's contexts into an array one slot longer and puts the
     * ExceptionDetailMessage context in the last slot. A null array counts as empty and gives a
     * one-element array.
     */
    public com.ibm.CORBA.iiop.ServerResponse createSystemExceptionResponse(SystemException ex,
                                                                           com.ibm.CORBA.iiop.ServiceContext[] serv)
    {
        int serv_size = (serv == null) ? 0 : serv.length;
        com.ibm.CORBA.iiop.ServiceContext[] newServs =
            new com.ibm.CORBA.iiop.ServiceContext[serv_size + 1];
        int i;
        for (i = 0; i < serv_size; i++)
            newServs[i] = serv[i];

        newServs[i] = createExceptionDetailMessage(ex);

        ServerResponseImpl sresp = new ServerResponseImpl(this, newServs, ex);

        Utility.writeSystemException(ex, sresp);

        return sresp;
    }

    /**
     * Encodes the throwable as a wide string inside an encapsulation. When the ORB is set for
     * short exception details it uses only toString(); otherwise it uses the full stack trace,
     * framed by lines that name the transient server id and host.
     */
    private com.ibm.CORBA.iiop.ServiceContext createExceptionDetailMessage(Throwable t)
    {
        com.ibm.CORBA.iiop.CDROutputStream out;
        out = new CDROutputStream( orb, getGIOPMajor(), getGIOPMinor() );
        out.putEndian();

        if(((ORB)orb).isShortExceptionDetails()) {
            out.write_wstring( t.toString() );
        } else {
            String host = ((com.ibm.CORBA.iiop.ORB)orb).getORBServerHost();
            int id = ((com.ibm.CORBA.iiop.ORB)orb).getTransientServerId();
    
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.PrintStream printStream = new java.io.PrintStream( baos );
            printStream.println("\n\nTrace from server: " + id + " at host " + host + " >>");
            t.printStackTrace(printStream);
            printStream.println("<<  END server: " + id + " at host " + host + "\n");
            out.write_wstring( baos.toString() );
        }
        byte[] contextdata = out.toByteArray();
        out.releaseBuffer();
        // 14: ExceptionDetailMessage
        return com.ibm.CORBA.iiop.ORB.createServiceContext(14, contextdata);
    }


    /**
     * Builds a system-exception response that has no initial contexts and whose reply header is
     * not written into the stream.
     */
    public com.ibm.CORBA.iiop.ServerResponse createDummyExceptionResponse(SystemException ex)
    {
        return new ServerResponseImpl(this, ex);
    }

    /**
     * The ServerResponseImpl constructor writes this IOR after the LOCATION_FORWARD header, and
     * the non-null IOR also makes isLocationForward return true.
     */
    public com.ibm.CORBA.iiop.ServerResponse createLocationForward(com.ibm.CORBA.iiop.IOR ior,com.ibm.CORBA.iiop.ServiceContext[] serv)
    {

        ReplyMessage reply =
            new ReplyMessage((com.ibm.rmi.ServiceContext[]) serv, getRequestId(),
                             ReplyMessage.LOCATION_FORWARD, getGIOPMajor(), getGIOPMinor());

        return new ServerResponseImpl(this, reply, ior, true);
    }

    /**
     * The requested addressing mode is written as a short right after the NEEDS_ADDRESSING_MODE
     * header.
     */
    public com.ibm.CORBA.iiop.ServerResponse createNeedsAddressingMode(short addrMode, com.ibm.CORBA.iiop.ServiceContext[] serv )
    {
        ReplyMessage reply =
            new ReplyMessage((com.ibm.rmi.ServiceContext[]) serv, getRequestId(),
                             ReplyMessage.NEEDS_ADDRESSING_MODE, getGIOPMajor(), getGIOPMinor());

        return new ServerResponseImpl(this, reply, addrMode);
    }

    public ServerRequestInfoImpl getServerRequestInfo()
    {
        return interceptorInfo;
    }
    
    /**
     * Must be called before any response is built, because the first ServerResponseImpl calls
     * callPostInvoke; if sd is still null at that point, post-invoke is skipped.
     */
    public void setPostInvoke(ServerDelegate sd, POA poa, Object servant, Object cookie)
    {
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;
    }

    public void callPostInvoke()
    {
        if (this.sd != null)
            this.sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
    }

    public boolean isResponseDone()
        {
        return responseDone;
    }

    public void setResponseDone()
    {
        responseDone = true;
    }

    /**
     * Called by each ServerResponseImpl constructor. The first caller is remembered, and each
     * later caller cancels that first response's reply.
     */
    public void cancelFirstResponse(ServerResponseImpl response)
    {
        if (firstResponse == null)
            firstResponse = response;
        else
            firstResponse.cancelReply();
    }

    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    /**
     * Decodes the request's service contexts and applies the ones it recognizes; each context is
     * an encapsulation that begins with a byte-order flag, and unknown ids are ignored. Must run
     * before replies are built, because ServerResponseImpl reads the stream format version it
     * sets.
     */
    public final void consumeServiceContexts()
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry( 4100, this, "consumeServiceContexts:463");
        }
        ORB orb = (ORB) this.orb;

        IIOPInputStream stream = this;
    
        com.ibm.CORBA.iiop.ServiceContext[] serv = getServiceContextList();
    
        for (int i = 0; i < serv.length; ++i) {
            com.ibm.CORBA.iiop.CDRInputStream in;
    
            switch (serv[i].getId()) {
                case 1: // CodeSets
                {
                    byte[] contextData = serv[i].getContextData();
    
                    in = (com.ibm.CORBA.iiop.CDRInputStream) orb.newInputStream(
                              contextData, contextData.length);
    
                    in.consumeEndian();
    
                    CodeSetComponentInfo.CodeSetContext ctx = new CodeSetComponentInfo.CodeSetContext();
    
                    ctx.read(in);
                    
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(
                            8208, this, "consumeServiceContexts:482", "CODE_SETS",
                            "char_data=0x" + Integer.toHexString(ctx.char_data),
                            "wchar_data=0x" + Integer.toHexString(ctx.wchar_data));
                    }
    
                    CDRConnection conn = (CDRConnection) stream.getConnection();
    
                    // An invalid code-set context is tolerated only when it names Latin-1 and the
                    // connection has no char code set yet; any other invalid context fails the
                    // request with DATA_CONVERSION.
                    if (!((CodeSetComponentInfo) orb.getCodeSetComponentInfo()).validate(ctx)) {
                        // 0x00010001: ISO 8859-1
                        if ((ctx.char_data == 65537) && (conn != null) && (conn.getCharCodeSet() == 0)) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.trace(
                                    8208, this, "consumeServiceContexts:498",
                                    "Ignoring unexpected Latin-1 codeset");
                            }
                        } else {
                            throw new DATA_CONVERSION(
                                "CodeSetComponent 0x" +
                                Utility.bytesToHexString(contextData) +
                                " appears to be invalid.",
                                1229124488,
                                CompletionStatus.COMPLETED_NO);
                        }
                    } else if (conn != null) {
                        int charCodeSet = conn.getCharCodeSet();
                        int wCharCodeSet = conn.getWCharCodeSet();
    
                        // A connection code set of zero means none has been set yet. A later
                        // request may repeat the same sets but not change them. Example: a
                        // connection already using char set X accepts another context naming X and
                        // rejects one naming a different set with MARSHAL.
                        if (((charCodeSet == 0) || (charCodeSet == ctx.char_data)) && ((wCharCodeSet == 0) || (wCharCodeSet == ctx.wchar_data))) {
                            conn.setCodeSets(ctx.char_data, ctx.wchar_data);
                        } else {
                            throw new MARSHAL(
                                "Codeset has already been set.",
                                1229125859,
                                CompletionStatus.COMPLETED_NO);
                        }
                    }
    
                    break;
                }
                case 6: // SendingContextRunTime
                {
                    byte[] contextData = serv[i].getContextData();
    
                    in = (com.ibm.CORBA.iiop.CDRInputStream) orb.newInputStream(
                              contextData, contextData.length);
    
                    in.consumeEndian();
    
                    com.ibm.rmi.IOR code = new com.ibm.rmi.IOR(orb);
    
                    code.read(in);
    
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(
                            8208, this, "consumeServiceContexts:535",
                            "SENDING_CONTEXT_RUNTIME");
                    }
    
                    CDRConnection conn = (CDRConnection) stream.getConnection();
    
                    // The decoded IOR is stored on the connection as its codebase reference;
                    // without a connection it is discarded.
                    if (conn != null) {
                        conn.setCodeBaseRef(code);
                    }
    
                    break;
                }
                case 1229081874: // IBM ORB version
                {
                    // Context carrying version information between IBM ORBs
    
                    byte[] contextData = serv[i].getContextData();
    
                    in = (com.ibm.CORBA.iiop.CDRInputStream)orb.newInputStream(
                             contextData, contextData.length);
    
                    in.consumeEndian();
    
                    // Reads an unsigned short extension value, then a 32-bit word whose high half
                    // is the partner's major version and whose low half is its minor version.
                    short ext = in.read_ushort();
    
                    long data = in.read_ulong();
    
                    // Example: data 0x00050003 gives major 5 and minor 3.
                    short partnerMajor = (short) ((data & 0xFFFF0000L) >>> 16);
                    short partnerMinor = (short) (data & 0x0000FFFFL);
    
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(
                            8208, this, "consumeServiceContexts:555",
                            "IBM_ORB_VERSION", partnerMajor +
                            "(0x" + Integer.toHexString(partnerMajor) +
                            "):" + partnerMinor);
                    }
    
                    PartnerVersion partner =
                        (PartnerVersion) stream.getConnection();
    
                    if (partner != null) {
                        // A version word of zero is recorded as the fixed version 0x0B.0 instead
                        // of 0.0.
                        if (data == 0L) {
                            partner.setPartnerVersion( (short) 0x0B, (short) 0 );
                        } else {
                            partner.setPartnerVersion( partnerMajor, partnerMinor );
                        }
                        partner.setPartnerExtended( ext );
                    }
    
                    break;
                }
                case 17: // RMICustomMaxStreamFormat
                {
                    byte[] b = serv[i].getContextData();
    
                    com.ibm.CORBA.iiop.CDRInputStream cin;
                    cin = (com.ibm.CORBA.iiop.CDRInputStream) ((ORB)orb).newInputStream(b, b.length);
    
                    cin.consumeEndian();
    
                    // Only the first octet after the byte-order flag is used; responses adopt it
                    // when it is positive.
                    streamFormatVersion = cin.read_octet();
    
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(
                            8208, this, "consumeServiceContexts:579",
                            "RMICustomMaxStreamFormat=" + streamFormatVersion);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit( 4100, this, "consumeServiceContexts:586");
        }
    }
}
