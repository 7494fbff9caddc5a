/*
 * Builds and writes the reply for one server request. Each constructor chooses a reply status and
 * header and then chains to the main constructor. The main constructor assembles the
 * service-context list, runs post-invoke and the send interceptors once per request, and, for
 * streamed responses, writes the header and any forward IOR. The request supplies the GIOP
 * version, the stream format version and the interceptor info, and is told of each response
 * through cancelFirstResponse, so a later response cancels the first one's reply. The query
 * methods answer from the stored ReplyMessage and IOR.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ServerResponseImpl extends IIOPOutputStream implements
                                                        com.ibm.CORBA.iiop.ServerResponse
{
    /**
     * Null only when built through the ORB/Connection constructor; the getters below have a
     * fallback for that case.
     */
    private ReplyMessage reply;
    private IOR ior;
    
    protected ServerResponseImpl(ORB orb, Connection conn)
    {
        super(orb, conn);
    }

    protected ServerResponseImpl(ServerRequestImpl sreq,
                                 com.ibm.CORBA.iiop.ServiceContext[] servs)
    {
        this( sreq, new ReplyMessage(
              servs, sreq.getRequestId(),
               ReplyMessage.NO_EXCEPTION, sreq.getGIOPMajor(), sreq.getGIOPMinor()
            ),
            null, true);
    }

    protected ServerResponseImpl(ServerRequestImpl sreq,
                                 com.ibm.CORBA.iiop.ServiceContext[] servs,
                                 boolean user)
    {
        this(
            sreq, new ReplyMessage(
                servs, sreq.getRequestId(),
                user ? ReplyMessage.USER_EXCEPTION : ReplyMessage.SYSTEM_EXCEPTION,
                    sreq.getGIOPMajor(), sreq.getGIOPMinor() ),
            null, true);
    }

    protected ServerResponseImpl(ServerRequestImpl sreq,
                                 com.ibm.CORBA.iiop.ServiceContext[] servs,
                                 SystemException ex)
    {
        this( sreq, new ReplyMessage(
                servs, sreq.getRequestId(),
                ReplyMessage.SYSTEM_EXCEPTION,
                ex, sreq.getGIOPMajor(), sreq.getGIOPMinor() ),
            null, true);
    }


    /**
     * The chained constructor has already written the header, so the addressing mode follows it
     * directly.
     */
    protected ServerResponseImpl(ServerRequestImpl sreq, ReplyMessage reply, short addrMode)
    {
        this(sreq, reply, null, true);
        write_short(addrMode);
    }
    /**
     * Has no contexts of its own, although the main constructor still adds the partner context and
     * any interceptor contexts; outStream false leaves the header unwritten.
     */
    protected ServerResponseImpl(ServerRequestImpl sreq, SystemException ex)
    {
        this(sreq, new ReplyMessage(null, sreq.getRequestId(),
                                   ReplyMessage.SYSTEM_EXCEPTION, ex, sreq.getGIOPMajor(), sreq.getGIOPMinor()),
             null, false);
    }

    protected ServerResponseImpl(ServerRequestImpl sreq, ReplyMessage reply, IOR ior, boolean outStream)
    {
        super(sreq.getConnection().getORB(), sreq.getConnection());
        setGIOPVersion(sreq.getGIOPMajor(), sreq.getGIOPMinor(), outStream);

        // Only a positive version from the request overrides the stream's default.
        if (sreq.getStreamFormatVersion() > 0)
            setStreamFormatVersion(sreq.getStreamFormatVersion());

        sreq.cancelFirstResponse(this);

        this.reply = reply;
        this.ior = ior;

        ServerRequestInfoImpl requestInfo = sreq.getServerRequestInfo();

        com.ibm.CORBA.iiop.ServiceContext[] replyCtxs = reply.getServiceContextList();
        // Contexts that interceptors placed on the request info; there are none when the request
        // has no interceptor info.
        com.ibm.rmi.ServiceContext[] sendingCtxs = (requestInfo == null) ? null : requestInfo.getReplyServiceContexts();

        // Example: two reply contexts and one interceptor context give four slots, with the
        // partner context at 0, the reply contexts at 1 and 2 and the interceptor context at 3.
        int scCount = 1; // for the partner service context
        if (replyCtxs != null) scCount += replyCtxs.length;
        if (sendingCtxs != null) scCount += sendingCtxs.length;
        
        com.ibm.CORBA.iiop.ServiceContext[] contexts = new com.ibm.CORBA.iiop.ServiceContext[scCount];
        int pos = 0;
        contexts[pos++] = ((ORB)orb).getPartnerServiceCtx();

        if (replyCtxs != null) {
            System.arraycopy(replyCtxs,0,contexts,pos,replyCtxs.length);
            pos += replyCtxs.length;
        }
        if (sendingCtxs != null) {
            System.arraycopy(sendingCtxs,0,contexts,pos,sendingCtxs.length);
            pos += sendingCtxs.length;
        }

        reply.setServiceContextList(contexts);
        
        // Only the first response for a request runs post-invoke and the send interceptors. The
        // context list is already set by this point, so the interceptors can read it.
        if (!sreq.isResponseDone()) {
            sreq.setResponseDone();
            sreq.callPostInvoke();

            if (requestInfo != null) {
                intercept(sreq, this);
            }
        }

        setMessage(reply);
        
        // The header and the forward IOR are written only for streamed responses; the dummy
        // exception response skips this.
        if (outStream){
            reply.write(this);
            if (ior != null)
                ior.write(this);
        }
    }

    /**
     * Runs iterateSendReply for a normal reply, iterateSendOther for a location forward, and
     * iterateSendException for an exception reply. If an interceptor throws, the loop runs again
     * with that throwable as the new outcome: a ForwardRequest switches to iterateSendOther and
     * anything else to iterateSendException. Once a pass completes, the last thrown value is
     * raised as a RuntimeException, a ForwardRequestWrapper or UNKNOWN.
     */
    protected void intercept(ServerRequest request, ServerResponse response)
    {
        InterceptorManager manager = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();

        if(manager.haveServerInterceptors()){
            ServerRequestInfoImpl info = ((ServerRequestImpl)request).getServerRequestInfo();
            info.setReply(response);

            Throwable thrown = null;
            Throwable ret = null;

            while (true)
            {
                if (ret == null)
                {
                    if (response.isSystemException())
                        ret = response.getSystemException();
                    else if (response.isUserException())
                        ret = new UserException(){};
                }
                
                try {
                    if (ret == null) {
                        if (response.isLocationForward()) {
                            info.setLocationForward(null);
                            manager.iterateSendOther(info);
                        } else {
                            manager.iterateSendReply(info);
                        }
                    } else if (ret instanceof ForwardRequest) {
                        info.setLocationForward(((ForwardRequest) ret).forward);
                        manager.iterateSendOther(info);
                    } else {
                        info.setException(ret);
                        manager.iterateSendException(info);
                    }
                } catch (Throwable t) {
                    //
                    // If these conditions are met then we have thrown an exception and
                    // need our completion status propagated to the interceptors exception.
                    //
                    if (ret != null && t instanceof SystemException) {
                        // Example: a SystemException thrown by an interceptor while a user
                        // exception is being reported gets COMPLETED_YES; while a system exception
                        // is being reported, it copies that exception's completion status.
                        if (ret instanceof SystemException){                        
                            ((SystemException)t).completed = ((SystemException)ret).completed;
                        } else if (ret instanceof UserException){
                            ((SystemException)t).completed = CompletionStatus.COMPLETED_YES;                            
                        }
                    }
                    ret = t;
                    thrown = t;
                    continue;
                }

                if (thrown != null)
                {
                    if (thrown instanceof RuntimeException)
                        throw (RuntimeException) thrown;
                    else if (thrown instanceof ForwardRequest)
                        throw new ForwardRequestWrapper((ForwardRequest) thrown);
                    else
                    {
                        ORBRas.orbTrcLogger.trace( 4104, this, "intercept:276",
                                thrown.toString(), thrown );
                        throw new UNKNOWN(thrown.getMessage(), 0, CompletionStatus.COMPLETED_MAYBE);
                    }
                }
                break;
            }
        }
    }
    
    public boolean isSystemException()
    {
        if( reply != null )
            return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
        else
            return false;
            
    }
    public boolean isUserException()
    {
        if( reply != null )
            return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
        else
            return false;
    }
    /**
     * True only when a forward IOR was supplied; the reply status is not consulted.
     */
    public boolean isLocationForward()
    {
        if( ior != null )
            return true;
        else
            return false;
    }
    public com.ibm.CORBA.iiop.IOR getForwardedIOR()
    {
        return ior;
    }
    /**
     * Returns -1 when there is no reply message.
     */
    public int getRequestId()
    {
        if( reply != null )
            return reply.getRequestId();
        else
            return -1;
    }
    public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList()
    {
        if( reply != null )
            return reply.getServiceContextList();
        else
            return new com.ibm.CORBA.iiop.ServiceContext[0];
    }
    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id)
    {
        if( reply != null )
            return reply.getServiceContext(id);
        else
            return null;
    }
    public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext serv, boolean replace)
    {
        if( reply != null )
            return reply.setServiceContext(serv, replace);
        else
            return false;
    }
    public SystemException getSystemException()
    {
        if (reply != null)
            return reply.getSystemException();
        else
            return null;
    }

}
