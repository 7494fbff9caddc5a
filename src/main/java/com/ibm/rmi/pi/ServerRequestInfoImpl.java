/*
 * Implements the server-side request info that portable interceptors query while an incoming
 * request is dispatched, mostly by delegating to the inherited RequestInfoImpl accessors. Each
 * delegating accessor is wrapped in trace entry and exit logging, and most first compare the
 * inherited state value against the values in which they may be called, throwing BAD_INV_ORDER
 * otherwise. Three pieces of state are kept here: the POA set through setPOA for policy lookups, a
 * lazily built Any for the exception being sent, and a map of reply service contexts.
 * add_reply_service_context fills that map, getReplyServiceContexts reads it, and setException
 * clears the cached exception Any so it is rebuilt.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.Servant;

/**
 * Server counterpart of RequestInfoImpl that adds state checks, POA policy lookup and reply
 * service context bookkeeping on top of the inherited request, header, target and slot data.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo,
        ExtendedServerRequestInfo {

    public ServerRequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target,
            boolean isLocal) {
        // The base constructor's fourth argument is passed as null here; target and isLocal are
        // handed to the base class, whose fields the target and locality accessors below read.
        super(orb, request, header, null, target, isLocal);
    }

    /**
     * This is the only place poaImpl is assigned, so get_server_policy throws INV_POLICY for any
     * type until it has been called.
     */
    public void setPOA(POAImpl poaImpl) {
        this.poaImpl = poaImpl;
    }

    /**
     * This accessor and the next three only delegate and log; they perform no state check, so they
     * answer in every state.
     */
    public int request_id() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "request_id:126");
        int result = super.request_id();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "request_id:133", String.valueOf(result));
        return result;
    }

    public String operation() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "operation:142");
        String result = super.operation();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "operation:149", result);
        return result;
    }

    public boolean response_expected() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "response_expected:158");
        boolean result = super.response_expected();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "response_expected:165",
                    String.valueOf(result));
        return result;
    }

    public short sync_scope() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "sync_scope:174");
        short result = super.sync_scope();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "sync_scope:181",
                    String.valueOf(result));
        return result;
    }

    /**
     * Slot reads have no state check here; set_slot below writes the same slotTable directly.
     */
    public Any get_slot(int id) throws InvalidSlot {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_slot:190", String.valueOf(id));
        Any result = super.get_slot(id);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_slot:197", result);
        return result;
    }

    public ServiceContext get_request_service_context(int id) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_service_context:206",
                    "0x" + Integer.toHexString(id));
        ServiceContext result = super.get_request_service_context(id);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_request_service_context:213");
        return result;
    }

    public Parameter[] arguments() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "arguments:228");
        // Only states 9 and 10 pass; for example a call in state 8 or 11 throws before the base
        // accessor is reached.
        if (!(state == 9 || state == 10))
            throw new BAD_INV_ORDER("pi arguments invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        Parameter[] result = super.arguments();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "arguments:239");
        return result;
    }

    public TypeCode[] exceptions() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "exceptions:248");
        // Only state 8 is rejected, so any other state value reaches the base accessor.
        if (state == 8)
            throw new BAD_INV_ORDER("pi exceptions invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        TypeCode[] result = super.exceptions();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "exceptions:258");
        return result;
    }

    public String[] contexts() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "contexts:267");
        // Same single rejected state as exceptions().
        if (state == 8)
            throw new BAD_INV_ORDER("pi contexts invalid", 1330446350, CompletionStatus.COMPLETED_NO);
        String[] result = super.contexts();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "contexts:277");
        return result;
    }

    public String[] operation_context() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "operation_context:286");
        // Uses the same allowed states as arguments(), 9 and 10.
        if (!(state == 9 || state == 10))
            throw new BAD_INV_ORDER("pi operation_context invalid", 1330446350,
                    CompletionStatus.COMPLETED_NO);
        String[] result = super.operation_context();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "operation_context:297");
        return result;
    }

    public Any result() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "result:306");
        // The result can be read in state 10 only.
        if (state != 10)
            throw new BAD_INV_ORDER("pi result invalid", 1330446350, CompletionStatus.COMPLETED_NO);
        Any result = super.result();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "result:316", result);
        return result;
    }

    public short reply_status() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "reply_status:325");
        // States 8 and 9 are rejected; among the states tested elsewhere, 10, 11 and 12 pass.
        if (state == 8 || state == 9)
            throw new BAD_INV_ORDER("pi reply_status invalid", 1330446350, CompletionStatus.COMPLETED_NO);
        short result = super.reply_status();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "reply_status:336", String.valueOf(result));
        return result;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "forward_reference:345");
        // Only state 12 allows reading the forward reference.
        if (state != 12)
            throw new BAD_INV_ORDER("pi forward_reference invalid", 1330446350,
                    CompletionStatus.COMPLETED_NO);

        org.omg.CORBA.Object result = super.forward_reference();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "forward_reference:355",
                    result == null ? null : result.getClass());
        return result;
    }

    public ServiceContext get_reply_service_context(int id) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_reply_service_context:365",
                    "0x" + Integer.toHexString(id));
        // Same gate as reply_status: reply contexts are unavailable in states 8 and 9.
        if (state == 8 || state == 9)
            throw new BAD_INV_ORDER("pi get_reply_service_context invalid", 1330446350,
                    CompletionStatus.COMPLETED_NO);
        ServiceContext result = super.get_reply_service_context(id);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_reply_service_context:376");
        return result;
    }

    public Any sending_exception() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "sending_exception:389");
        // Readable in state 11 only, which is also the only state getSystemException accepts.
        if (state != 11)
            throw new BAD_INV_ORDER("pi sending_exception invalid", 1330446350,
                    CompletionStatus.COMPLETED_NO);

        // built once per exception; setException resets it
        if (sentException == null) {
            sentException = orb.create_any();
            // A SystemException is encoded unchanged; any other Throwable is replaced by an
            // UNKNOWN with COMPLETED_MAYBE, so the returned Any always holds a system exception.
            if (exception instanceof SystemException) {
                insertSystemException(sentException, (SystemException) exception);
            } else {
                UNKNOWN ex = new UNKNOWN(
                        "pi Server  sending_exception  unknown user exception",
                        1330446337,
                        CompletionStatus.COMPLETED_MAYBE);
                insertSystemException(sentException, ex);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "sending_exception:416", sentException);
        return sentException;
    }

    public byte[] object_id() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "object_id:425");
        // Rejected only in state 8; the id is the byte form of the request's object key object.
        if (state == 8)
            throw new BAD_INV_ORDER("pi object_id invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        byte[] result = request.getObjectKeyObject().getBytes();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "object_id:435");
        return result;
    }

    public byte[] adapter_id() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "adapter_id:444");
        // Same state rule as object_id; the bytes come straight from the request.
        if (state == 8)
            throw new BAD_INV_ORDER("pi adapter_id invalid", 1330446350, CompletionStatus.COMPLETED_NO);

        byte[] result = request.getAdapterId();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "adapter_id:454");
        return result;
    }

    public String target_most_derived_interface() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "target_most_derived_interface:463");
        // Answerable only in state 9.
        if (state != 9)
            throw new BAD_INV_ORDER("pi target_most_derived_interface invalid", 1330446350,
                    CompletionStatus.COMPLETED_NO);

        String result;
        // A Servant reports its first repository id from _all_interfaces(null, null); any other
        // non-null target is cast to ObjectImpl and its first _ids() entry is used, so the target
        // must be one of those two types.
        if (target != null) {
            if (target instanceof Servant)
                result = ((Servant) target)._all_interfaces(null, null)[0];
            else
                result = ((ObjectImpl) target)._ids()[0];
        } else {
            // With no target the base CORBA Object repository id is reported.
            result = "IDL:omg.org/CORBA/Object:1.0";
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "target_most_derived_interface:481",
                    result);
        return result;
    }

    public Policy get_server_policy(int type) {
        Policy result = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "get_server_policy:491",
                    String.valueOf(type));
        // Without a POA from setPOA no policy can be looked up.
        if (poaImpl == null) {
            throw new INV_POLICY("pi get_server_policy: there is no POA", 1330446338,
                    CompletionStatus.COMPLETED_NO);

        }
        result = poaImpl.getPolicy(type);
        // An unknown policy type surfaces as INV_POLICY carrying the type in its message, so this
        // method never returns null.
        if (result == null) {
            String msg = "pi get_server_policy invalid policy type: "
                    + type;
            throw new INV_POLICY(msg,
                    1330446338, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "get_server_policy:506");
        return result;
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "set_slot:516", String.valueOf(id), data);
        // Valid ids run from 0 to slotTable.length - 1; with a table of length 4, ids -1 and 4
        // both throw InvalidSlot. No state check is made, so slots can be written at any point.
        if (id < 0 || id >= slotTable.length)
            throw new InvalidSlot();
        slotTable[id] = data;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "set_slot:526");
    }

    public boolean target_is_a(String id) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "target_is_a:534", id);
        // Same single allowed state as target_most_derived_interface.
        if (state != 9)
            throw new BAD_INV_ORDER("pi target_is_a invalid", 1330446350, CompletionStatus.COMPLETED_NO);
        boolean result;
        if (target != null) {
            // A Servant or ObjectImpl target answers through its own _is_a; other target types
            // fail the cast.
            if (target instanceof Servant)
                result = ((Servant) target)._is_a(id);
            else
                result = ((ObjectImpl) target)._is_a(id);
        } else {
            // With no target, only the base CORBA Object repository id matches; id must not be
            // null here or equals throws.
            result = id.equals("IDL:omg.org/CORBA/Object:1.0");
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "target_is_a:552", String.valueOf(result));
        return result;
    }

    public void add_reply_service_context(ServiceContext service_context, boolean replace) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "add_reply_service_context:561",
                    "0x" + Integer.toHexString(service_context.context_id) + ","
                            + service_context.context_data + "," + replace);
        // The IOP context is copied into the ORB's own ServiceContext type used by both the
        // response and the local map.
        com.ibm.rmi.ServiceContext sc = new com.ibm.rmi.ServiceContext(
                service_context.context_id, service_context.context_data);
        boolean result = true;
        // The response is updated first and the local map only if the response accepted the
        // context; with no response yet, only the map records it.
        if (response != null)
            result = response.setServiceContext(sc, replace);
        if (result)
            result = setReplyServiceContext(sc, replace);

        // A refusal from either store throws; for example adding the same context id twice with
        // replace false makes the second call fail with COMPLETED_MAYBE.
        if (!result) {
            throw new BAD_INV_ORDER("pi server add_reply_service_context invalid", 1330446351,
                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "add_reply_service_context:583");
    }

    /**
     * No state check; a Servant target is turned into an object reference through _this_object,
     * any other target is cast directly.
     */
    public org.omg.CORBA.Object getTarget() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getTarget:594");

        org.omg.CORBA.Object result;
        if (target instanceof Servant)
            result = ((Servant) target)._this_object();
        else
            result = (org.omg.CORBA.Object) target;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getTarget:605",
                    result == null ? null : result.getClass());
        return result;
    }

    public RequestMessage getRequestMessage() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestMessage:615");
        RequestMessage result = header;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getRequestMessage:622");
        return result;
    }

    /**
     * Returns the inherited connection data unchanged, with no state check.
     */
    public Object getConnectionData() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnectionData:631");
        Object result = connData;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getConnectionData:638", result);
        return result;
    }

    public boolean isLocal() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:647");
        boolean result = isLocal;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:654", String.valueOf(result));
        return result;
    }

    /**
     * Unlike get_request_service_context, this reads the request directly and returns null, rather
     * than throwing, when no context with that id exists.
     */
    public ServiceContext getRequestServiceContext(int id) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestServiceContext:663",
                    "0x" + Integer.toHexString(id));
        ServiceContext result = null;
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id);
        if (sc != null) {
            // A new IOP ServiceContext is built from the stored id and data on each call.
            result = new ServiceContext(sc.getId(), sc.getContextData());
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getRequestServiceContext:673");
        return result;
    }

    /**
     * Reads only the response, not replyCtx; null is returned when there is no response yet or it
     * has no context with this id.
     */
    public ServiceContext getReplyServiceContext(int id) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getReplyServiceContext:682",
                    "0x" + Integer.toHexString(id));
        ServiceContext result = null;
        com.ibm.CORBA.iiop.ServiceContext sc = null;
        if (response != null) {
            sc = response.getServiceContext(id);
        }
        if (sc != null) {
            result = new ServiceContext(sc.getId(), sc.getContextData());
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getReplyServiceContext:694");
        return result;
    }

    public SystemException getSystemException() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getSystemException:705");
        // Requires state 11 and an actual SystemException; a user exception in state 11 throws
        // here, whereas sending_exception would substitute UNKNOWN.
        if (state != 11
                || !(exception instanceof SystemException)) {
            throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
                    1229123880, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getSystemException:716",
                    exception.toString());
        return (SystemException) exception;
    }

    /**
     * Clearing the cache after the base class records the new exception makes the next
     * sending_exception call encode this exception instead of returning the previous Any.
     */
    public void setException(Throwable e) {
        super.setException(e);
        sentException = null;
    }

    /**
     * Records a context keyed by its id, creating the map on first use; returns false, leaving the
     * map unchanged, when the id is already present and replace is false.
     */
    private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext sc, boolean replace) {
        boolean result = true;
        if (replyCtx == null)
            replyCtx = new HashMap();
        Integer tag = new Integer(sc.getId());
        if (replace || !replyCtx.containsKey(tag)) {
            replyCtx.put(tag, sc);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns null rather than an empty array when no reply context was ever added; otherwise one
     * entry per distinct id, in HashMap iteration order.
     */
    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts() {
        com.ibm.rmi.ServiceContext[] result = null;
        if (replyCtx != null) {
            result = new com.ibm.rmi.ServiceContext[replyCtx.size()];
            result = (com.ibm.rmi.ServiceContext[]) replyCtx.values().toArray(result);
        }
        return result;
    }

    /**
     * Encodes the exception into a fresh output stream from the Any, then reads it back as the
     * Any's value; the type code from Utility is set on the Any before read_value so the Any
     * carries the exception's type.
     */
    private void insertSystemException(Any sentAny, SystemException sysException) {
        OutputStream out = sentAny.create_output_stream();
        TypeCode tc = Utility.typeSystemException(sysException);
        sentAny.type(tc);
        Utility.writeSystemException(sysException, out);
        InputStream in = out.create_input_stream();
        sentAny.read_value(in, tc);
    }

    /**
     * Cached Any for sending_exception; null means not yet built for the current exception.
     */
    private Any sentException = null;

    /**
     * Reply service contexts keyed by Integer context id; stays null until the first
     * add_reply_service_context reaches it.
     */
    private Map replyCtx = null;

    /**
     * POA supplying server policies; stays null until setPOA is called.
     */
    private POAImpl poaImpl = null;
}
