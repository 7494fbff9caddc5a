/*
 * Shared base for the client and server request info objects that portable interceptors receive.
 * Query methods read from the request, the response and DII data that the ORB supplies through the
 * setters. Argument, exception, context and operation-context arrays are built on first use and
 * cached, and on failure the cache is cleared and a system exception is thrown. setReply resets
 * replyStatus to SUCCESSFUL, and setException or setLocationForward change it afterwards, so they
 * must follow setReply. forward_reference works only in the LOCATION_FORWARD state. Each instance
 * takes its id from a synchronized static counter rather than from the request message.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.RequestImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.RequestInfo;

/**
 * This is the base implementation of ClientRequestInfo/ServerRequestInfo.
 */
public abstract class RequestInfoImpl extends LocalObjectImpl implements RequestInfo {
    /**
	 * The state of this object.
	 */

    protected int state;

    /**
	 * The request id.
	 */
    protected int requestId = 0;

    /**
	 * The request message.
	 */
    protected Request request = null;

    /**
	 * The response message.
	 */
    protected Response response = null;

    /**
	 * An exception can be set during the send_request
	 */
    protected Exception exception = null;

    /**
	 * The reply status is required before it is reflected in the response
	 */
    protected short replyStatus = 0;

    /**
	 * The PI slot table.
	 */
    protected Any[] slotTable = null;

    /**
	 * The target of the object.
	 */
    protected Object target = null;

    /**
	 * The request message header.
	 */
    protected RequestMessage header = null;

    /**
	 * DII arguments
	 */
    protected NVList arguments = null;

    protected ExceptionList exceptions = null;

    protected ContextList contexts = null;

    protected Context context = null;

    protected Any result = null;

    protected org.omg.CORBA.Request diiRequest = null;
    
    /**
	 * Connection data. Must be passed in.
	 */
    protected Object connData = null;
    
    /**
	 * Is this a local ORB or a remote ORB request?
	 */
    protected boolean isLocal = false;

    protected Parameter[] piArguments = null;
    
    protected TypeCode[] piExceptions = null;
    
    protected String[] piContexts = null;
    
    protected String[] piOpContext = null;

    protected org.omg.CORBA.Object forwardRef = null;

