/*
 * Maps incoming IIOP requests to servants kept in an object manager, dispatches each request to
 * its servant, and builds object references for new servants. createObjref stores the servant when
 * no user key is given, builds a system ObjectKey holding this delegate's id and the ORB's
 * transient server id, and attaches a new client subcontract to the servant as its delegate.
 * dispatch checks that key, finds the servant, counts the call on that subcontract, runs
 * preinvoke, and then picks the special-method, tie or dynamic path. Failures become exception or
 * location-forward replies. locate, getServant, dispatch and createObjref use the orb and object
 * manager that setOrb installs.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ObjectManagerInterface;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TransientObjectManager;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

public class ServerDelegate implements ServerSubcontract
{
    protected ORB orb;
    protected int id;
    protected ObjectManagerInterface objectManager; // Object manager instances

    private PMIPlugin pmiServer;

    /**
     * Parameter list for the reflective lookup of constructSystemKey(UserKey); the UserKey class
     * is loaded once here and cached in userKeyClass.
     */
    private static final Class[] cskArgs = new Class[]{ ServerDelegate.userKeyClass == null ? ( ServerDelegate.userKeyClass = loadClass( "com.ibm.CORBA.iiop.UserKey" )) : ServerDelegate.userKeyClass };

    /**
     * Chooses which constructSystemKey overload createObjref calls; set once in the constructor.
     */
    private boolean hasNewConstructSystemKey = false;

    /**
     * Class objects cached on first use through loadClass, so each is loaded at most once.
     */
    static Class userKeyClass;
    static Class clientDelegateClass;


    // Constructor, determine if constructSystemKey(UserKey) is declared by the runtime class.

    public ServerDelegate()
    {
        try {
            // getDeclaredMethod looks only at the runtime class, not its superclasses. A plain
            // ServerDelegate finds its own declaration and sets the flag true. A subclass that
            // overrides only constructSystemKey(byte[]) gets NoSuchMethodException, which leaves
            // the flag false, so its byte[] override is used.
            hasNewConstructSystemKey = null != getClass().getDeclaredMethod( "constructSystemKey", cskArgs );
        } catch (Exception e) { /* ignore exceptions */ }
    }


    /**
     * Caches the PMI plugin once per ORB; when it is null, request timing in getServantForRequest
     * is skipped.
     */
    private void pmiInit()
    {
        // look up the PMI modules now so we avoid looking it up for every request
        pmiServer = orb.getPMIServer();
    }


    /**
     * Answers the receiver's ID.
     */
    public final int getId()
    {
        return id;
    }


    public final void setId( int id )
    {
        this.id = id;
    }


    /**
     * Returns the ORB instance for this delegate.
     */
    public final ORB getOrb()
    {
        return orb;
    }


    public final void setOrb( ORB newOrb )
    {
        orb = newOrb;
        // The orb must be assigned before pmiInit, which reads the PMI plugin from it.
        pmiInit();

        // Subclasses may supply a different object manager.
        setObjectManager();
    }


    /**
     * Hook for subclasses; every call to setOrb replaces the current manager, and with it any
     * servants stored in the old one.
     */
    protected void setObjectManager()
    {
        objectManager = new TransientObjectManager();
    }


    public Class getClientSubcontractClass()
    {
    	// Loads the client subcontract class on first use; createObjref instantiates it
    	// reflectively.
    	return clientDelegateClass == null ? ( clientDelegateClass = loadClass( "com.ibm.CORBA.iiop.ClientDelegate" )) : clientDelegateClass;
    }


    /**
     * Checks that the key belongs to this server and that its servant is still registered; throws
     * OBJECT_NOT_EXIST with a distinct minor code for each failure.
     */
    public IOR locate( ObjectKey ori )
    {
        // check that the objectKey is from this server
        if( ori.getServerId() != orb.getTransientServerId()) {
            throw new OBJECT_NOT_EXIST( "BAD_SERVER_ID (1) for " + ori, 1229126658, CompletionStatus.COMPLETED_NO );
        }
        // check that the required servant is remembered
        if( getServant( ori ) == null ) {
            throw new OBJECT_NOT_EXIST( "SERVANT_NOT_FOUND (2) for " + ori, 1229126674, CompletionStatus.COMPLETED_NO );
        }

         // Returns null, not an IOR, once both checks pass.
         return null;
    }


    public boolean isServantSupported()
    {
        return true;
    }


    /**
     * Unlike getServantForRequest, returns null instead of throwing when the key belongs to
     * another server; a missing servant yields whatever lookupServant returns.
     */
    public Object getServant( ObjectKey objectKey )
    {
        Object servant = null;

        if( objectKey.getServerId() != orb.getTransientServerId() ) {
            return null;
        }

        return objectManager.lookupServant(objectKey.getUserKeyObject());
    }


    /**
     * Resolves the servant for a request or throws OBJECT_NOT_EXIST, and reports the lookup time
     * to PMI only when the lookup succeeds.
     */
    private Object getServantForRequest( ServerRequest request )
    {
        Object servant = null;
        long startTime = 0;
        long elapsedTime = 0;

        // Timing starts only when a PMI plugin exists; startTime otherwise stays 0 and is never
        // used.
        if(pmiServer != null)
        {
			startTime = System.currentTimeMillis();
        }

        ObjectKey objectKeyObject = request.getObjectKeyObject();
        int key = objectKeyObject.getServerId();
        int serverId = orb.getTransientServerId();

        // A key made by another server, or by an earlier run with a different transient server id,
        // is rejected before the object manager is consulted.
        if( key != serverId ) {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:351OBJECT_NOT_EXIST - BAD_SERVER_ID (2)", new Object[]{new Integer(key),new Integer(serverId),objectKeyObject});
            throw new OBJECT_NOT_EXIST( "BAD_SERVER_ID (2) for " + objectKeyObject, 1229126659, CompletionStatus.COMPLETED_NO );
        }

        servant = objectManager.lookupServant(objectKeyObject.getUserKeyObject());

        if( null == servant ) {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "getServantForRequest:370 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (1)", objectKeyObject);
            throw new OBJECT_NOT_EXIST( "SERVANT_NOT_FOUND (1) for " + objectKeyObject,  1229126673, CompletionStatus.COMPLETED_NO );
        }

        if(pmiServer != null) {
			long currentTime = System.currentTimeMillis();
            // Reports lookup time in milliseconds: a start at 1000 and an end at 1003 report 3.
            // Failed lookups throw before this and report nothing.
            pmiServer.postObjectReferenceLookup(currentTime - startTime);

        }

        return servant;
    }


    /**
     * Runs one request through interceptor checks, servant lookup, call counting and preinvoke,
     * then dispatch. Errors are turned into replies, except cancel requests, interceptor forwards
     * found inside UnknownException, and ThreadDeath, which are rethrown.
     */
    public ServerResponse dispatch( ServerRequest request )
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:407");
        Object servant = null;
        String operationName = null;
        Object objectKey = null;
        com.ibm.rmi.corba.ClientSubcontract subcontract = null;
        ServantObjectImpl actualServant = null;
        ServerResponse serverResponse = null;

        try
        {
            // need to check for exceptions from interceptors
            ServerRequestInfoImpl requestInfo = null;
            InterceptorManager interceptorManager = orb.getInterceptorManager();
            // requestInfo stays null without server interceptors; the dispatch helpers use it only
            // under the same check.
            if(interceptorManager.haveServerInterceptors())
            {
                // Makes the request's interceptor state current for this thread, then rethrows any
                // exception an interceptor recorded earlier, before the servant is looked up.
                requestInfo = ((ServerRequestImpl)request).getServerRequestInfo();
                interceptorManager.setThreadCurrent(requestInfo.getRequestCurrent());
                ((ServerRequestImpl)request).throwInterceptorException();

            } // end if

            operationName = request.getOperationName();

            // Get the servant
            servant = getServantForRequest( request );

            // Increment the call count
            // The servant is either a normal servant or a tie - we don't care.
            subcontract = (com.ibm.rmi.corba.ClientSubcontract) ((ObjectImpl)servant)._get_delegate();
            // The delegate is the subcontract that createObjref attached; a servant that is not an
            // ObjectImpl fails here with ClassCastException, which becomes an unknown-exception
            // reply.
            actualServant = subcontract.getServant();

            // A negative count is treated as servant not found. The finally block still
            // decrements, because subcontract and actualServant are already set.
            if (subcontract.incrementRequestCounter() < 0)
            {
                if(ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:442 OBJECT_NOT_EXIST - SERVANT_NOT_FOUND (3)", servant.getClass().getName());
                throw new OBJECT_NOT_EXIST( "SERVANT_NOT_FOUND (3) for " + servant.getClass().getName() + "." + operationName,  1229126675, CompletionStatus.COMPLETED_NO );
            }


            ( (ServerRequestImpl) request ).consumeServiceContexts();

            // Preinvoke
            Object cookie = doPreinvoke( servant, operationName );

            // Save state for use in ServerRequest's proxy methods, e.g., setResult.
            ( (ServerRequestImpl) request ).setPostInvoke( this, null, servant, cookie );

            // Check for special internal method.
            if( SpecialMethod.isSpecialMethod( operationName )) {
                // Special operation names are checked first, so they take this path even when the
                // servant is a tie.
                serverResponse = dispatchSpecialMethod( interceptorManager, requestInfo, operationName, servant, request );
            }
            // If this is a tie, call _invoke directly.
            else if( servant instanceof InvokeHandler ) {
                serverResponse = dispatchInvokeHandler( interceptorManager, requestInfo, operationName, servant, request );
            }
            // Dynamic Servant
            else {
                serverResponse = dispatchDynamic( interceptorManager, requestInfo, operationName, servant, request );
            }
        } catch(CancelRequestException cre) {
            // Cancellation is rethrown as is, not turned into a reply.
            throw cre;
        } catch( UnknownException ue ) {

            // If the original exception is not really UnknownException, but
            // a client CancelRequestException or a ForwardRequest, then
            // re-throw it.
            if( ue.originalEx instanceof CancelRequestException ) {
                // Unwraps a cancel or interceptor forward that reached here inside an
                // UnknownException and rethrows it instead of replying.
                throw (CancelRequestException)ue.originalEx;
            }

            if( ue.originalEx instanceof ForwardRequestWrapper ) {
                throw (ForwardRequestWrapper)ue.originalEx;
            }

            ORBRas.orbTrcLogger.trace( 4104L, this, "dispatch:489",operationName,ue.originalEx);
            // Any other UnknownException becomes an unknown-exception reply.
            serverResponse = request.createUnknownExceptionResponse( ue );
        } catch (ThreadDeath td) {
            // Caught ahead of Throwable so thread termination is not turned into a reply.
            throw td; // Let thread termination propagate.
        } catch( Throwable ex ) {

            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:501", operationName, ex);
            if( ex instanceof SystemException ) {
                // System exceptions are sent as system exception replies; a ForwardRequest or
                // wrapped forward becomes a location-forward reply to the target's IOR.
                serverResponse = request.createSystemExceptionResponse( (SystemException)ex, null );
            } else if( ex instanceof ForwardRequest ) {
                org.omg.CORBA.Object forward = ((ForwardRequest)ex).forward;
                serverResponse = request.createLocationForward( orb.objectToIOR( forward ), null );
            } else if( ex instanceof ForwardRequestWrapper ) {
                org.omg.CORBA.Object forward = ((ForwardRequestWrapper)ex).forward.forward;
                serverResponse = request.createLocationForward( orb.objectToIOR( forward ), null );
            } else {
                // Return an UnknownException.
                serverResponse = request.createUnknownExceptionResponse( new UnknownException( ex ));
            }
        } finally {

            // Balances the increment whenever the subcontract and its servant were obtained,
            // including when the count was negative or the dispatch threw; failures earlier than
            // that skip the decrement.
            if (servant != null && subcontract != null && actualServant != null)
            {
                // Decrement the server invocation count.
                subcontract.decrementRequestCounter(actualServant);
            }

        } // end try/catch/finally

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:530");
        return serverResponse;
    }


    //
    // Dispatches a "special" CORBA method.
    //
    private ServerResponse dispatchSpecialMethod( InterceptorManager interceptorManager, ServerRequestInfoImpl requestInfo, String operationName, Object servant, ServerRequest request ) throws Throwable
    {
		Object failedException = null;

		if(ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.entry(4100L, this, "dispatchSpecialMethod:556", operationName, servant.getClass().getName());
        // Run the receive_request interception points.
        if( interceptorManager.haveServerInterceptors() ) {
            // Server interceptors see the target and run receive_request before the special
            // method; an exception they throw reaches dispatch's catch blocks.
            requestInfo.setTarget( servant );
            interceptorManager.iterateReceiveRequest( requestInfo );

        } // end if

        // The special method writes its own reply and returns it.
        ServerResponse response = SpecialMethod.getSpecialMethod( operationName ).invoke( servant, request );
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchSpecialMethod:573");
        return response;
    }


    //
    // Dispatches an org.omg.CORBA.portable.InvokeHandler (i.e., a tie)
    //
    private ServerResponse dispatchInvokeHandler( InterceptorManager interceptorManager, ServerRequestInfoImpl requestInfo, String operationName, Object servant, ServerRequest request ) throws Throwable
    {
        ServerResponse serverResponse = null;

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchInvokeHandler:598", operationName, servant.getClass().getName());

        // Run the receive_request interception points.
        if( interceptorManager.haveServerInterceptors() ) {
            // receive_request runs before the tie's _invoke, as in the special-method path.
            requestInfo.setTarget( servant );
            interceptorManager.iterateReceiveRequest( requestInfo );
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "dispatchInvokeHandler:612 _invoke", operationName, servant.getClass().getName());
        // The request serves both as the argument input stream and as the response handler;
        // whatever _invoke returns is cast to ServerResponse.
        serverResponse = (ServerResponse)( (InvokeHandler) servant )._invoke( operationName, (InputStream)request, request );
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchInvokeHandler:624");
        return serverResponse;
    }


    //
    // Dispatches a org.omg.CORBA.DynamicImplementation.
    //
    private ServerResponse dispatchDynamic( InterceptorManager interceptorManager, ServerRequestInfoImpl requestInfo, String operationName, Object servant, ServerRequest request ) throws Exception
    {
        ServerResponse serverResponse = null;
        Any exception;

        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatchDynamic:649", operationName, servant.getClass().getName());

        // Wraps the IIOP request in the dynamic-skeleton request type that the
        // DynamicImplementation fills in.
        com.ibm.rmi.corba.ServerRequestImpl req = new com.ibm.rmi.corba.ServerRequestImpl( request,orb,interceptorManager, requestInfo, servant );
        DynamicImplementation ds = (DynamicImplementation)servant;
        InputStream stream = (InputStream)request;

        // Invoke the servant; create and send the reply or exception
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "dispatchDynamic:664 invoke", operationName, servant.getClass().getName());
        // The servant must be a DynamicImplementation, or the cast above throws
        // ClassCastException.
        ds.invoke( req );

        // Returns the exception the servant set as an Any, or null for a normal result.
        exception = req.checkResultCalled();

        // No exception means a normal reply.
        if( exception == null ) {
            // A normal reply: the response is created first, then the result and out parameters
            // are marshalled onto it.
            serverResponse = request.createResponse( null );
            req.marshalReplyParams( (OutputStream) serverResponse );
        } else if( Utility.isSystemException( exception.type().id() )) {
            // A system exception is recognised by its repository id, read back from the Any's
            // stream, and sent as a system exception reply.
            serverResponse = request.createSystemExceptionResponse( Utility.readSystemException( exception.create_input_stream() ), null );
        } else {
            serverResponse = request.createUserExceptionResponse( null );
            // A user exception is written onto the user-exception reply as its raw Any value.
            exception.write_value( (OutputStream) serverResponse );
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatchDynamic:702");
        return serverResponse;
    }

    /**
     * Removes the servant of the given objref from the object manager
     * and unexports its subcontract.
     */
    public void destroyObjref( Object objref )
    {
        com.ibm.rmi.corba.ClientSubcontract subcontract = (com.ibm.rmi.corba.ClientSubcontract)((ObjectImpl)objref)._get_delegate();
        // The key comes from the first profile of the subcontract's IOR, the same kind of key that
        // createObjref built.
        ObjectKey key = subcontract.marshal().getProfile(0).getObjectKeyObject();
        // Removes the servant before unexporting, so later lookups by this key fail with
        // SERVANT_NOT_FOUND.
        objectManager.deleteServant(key.getUserKeyObject());
        subcontract.unexport();
    }


    /**
     * Return a new Object for the IOR.
     *
     * @param userKey the user key, or null to store the servant and obtain one.
     * @param servant the Impl instance.
     * @param oldIIOPProfile the Profile used for the new IOR.
     */
    public Object createObjref( UserKey userKey, Object servant, Profile oldIIOPProfile )
    {

        // Create the IOR with the given profile, id and key.
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:758");
        // The servant must be an ObjectImpl; it is returned after its delegate is replaced.
        ObjectImpl objectImpl = (ObjectImpl) servant;

        // The first repository id becomes the IOR's type id; an empty _ids array throws.
        String id = getImplId( objectImpl );

        if(userKey == null)
        {
            // Without a caller-supplied key, the object manager stores the servant and issues the
            // key.
            userKey = objectManager.storeServant(servant);

        } // end if

        // Determine if the overridable constructSystemKey method is called or called directly!
        ObjectKey objectKey;
        if( hasNewConstructSystemKey )
        {
            // Used when the runtime class declares constructSystemKey(UserKey), which is the case
            // for ServerDelegate itself; otherwise the byte[] overload runs so subclasses that
            // override only that overload still apply.
            objectKey = constructSystemKey( userKey );

        } // end if
        else
        {
            objectKey = new ObjectKey( constructSystemKey(userKey.getBytes()) );

        } // end else

        com.ibm.rmi.IOR newIor = new com.ibm.rmi.IOR(orb,id,oldIIOPProfile,objectKey,servant);

        // Allocate a new subcontract, and inform it of this servant.
        com.ibm.rmi.corba.ClientSubcontract subcontract = null;
        try {
            // Each object reference gets its own subcontract instance, bound to this delegate, the
            // new IOR and the servant.
            subcontract = (com.ibm.rmi.corba.ClientSubcontract)getClientSubcontractClass().newInstance();
            subcontract.setOrb( orb, newIor, servant, this );
        } catch (Exception ex2) {
            ORBRas.orbTrcLogger.exception(4104L, this, "createObjref:789",ex2);
            // Any failure to create or initialise the subcontract becomes OBJ_ADAPTER, and the
            // servant's delegate is left unchanged.
            throw new OBJ_ADAPTER( "ORB_CONNECT_ERROR (8) " + ex2.getMessage(), 1229126546, CompletionStatus.COMPLETED_NO );
        }

        // dispatch and destroyObjref later read this delegate back through _get_delegate.
        objectImpl._set_delegate(subcontract);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:803");
        return objectImpl;
    }

    /**
     * Given a UserKey, this method returns a system ObjectKey for the
     * current Subcontract style.
     */
    protected ObjectKey constructSystemKey( UserKey userKey )
    {
        // Passes no extra object key data.
        return constructSystemKey( userKey, null );
    }

    // This overridable method is NOT called directly unless hasNewConstructSystemKey=false
    protected byte[] constructSystemKey( byte[] userKeyBytes )
    {
        // Wraps the raw bytes in a UserKeyImpl, builds the full system key, and returns its bytes.
        return constructSystemKey( new UserKeyImpl(userKeyBytes), null ).getBytes();
    }

    /**
     * Constructs a system ObjectKey using the supplied user key
     * and object key data.
     */
    protected ObjectKey constructSystemKey( UserKey userKey, byte[] objectKey )
    {
        // The key carries this delegate's id and the current transient server id; locate and
        // getServantForRequest reject keys whose server id differs.
        return new ObjectKey( 1280131657, id, orb.getTransientServerId(), userKey, objectKey );
    }

    /**
     * Returns the first repository id of the servant.
     */
    private static String getImplId( ObjectImpl servant )
    {
        String[] ids = servant._ids();
        // Throws ArrayIndexOutOfBoundsException when _ids is empty.
        return ids[0];
    }


    /**
     * Return the server IIOP profile from the transport manager.
     */

    protected Profile getServerIIOPProfile()
    {
        return orb.getTransportManager().getServerIIOPProfile();
    }


    public Object doPreinvoke(Object servant, String opName)
    {
        // The object manager returns a cookie; dispatch stores it in the request and it is handed
        // back through doPostinvoke.
        return objectManager.preinvoke(servant, opName);
    }

    public void doPostinvoke(POA poa,
            ObjectKey okey,
            Object servant,
            Object cookie,
            String opname)
    {
        // Only the cookie is used; the POA, key, servant and operation name are ignored here.
        objectManager.postinvoke(cookie);
    }


    static Class loadClass( String className )
    {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException e ) {
            // A missing class is rethrown as NoClassDefFoundError, so the failure is an Error
            // rather than a checked exception; during static initialisation it stops the class
            // from loading.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
