package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.Utility;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The GIOP MsgLocateReply Message.
 *
 */
public final class LocateReplyMessage extends Message {

    /**
     * Locate reply status.
     * <ul><pre>
     * enum LocateStatusType {
     *	UnknownObject,
     *	ObjectHere,
     *	ObjectForward
     * }
     * </pre></ul>
     */
    /**
     * Object is unknown at this address.
     */
    public static final int UNKNOWN_OBJECT = 0;

    /**
     * Object is located at this address.
     */
    public static final int OBJECT_HERE = 1;

    /**
     * Object forwarded to a new location, reference in body of message.  The
     * reference is only valid for this request.
     */
    public static final int OBJECT_FORWARD = 2;

    /**
     * Object forwarded to a new location, reference in body of message.  The
     * reference may be cached and used for subsequent requests.
     */
    public static final int OBJECT_FORWARD_PERM = 3;

    /**
     * Normal system exception information provided in reply to indicate
     * failure to locate object.
     */
    public static final int LOC_SYSTEM_EXCEPTION = 4;

    /**
     * Indicator that client must address this server in some other
     * manner.  
     * A short is carried back in the reply body as AddressingDisposition.
     * This type is not supported for GIOP 1.0 and GIOP 1.1.
     */
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    /**
     * Set by the constructor or read(). After a GIOP 1.2 read, it is never OBJECT_FORWARD_PERM.
     */
    int status;             // LocateReplyStatus

    // System exception details, read from a GIOP 1.2 reply
    // with status LOC_SYSTEM_EXCEPTION.
    protected String exClassName;
    protected int minorCode;
    protected CompletionStatus completionStatus;

    // GIOP 1.2 addressing disposition
    protected short addressingDisposition = 0;
    protected boolean needsReAddressing;

    public LocateReplyMessage(byte major, byte minor) {
        super(major, minor);
    }

    /**
     * Type 4 is a locate reply.
     */
    public LocateReplyMessage(int reqId, int stat, byte major, byte minor) {
        super(major, minor);
        setType(4);
        requestId = reqId;
        status = stat;
    }

    /**
     * Current status of the locate request.
     * <ul><pre>
     *	UNKNOWN_OBJECT		Object is unknown at this address.
     *  OBJECT_HERE			Object is located at this address.
     *  OBJECT_FORWARD		Object forwarded to a new location
     *						(reference in body of message).
     * </pre></ul>
     */
    public int getLocateReplyStatus() {
        return status;
    }

    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    // Get Exception Information 
    public SystemException getSystemException() {


        //RAS Start
        if (ORBRas.isTrcLogging) {
            // exClassName is set only when a GIOP 1.2 reply carried LOC_SYSTEM_EXCEPTION.
            ORBRas.orbTrcLogger.entry(8196L,this,"getSystemException:88", exClassName);
        }
        //RAS End

        SystemException ex;
        try {
            Class cl;
            try {
                // An exception class that cannot be loaded is reported as org.omg.CORBA.UNKNOWN
                // rather than as a failure.
                cl = Util.loadClass(exClassName, null, null);
            } catch (ClassNotFoundException cnfe) {
                // Load default             

                //RAS Start
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(
                        8208L,
                        this, 
                        "getSystemException:102" , 
                        cnfe.toString() );
                }
                //RAS End

                if (unknownExceptionClass == null) {
                    // Loaded once and kept in a static field for later calls.
                    unknownExceptionClass =
                        classForName("org.omg.CORBA.UNKNOWN");
                }
                cl = unknownExceptionClass;
            }

            // Needs a public no-argument constructor. Any failure here becomes INTERNAL with
            // COMPLETED_MAYBE, except ThreadDeath, which is rethrown so the thread can still stop.
            ex = (SystemException)cl.newInstance();

        } catch (Throwable t) {

            //RAS Start
            if (t instanceof java.lang.ThreadDeath)
                throw (java.lang.ThreadDeath) t;

            if (t instanceof java.lang.Exception) {
                ORBRas.orbTrcLogger.exception(4104L,
                         this,
                         "getSystemException:117" , 
                         (Exception) t);
            }
            else
                ORBRas.orbTrcLogger.trace(4104L, this, "getSystemException:121", t.toString(), t);
            //RAS End

            throw new INTERNAL(new String("BAD SystemException(2): " + exClassName),
                1229125019,
                CompletionStatus.COMPLETED_MAYBE);
        }

        // The minor code and completion status come from the reply body, not from the new
        // instance.
        ex.minor = minorCode;
        ex.completed = completionStatus;


        //RAS Start
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(8196L,this,"getSystemException:135" ,
                         ex.toString());
        }
        //RAS End

        return ex;
    }

    static Class unknownExceptionClass;

    /**
     * Writes the message header, the request id and the locate status.
     */
    public void write(OutputStream stream) throws SystemException {
        // The layout is header, request ID, status, which is what the pre-GIOP 1.2 branch of
        // read() expects.
        super.write(stream);
        stream.write_long(requestId);
        stream.write_long(status);
        setHeaderWritten(true);
    }

    public void read(InputStream stream) throws SystemException {
        // Before GIOP 1.2, the request ID is part of the locate reply header. In GIOP 1.2, the
        // stream constructor has already read it.
        if (preGIOP12()) {
            requestId = stream.read_long();
            status = stream.read_long();
        } else {
            status = stream.read_long();
            // The permanent forward is treated as a one-time forward, so callers never see status
            // 3.
            if (status == OBJECT_FORWARD_PERM) {
                status = OBJECT_FORWARD;
            }
            if (status == LOC_SYSTEM_EXCEPTION) {
                exClassName = Utility.classNameOf(stream.read_string());
                minorCode = stream.read_long();
                completionStatus =
                    CompletionStatus.from_int(stream.read_long());
            }
            // needsReAddressing is set only here, and only for GIOP 1.2 replies.
            if (status == LOC_NEEDS_ADDRESSING_MODE) {
                addressingDisposition = stream.read_short();
                needsReAddressing = true;
            }
        }
        // Note: The read_* routines in the stream handle the
        // alignment so we don't have to do it here.
    }

    static Class classForName(String name) {
        try {
            // A missing class is turned into NoClassDefFoundError, so callers do not have to
            // handle a checked exception.
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