    public RequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target, Object connData, boolean isLocal) {
        super(orb);
        this.request = request;
        this.header = header;
        this.target = target;
        this.connData = connData;
        this.isLocal = isLocal;
        // The id comes from this class's own counter, not from the request header, and the first
        // instance gets 1.
        this.requestId = getNextRequestId();
    }

    public int request_id() {
        return requestId;
    }

    public String operation() {
        return request.getOperationName();
    }

    public Parameter[] arguments() {
        // Without an NVList, which only setParameters supplies, there are no arguments to report,
        // so NO_RESOURCES is thrown.
        if (arguments == null) {
            throw new NO_RESOURCES("pi arguments invalid operation", 
                    1330446337, 
                    CompletionStatus.COMPLETED_NO);
        }

        if (piArguments == null) {
            try {
                piArguments = new Parameter[arguments.count()];
                for (int i = 0; i < piArguments.length; i++) {
                    // NamedValue uses flags and Parameters uses ParameterMode
                    NamedValue nv = arguments.item(i);
                    Parameter arg = new Parameter();
                    arg.argument = nv.value();
                    // NamedValue flags map as follows: 1 becomes PARAM_IN, 2 becomes PARAM_OUT and
                    // 3 becomes PARAM_IN. Any other flag value leaves the mode null.
                    switch (nv.flags()) {
                    case 1:
                        arg.mode = ParameterMode.PARAM_IN;
                        break;
                    case 2:
                        arg.mode = ParameterMode.PARAM_OUT;
                        break;
                    case 3:
                        arg.mode = ParameterMode.PARAM_IN; // should be INOUT
                        // but not valid
                        break;
                    }
                    piArguments[i] = arg;
                }
            }
            catch (Exception e) {
                // The cache is cleared so a later call rebuilds the array and never returns one
                // that was only partly filled.
                piArguments = null;
                ORBRas.orbTrcLogger.exception(4104L, 
                        this, 
                        "arguments:187", 
                        e);
                // CORBA system exceptions pass through unchanged. Any other exception is logged
                // and replaced by UNKNOWN with COMPLETED_MAYBE.
                if (e instanceof SystemException) {
                    throw (SystemException) e;
                }
                throw new UNKNOWN("pi arguments failure", 
                        1229127314, 
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piArguments;
    }

    public TypeCode[] exceptions() {
        if (exceptions == null) {
            throw new NO_RESOURCES("pi exceptions invalid operation", 
                    1330446337, 
                    CompletionStatus.COMPLETED_NO);
        }
        if (piExceptions == null) {
            try {
                // The TypeCodes are copied out of the ExceptionList once. Later calls return the
                // cached array, and exceptions() is available only after setParameters with a DII
                // request.
                piExceptions = new TypeCode[exceptions.count()];
                for (int i = 0; i < piExceptions.length; i++) {
                    piExceptions[i] = exceptions.item(i);
                }
            }
            catch (Exception e) {
                piExceptions = null;
                ORBRas.orbTrcLogger.exception(4104L, 
                        this, 
                        "exceptions:212", 
                        e);
                if (e instanceof SystemException) {
                    throw (SystemException) e;
                }
                throw new UNKNOWN("pi exceptions failure ", 
                        1229127315, 
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piExceptions;
    }

    public String[] contexts() {
        if (contexts == null) {
            throw new NO_RESOURCES("pi contexts invalid operation", 
                    1330446337, 
                    CompletionStatus.COMPLETED_NO);
        }
        if (piContexts == null) {
            try {
                // This follows the same build-once pattern as exceptions(), copying the context
                // names out of the ContextList.
                piContexts = new String[contexts.count()];
                for (int i = 0; i < piContexts.length; i++) {
                    piContexts[i] = contexts.item(i);
                }
            }
            catch (Exception e) {
                piContexts = null;
                ORBRas.orbTrcLogger.exception(4104L, 
                        this, 
                        "contexts:237", 
                        e);
                if (e instanceof SystemException) {
                    throw (SystemException) e;
                }
                throw new UNKNOWN("pi contexts failure", 
                        1229127316, 
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piContexts;
    }

    public String[] operation_context() {
        if (context == null) {
            throw new NO_RESOURCES("pi operation_context invalid operation", 
                    1330446337, 
                    CompletionStatus.COMPLETED_NO);
        }
        if (piOpContext == null) {
            try {
                // The pattern "*" asks the Context for all its properties. They are flattened into
                // name/value pairs, so properties a=x and b=y give [a, x, b, y], with i/2
                // selecting the property. A value that is not a string makes extract_string throw,
                // and that exception reaches the catch below.
                NVList props = context.get_values(null, 0, "*");
                piOpContext = new String[props.count() * 2];
                for (int i = 0; i < piOpContext.length; i += 2) {
                    piOpContext[i] = props.item(i / 2).name(); // name
                    piOpContext[i+1] =
                            props.item(i / 2).value().extract_string(); // value
                }
            }
            catch (Exception e) {
                piOpContext = null;
                ORBRas.orbTrcLogger.exception(4104L, 
                        this, 
                        "operation_context:265", 
                        e);
                if (e instanceof SystemException) {
                    throw (SystemException) e;
                }
                throw new UNKNOWN("pi operation_context failure", 
                        1229127317, 
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piOpContext;
    }

    public Any result() {
        // result stays null until setParameters finds a DII result or setResult supplies one.
        if (result == null) {
            throw new NO_RESOURCES("pi result invalid operation", 
                    1330446337, 
                    CompletionStatus.COMPLETED_NO);
        }
        return result;
    }

    public boolean response_expected() {
        return !request.isOneWay();
    }

    /**
     * Always returns 1, whatever the request.
     */
    public short sync_scope() {
        return (short) 1;
    }

    public short reply_status() {
        return replyStatus;
    }

    public org.omg.CORBA.Object forward_reference() {
        // check the state before anything.
        if (replyStatus != org.omg.PortableInterceptor.LOCATION_FORWARD.value) {
            throw new BAD_INV_ORDER("pi forward_reference invalid", 
                    1330446350, 
                    CompletionStatus.COMPLETED_NO);
        }
        // if we haven't created the forwarded object, do so now
        // but only if response != null.
        if (forwardRef == null && response != null) {
            IOR ior = response.getForwardedIOR();
            if (ior != null) {
                forwardRef = orb.IORToObject(ior);
            }
        }
        return forwardRef;
    }

    /**
     * <code>get_slot</code> returns the value held in the given slot.
     * 
     * @param id
     *            an <code>int</code> value index identifier created
     *            previously
     * @return an <code>Any</code> value
     * @exception InvalidSlot
     *                if an invalid slot was referenced
     */
    public Any get_slot(int id) throws InvalidSlot {
        // slotTable must first be supplied through setRequestCurrent. Ids outside 0 to length-1
        // raise InvalidSlot.
        if (id < 0 || id >= slotTable.length)
            throw new InvalidSlot();
        Any any = slotTable[id];
        if (any == null) {
            // an unset slot holds an Any of type null
            any = orb.create_any();
            any.type(orb.get_primitive_tc(TCKind.tk_null));
            // The new Any is stored, so repeated reads of an unset slot return the same object.
            slotTable[id] = any;
        }
        return any;
    }

    public ServiceContext get_request_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = null;
        // A missing id raises BAD_PARAM. A found context is returned as a new OMG ServiceContext
        // built from its id and data.
        sc = request.getServiceContext(id);
        if (sc == null) {
            throw new BAD_PARAM("pi get_request_service_context - " 
                    + "invalid_service_context", 
                    1330446362, 
                    CompletionStatus.COMPLETED_MAYBE);
        }
        return new ServiceContext(sc.getId(), sc.getContextData());
    }

    public ServiceContext get_reply_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext serviceContext = null;
        // Before setReply there is no response, so every id leads to BAD_PARAM.
        if (response != null) {
            serviceContext = response.getServiceContext(id);
        }
        if (serviceContext == null) {
            throw new BAD_PARAM("pi get_reply_service_context - " 
                    + "invalid_service_context", 
                    1330446362, 
                    CompletionStatus.COMPLETED_MAYBE);
        }
        return new ServiceContext(serviceContext.getId(), 
                serviceContext.getContextData());
    }

    // These methods are not part of the RequestInfo interface
    public void setTarget(Object target) {
        this.target = target;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRequestCurrent(Any[] table) {
        slotTable = table;
    }

    public Any[] getRequestCurrent() {
        return slotTable;
    }

    public void setParameters(org.omg.CORBA.Request diiRequest) {
        this.diiRequest = diiRequest;
        // Capturing the DII lists here is what makes arguments(), exceptions(), contexts() and
        // operation_context() usable. result is taken only when the request has a result
        // NamedValue.
        arguments = diiRequest.arguments();
        exceptions = diiRequest.exceptions();
        contexts = diiRequest.contexts();
        context = diiRequest.ctx();
        NamedValue a = diiRequest.result();
        if (a != null)
            result = diiRequest.result().value();
    }

    /**
     * On this path exceptions and contexts stay null, so those two accessors throw NO_RESOURCES.
     */
    public void setParameters(NVList arguments, Context context) {
        this.arguments = arguments;
        this.context = context;
    }

    public void setResult(Any result) {
        this.result = result;
    }

    public void setReply(Response response) {
        this.response = response;
        // initialize with no exception
        replyStatus = org.omg.PortableInterceptor.SUCCESSFUL.value;
        // if no exception then read the arguments and result
        if (diiRequest != null && response != null
                && !response.isSystemException() 
                && !response.isUserException()
                && !response.isLocationForward()) {
            ((RequestImpl) diiRequest).unmarshalParams((InputStream) response, 
                    this);
        }
    }

    public void setException(Throwable ex) {
        // Anything that is neither a SystemException nor a UserException is recorded as
        // SYSTEM_EXCEPTION with a new UNKNOWN, and the original throwable is not kept.
        if (ex instanceof SystemException) {
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = (SystemException) ex;
        }
        else if (ex instanceof UserException) {
            replyStatus = org.omg.PortableInterceptor.USER_EXCEPTION.value;
            exception = (UserException) ex;
        }
        else {
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = new UNKNOWN("pi setException unknown", 
                    1229127312, 
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void setLocationForward(org.omg.CORBA.Object obj) {
        // A null obj is allowed, and forward_reference then derives the reference from the
        // response.
        replyStatus = org.omg.PortableInterceptor.LOCATION_FORWARD.value;
        forwardRef = obj;
    }

    /**
     * This is used to make request ids unique.
     */
    private static int nextRequestId = 0;

    /**
     * Returns the next request id.
     */
    private static synchronized int getNextRequestId() {
        // The pre-increment under the class lock gives each instance a distinct id starting at 1.
        // After Integer.MAX_VALUE the value wraps to negative.
        return ++nextRequestId;
    }

    private int lastInterceptorIndex;

    /**
     * Sets the last invoked interceptor index.
     */
    public void setLastIndex(int lastInterceptorIndex) {
        // The value is only stored here and is read back through getLastIndex.
        this.lastInterceptorIndex = lastInterceptorIndex;
    }

    public int getLastIndex() {
        return this.lastInterceptorIndex;
    }
    /**
     * Inverse of the isLocal flag given to the constructor.
     */
    public boolean notLocal() {
        return !isLocal;
    }
}
