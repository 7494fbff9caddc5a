/*
 * Acts as the client-side delegate behind a remote object reference: it holds the reference's IOR,
 * builds requests for it, sends them, and turns replies into stub results. The expected call order
 * is unmarshal to set the IOR, then setOrb, which picks up the ORB's WLM plugin, locate-request
 * setting, PMI hook and retry limits; setOrb only does the WLM and locate setup when an IOR is
 * already present. For each call, createRequest chooses the target (the located or forwarded IOR,
 * or one chosen by the WLM plugin and kept in the PI current), and invoke sends it, runs client
 * interceptors, and then retries, re-invokes or remarshals on forwards, addressing changes and
 * retryable system exceptions. A remarshal parks the failed request in a per-thread table, and the
 * next createRequest on that thread takes its retry IOR and retry count from it. Per-connection
 * service contexts, reply service contexts and a cache of `_is_a` answers round out the shared
 * state.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.CDRConnection;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersion;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends ClientSubcontract
                           implements com.ibm.CORBA.iiop.ClientSubcontract
{
    /**
     * Set by setOrb and used by nearly every method here, so a delegate must be attached to an ORB
     * before requests are created or invoked.
     */
    protected ORB orb;
    /**
     * The IOR as unmarshalled; it is what marshal, hashing, equivalence and codebase lookups use,
     * and what a non-WLM retry goes back to, even after a location forward.
     */
    protected IOR ior;
    /**
     * The address requests are actually sent to: it starts equal to ior, is replaced by a locate
     * reply in _createRequest and by a location forward in invoke when there is no WLM plugin.
     */
    protected IOR locatedIOR;

    /**
     * General request service contexts, built once on the first getServiceContexts call and then
     * reused for every connection: the partner version context, plus the stream format version
     * context for GIOP 1.2 and lower.
     */
    private ServiceContext contexts[] = null;

    /**
     * The general contexts followed by the optional code set and code base contexts; sent on every
     * request until the connection is marked past its initial request.
     */
    private ServiceContext firstContexts[] = null; // for first request on connection

    /**
     * Identifies, by reference, the connection firstContexts and codeSets were last built for; a
     * different connection makes getServiceContexts rebuild both.
     */
    private Connection ctxConnection = null;


    /**
     * Result of the last code set negotiation against the target IOR; pushed into the connection
     * each time the initial request contexts are returned.
     */
    private CodeSetComponentInfo.CodeSetContext codeSets = null;

    /**
     * Limits the MARSHAL (minor 0) remarshal in invoke(target, output) to one attempt for the life
     * of this delegate; it only moves forward from 0 to 1 to 2 and is never reset.
     */
    private int suidRetry;           // 0 - not tried, 1 - remarshal, 2 - checked

    /**
     * Non-null only when the ORB supplies a WLM plugin and its initialize accepts this delegate;
     * while set, the current target IOR is kept per delegate in piCurrent instead of in
     * locatedIOR.
     */
    private WLMPlugin WLMClient = null;

    /**
     * Assigned only together with a successful WLM initialize, so code that uses it is guarded by
     * a non-null WLMClient.
     */
    private CurrentImpl piCurrent = null ;

    /**
     * When true, the next _createRequest first sends a locate request; invoke also checks it to
     * choose a remarshal over a re-invoke on the same connection.
     */
    private boolean needLocateRequest = false;
    /**
     * True when the last locate reply was equivalent to the original IOR; it stops setOrb and the
     * retry paths from asking for another locate request.
     */
    private boolean isDirect = false;

    // cache of repository ids answered by the server for _is_a
    private static Vector isACache = new Vector();
    /**
     * Indexes into the static isACache of repository ids this delegate's server answered true for;
     * only the first numTrues slots are in use, and the array grows in addDestStringToCache.
     */
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    /**
     * Same layout as isATrues, for repository ids the server answered false for; numFalses counts
     * the used slots.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;

    /**
     * When set, createRequest stamps the marshal start time and invoke(target, output) reports the
     * elapsed milliseconds to it.
     */
    private PMIPlugin pmiServer;

    /**
     * Maps a thread to the request that just threw RemarshalException on it, so the next
     * createRequest on the same thread can reuse its retry IOR and retry count; the entry is
     * removed there.
     */
    private Hashtable threadCache = new Hashtable(1);

    /**
     * Copied from the ORB by setRetries; the count bounds how often a retryable failure is
     * retried, and the delay is the sleep in milliseconds between tries, zero meaning no pause.
     */
    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    /* begin RAS initialization */
    private final String traceThis    = super.toString();
    /* end RAS initialization */

    public IOR marshal()
    {
        // Returns the unmarshalled IOR, not the located one, so is_equivalent compares references
        // as they were received rather than where they were forwarded.
        return ior;
    }

    /**
     * Unmarshal the delegate.
     *
     * @param ior the object to unmarshal
     */
    public final void unmarshal(IOR ior)
    {
        // Resetting both fields discards any earlier locate or forward result, and clearing
        // isDirect lets a later setOrb turn locate requests back on.
        this.ior = ior;
        this.locatedIOR = ior;

        isDirect = false;

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L,
                                      traceThis,
                                      "unmarshal:266",
                                      "ior and locatedIOR=",
                                      ior==null?null:ior.stringify(),
                                      ior);
        }
    }

    /**
     * With a WLM plugin the IOR stored for this delegate in the PI current wins; when that slot is
     * empty, or there is no plugin, the located IOR is returned.
     */
    public final IOR locatedIOR()
    {
        IOR clientIOR = null;

        // if there is a client plugin then get the IOR from
        // the current PI, else get the locatedIOR.

        if (null != WLMClient )
        {
            clientIOR = piCurrent.getIOR(this);
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "locatedIOR:289",
                                          "<piCurrent.getIOR",clientIOR);
            }
        }

        if (clientIOR == null)
        {
            clientIOR = locatedIOR;
        }
        return clientIOR;
    }

    public final void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        // Narrows to this package's ORB type, so any other ORB implementation fails with a
        // ClassCastException here.
        setOrb((ORB)orb);
    }

    /**
     * Attaches this client subcontract to an ORB and initializes its
     * WLM plugin, PMI plugin and request retry settings.
     *
     * @param orb the ORB to which this client subcontract will be attached
     */
    public final void setOrb(ORB orb)
    {
        // Assigned before the IOR check, so PMI and retry settings are picked up even on a
        // delegate that has no IOR yet.
        this.orb = orb;

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "setOrb (ORB):326");
        }

        // Without an IOR there is nothing to give the WLM plugin or to locate, so that setup waits
        // for a setOrb call made after unmarshal.
        if (ior != null)
        {
            // if we have not been initialized, ask ORB to
            // give us a Client side plugin, if available.

            if (WLMClient == null)
            {
                WLMClient = orb.getWLMPlugin();
                if ( WLMClient != null )
                {
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "setOrb (ORB):342",
                                                  ">WLMClient.initialize");
                    }
                    
                    // A plugin that declines this delegate is dropped, which sends every later
                    // request down the plain path that uses locatedIOR.
                    if ( WLMClient.initialize(this, ior) )
                    {
                        // keep hold of the PI CurrentImpl used for this delegate
                        piCurrent = orb.getInterceptorManager().getPICurrent();
                    }
                    else
                    {
                        WLMClient=null;
                    }

                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "setOrb (ORB):355", 
                                                  "<WLMClient.initialize",
                                                  piCurrent);
                    }
                }
            }
            else
            {
                // Reached when setOrb is called again on a delegate that already has a plugin; the
                // existing plugin and piCurrent are kept.
                ORBRas.orbTrcLogger.trace(4104L,
                                          traceThis,
                                          "setOrb (ORB):369", 
                                          "WLMClient already initialized");
            }

            // A direct IOR was already confirmed by a locate reply, so no further locate request
            // is enabled for it.
            if (!isDirect) // Only do this if not isDirect
                needLocateRequest = orb.getLocateRequest();
        }

        pmiServer = orb.getPMIServer();
        // Runs on every setOrb call, so the retry limits follow the ORB most recently attached.
        setRetries();
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):388");
        }
    }

    private final void setRetries()
    {
        // Both values are read afresh from the ORB; invoke and _createRequest compare retry counts
        // against the count and sleep for the delay.
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Sends <code>request</code> to the server and returns its response,
     * retrying on a forwarded, re-addressed or retryable target as needed.
     * @param request The request to be sent to the server for processing.
     * @return The response from the server, or null for a one-way request.
     * @exception org.omg.CORBA.portable.RemarshalException This exception is thrown
     *             when the request has to be marshaled again for a new target.
     * @exception SystemException Any number of exceptional circumstances could
     *             be thrown here.
     */
    public final ClientResponse invoke(ClientRequest request)
           throws RemarshalException
    {
        // Holds whatever request.invoke or a send interceptor threw on this pass; it is reset at
        // the top of every loop pass.
        Throwable userEx = null;
        ClientResponse response = null;
        ClientRequestImpl requestImpl = (ClientRequestImpl)request;
        // Once a reply asks for a different addressing disposition this stays true for the rest of
        // the call, forcing the remarshal path instead of a re-invoke.
        boolean isNeedsAddressingMode = false;

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "invoke:426");
        }

        // Each pass sends the request once; the loop only repeats after reInvoke, and it ends by
        // returning the response, returning null for one-way calls, or throwing.
        while (true)
        {
            IOR retryIOR = null;
            userEx = null;
            try
            {
                try
                {
                    // If this throws, the request is not sent and the Throwable goes through
                    // intercept exactly like a send failure.
                    requestImpl.throwInterceptorException();
                    response = request.invoke();
                }
                catch (Throwable ex)
                {
                    // Any failure is handed to intercept, which rethrows it after the receive
                    // interceptors run; ThreadDeath is rethrown at once so a thread stop is not
                    // swallowed.
                    userEx = ex;
                    ORBRas.orbTrcLogger.trace(4104L,
                                              traceThis,
                                              "invoke:442",
                                              "Caught Throwable_1",
                                              ex);
                    if (ex instanceof ThreadDeath)
                        throw (ThreadDeath)ex;
                }

                // Returns normally only when neither the send nor any interceptor raised; a
                // ForwardRequest goes to the catch below, and runtime exceptions leave invoke.
                intercept(request, response, userEx);

                // A one-way call has no reply to inspect, so the WLM plugin is told the call ended
                // and null is returned to the caller.
                if (request.isOneWay())
                {
                    if (WLMClient != null)
                    {
                        IOR clientIOR = piCurrent.getIOR(this) ;
                        if(ORBRas.isTrcLogging)
                        {
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis, "invoke:458",
                                                      ">WLMClient.postInvoke", clientIOR);
                        }
                        
                        WLMClient.postInvoke(this, clientIOR);
                    }
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 traceThis,
                                                 "invoke:468", "one-way");
                    }
                    return null;
                }

                // If there is a response, look for ServiceContext info for
                // code base and partner version.
                consumeServiceContexts(response);

                // Mark the connection as past its initial request unless
                // the reply asks for a forward, re-addressing or a retry.
                try
                {
                    // Any failure getting or marking the connection is traced and ignored, so this
                    // step never changes the call's outcome.
                    Connection connection =
                        ((IIOPInputStream)response).getConnection();

                    // The connection is marked only after a normal reply or a COMPLETED_YES system
                    // exception, without a forward or addressing request and not for a bootstrap
                    // IOR; until then getServiceContexts keeps sending firstContexts with code
                    // sets and code base.
                    if (connection != null &&
                        ! connection.isPostInitialRequestContexts() &&
                        ! response.isLocationForward() &&
                        ! ((ClientResponseImpl)response).isNeedsAddressingMode() &&
                        ((!response.isSystemException()) ||
                         (response.getSystemException()
                          .completed == CompletionStatus.COMPLETED_YES)) &&
                         (!ior.isBootstrap()))
                    {
                        connection.setPostInitialRequestContexts();
                    }
                }
                catch (Throwable ex)
                {
                    ORBRas.orbTrcLogger.trace(4104L,
                                              traceThis,
                                              "invoke:494",
                                              "Caught Throwable_2",
                                              ex);
                    if (ex instanceof ThreadDeath)
                        throw (ThreadDeath)ex;
                }

                // A reply forward changes where later requests go: with WLM it is stored in the PI
                // current, otherwise it becomes locatedIOR for this and every later call.
                if (response.isLocationForward())
                {
                    retryIOR = response.getForwardedIOR();

                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "invoke:507",
                                                  "isLocationForward to",
                                                  retryIOR==null?null:retryIOR.stringify(),
                                                  retryIOR);
                    }

                    if ( WLMClient != null )
                    {
                        if(ORBRas.isTrcLogging)
                        {                     
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis,
                                                      "invoke:517", 
                                                      ">piCurrent.setIOR");
                        }
                        
                        piCurrent.setIOR(this, retryIOR) ;
                    }
                    else
                    {
                        locatedIOR = retryIOR;
                    }
                }
                else if (((ClientResponseImpl)response)
                    .isNeedsAddressingMode())
                {
                    // Set the addressing disposition requested by the server.

                    ((IIOPInputStream)response).getConnection()
                        .setAddressingDisposition( ((ClientResponseImpl)response)
                                                   .getAddressingDisposition() );
                    // The disposition is stored on the connection first, so the remarshalled
                    // request is encoded in the form the server asked for.
                    isNeedsAddressingMode = true;

                    // We don't get a new IOR here, don't call setIOR, just
                    // use the located one...

                    retryIOR = locatedIOR();
                    
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "invoke:534",
                                                  "isNeedsAddressingMode", retryIOR);
                    }
                }
                else if (response.isSystemException())
                {
                    SystemException se = response.getSystemException();
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "invoke:544",
                                                  "isSystemException", se.toString());
                    }
                    // Without WLM the same call is retried while retries remain and the exception
                    // is retryable; for example, with requestRetriesCount 2 and a TRANSIENT
                    // COMPLETED_NO reply, retry counts go 0 to 1 and 1 to 2, and a third such
                    // reply is returned unretried.
                    if ( WLMClient == null )
                    {
                        if (request.getRetryCount() < requestRetriesCount &&
                            exceptionIsRetryable(se))
                           {
                                request.incRetryCount();
                                // The retry goes back to the original IOR rather than the located
                                // one, and locate requests are turned back on so the next request
                                // locates again.
                                retryIOR = ior;
                                if(ior != null && !isDirect)
                                    needLocateRequest = orb.getLocateRequest();
                                // NO_PERMISSION retries skip the pause; every other retryable
                                // exception waits requestRetriesDelay milliseconds when it is
                                // positive.
                                if ( (requestRetriesDelay > 0) &&
                                     !(se instanceof NO_PERMISSION) )
                                {
                                    if(ORBRas.isTrcLogging)
                                    {
                                        ORBRas.orbTrcLogger.trace(8208L,
                                                                  traceThis,
                                                                  "invoke:603",
                                                                  new StringBuffer().append("Sleeping: Delay(")
                                                                  .append(requestRetriesDelay).append(")").toString());
                                    }
                                    _CDSleep(requestRetriesDelay);
                                }
                           }
                    }
                    else
                    {
                        IOR clientIOR = piCurrent.getIOR(this);
                        if(ORBRas.isTrcLogging)
                        {
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis,
                                                      "invoke:555",
                                                      ">WLMClient.handleRemoteException", clientIOR);
                        }
                        
                        // The WLM plugin chooses the next target from the current one; a null
                        // answer means no retry, and the response carrying the system exception is
                        // returned to the caller.
                        retryIOR = WLMClient.handleRemoteException(this, clientIOR, se);
                        if(ORBRas.isTrcLogging)
                        {
                           ORBRas.orbTrcLogger.trace(8208L,
                                                     traceThis,
                                                     "invoke:565",
                                                     "<WLMClient.handleRemoteException",
                                                     retryIOR==null?null:retryIOR.stringify(),
                                                     retryIOR);
                        }
                        if (null == retryIOR)
                        {
                            if(ORBRas.isTrcLogging)
                            {
                                ORBRas.orbTrcLogger.exit(4100L,
                                                         traceThis,
                                                         "invoke:575");
                            }
                            return response;
                        }
                        if(ORBRas.isTrcLogging)
                        {
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis,
                                                      "invoke:582",
                                                      ">piCurrent.setIOR", retryIOR);
                        }
                        
                        
                        // The chosen target is stored for this delegate, so createRequest and
                        // locatedIOR use it on the remarshal or re-invoke.
                        piCurrent.setIOR(this, retryIOR);
                    }
                }
            }
            catch(ForwardRequest ex)
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "invoke:617",
                                              ex.toString());
                }
                org.omg.CORBA.Object trgt = ex.forward;
                // The interceptor's forward target only drives this retry; unlike a reply forward
                // it is not stored in locatedIOR or the PI current.
                retryIOR = orb.objectToIOR(trgt);
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "invoke:625",
                                              "ForwardRequest to",
                                              retryIOR==null?null:retryIOR.stringify(),
                                              retryIOR);
                }
            }

            // No forward, no addressing change and no retry: the response, which may still hold a
            // system or user exception, is returned after telling the WLM plugin the call ended.
            if (retryIOR == null) // no retry has been requested.
            {
                if (WLMClient != null)
                {
                    IOR clientIOR = piCurrent.getIOR(this) ;
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis, "invoke:668",
                                                  ">WLMClient.postInvoke", clientIOR);
                    }
                    
                    WLMClient.postInvoke(this, clientIOR);
                }

                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             traceThis,
                                             "invoke:677");
                }

                return response;
            }

            // A pending locate, a changed addressing disposition, an incomplete marshal, or a
            // fragmented request whose first fragment is already sent all mean the bytes cannot be
            // resent as they are, so the request is parked for this thread and the stub is told to
            // marshal again.
            if ( (needLocateRequest) || (isNeedsAddressingMode == true) ||
                 (!requestImpl.isMarshalComplete()) ||
                 requestImpl.isFragmentable() && requestImpl.isFirstFragSent() )
            {
                // We must re-marshal the request on a different connection
                // for this to be successful.

                request.setRetryIOR(retryIOR);
                // The next createRequest on this thread removes this entry and takes its retry IOR
                // and retry count.
                threadCache.put(Thread.currentThread(), request);
                throw new RemarshalException();
            }
            // Just re-marshal the request on this connection
            else
            {
                // Otherwise the already marshalled request is resent to retryIOR and the loop
                // inspects the new reply.
                request.reInvoke(retryIOR);
            }
        }
    }
    /**
     * Stub entry point: output must be a ClientRequest made by createRequest, and the reply
     * becomes null for one-way calls, a thrown SystemException or ApplicationException, a
     * RemarshalException, or the reply stream.
     */
    public final InputStream invoke(org.omg.CORBA.Object target, OutputStream output)
           throws ApplicationException, RemarshalException
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "invoke:714",
                                      target==null?null:target.getClass(),
                                      output==null?null:output.getClass());
        }

        ClientRequest request = (ClientRequest)output;

        ClientResponse response = invoke(request);

        if (pmiServer != null) {
           long end = System.currentTimeMillis();
           // Measures from the start time createRequest stamped, so the figure covers marshalling,
           // sending and any retries inside invoke.
           pmiServer.postRequestMarshalling(end-request.getMarshalStartTime());
        }

        if (request.isOneWay())
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                         "invoke:735",
                                         "one-way");
            }

            ((ClientRequestImpl)output).releaseBuffer();
            return null;
        }

        if (response.isSystemException())
        {
            SystemException se = response.getSystemException();

            ORBRas.orbTrcLogger.trace(4104L,
                                      traceThis,
                                      "invoke:748",
                                      "Received SystemException ",
                                      se);
            // UnknownExceptionInfo service context
            ServiceContext receivedServiceContext = response.getServiceContext (9);
            // Service context 9 carries the Java Throwable behind an UNKNOWN reply; when present
            // it is decoded and raised wrapped in UnknownException instead of the plain system
            // exception.
            if (receivedServiceContext != null)
            {
                byte[] b = receivedServiceContext.getContextData();
                Connection con = null;

                try
                {
                    // The connection is passed to the CDR stream so value reads can use its state;
                    // if it cannot be had, decoding goes on with a null connection.
                    con = ((IIOPInputStream)response).getConnection();
                }
                catch (Throwable ex)
                {
                    ORBRas.orbTrcLogger.trace(4104L,
                                              traceThis,
                                              "invoke:765",
                                              "Caught Throwable ", ex);
                    if (ex instanceof ThreadDeath)
                        throw (ThreadDeath)ex;

                }
                // Now create and extract exception info.
                com.ibm.CORBA.iiop.CDRInputStream s = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, b, b.length, con );

                ((com.ibm.rmi.iiop.CDRInputStream)s).setGIOPVersion(response.getGIOPMajor(),
                                                                    response.getGIOPMinor(),
                                                                    true);
                // The context data is an encapsulation whose leading byte gives its byte order, so
                // it is consumed before any value is read.
                s.consumeEndian();

                // Unmarshal the Throwable that was hopefully sent by the sending ORB.
                Throwable userEx = null;
                try
                {
                    userEx =  (Throwable) s.read_value();

                    if (userEx != null)
                    {
                        ORBRas.orbTrcLogger.trace(4104L,
                                                  traceThis,
                                                  "invoke:790",
                                                  "Throwable from UnknownExceptionInfo ",
                                                  userEx);
                    }

                    // Transfer detail message from original SystemException,
                    // if it has one.
                    String msg = se.getMessage();

                    // The system exception's message replaces the decoded throwable's own detail
                    // message; an empty or null message leaves it unchanged.
                    if (msg != null && msg.length() > 0)
                    {
                        setDetailMessage(userEx, msg);
                    }
                }
                catch(ThreadDeath ex)
                {
                    ORBRas.orbTrcLogger.trace(4104L,
                                              traceThis,
                                              "invoke:807",
                                              "Caught ThreadDeath",
                                              ex);
                    throw ex;
                }
                // Any other failure while unmarshalling falls back to the
                // original system exception.
                catch (Throwable ex)
                {
                    ORBRas.orbTrcLogger.trace(4104L,
                                              traceThis,
                                              "invoke:815",
                                              "Caught Throwable ",
                                              ex);
                    // A context that cannot be decoded falls back to the original system exception
                    // rather than losing the reply's error.
                    throw se;
                }

                // read_value may return null, in which case the UnknownException wraps null.
                UnknownException ue = new UnknownException(userEx);

                throw ue;
            }
            // A MARSHAL with minor 0 from a partner whose major version is 11 and minor is below 2
            // gets exactly one remarshal: suidRetry goes 0 to 1 with the RemarshalException, and
            // the next such MARSHAL sets it to 2 and is thrown.
            if (se instanceof MARSHAL
                && ((MARSHAL) se).minor == 0
                && suidRetry < 2)      // don't retry on second SUID failure
            {
                PartnerVersion connection = null;
                try
                {
                    connection =
                        ((IIOPInputStream)response).getConnection();
                }
                catch (Exception ex)
                {
                    ORBRas.orbTrcLogger.exception(4104L,
                                                  traceThis,
                                                  "invoke:840",
                                                  ex);
                                    // Don't loop!
                    suidRetry = 2;
                }
                if (connection != null)
                {
                    if (suidRetry == 0 &&
                        connection.getPartnerMajor() == 11 &&
                        connection.getPartnerMinor() < 2)
                    {
                        suidRetry = 1;
                        throw new RemarshalException();
                    }

                    // Any other partner version also ends the remarshal chance, so later MARSHAL
                    // replies on this delegate are thrown straight away.
                    suidRetry = 2;  // don't retry again
                }
            }
            throw se;
        }
        else
            if (response.isUserException())
            {
                // The reply stream is handed to the stub positioned at the user exception, so the
                // request buffer is not released on this path.
                throw new ApplicationException(response.peekUserExceptionId(),
                                                           (InputStream) response);
            }

        if (response.isLocationForward())
        {
            // A forward reply that reaches here makes the stub marshal the call again toward the
            // already stored forward target.
            throw new RemarshalException();
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "invoke:867");
        }

        // The request buffer is no longer needed.
        ((ClientRequestImpl)output).releaseBuffer();
        // The response object is also the stream the stub reads results from.
        return (InputStream)response;
    }

    private void setDetailMessage(final Throwable userEx, final String msg)
        {
            // The private detailMessage field of Throwable is written by reflection inside a
            // privileged block; the previous accessibility is put back afterwards.
            AccessController.doPrivileged( new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        Field detailMessageField =
                            Throwable.class.getDeclaredField("detailMessage");

                        boolean previous = detailMessageField.isAccessible();

                        detailMessageField.setAccessible(true);
                        detailMessageField.set(userEx, msg);
                        detailMessageField.setAccessible(previous);
                    }
                    catch (Exception ex)
                    {
                        // A missing field, denied access, or a null throwable all end here,
                        // leaving the throwable's message as it was.
                        ORBRas.orbTrcLogger.trace(4104L,
                                                  traceThis,
                                                  "setDetailMessage:893",
                                                  "Caught Exception ",
                                                  ex);
                    }

                    return null;
                }
            });
        }

    /**
     * Runs the client receive interception points for one send attempt and then rethrows the
     * attempt's failure, or the one an interceptor raised in its place.
     */
    private void intercept(
        ClientRequest request,
        ClientResponse response,
        Throwable userEx)
        throws ForwardRequest
    {
        InterceptorManager manager = orb.getInterceptorManager();

        // With no client interceptors registered, only the rethrow at the end applies.
        if (manager.haveClientInterceptors()) {

            ClientRequestInfoImpl info =
                ((ClientRequestImpl)request).getClientRequestInfo();

            info.setReply(response);

            Throwable remainingException = userEx;

            do {

                // Without a thrown exception, the outcome comes from the reply: its system
                // exception, or a placeholder UserException for a user exception reply; the
                // placeholder is not assigned to userEx, so that reply is still returned to
                // invoke.
                if ( (remainingException == null) && (response != null) ) {

                    if (response.isSystemException()) {
                        remainingException = response.getSystemException();
                    }
                    else if (response.isUserException()) {
                        remainingException = new UserException() {};
                    }
                }

                try {

                    if (remainingException == null) {

                        // A forwarding reply goes to receive_other with a null forward target;
                        // one-way calls also get receive_other, and ordinary replies get
                        // receive_reply.
                        if ( (response != null) && response.isLocationForward() ) {
                            info.setLocationForward(null);
                            manager.iterateReceiveOther(info);
                        }
                        else if (request.isOneWay()) {
                            manager.iterateReceiveOther(info);
                        }
                        else {
                            manager.iterateReceiveReply(info);
                        }
                    }
                    else if (remainingException instanceof ForwardRequest) {
                        ForwardRequest forward = (ForwardRequest)remainingException;
                        // An interceptor's ForwardRequest is reported to receive_other with its
                        // forward target set.
                        info.setLocationForward(forward.forward);
                        manager.iterateReceiveOther(info);
                    }
                    else {
                        info.setException(remainingException);
                        manager.iterateReceiveException(info);
                    }

                    // The loop ends once one interception pass completes without an interceptor
                    // throwing.
                    break;
                }
                catch (Throwable exception) {

                    // A system exception raised in place of a system exception takes over that
                    // exception's completion status, and one raised in place of a user exception
                    // is marked COMPLETED_YES; otherwise it keeps its own status.
                    if ( (remainingException != null) &&
                         (exception instanceof SystemException) ) {

                        final SystemException systemEx =
                            (SystemException)exception;

                        if (remainingException instanceof SystemException) {
                            SystemException userSystemEx =
                                (SystemException)remainingException;
                            systemEx.completed = userSystemEx.completed;
                        }
                        else if (remainingException instanceof UserException) {
                            systemEx.completed =
                                CompletionStatus.COMPLETED_YES;
                        }
                        // Leave the new system exception's completion
                        // status alone
                    }

                    // The interceptor's exception replaces the outcome and another pass reports it
                    // to the interceptors; setting userEx means it is thrown at the end even when
                    // the reply itself was normal.
                    remainingException = exception;
                    userEx = remainingException;
                }
            }
            while (true);
        }
   
        // Runtime exceptions and ForwardRequest are rethrown unchanged; any other Throwable, such
        // as a checked exception or an Error, becomes UNKNOWN with minor 0 and COMPLETED_MAYBE.
        if (userEx != null) {
            if (userEx instanceof RuntimeException) {
                throw (RuntimeException) userEx;
            }
            else if (userEx instanceof ForwardRequest) {
                throw (ForwardRequest)userEx;
            }
            else {
                ORBRas.orbTrcLogger.trace(4104L,
                                          traceThis,
                                          "intercept:984",
                                          userEx.toString(),
                                          userEx);
                throw new UNKNOWN(0, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /*
     * Get the request service contexts for the connection; the first
     * request on a connection also carries code set and code base contexts.
     */
    public final synchronized ServiceContext[]
        getServiceContexts( Connection ctx,
                            IOR ior,
                            byte major,
                            byte minor )
    {
        // Built once per delegate, so the GIOP version of the first call fixes the size: 1.0
        // through 1.2 give two entries, while a major above 1 or a minor above 2 gives one.
        if ( contexts == null )
        {
            int size;

            if (major <= 1 && minor <= 2) {
                size = 2;
            }
            else {
                size = 1;
            }

            contexts = new ServiceContext[size];

            contexts[0] = this.orb.getPartnerServiceCtx();
            if (size>1) {
              contexts[1] = this.orb.getStreamFormatVersionCtx();
            }

            // Clearing the connection forces the first-request contexts to be rebuilt around the
            // new general contexts.
            ctxConnection = null;
        }

        // A different connection object means code sets are negotiated again between the ORB's own
        // code set info and the target IOR's component.
        if (ctxConnection != ctx)
        {
            com.ibm.rmi.CodeSetComponentInfo cinfo =
                (com.ibm.rmi.CodeSetComponentInfo)ior.getCodeSetComponentInfo();

            // Do code set negotiation
            codeSets = (com.ibm.rmi.CodeSetComponentInfo.CodeSetContext)
                 	orb.getCodeSetComponentInfo().negotiate(cinfo);

            // Count the general contexts plus the optional code set
            // and code base contexts.

            int nContexts = contexts.length;

            if (cinfo != null) {
                // The size is the general contexts plus one for each optional context; for
                // example, two general contexts, a code set component and code base support give
                // four slots.
                nContexts++; // Code Sets
            }

            boolean sendCodeBase = orb.getCbSupported();
            
            if (sendCodeBase) {
                nContexts++; // Code Base
            }
 
            firstContexts = new ServiceContext[nContexts];
 
            // Copy in 'contexts' first
            int idx = 0;
            for (; idx < contexts.length; idx++) {
                firstContexts[idx] = contexts[idx];
            }

            if (cinfo != null)
            {
                //
                // Send the negotiated code sets.
                //

                CDROutputStream codeSetOut = orb.newOutputStream();
                codeSetOut.putEndian();
                codeSets.write(codeSetOut);

                firstContexts[idx++] = com.ibm.CORBA.iiop.ORB.createServiceContext(
                    1,
                    codeSetOut.toByteArray());
                // The bytes were copied out by toByteArray, so the stream buffer can be released
                // at once.
                codeSetOut.releaseBuffer();
            }

            if (sendCodeBase)
            {
                //
                // Send our code base.
                //
                CDROutputStream cOut = orb.newOutputStream();
                cOut.putEndian();
                // The code base context (id 6, the same id consumeServiceContexts reads) carries
                // the servant IOR the ORB gives for this connection.
                orb.getServantIOR(ctx).write(cOut);

                firstContexts[idx] = com.ibm.CORBA.iiop.ORB.createServiceContext(
                    6,
                    cOut.toByteArray());
                cOut.releaseBuffer();
            }

            ctxConnection = ctx;
        }

        // Until invoke marks the connection past its initial request, each request gets the longer
        // list and sets the negotiated char and wchar code sets on the connection; after that only
        // the general contexts are sent.
        if( !(ctx.isPostInitialRequestContexts()) )
        {
            if (this.codeSets != null)
            {
                ctx.setCodeSets(
                    ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext)codeSets).char_data,
                    ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext)codeSets).wchar_data);
            }

            return firstContexts;
        }

        return contexts;
    }


    /*
     * Consume the reply service contexts to get the sending context code base
     * and the partner's major, minor and extended version.
     */
    public final void consumeServiceContexts(ClientResponse response)
    {
        // Each reply context is examined once; ids other than the two handled here are ignored.
        ServiceContext[] resp = response.getServiceContextList();

        for (int j = 0; j < resp.length; j++)
        {
            switch (resp[j].getId())
            {
            case 6: // SendingContextRunTime
            {
                byte[] data = resp[j].getContextData();
                // The code base context is an encapsulated IOR, read into a new IOR and recorded
                // on the reply's connection as its code base reference.
                CDRInputStream os = orb.newInputStream(data, data.length);
                os.consumeEndian();
                IOR temp = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB)orb);
                temp.read(os);

                CDRConnection connection =
                    ((IIOPInputStream)response).getConnection();

                if ( connection != null ) {
                    connection.setCodeBaseRef(temp);
                }

                break;
            }

            case 1229081874: // partner version
            {
                byte[] data = resp[j].getContextData();
                CDRInputStream io = orb.newInputStream(data, data.length);
                io.consumeEndian();
                // Partner version layout: an unsigned short extended value, then an unsigned long
                // whose upper 16 bits are the major and lower 16 bits the minor; for example
                // 0x00030004 gives major 3, minor 4.
                short partnerExtended = io.read_ushort();
                long partnerMajorMinor = io.read_ulong();
                short partnerMajor = (short) ((partnerMajorMinor & ~0xffffL) >>> 16);
                short partnerMinor = (short) (partnerMajorMinor & 0xffffL);

                PartnerVersion partner =
                    ((IIOPInputStream)response).getConnection();

                if (partner != null)
                {
                    // A zero major/minor word is recorded as version 11.0 rather than 0.0.
                    if ( partnerMajorMinor == 0 )
                    {
                        partner.setPartnerVersion((short) 11, (short) 0);
                    }
                    else
                    {
                        partner.setPartnerVersion(partnerMajor, partnerMinor);
                    }
                    partner.setPartnerExtended(partnerExtended);
                }
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Instructs the client subcontract to create a {@link Request} which is used
     * to encode an operation on the requested target <code>Object</code>
     *
     * @param target the target of the request
     * @param operation name of the operation to mark
     * @param responseExpected with value <code>true</code> if a reply is expected
     *
     * @return the new ClientRequest
     */
    public final ClientRequest createRequest(
        org.omg.CORBA.Object target,
        String operation,
        boolean responseExpected)
    {
        // Plain stub requests carry no DII Request object.
        return createRequest(target, operation, responseExpected, null);
    }

    /**
     * Instructs the client subcontract to create a {@link Request} which is used
     * to encode an operation on the requested target <code>Object</code>
     *
     * @param target the target of the request
     * @param operation name of the operation to mark
     * @param responseExpected with value <code>true</code> if a reply is expected
     * @param request the DII {@link Request}, or null
     *
     * @return the new ClientRequest
     */
    public final ClientRequest createRequest(
        org.omg.CORBA.Object target,
        String operation,
        boolean responseExpected,
        org.omg.CORBA.Request request)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "createRequest:1214",
                                      target==null?null:target.getClass(),
                                      operation);
        }

        ClientRequest result = null;

        // Create the request and set all associated information.
        // Remember any retry information
        IOR thisIOR = locatedIOR;
        int retryCount = 0;
        boolean remarshal = false;
        // Removing the entry here means each parked request is consumed by exactly one later
        // createRequest on its thread.
        ClientRequest oldRequest = 
            (ClientRequest)threadCache.remove(Thread.currentThread()); 

        if (oldRequest != null)     // retry or remarshal
        {
           retryCount = oldRequest.getRetryCount();
           thisIOR = oldRequest.getRetryIOR();
           remarshal = true;
        }

        if (WLMClient != null)
        {
            // The remarshal flag tells the WLM path to keep the current target instead of asking
            // the plugin for a new one.
            result = _createRequest_WLM(target, thisIOR, operation, responseExpected, request, remarshal);
        }
        else
        {
            result = _createRequest(target, thisIOR, operation, responseExpected, request);
        }

        // Carrying the count over means the retry limit in invoke applies across remarshals, not
        // per request object.
        result.setRetryCount(retryCount);

        if (pmiServer != null) {
            long start = System.currentTimeMillis();
            // Only stamped when PMI is active; invoke(target, output) reads it back to compute
            // elapsed time.
            result.setMarshalStartTime(start);
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "createRequest:1255");
        }

        return result;
    }
    /**
     * Releases the reply associated with this client subcontract.
     * Nothing needs to be done here.
     * @param response The response to release
     * @param operation The name of the operation used in the request
     * @param userEx The result from the <code>invoke</code> operation
     */
    public final void releaseReply(
        ClientResponse response,
        String operation,
        Exception userEx)
        throws WrongTransaction, SystemException
    {
    }

    public final void releaseReply(org.omg.CORBA.Object target, InputStream stream)
    {
    }

    /**
     * Checks to see if the remote object <code>other</code> points to the
     * same remote object.
     * @param uses The remote object pointed to by the remote
     *        reference inside this client subcontract.
     * @param other The remote object to be checked for equivalence.
     * @return boolean - true if the remote object in this subcontract and the other
     *            remote object are the same, false otherwise.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object uses, org.omg.CORBA.Object other)
    {
        if ( ORBRas.isTrcLogging )
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "is_equivalent:1309",
                                      uses == null?null:uses.getClass(),
                                      other == null?null:other.getClass());
        }

        // A null object is never equivalent to this reference.
        if (other == null)
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                         "is_equivalent:1318",
                                         "false");
            }
            return false;
        }

        ObjectImpl oi;

        // A dynamic stub is unwrapped to its underlying ObjectImpl so its delegate can be reached.
        if (other instanceof DynamicStub) {
            oi = ((DynamicStub)other).getStub();
        }
        else {
            oi = (ObjectImpl)other;
        }

        //
        // Get the client subcontract for the other stub.
        //

        ClientSubcontract cs = (ClientSubcontract)oi._get_delegate();

        //
        // If it's the this object, they're equal.
        //

        if (cs == this) {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                         "is_equivalent:1334",
                                         "true");
            }

            return true;
        }

        //
        // If the other client subcontract isn't the same as this one,
        // they're not the same.
        //

        if (cs instanceof ClientDelegate == false) {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                        "is_equivalent:1342",
                                        "false");
            }
            return false;
        }

        //
        // Compare the IORs.
        //

        boolean result = this.ior.isEquivalent(cs.marshal());

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "is_equivalent:1351",
                                     String.valueOf(result));
        }

        return result;
    }

    /**
     * Returns a hash value derived from the stringified IOR, reduced to the
     * range 0 to <code>maximum</code>.
     * @param uses The remote object that the corresponding client subcontract
     *        and the client subcontract stub are using.
     * @param maximum Used to define the range of the hash code returned.
     * @return Hash value that is limited by <code>maximum</code>.
     */
    public final int hash(org.omg.CORBA.Object uses, int maximum)
    {
        // Hashes the stringified IOR, makes it non-negative and reduces it modulo maximum + 1; for
        // example, a string hash of -37 with maximum 9 gives 37 % 10 = 7, and a negative maximum
        // becomes 0, giving 0.
        int h = this.ior.stringify().hashCode();
        if (maximum < 0)
        {
            maximum = 0;
        }
        if (h < 0)
        {
            h = -h;
        }
        return (h % (maximum + 1));
    }

    /**
     * Returns the given stub unchanged.
     * @param uses The client subcontract stub object determining the target of interest.
     * @return The same stub.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object uses)
    {
        // Delegates keep no reference counts, so duplicate returns the same stub and release does
        // nothing.
        return uses;
    }

    /**
     * Requests that the corresponding client subcontract be released.
     * Nothing needs to be done here.
     * @param uses The stub from which to release the corresponding client subcontract.
     */
    public final void release(org.omg.CORBA.Object uses)
    {
    }

    /**
     * Creates a DII request for an operation on the target.
     * @param target The target object on which the operation occurs
     * @param context The Context object, in which we can place found properties
     * @param opname The name of the operation for which the request is created
     * @param params The list of parameters for the method described in the right order
     * @param returnValue Any container to hold the outgoing result
     * @return The newly allocated request
     */
    public final Request create_request(org.omg.CORBA.Object target,
                                        Context context,
                                        String opname,
                                        NVList params,
                                        NamedValue returnValue)
    {
        // DII requests are built directly on this delegate's ORB; this overload passes no
        // exception or context lists.
        Request request = new RequestImpl(orb, target, context, opname, params, returnValue, null,null);
        return request;
    }

    public final synchronized Request request(org.omg.CORBA.Object target, String opname)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "request:1443",
                                      target==null?null:target.getClass(),
                                      opname);
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "request:1449");
        }

        // Builds a DII request that has only the target and operation name, with no context,
        // arguments, result, exception list or context list.
        return new RequestImpl(orb, target, null, opname, null, null, null , null);
    }

    /**
     * @param target the object reference for which the {@link org.omg.CORBA.ORB}
     * is sought
     *
     * @return the {@link org.omg.CORBA.ORB}
     */
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object target)
    {
        return orb;
    }

    /**
     * Creates a DII request for an operation on the target.
     * @param target The target object on which the operation occurs
     * @param context The Context object, in which we can place found properties
     * @param opname The name of the operation for which the request is created
     * @param params The list of parameters for the method described in the right order
     * @param returnValue Any container to hold the outgoing result
     * @param exceptions is a list of the exceptions thrown by this operation
     * @param ctxts is the list of contexts for this operation
     * @return The newly allocated request
     */
    public final Request create_request(org.omg.CORBA.Object target,
                                        Context context,
                                        String opname,
                                        NVList params,
                                        NamedValue returnValue,
                                        ExceptionList exceptions,
                                        ContextList ctxts)
    {
        Request result = new RequestImpl(orb, target, context, opname, params, returnValue, exceptions,ctxts);

        return result;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object target)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "get_interface_def:1507",
                                      target==null?null:target.getClass());
        }

        // Sends the standard `_interface` operation and reads the reply as an object reference; a
        // system exception in the reply is thrown.
        ClientRequest request = createRequest(target, "_interface", false);

        try
        {
           ClientResponse response = invoke(request);

           if (response.isSystemException())
           {
               throw response.getSystemException();
           }

           if(ORBRas.isTrcLogging)
           {
               ORBRas.orbTrcLogger.exit(4100L,
                                        traceThis,
                                        "get_interface_def:1523");
           }

           return response.read_Object();
        }
        catch(RemarshalException e)
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "get_interface_def:1531",
                                          e.toString());
            }

            // A remarshal starts the whole call again, so the new createRequest picks up the retry
            // IOR parked for this thread.
            return get_interface_def(target);
        }
    }

    protected final boolean is_a_byRepid(org.omg.CORBA.Object target, String repId)
    {
        // Answers locally with no remote call: true when repId matches the IOR's type id or any id
        // the stub reports; target must be an ObjectImpl.
        String[] repids = ((ObjectImpl)target)._ids();

        if (repId.equals(this.ior.getTypeId())) {
            return true;
        }

        for (int i = 0; i < repids.length; i++)
        {
            if (repId.equals(repids[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     *  Checks the repository IDs to see whether a remote reference
     *  points to an object belonging to the class specified by the
     *  repository ID.
     */
    public boolean is_a(org.omg.CORBA.Object target, String repId)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "is_a:1570",
                                      repId,
                                      target==null?null:target.getClass());
        }

        // Check if we know about this one
        if (is_a_byRepid(target, repId))
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                         "is_a:1580",
                                         "true");
            }

            return true;
        }

        boolean result = is_a_byServer(target, repId);

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "is_a:1588",
                                     String.valueOf(result));
        }


        return result;
    }

    protected final boolean is_a_byServer(org.omg.CORBA.Object target, String repId)
    {
        // The static cache maps a repository id to an index shared by all delegates, but the true
        // and false answers are kept per delegate, so one server's answer never decides another's.
        int index = ClientDelegate.isACache.indexOf(repId);
        if (index >-1)
        {
            for (int i=0; i < numTrues; i++)
            {
                if (index == isATrues[i])
                {
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L,
                                                  traceThis,
                                                  "is_a_byServer:1610",
                                                  "cached true");
                    }

                    return true;
                }
            }
            for (int i=0; i < numFalses; i++)
            {
                if (index == isAFalses[i])
                {
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(4112L,
                                                  traceThis,
                                                  "is_a_byServer:1620",
                                                  "cached false");
                    }

                    return false;
                }
            }
        }

        // Sends the standard `_is_a` operation with the repository id as its only argument.
        ClientRequest request = createRequest(target, "_is_a", false);
        request.write_string(repId);

        try
        {
            ClientResponse response = invoke(request);

            if (response.isSystemException())
            {
                throw response.getSystemException();
            }

            boolean result = response.read_boolean();
            // Each server answer is remembered; an index of -1 tells the cache to add the id
            // first.
            addDestStringToCache(repId, result, index);
            return result;
        }
        catch(RemarshalException e)
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "is_a_byServer:1648",
                                          e.toString());
            }
            // A remarshal restarts from is_a, repeating the local check before going to the server
            // again.
            return is_a(target, repId);
        }
    }

    private void addDestStringToCache(String repId, boolean resultIsATrue, int index)
    {
        // A repId not seen before is added to the shared cache.
        if (index==-1)
        {
            ClientDelegate.isACache.addElement(repId);
            index = ClientDelegate.isACache.size() - 1;
        }

        // Save the result code in a cache location.
        if (resultIsATrue)
        {
            if (numTrues == isATrues.length)
            {
                // full, so grow.
                int[] newArray = new int[numTrues*3/2+1];
                System.arraycopy(isATrues, 0, newArray, 0, isATrues.length);
                isATrues = newArray;
            }
            isATrues[numTrues++] = index;
        }
        else
        {
            if (numFalses == isAFalses.length)
            {
                // full, so grow.
                int[] newArray = new int[numFalses*3/2+1];
                System.arraycopy(isAFalses, 0, newArray, 0, isAFalses.length);
                isAFalses = newArray;
            }
            isAFalses[numFalses++] = index;
        }
    }

    public boolean non_existent(org.omg.CORBA.Object target)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "non_existent:1704",
                                      target==null?null:target.getClass());
        }

        try
        {
           // Sends the standard `_non_existent` operation; a reply of OBJECT_NOT_EXIST or
           // OBJ_ADAPTER counts as non-existent, and other system exceptions are thrown.
           ClientRequest request = createRequest(target, "_non_existent", false);
           ClientResponse response = invoke(request);

           if (response.isSystemException())
           {
               SystemException se = response.getSystemException();

               if (se instanceof OBJECT_NOT_EXIST)
               {
                   if(ORBRas.isTrcLogging)
                   {
                       ORBRas.orbTrcLogger.trace(8208L,
                                                 traceThis,
                                                 "non_existent:1720",
                                                 se.toString());
                   }

                   return true;
               }

               if (se instanceof OBJ_ADAPTER)
               {
                   if(ORBRas.isTrcLogging)
                   {
                       ORBRas.orbTrcLogger.trace(8208L,
                                                 traceThis,
                                                 "non_existent:1730",
                                                 se.toString());
                   }

                   return true;
               }

               ORBRas.orbTrcLogger.exception(4104L,
                                             traceThis,
                                             "non_existent:1738",
                                             se);
               // The throw is inside the try, so the SystemException handler below sees it too,
               // finds it is neither special type, traces it again and rethrows it.
               throw se;
           }

           boolean result = response.read_boolean();

           if(ORBRas.isTrcLogging)
           {
               ORBRas.orbTrcLogger.exit(4100L,
                                        traceThis,
                                        "non_existent:1748",
                                        String.valueOf(result));
           }

           return result;
        }
        catch(RemarshalException e)
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "non_existent:1757",
                                          e.toString());
            }

            // A remarshal repeats the whole check with a new request.
            boolean result = non_existent(target);

            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.exit(4100L,
                                         traceThis,
                                         "non_existent:1764",
                                         String.valueOf(result));
            }

            return result;
        }
        catch(SystemException e)
        {
            // The same two exceptions count as non-existent when thrown while creating or invoking
            // the request.
            if (e instanceof OBJECT_NOT_EXIST)
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "non_existent:1775",
                                              e.toString());
                }

                return true;
            }

            if (e instanceof OBJ_ADAPTER)
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "non_existent:1785",
                                              e.toString());
                }

                return true;
            }

            ORBRas.orbTrcLogger.exception(4104L,
                                          traceThis,
                                          "non_existent:1793",
                                          e);
            throw e;
        }
    }

    public final synchronized OutputStream request(org.omg.CORBA.Object target, String operation, boolean responseExpected)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "request:1832",
                                      operation,
                                      target==null?null:target.getClass());
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "request:1839");
        }

        return (OutputStream)createRequest(target, operation, !responseExpected);
    }

    public synchronized boolean is_local(org.omg.CORBA.Object target)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "is_local:1864",
                                      target==null?null:target.getClass());
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "is_local:1871",
                                     "false");
        }

        // Every target is reported as remote, so stubs always send calls through request and
        // invoke rather than calling a local servant.
        return false;
    }

    /**
     * Get the codebase from the codebase component
     */

    public final String get_codebase (org.omg.CORBA.Object self)
    {
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      traceThis,
                                      "get_codebase:1889",
                                      self==null?null:self.getClass());
        }

        String codeBase = null;
        // Without an IOR, or when the IOR has no codebase, null is returned.
        if (ior != null)
        {
            codeBase = ior.getCodebase();
        }

        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     traceThis,
                                     "get_codebase:1902",
                                     codeBase);
        }

        return codeBase;
    }

    /**
     * Get a stringified version of the client subcontract.
     **/

    public final String toString()
    {
        if (ior != null)
        {
            // The text is the stringified IOR; without one, null is returned.
            return ior.stringify();
        }
        return null;
    }

    /**
     * helper routine that actually does the work in creating a request,
     * retrying retryable failures up to the configured count.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object target,
                                               IOR ior,
                                               String opname,
                                               boolean responseExpected,
                                               org.omg.CORBA.Request request)
    {
        // Makes up to requestRetriesCount + 1 attempts; with a count of 2, retryable failures on
        // attempts 0 and 1 are retried and one on attempt 2 is thrown. A negative count runs no
        // attempt and ends in the INTERNAL exception below.
        ClientGIOP prot = orb.getClientGIOP();
        ClientRequest orbRequest = null;
        for(int retryCount=0;retryCount<=requestRetriesCount;retryCount++)
        {
            try
            {
                if (needLocateRequest)
                {
                    isDirect = false;
                    // The locate is always sent for the original IOR; an equivalent answer marks
                    // the reference direct so no further locates are enabled, and the ior
                    // parameter is replaced so this request goes to the located address.
                    locatedIOR = prot.locate(this.ior, this);
                    isDirect = (this.ior.isEquivalent(locatedIOR));
                    needLocateRequest = false;
                    ior = locatedIOR;
                }
                orbRequest = prot.createRequest(ior, opname,
                                                responseExpected, target, this,
                                                request)  ;
                return orbRequest;
            }
            catch(RuntimeException ex)
            {
                if( retryCount < requestRetriesCount &&
                    exceptionIsRetryable(ex) )
                {
                    if(ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "_createRequest:1954",
                                                  ex.toString());
                    }

                    // After a retryable failure a non-direct reference is located again on the
                    // next attempt, if the ORB enables locate requests.
                    needLocateRequest = isDirect ? false : orb.getLocateRequest();
                    if ( (requestRetriesDelay > 0) &&
                         !(ex instanceof NO_PERMISSION) )
                    {
                        if(ORBRas.isTrcLogging)
                        {
                            ORBRas.orbTrcLogger.trace(8208L,
                                                      traceThis,
                                                      "_createRequest:1963",
                                                      new StringBuffer().append("Sleeping: Delay(")
                                                          .append(requestRetriesDelay).append(")").toString());
                        }
                        _CDSleep(requestRetriesDelay);
                    }
                    continue;
                }

                ORBRas.orbTrcLogger.exception(4104L,
                                              traceThis,
                                              "_createRequest:1974",
                                              ex);
                // Failures that are not retryable, or that arrive once the retries are used up,
                // are thrown unchanged.
                throw ex;
            }
        }
        INTERNAL ex =
            new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        ORBRas.orbTrcLogger.exception(4104L,
                                      traceThis,
                                      "_createRequest:1987",
                                      ex);
        throw ex;
    }

    // Creates a request when there is a WLM client plugin associated with the ORB.
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object target,
                                                   IOR ior,
                                                   String opname,
                                                   boolean responseExpected,
                                                   org.omg.CORBA.Request request,
                                                   boolean remarshal)
    {
        boolean retry = true;
        IOR nextIOR = null;
        ClientRequest orbRequest = null;

        ClientGIOP prot = orb.getClientGIOP();

        // get the current IOR for this ClientDelegate, from the PIcurrent slot
        nextIOR = piCurrent.getIOR(this);
        if(ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(8208L,
                                      traceThis,
                                      "_createRequest_WLM:2008",
                                      "<piCurrent.getIOR nextIOR",nextIOR);
        }

        // unless remarshalling, ask the plugin for the next target, starting
        // from the PI current IOR or else the locatedIOR

        if (!remarshal)
        {
            if (nextIOR != null )
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2018",
                                              ">WLMClient.getNextTarget nextIOR");
                }
                
                nextIOR = WLMClient.getNextTarget(this, nextIOR);
            }
            else
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2028",
                                              ">WLMClient.getNextTarget locatedIOR",
                                              locatedIOR);
                }
                
                nextIOR = WLMClient.getNextTarget(this, locatedIOR );
            }
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "_createRequest_WLM:2038",
                                          ">piCurrent.setIOR nextIOR",
                                          nextIOR==null?null:nextIOR.stringify(), nextIOR);
            }
            
            // set the piCurrent IOR for this CD to nextIOR
            piCurrent.setIOR(this, nextIOR );
        }
        // With no target from the plugin or the slot, the IOR passed in by createRequest is used.
        if ( nextIOR == null )
        {
            nextIOR = ior;
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "_createRequest_WLM:2051",
                                          "nextIOR from targetIOR",
                                          nextIOR==null?null:nextIOR.stringify(),
                                          nextIOR);
            }
        }

        // try until retry is false
        while (retry)
        {
            retry = false;
            try
            {
                orbRequest = prot.createRequest(nextIOR, opname,
                                                responseExpected, target, this,
                                                request);
            }
            catch(SystemException ex)
            {
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2067",
                                              ">WLMClient.handleRemoteException nextIOR",
                                              nextIOR,
                                              ex.toString());
                }
                
                nextIOR = WLMClient.handleRemoteException(this, nextIOR, ex);
                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2077",
                                              "<WLMClient.handleRemoteException nextIOR",
                                              nextIOR==null?null:nextIOR.stringify(), nextIOR);
                }
                
                if ( null == nextIOR )
                {
                    throw ex;
                }

                if(ORBRas.isTrcLogging)
                {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2089",
                                              ">piCurrent.setIOR nextIOR");
                }
                
                // The replacement target is stored so invoke and later calls see where this
                // request went.
                piCurrent.setIOR(this, nextIOR);
                retry = true;
            }
        }
        return orbRequest;
    }

    private void _CDSleep(int delay)
    {
        try
        {
            // Sleeps for the given milliseconds; an interrupt cuts the wait short and is traced
            // and otherwise dropped.
            Thread.sleep(delay);
        }
        catch(InterruptedException ex)
        {
            if(ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(8208L,
                                          traceThis,
                                          "_CDSleep:2114",
                                          "Interrupted Sleep",
                                          ex.toString());
            }
        }
    }

    /**
     * Whether <code>ex</code> is a system exception that did not complete
     * and may be retried.
     */
    private static boolean exceptionIsRetryable(RuntimeException ex)
    {
        // Only a system exception with COMPLETED_NO, so the server did not run the operation, and
        // of type COMM_FAILURE, TRANSIENT, NO_RESOURCES or NO_PERMISSION is retried; a
        // COMM_FAILURE with COMPLETED_MAYBE, for instance, is not.
        return
            (ex instanceof SystemException) &&
            (((SystemException)ex).completed == CompletionStatus.COMPLETED_NO) &&
            (ex instanceof COMM_FAILURE  ||
             ex instanceof TRANSIENT     ||
             ex instanceof NO_RESOURCES ||
             ex instanceof NO_PERMISSION);
    }
}
