/*
 * Stands in for a GIOP request message when an invocation stays inside the ORB, so that local
 * client and server portable interceptors still get their callbacks. The caller must run
 * runRequestInterceptors1 first. It creates the client and server info objects and runs
 * send_request and receive_request_service_contexts. runRequestInterceptors2 then runs
 * receive_request, and runResponseInterceptors builds a LocalResponse and runs the server reply
 * points followed by the client reply points. The same object is passed to the info objects as
 * both the Request and the RequestMessage header, and it keeps service contexts in a map keyed by
 * id. An exception raised by an interceptor, or passed to setException, is carried in the
 * exception field and thrown at the end of runResponseInterceptors.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.rmi.ServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Principal;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ForwardRequest;

/*
 * This class is used to make sure that all of the senders are called back 
 * in a local invocation.
 */

public class LocalRequest implements Request, RequestMessage {
    private ORB orb;
    private ClientDelegate cd;

    private org.omg.CORBA.Object target;

    private String operation;
    private Throwable exception;

    private ClientRequestInfoImpl clientInfo;
    private ServerRequestInfoImpl serverInfo;
    private LocalResponse response;

    private InterceptorManager im;
    private int requestId;
    private String operationName;
    private Map serviceCtx;
    private ObjectKey objectKey;
    private int msgType;
    private Principal principal;

    public LocalRequest(ORB orb, IOR ior, String op, ClientDelegate cd, org.omg.CORBA.Object target) {
        this.orb = orb;
        this.cd = cd;
        this.target = target;
        exception = null;
        im = orb.getInterceptorManager();

        // The id comes from the client GIOP allocator, so local requests draw from the same id
        // source as the ORB's client GIOP requests.
        requestId = orb.getClientGIOP().allocateRequestId();
        operationName = op;
        serviceCtx = new HashMap();
        // The object key is read once from the IOR's profile. The setObjectKey methods can replace
        // it later.
        objectKey = ior.getProfile().getObjectKeyObject();
        principal = null;
    }

    public void runRequestInterceptors1() throws ForwardRequest, Throwable {
        if (im.haveLocalClientInterceptors()) {
            // This object is passed twice, as the request and as its own message header.
            // Interceptor calls to get_request_service_context therefore read serviceCtx here.
            clientInfo = im.createClientInfo(this, this, cd, target, null, null, true);
            im.iterateSendRequest(clientInfo);
        }
        if (im.haveLocalServerInterceptors()) {
            // serverInfo is created only here, and runRequestInterceptors2 and
            // runResponseInterceptors both use it. When server interceptors exist, this method
            // must run before either of them.
            serverInfo = im.createServerInfo(this, this, null, true);
            im.iterateReceiveContext(serverInfo);
        }
    }

    /**
	 * Now call the ServerInterceptor receive_request
	 */

    public void runRequestInterceptors2() throws ForwardRequest, Throwable {
        if (im.haveLocalServerInterceptors()) {
            // The target is attached only now, just before receive_request, and was not present
            // during receive_request_service_contexts.
            serverInfo.setTarget(target);
            im.iterateReceiveRequest(serverInfo);
        }
    }

