/*
 * Builds and sends one outgoing GIOP request as a CDR output stream. The constructor writes the
 * request header and runs client send-request interceptors, then records bodyBegin, the offset
 * where the body starts. Callers marshal arguments through the overridden write methods and
 * finally call invoke, which hands the whole stream to the connection. Any throwable from an
 * interceptor or a write is stored in interceptorException rather than thrown, after which the
 * write overrides do nothing, so callers must check throwInterceptorException. reInvoke retargets
 * an already marshalled request at a new IOR by rewriting the header and moving the body behind
 * it.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientRequestImpl
    extends IIOPOutputStream
    implements ClientRequest 
{
    /**
     * Header message built in the constructor; this same object is passed to setMessage and
     * written first into this stream.
     */
    private RequestMessage request;
    /**
     * Byte offset in buf just past the header, that is, the first body byte; reInvoke updates it
     * when the header size changes.
     */
    private int bodyBegin;
    protected boolean isOneway;
    private ClientDelegate cd;
    private org.omg.CORBA.Object target;
    private Request diiRequest;

    protected ClientRequestImpl(IOR ior, String operationName, boolean isOneway, ServiceContext[] serviceContexts, 
                                int requestId, Connection connection, 
                                byte major, byte minor, byte sfv, 
                                org.omg.CORBA.Object t, ClientDelegate cd, Request diiRequest,
                                short addrDisp)
    { 
        // The stream is built on the connection's ORB, and the connection becomes conn, which
        // reInvoke may later replace.
        super(connection.getORB(), connection);
                             
        // The version is set before anything is written, so both header and body are encoded for
        // this GIOP version.
        this.setGIOPVersion(major, minor, true);
        // A stream format version of zero or less leaves the inherited default in place.
        if (sfv > 0)
            setStreamFormatVersion(sfv);

        if (ORBRas.isTrcLogging) {
            StringBuffer sb = new StringBuffer();
            sb.append("opName[").append(operationName).append("] ");
            sb.append("RequestId[").append(Integer.toString(requestId)).append("]");
            ORBRas.orbTrcLogger.entry(4100L,
                                      this, "<init>:107", sb.toString());
        }

        this.cd = cd;
        this.target = t;
        this.diiRequest = diiRequest;
        this.isOneway = isOneway;
        // The request message records whether a reply is expected, which is the inverse of the
        // one-way flag.
        boolean responseExpected = !this.isOneway;
        request = new RequestMessage(serviceContexts,
                                     requestId,
                                     responseExpected,
                                     ior,
                                     operationName, 
                                     null,
                                     major,
                                     minor,
                                     addrDisp);
        //
        // Generate the Client RIs
        //

        InterceptorManager im = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
        // With no client interceptors, interceptorInfo stays null and getClientRequestInfo returns
        // null.
        if (im.haveClientInterceptors()) {
            interceptorInfo = im.createClientInfo(this,
                request, cd, t, diiRequest, connection.getConnectionData(),
                false);
            try {
                // A failure here does not stop construction. It is kept so the caller can rethrow
                // it through throwInterceptorException, and it turns every later write into a
                // no-op.
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable ex) {
                interceptorException = ex;
            }
        }

        // setMessage must come before request.write so that the stream writes the header for this
        // message.
        super.setMessage(request);

        request.write(this);
        // Example: a 48-byte header leaves size at 48, so the body starts at offset 48.
        bodyBegin = size;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this, "<init>:148");
        }
    }


    /**
     * Rethrows the first failure recorded by an interceptor or a write override; returns normally
     * when none was recorded.
     */
    public void throwInterceptorException() 
        throws ForwardRequest, Throwable
    {
        if (interceptorException != null)
            throw interceptorException;
    }

    public int getRequestId() {
        return request.getRequestId();
    }

    public boolean isOneWay() {
        return isOneway;
    }

    public ServiceContext[] getServiceContextList() {
        return request.getServiceContextList();
    }


    public ServiceContext getServiceContext(int id) {
        return request.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        return request.setServiceContext(sc, replace);
    }

    public String getOperationName() {
        return request.getOperation();
    }

    public byte[] getObjectKey() {
        return request.getObjectKeyObject().getBytes();
    }

    public ObjectKey getObjectKeyObject() {
        return request.getObjectKeyObject();
    }

    // may return null
    public byte[] getAdapterId() {
        return request.getAdapterId();
    }

    public byte getGIOPMajor() {
        return request.getGIOPMajor();
    }

    public byte getGIOPMinor() {
        return request.getGIOPMinor();
    }

    public ClientResponse invoke() {
        String dbgInfo = null;
        if (ORBRas.isTrcLogging) {
            StringBuffer sb = new StringBuffer();
            sb.append("invoke(isOneway=").append(isOneway).append(")");
            dbgInfo = sb.toString();
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this, "invoke:215", dbgInfo);
        }

        ClientResponse resp = null;        

        // Set before sending, so isMarshalComplete reports true even if the send then fails.
        marshalComplete = true;
        try {            
            // Connection.send is where the message is actually "sent".
            resp = (ClientResponse) conn.send(this, isOneway);

            // One-way calls return null whatever conn.send returned.
            if (isOneway) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this, "invoke:231", dbgInfo);
                }
                return null;
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this, "invoke:238", dbgInfo);
            }
            return resp;

        }
        catch (SystemException sys_ex) {
            // A CORBA system exception from the send is not thrown. The request is cancelled and
            // the exception is wrapped in a ClientResponseImpl carrying this request's GIOP
            // version, for the caller to inspect.
            cancelRequest();
            resp = new ClientResponseImpl(sys_ex, getGIOPMajor(), getGIOPMinor());

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this, "invoke:257", dbgInfo);
            }
            return resp;
        }
        catch (RuntimeException e) {
            // Other unchecked exceptions and errors also cancel the request, but they propagate to
            // the caller.
            cancelRequest();
            throw e;
        }
        catch (Error e) {
            cancelRequest();
            throw e;
        }

    }

    /**
     * Retargets this fully marshalled request at another IOR. It gets a connection for the new
     * profile, rebuilds the service contexts, reruns the send-request interceptors, then replaces
     * the header bytes in buf while keeping the body bytes.
     */
    public void reInvoke(IOR ior) {

        // Replace the object key:
        //
        // Maintain alignment so we can whoosh a single array-copy.
        // To do so, the message header needs to realign for the new
        // object id.  Optimize this by realigning in the new stream
        // for the new object key.
        //
        // Reinit the marshalling data, service contexts, etc.

        Profile prof = (Profile)ior.getProfile();

        RequestMessage rm = (RequestMessage) msg;

        // conn is replaced here, so a later invoke sends over the connection for the new profile.
        conn = ((ORB)orb).getTransportManager().get(prof,
                                                    cd, getOperationName());

        byte major = rm.getGIOPMajor();
        byte minor = rm.getGIOPMinor();

        // reset sender
        rm.resetServiceContextList(cd.getServiceContexts(conn, ior, major, minor));

        InterceptorManager im = ((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
        if (im.haveClientInterceptors()) {
            interceptorInfo = im.createClientInfo(this,
                request, cd, target, diiRequest, conn.getConnectionData(), false);

            try {
                // As in the constructor, an interceptor failure is recorded in
                // interceptorException instead of being thrown.
                im.iterateSendRequest(interceptorInfo);
            } catch (Throwable ex) {
                interceptorException = ex;
            }

        }

        ObjectKey key = prof.getObjectKeyObject();

        // ... realign ...
        CDROutputStream msgSection = new CDROutputStream(orb, major, minor);

        CDROutputStream bodyStream = new CDROutputStream(orb, major, minor);
        int bodyMarkSize = 0;
        // Worked numbers: bodyBegin 24 gives 24 % 8 == 0, so 8; bodyBegin 28 gives 4. For GIOP 1.2
        // and later the mark size stays 0.
        if (rm.preGIOP12()) {
	    // keep the body's current 8- or 4-byte alignment in the new header
	    bodyMarkSize = ((bodyBegin%8)==0)?8:4;
        }

        // The header rewritten for the new object key lands in msgSection; bodyStream is only
        // passed along and is released right after.
        rm.realignAndWrite(msgSection, bodyStream, key, bodyMarkSize);
        bodyStream.releaseBuffer();

        byte[] msgSectionBytes = msgSection.toByteArray();
        msgSection.releaseBuffer();

        int msgMemberSize = msgSectionBytes.length;

        // When the sizes match, the new header overwrites the old one in place, and the body
        // bytes, size and bodyBegin stay as they are.
        if (msgMemberSize == bodyBegin) {
            // optimal case: new header has the same size
            System.arraycopy(msgSectionBytes, 0, this.buf, 0, msgMemberSize);
        } else {
            // new header is a different size
            int newSize = size - bodyBegin + msgMemberSize;
            // Example: size 100 with bodyBegin 40 and a 48-byte new header gives newSize 108. The
            // header fills bytes 0 to 47 and the 60 body bytes fill 48 to 107.
            byte[] tmp = (byte []) ExtendedSystem.newArray(byte.class, newSize, this);
            System.arraycopy(msgSectionBytes, 0, tmp, 0, msgMemberSize);
            System.arraycopy(this.buf, bodyBegin, tmp, msgMemberSize, size - bodyBegin);
            this.buf = tmp;
            size = newSize;
            // Keeps bodyBegin pointing at the body so that a further reInvoke splices at the right
            // offset.
            bodyBegin = msgMemberSize;
        }
    }

    public ClientRequestInfoImpl getClientRequestInfo() {
        return interceptorInfo;
    }

    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * First failure from an interceptor or a write. Nothing in this class clears it, so once it is
     * set every write override stays a no-op.
     */
    private Throwable interceptorException = null;
    /**
     * Set only when client interceptors exist, and replaced on each reInvoke.
     */
    private ClientRequestInfoImpl interceptorInfo;
    /**
     * Becomes true in invoke; nothing in this class resets it to false.
     */
    private boolean marshalComplete = false;


    //
    // If any one of these methods throws, the request is cancelled and
    // the exception is recorded as the interceptorException; once one
    // is recorded, further writes are skipped.
    // 

    public void write_boolean(boolean value) {
        // The catch takes any Throwable, errors included, unlike invoke, which rethrows errors
        // after cancelling.
        if (interceptorException == null) {
            try {
                super.write_boolean(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_char(char value) {
        if (interceptorException == null) {
            try {
                super.write_char(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_wchar(char value) {
        if (interceptorException == null) {
            try {
                super.write_wchar(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_octet(byte value) {
        if (interceptorException == null) {
            try {
                super.write_octet(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_short(short value) {
        if (interceptorException == null) {
            try {
                super.write_short(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ushort(short value) {
        if (interceptorException == null) {
            try {
                super.write_ushort(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_long(int value) {
        if (interceptorException == null) {
            try {
                super.write_long(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ulong(int value) {
        if (interceptorException == null) {
            try {
                super.write_ulong(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_longlong(long value) {
        if (interceptorException == null) {
            try {
                super.write_longlong(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ulonglong(long value) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_float(float value) {
        if (interceptorException == null) {
            try {
                super.write_float(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_double(double value) {
        if (interceptorException == null) {
            try {
                super.write_double(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_string(java.lang.String value) {
        if (interceptorException == null) {
            try {
                super.write_string(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_wstring(java.lang.String value) {
        if (interceptorException == null) {
            try {
                super.write_wstring(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_boolean_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_char_array(char[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_char_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_wchar_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    /**
     * offset and length go straight to the superclass; if that call fails, the failure is recorded
     * like any other.
     */
    public void write_octet_array(byte[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_octet_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_short_array(short[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_short_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ushort_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_long_array(int[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_long_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ulong_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_longlong_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_float_array(float[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_float_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_double_array(double[] value, int offset, int length) {
        if (interceptorException == null) {
            try {
                super.write_double_array(value, offset, length);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    /**
     * Object references go through the same guard, so a failure while marshalling one cancels the
     * request and is kept rather than thrown.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        if (interceptorException == null) {
            try {
                super.write_Object(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_TypeCode(TypeCode value) {
        if (interceptorException == null) {
            try {
                super.write_TypeCode(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_any(Any value) {
        if (interceptorException == null) {
            try {
                super.write_any(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void writeAnyOpt(Object value) {
        if (interceptorException == null) {
            try {
                super.writeAnyOpt(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_Principal(Principal value) {
        if (interceptorException == null) {
            try {
                super.write_Principal(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    /**
     * All three write_value overloads share this guard, and none of them rethrows.
     */
    public void write_value(Serializable value) {
        if (interceptorException == null) {
            try {
                super.write_value(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_value(Serializable value, Class clazz) {
        if (interceptorException == null) {
            try {
                super.write_value(value, clazz);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    public void write_value(Serializable value, BoxedValueHelper helper) {
        if (interceptorException == null) {
            try {
                super.write_value(value, helper);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    /**
     * Abstract interfaces follow the same rule: skipped once a failure is recorded, otherwise
     * cancelled and recorded on failure.
     */
    public void write_abstract_interface(Object value) {
        if (interceptorException == null) {
            try {
                super.write_abstract_interface(value);
            } catch (Throwable e) {
                cancelRequest();
                interceptorException = e;
            }
        }
    }

    /**
     * Retry bookkeeping kept on the request: a counter, an IOR to retry with, and a marshal start
     * time. This class only stores them.
     */
    private int _retryCount = 0;

    public int getRetryCount(){
        return _retryCount;
    }

    /**
     * Returns the count before incrementing: from 0 it returns 0 and leaves the count at 1.
     */
    public int incRetryCount(){
        return _retryCount++;
    }

    /**
     * Returns the value just stored.
     */
    public int setRetryCount(int count){
        _retryCount=count;
        return _retryCount;
    }

    /**
     * Null until setRetryIOR is called.
     */
    private IOR _retryIOR=null;
    public void setRetryIOR(IOR retryIOR){
        _retryIOR = retryIOR;
    }

    public IOR getRetryIOR(){
        return _retryIOR;
    }

    /**
     * Stored exactly as given; no unit is imposed here.
     */
    private long marshalStartTime;
    public void setMarshalStartTime(long startTime) {
        marshalStartTime = startTime;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }
}
