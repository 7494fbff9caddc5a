package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * The IIOPInputStream is an input stream for reading a stream of
 * CORBA primitive types in GIOP format.
 *
 * The IIOPInputStream is an extension of the CDRInputStream
 * and adds support for multiple buffers.
 *
 */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream {

    // Default size of read buffers.

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    // The Connection associated with this stream.

    protected Connection conn;

    // The message it is currently working on.

    protected Message msg;

    // Whether the current buffer holds the first fragment.

    boolean firstFragment = true;

    boolean dumpBuffer = true;

    boolean dumpMsgHeader = true;

    // For mark and reset

    private int markOffset;
    private int markStart;
    private int markIndex;
    private int markSize;
    private Message markMsg;
    private boolean markFirstFragment;
    private byte[] markBuf;
    private CDRInputStream is;
    private CDRInputStream markIs;
    private CDRInputStream nextStream;
    private int fragmentCount;
    private int markFragmentCount;
    private long markBlockLength;

    public IIOPInputStream() {}

    public IIOPInputStream(ORB orb, Connection conn) {
        super(orb, null, 0);
        this.conn = conn;
    }

    public IIOPInputStream(ORB orb, byte[] buf, int size, 
            boolean littleEndian, Message msg) {
        super(orb, buf, size, littleEndian);
        this.msg = msg;
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), true);

        //RAS Start
        logCommTrace(buf, size, 0);
        //RAS End
    }

    // Constructor for a new request

    public IIOPInputStream(Connection conn, byte buf[], Message msg) throws IOException {
        this(conn.getORB(), conn);
        this.buf = buf;
        this.markBuf = buf;
        this.msg = msg;
        setGIOPVersion(this.msg.getGIOPMajor(), this.msg.getGIOPMinor(), true);
        // The 12-byte GIOP message header is already in buf, so reading resumes right after it.
        index = 12;
        littleEndian = this.msg.isLittleEndian();
        int type = this.msg.getType();
        size = this.msg.getSize();
        // The supplied buffer only has to hold the header; a longer message gets a buffer of the
        // full size, and the header bytes already read are copied into it.
        if (size > this.buf.length) {
            byte[] buf2 = this.buf;
            this.buf = new byte[size];
            System.arraycopy( buf2, 0, this.buf, 0, buf2.length);
        }
        // The message size counts the header, so size - 12 bytes remain to be read from the
        // connection.
        Message.readFully(conn.getInputStream(), this.buf, index, size - index);
        // Under GIOP 1.2, message types 0, 1, 3, 4 and 7 put the request ID straight after the
        // header; every other case lets the message parse its own header.
        if (msg.preGIOP12() || ((type != 0) && (type != 3) && (type != 1)
                && (type != 4) && (type != 7))) {
            this.msg.read(this); // For message header and header padding.
        } else {
            // GIOP 1.2 request, reply, locate request, locate reply, and
            // fragment carry the request ID directly after msg header.
            msg.setRequestId(read_long());
            // If more fragments follow, only the request ID is consumed here and the rest is read
            // later through the stream.
            if (msg.isFragmentToFollow() || (type == 7)) {
                // RequestId only.
                if (type != 7) {
                    this.dumpMsgHeader = false;
                }
            } else {
                this.msg.read(this);
            }
        }

        //RAS Start
        logCommTrace(this.buf, size, 0);
        //RAS End
    }

    // Constructor reading the message from buf at offset start

    public IIOPInputStream(Connection conn, byte buf[], Message msg, int start) throws IOException {
        this(conn.getORB(), conn);
        this.buf = buf;
        this.markBuf = buf;
        this.msg = msg;
        setGIOPVersion(this.msg.getGIOPMajor(), this.msg.getGIOPMinor(), true);
        littleEndian = this.msg.isLittleEndian();
        int type = this.msg.getType();
        // size is an absolute end position in buf, not a length. For example, start 100 and
        // message size 60 give size 160 and index 112.
        size = this.msg.getSize() + start;
        this.start = start;
        index = start + 12;
        if (this.msg.preGIOP12() || ((type != 0) && (type != 3) && (type != 1)
                && (type != 4) && (type != 7))) {
            // GIOP 1.0 or 1.1 messages and other message types don't carry
            // the request ID directly after msg header.
            this.msg.read(this); // For message header and header padding.
        } else {	
            // Doesn't make sense to call read on a fragment, since there's nothing after the 
            // request id
            // GIOP 1.2 request, reply, locate request, and locate reply carry
            // the request ID directly after msg header.
            this.msg.setRequestId(read_long());
            if (this.msg.isFragmentToFollow() || (type == 7)) {
                // RequestId only.
                if (type != 7) {
                    this.dumpMsgHeader = false;
                }
            } else {
                this.msg.read(this);
            }
        }
        // A message taken from a shared buffer still counts as activity on the connection.
        conn.updateTimeStamp();

        //RAS Start
        logCommTrace(buf, size, start);
        //RAS End
    }

    public final Connection getConnection() {
        return conn;
    }

    public final void setConnection(Connection conn) {
        this.conn = conn;
        orb = conn.getORB();
    }

    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    protected boolean isFirstFragment() {
        return firstFragment;
    }

    // Override the getNextBuffer method from CDRInputStream.

    public void getNextBuffer() {
        // These updates are to the offset of command block being processed
        offset += (index - start);
        // Keeps the logical offset continuous across fragments by dropping the 16 bytes that each
        // following fragment's index already skips: the 12-byte header plus the 4-byte request ID.
        offset -= 16;
        // Set only by reset(). It reuses the fragment already pulled, because that fragment cannot
        // be fetched from the connection a second time.
        if (nextStream != null) {
            is = nextStream;
            nextStream = null;
        } else {
            is = conn.getNextFragment(msg.getRequestId(), msg.getType());
        }
        
        // reset() compares this count with the marked count to tell how many fragment boundaries
        // were crossed.
        fragmentCount++;
        firstFragment = false;
        msg = ((IIOPInputStream)is).msg;
        buf = is.buf;
        start = is.start; // includes reserved area for msg header
        index = is.index; // past msg header and any request ID already read
        size = is.size;

        //RAS Start
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(
                    4112L,
                    this,
                    "getNextBuffer:223",
                    "reqId " + msg.getRequestId() + " new fragment offset_hex " + Integer.toHexString(get_offset() + 4));
        }
        //RAS End
    }

    // Records the stream state and returns the current index.
    public int mark() {
        // Every field that getNextBuffer() replaces is saved, so that reset() can step back over
        // one fragment boundary.
        markOffset = offset;
        markStart = start;
        markIndex = index;
        markSize = size;
        markMsg = msg;
        markFirstFragment = firstFragment;
        markBuf = buf;
        markIs = is;
        markFragmentCount = fragmentCount;
        markBlockLength = blockLength;
        return index;
    }

    // Restores the marked state; stepping back over at most one fragment is supported.
    public void reset(int index) {
        // Still in the marked fragment, so only the read position has to move.
        if (fragmentCount == markFragmentCount) {
            this.index = index;
        } else {
            // Only the marked fragment and the current one are kept. Going back further, or to a
            // position other than the marked one, cannot be restored.
            if (((fragmentCount - markFragmentCount) > 1) || (index != markIndex)) {
                throw new MARSHAL("Stream reset error", 1229125823, CompletionStatus.COMPLETED_NO);
            } else {
                // The current fragment is held so that the next getNextBuffer() returns it rather
                // than a new one.
                nextStream = is;
                buf = markBuf;
                offset = markOffset;
                start = markStart;
                this.index = markIndex;
                size = markSize;
                msg = markMsg;
                firstFragment = markFirstFragment;
                fragmentCount = markFragmentCount;
                is = markIs;
                blockLength = markBlockLength;
            }
        }
    }

    /**
     * Reading past the end of the input is an error.
     */

    protected void grow(int sz, int len) {

        // This stream is filled once and never grows, so any read past size fails.
        throw new MARSHAL("Read beyond end of input stream", 1229125844, CompletionStatus.COMPLETED_MAYBE);

    }

    //RAS Start
    protected void logCommTrace() {
        // Dumps the message header only, without the body bytes.
        dumpBuffer = false;
        dumpMsgHeader = true;
        logCommTrace(buf, size, start);
    }

    private void logCommTrace(byte[] buffer, int len, int start) {
        // conn is null for streams built from a byte array, so no transport connection is passed
        // in that case.
        if (((ORB)orb).CommTraceIsEnabled()) {
            Trace.dump(Utility.getMessage("Trace.inComing"), dumpMsgHeader, dumpBuffer, 
            			buffer, len, start, (com.ibm.CORBA.iiop.ORB)orb, conn == null ? null : conn.getTransportConnection());
        }
    }
    //RAS End

}