    public void runResponseInterceptors() throws ForwardRequest {

        // The response is built with whatever exception setException has stored so far, so an
        // error from the invocation shapes the reply that interceptors see.
        response = new LocalResponse(orb, this, exception);

        if (im.haveLocalServerInterceptors()) {
            // Reply service contexts added by server interceptors are copied into the response.
            // Client interceptors can then read them through get_reply_service_context.
            ServiceContext[] cxs = serverInfo.getReplyServiceContexts();
            if (cxs != null) {
                response.setServiceContextList(cxs);
            }
            serverInfo.setReply(response);

            Throwable t = null;
            // A system exception is taken from the response itself. A user exception is
            // represented by an empty anonymous UserException, so setException records
            // USER_EXCEPTION without the real exception data.
            if (t == null) {
                if (response.isSystemException()) {
                    t = response.getSystemException();
                }
                else if (response.isUserException()) {
                    t = new UserException() {};
                }
            }
            // Each pass picks the server point from t. No exception leads to send_reply, or to
            // send_other for a location forward, a ForwardRequest leads to send_other with its
            // reference, and anything else leads to send_exception. If an interceptor throws, the
            // throwable becomes both t and exception and the pass repeats. For example, a
            // ForwardRequest thrown from send_reply makes the next pass call send_other. The loop
            // ends on the first pass that completes without a throw.
            do {
                try {
                    if (t == null) {
                        if (response.isLocationForward()) {
                            serverInfo.setLocationForward(null);
                            im.iterateSendOther(serverInfo);
                        }
                        else {
                            im.iterateSendReply(serverInfo);
                        }
                    }
                    else if (t instanceof ForwardRequest) {
                        serverInfo.setLocationForward(((ForwardRequest) t).forward);
                        im.iterateSendOther(serverInfo);
                    }
                    else {
                        serverInfo.setException(t);
                        im.iterateSendException(serverInfo);
                    }
                }
                catch (Throwable e) {
                    t = e;
                    exception = e;
                    continue;
                }
                // A recorded exception is pushed into the response so the client-side interceptors
                // below see the changed outcome.
                if (exception != null) {
                    response.setException(exception);
                }
                break;
            }
            while (true);
        }

        if (im.haveLocalClientInterceptors()) {
            // clientInfo uses the same method names for setting local data.
            clientInfo.setReply(response);

            Throwable t = null;
            if (t == null) {
                if (response.isSystemException()) {
                    t = response.getSystemException();
                }
                else if (response.isUserException()) {
                    t = new UserException() {};
                }
            }
            // Mirrors the server loop with receive_reply, receive_other and receive_exception. A
            // throw from a client interceptor changes t and exception, and the point is chosen
            // again.
            do {
                try {
                    if (t == null) {
                        if (response.isLocationForward()) {
                            clientInfo.setLocationForward(null);
                            im.iterateReceiveOther(clientInfo);
                        }
                        else {
                            im.iterateReceiveReply(clientInfo);
                        }
                    }
                    else if (t instanceof ForwardRequest) {
                        clientInfo.setLocationForward(((ForwardRequest) t).forward);
                        im.iterateReceiveOther(clientInfo);
                    }
                    else {
                        clientInfo.setException(t);
                        im.iterateReceiveException(clientInfo);
                    }
                }
                catch (Throwable e) {
                    t = e;
                    exception = e;
                    continue;
                }
                if (exception != null) {
                    response.setException(exception);
                }
                break;
            }
            while (true);
        }

        // RuntimeExceptions, which include CORBA system exceptions, and ForwardRequest are
        // rethrown unchanged. Any other throwable is replaced by UNKNOWN with COMPLETED_MAYBE,
        // keeping only its message.
        if (exception != null) {
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            else if (exception instanceof ForwardRequest) {
                throw (ForwardRequest) exception;
            }
            else {
                throw new UNKNOWN(exception.getMessage(), 0, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /**
	 * <code>setException</code> is called if an exception needs to be
	 * rethrown (ie. a ForwardRequest).
	 * 
	 * @param exception
	 *            an <code>Exception</code>
	 */
    public void setException(Throwable exception) {
        // runResponseInterceptors reads this value when it builds the LocalResponse, so it must be
        // set before that call.
        this.exception = exception;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getType() {
        return 0;
    }

    public void setType(int msgType, byte[] littleEndian) {
    }

    public int getSize() {
        return 0;
    }

    public void setSize(byte[] littleEndian, int size) {
    }

    public boolean isFragmentToFollow() {
        return false;
    }

    public void setFragmentToFollow(byte[] littleEndian, boolean more) {
    }

    public boolean isOneWay() {
        return false;
    }

    public boolean isResponseExpected() {
        return true;
    }

    public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList() {
        // The array is sized to the map. Its order follows HashMap iteration, not insertion order,
        // and an empty map gives a zero-length array.
        com.ibm.CORBA.iiop.ServiceContext[] x = new com.ibm.CORBA.iiop.ServiceContext[serviceCtx.size()];
        x = (com.ibm.CORBA.iiop.ServiceContext[]) serviceCtx.values().toArray(x);
        return x;
    }

    public void setServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] list) {
        // Existing contexts are discarded first, and each entry is added with replace set, so when
        // the list holds two contexts with the same id the later one wins.
        serviceCtx.clear();
        for (int i = 0; i < list.length; ++i) {
            setServiceContext(list[i], true);
        }
    }

    public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id) {
        return (com.ibm.CORBA.iiop.ServiceContext) serviceCtx.get(new Integer(id));
    }

    /**
     * Returns whether the context was stored. For example, with id 5 already present and replace
     * false, the old entry is kept and false is returned. With replace true it is overwritten and
     * true is returned.
     */
    public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext context, boolean replace) {
        Integer id = new Integer(context.getId());
        boolean containsOld = serviceCtx.containsKey(id);
        boolean addIt = replace || !containsOld;
        if (addIt) {
            serviceCtx.put(id, context);
        }
        return addIt;
    }

    public String getOperationName() {
        return operationName;
    }

    /**
	 * Get the operation which is to be invoked.
	 */

    public String getOperation() {
        return operationName;
    }

    /**
	 * Get the object key for this request.
	 * 
	 * @return the object key.
	 */
    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /**
     * Returns the bytes of the current ObjectKey, which reflects any later setObjectKey call.
     */
    public byte[] getObjectKey() {
        return objectKey.getBytes();
    }

    public void setObjectKey(ObjectKey objectKey) {
        this.objectKey = objectKey;
    }

    public void setObjectKey(byte[] objectKey) {
        this.objectKey = new ObjectKey(objectKey);
    }

    public byte[] getAdapterId() {
        return new byte[0];
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    /**
     * Together with getGIOPMinor and preGIOP12, this reports the local request as GIOP 1.2.
     */
    public byte getGIOPMajor() {
        return 1;
    }

    public byte getGIOPMinor() {
        return (byte) 2;
    }

    public boolean preGIOP12() {
        return false;
    }

    /**
	 * These methods are not needed for a LocalRequest
	 */

    public boolean isLittleEndian() {
        return false;
    }

    public void write(OutputStream os) {
    }

    public void read(InputStream is) {
    }
}
