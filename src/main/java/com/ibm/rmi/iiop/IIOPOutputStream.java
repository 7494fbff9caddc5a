package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

/**
 * The IIOPOutputStream is an output stream for constructing a
 * stream of CORBA primitive types.
 *
 * IIOPOutputStream extends CDROutputStream by adding support for
 * multiple buffer streams.
 *
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {

    /**
     * The connection where this message is to be sent or was received.
     */
    protected Connection conn;

    // The message it is currently working on.

    protected Message msg;

    private IIOPOutputStream fIIOPOutputStream;
  
    boolean firstFragSent;

    int firstMsgType = -1;

    boolean lastFragSent;

    boolean requestCancelled;

    // The outgoing call this stream belongs to.
    OutCallDesc call;

    public IIOPOutputStream(ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        super(orb);
        setGIOPVersion(major, minor, false);
        this.conn = conn;
    }

    // Creates an OutputStream with the same Connection and GIOP version
    // as the supplied IIOPInputStream.
    public IIOPOutputStream(IIOPInputStream is) {
        super(is.orb);
        setGIOPVersion(is.getGIOPMajor(), is.getGIOPMinor(), false);
        conn = is.getConnection();
    }

    public final Connection getConnection() {
        return conn;
    }

    public final void setConnection(Connection conn) {
        this.conn = conn;
    }

    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    public final void setMessage(com.ibm.CORBA.iiop.Message msg) {
        this.msg = (Message)msg;
    }

    // Marks that all fragments have been sent, so no cancel is sent afterwards.
    public void lastFragSent() {
        lastFragSent = true;
    }

    public boolean isFirstFragSent() {
        return firstFragSent;
    }

    public void setCall(OutCallDesc call) {
        this.call = call ;
    }

    public OutCallDesc getCall() {
        return call;
    }
  
    /**
     * Request that buffer be sent to makeSize().
     * Extend Message size.
     * Call connection.sendFragment() for first or next fragment of message.
     */
    protected void sendFragment() {
      
        // Adjust offset to reflect the size of the written fragment.
        offset += size;
        // Removes the 16 bytes (header plus request ID) at the start of each fragment, which are
        // not part of the logical stream; the input side does the same.
        offset -= 16;
        // The fragment being sent is exactly fragSize bytes long.
        size = fragSize;

        // Set more fragments to follow flag for all but the last fragment.
        msg.setFragmentToFollow(buf, true);

        try {
            // Send fragment to Connection for processing.
            getConnection().sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);

            // Set first fragment sent.
            if (!firstFragSent) {
                // The type of the first fragment decides later whether cancelRequest() may send
                // anything.
                firstMsgType = msg.getType();
                firstFragSent = true;
            }
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                         this,
                         "sendFragment:144" ,
                         ex);
            // Any failure to send becomes a MARSHAL with COMPLETED_NO.
            throw new MARSHAL("Error sending fragment", 1229125820, CompletionStatus.COMPLETED_NO);
        }

        // Set more fragments to follow flag false.
        msg.setFragmentToFollow(buf, false);

        // Prepare for next fragment.
        size = 12;
        // The buffer is reused for the next fragment: the 12-byte header stays, its type becomes 7
        // (fragment), and the request ID is written after it.
        msg.setType(7, buf);
        write_long(msg.getRequestId(), false);

        //RAS Start
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(
                    4112L,
                    this,
                    "sendFragment:166" ,
                    "reqId " + msg.getRequestId() + " next fragment offset_hex " + Integer.toHexString(get_offset()) );
        }
        //RAS End

    }

    /**
     * A cancel is sent at most once: only after a first fragment has gone out, and not after the
     * last one.
     */
    protected void cancelRequest() {

        // A cancel must ONLY be sent after a request with a more fragments
        // to follow flag was sent.
        if (!firstFragSent || lastFragSent || requestCancelled) {
            return;
        }

        // Don't send a Cancel for a message fragment that wasn't a request.
        if ( ( firstMsgType != 0 ) &&
             ( firstMsgType != 3 )  ) 
            return ;
           
        // Construct a cancel message.
      
        msg.setType(2, buf);
        // Truncates to the header, so the message carries only the request ID.
        size = 12;
        write_long(msg.getRequestId());
      
        // Set more fragments to follow flag false.
        msg.setFragmentToFollow(buf, false);

        try {
            // send the message even if we are in the middle of the reply
            getConnection().sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
            // The flag is set only after a successful send; a failed send throws, leaving a retry
            // possible.
            requestCancelled = true;
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L,
                         this,
                         "cancelRequest:198" , 
                         ex);

            throw new MARSHAL("Error sending cancel request", 1229125821, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Ends a partly sent reply with a closing fragment that has no more-fragments flag. This
     * always throws CancelRequestException, even when the send fails, in which case the failure is
     * only logged.
     */
    protected void cancelReply() {
        // Only send a CancelReply if during the reply the first data
        // of the first fragment has been sent.
        if (!firstFragSent || lastFragSent || requestCancelled) {
            return;
        }

        // Construct a closing fragment.
        msg.setType(7, buf);
        size = 12;
        write_long(msg.getRequestId());
        // Set more fragments to follow flag false.
        msg.setFragmentToFollow(buf, false);

        try {
            // send the message even if we are in the middle of the reply
            getConnection().sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L,
                         this,
                         "cancelReply:229" , 
                         ex);

        }

        requestCancelled = true;
        throw new CancelRequestException(); 
    }

    /**
     * Copy buffer to output stream os.
     */
    public void writeTo(OutputStream os) throws IOException {

        //RAS Start
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(
                4100L,
                this,
                "writeTo:252" );
        }
        //RAS End

        // Set message size.
        msg.setSize(getBuffer(), size);

        //RAS Start
        if (((ORB) orb).CommTraceIsEnabled()) {
            boolean dumpMsgHeader = true;
            int type = msg.getType();
            
            // The header of a first, unwritten request, reply or locate message is not dumped.
            if (!firstFragSent && !msg.headerWritten() && (
                type == 0 ||
                type == 3 ||
                type == 1 ||
                type == 4)) {
                dumpMsgHeader = false;
            }
            
            Trace.dump(Utility.getMessage("Trace.outGoing"), dumpMsgHeader, true, getBuffer(), size, 0, 
            	(com.ibm.CORBA.iiop.ORB)orb, conn.getTransportConnection());
        }
        //RAS End

        // Write message to OutputStream os.
        os.write(getBuffer(), 0, size);

        conn.updateTimeStamp();

        //RAS Start
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(
                4100L,
                this,
                "writeTo:292" );
        }
        //RAS End

    }

    /**
     * Create an InputStream from an OutputStream.
     * OutputStream's size and byte order are used.
     */
    public InputStream create_input_stream() {
        // Reads back the bytes written so far, up to size, with the same byte order and message.
        return new IIOPInputStream((ORB)orb, getBuffer(), size, littleEndian, msg);
    }

}
