/*
 * Runs one GIOP connection over a transport's input and output streams, for both the client and
 * server side. A reader thread calls doReaderWorkOnce, which frames incoming bytes into messages
 * in createInputStream and routes them in processInput. Requests and LocateRequests go to pooled
 * worker threads that run doWork and send replies. Replies wake the sender blocked in send through
 * the out_calls table, while fragments, cancels and queued errors go to per-request queues in
 * fragments that getNextFragment drains. Writers take turns through writeLock/writeUnlock, a state
 * machine guarded by lock and event, so setStreams must move the state out of OPENING before any
 * write can proceed. purge_calls fails every pending call, removes the transport and leaves the
 * state CLOSED.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.Condition;
import com.ibm.rmi.util.Lock;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection
{
    // connection states:
    private static final int OPENING     = 1;
    /**
     * Values of state. writeLock waits in OPENING and CLOSE_SENT, grants writing in ESTABLISHED,
     * waits in CLOSE_RECVD and FAILING only when asked to wait, and throws in ABORT and CLOSED.
     */
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT  = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT       = 5;
    private static final int FAILING     = 6;
    private static final int CLOSED      = 7;

    /**
     * Marker appended to a fragment queue after the last fragment; getNextFragment compares by
     * identity and drops the queue once only this marker is left.
     */
    private final static Object END_FRAG = new Object();
    /**
     * Marker pushed at the head of a fragment queue when a CancelRequest arrives, so the next
     * getNextFragment call throws CancelRequestException instead of returning a fragment.
     */
    private final static Object CANCEL_REQUEST = new Object();

    /**
     * Reason codes for purge_calls: CONN_REBIND gives state CLOSE_RECVD and COMPLETED_NO, and any
     * other code gives ABORT and COMPLETED_MAYBE.
     */
    public static final int CONN_ABORT = 1;   // Abort connection
    public static final int CONN_REBIND = 2;  // Allow connection to be re-bound;

    /**
     * Shared by all instances and incremented under the Connection class monitor in
     * updateTimeStamp, so each stamp is distinct and later stamps are larger.
     */
    private static long globalTimeCounter = 0;


    protected boolean debug = false;
    protected ORB orb;
    protected long timeStamp=0;
    protected boolean isServer=false;
    /**
     * Maps an Integer request id to a LinkedList used as a queue of input streams, END_FRAG,
     * CANCEL_REQUEST, SystemException objects or user exception id Strings. The reader thread
     * fills each list and getNextFragment drains it, with each list serving as its own monitor.
     */
    protected Hashtable fragments;
    /**
     * Maps an Integer request id to the OutCallDesc of a call awaiting its reply. Entries are
     * added in send or sendFragment, completed in processInput, failed by purge_calls and removed
     * in send's finally block.
     */
    private Hashtable out_calls=new Hashtable();
    /**
     * Count of server requests being worked on. It is changed only in the synchronized
     * requestBegins/requestEnds and read by isBusy and cleanUp.
     */
    protected int requestCount=0;
    protected ServerGIOP server;

    /**
     * Set from the first incoming message in createInputStream and used for the header of the
     * CloseConnection message; it stays 1.0 if nothing has been received.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;

    private boolean firstMessage = true;
    /**
     * Stays true until this connection first sends or handles a request, which keeps isBusy true
     * for a connection that has not been used yet.
     */
    private boolean newConnection = true;

    /**
     * Per-connection caches of answers from the remote CodeBase, created on first use; only
     * non-null answers are stored.
     */
    private Hashtable implementations = null;
    private Hashtable fvds = null;
    private Hashtable bases = null;
    private CodeBase codeBaseRef;

    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts   = false;
    private int  tcsChar  = 0;
    private int  tcsWChar = 0;
    private IOR  codeBaseServerIOR = null;

    private FVDCodeBaseDelegate cbDelegate;

    private String connectionString = null;

    /**
     * Current state, one of the constants above; every transition is made while holding lock.
     */
    int state ;
    /**
     * Condition bound to lock; writeLock and checkEstablished wait on it, and setStreams,
     * abortConnection and writeUnlock signal it.
     */
    private Condition event ;
    private Lock lock ;
    /**
     * True while one thread owns the right to write to outputStream; it is read and changed only
     * while holding lock.
     */
    private boolean writeLocked;

    protected InputStream inputStream;
    protected OutputStream outputStream ;
    protected boolean versionIdSent = false;

    /**
     * Shared receive buffer. Bytes from startMsgOffset to endDataOffset have been read but not yet
     * handed out as a message. Messages that fit are parsed in place, and their streams keep
     * referring to this array.
     */
    byte buf[];
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    /**
     * Replaced by the ORB's setting in the constructor. createInputStream reads ahead into buf
     * only up to halfBufferSize.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize/2;
    /**
     * Milliseconds that getNextFragment waits for a fragment; 0 means it waits without limit.
     */
    private int fragTimeout = 0;

    private TransportConnection transportConnection = null;

    private PMIPlugin pmiServer;
	private LSDPlugin lsdPlugin;

    private short addressingDisposition = (short)0;

    /**
     * A value of 0 means no partner version has been recorded yet; see setPartnerVersion.
     */
    private short partnerMajor=0;
    private short partnerMinor=0;
    private short partnerExtended;

    /**
     * Static cache shared by all connections that maps a code base IOR to its narrowed CodeBase,
     * so each IOR is resolved once per process.
     */
    private static Hashtable cbs = new Hashtable();

	/**
	 * Only assigns the time stamp; the lock, condition, buffer and fragment table are created only
	 * by the three-argument constructor.
	 */
	public Connection() {
		updateTimeStamp();
	}

    /************************************************************************/
    /*                                                                      */
    /*              General connection management methods                   */
    /*                                                                      */
    /************************************************************************/

    public void setDebug(boolean flag) { debug = flag; }

    public void dprint(String msg) { Utility.dprint(this, msg); }

    public ORB getORB() {
        return orb;
    }

    /**
     * Sends a LocateRequest and blocks for the reply. It returns null when the object is here, or
     * a forwarding IOR, and otherwise throws.
     */
    public IOR locate(int requestID, IOR target, byte GIOPMajor, byte GIOPMinor, short addressingDisposition)
    {
	    return _locate(requestID, target, GIOPMajor, GIOPMinor, addressingDisposition, 0);
    }

	/**
	 * secondTimeArounds counts retries after a NeedsAddressingMode reply. The first such reply
	 * resends with the disposition the peer asked for, and a second one throws INTERNAL, so at
	 * most two requests go out.
	 */
	private IOR _locate(int requestID, IOR target, byte GIOPMajor, byte GIOPMinor, short addressingDisposition, int secondTimeArounds)
	{
		LocateRequestMessage locR = new LocateRequestMessage(requestID, target, GIOPMajor, GIOPMinor, addressingDisposition);
		IIOPOutputStream _os1 = (IIOPOutputStream)orb.newOutputStream(this, GIOPMajor, GIOPMinor);
		locR.write(_os1);
		_os1.setMessage(locR);

		// Two-way send blocks until the reply, an exception or the request timeout. For a forward
		// reply the IOR is read from this same stream after the reply header.
		IIOPInputStream _is = send(_os1,false);
		LocateReplyMessage locRM = (LocateReplyMessage) _is.getMessage();
		switch (locRM.getLocateReplyStatus()) {
		case 0: // unknown object
			throw new OBJECT_NOT_EXIST(
				"Received LocateReply.UNKNOWN_OBJECT",
				1229126657,
				CompletionStatus.COMPLETED_NO);
		case 1: // object here
			return null;
		case 2: // object forward
			com.ibm.rmi.IOR ior_return = new com.ibm.rmi.IOR(orb);
			ior_return.read(_is);
			return (IOR)ior_return;
		case 4: // system exception
			throw locRM.getSystemException();
		case 5: // needs addressing mode
			short nextAddressingDisposition = locRM.getAddressingDisposition();
			if (secondTimeArounds>0) throw new INTERNAL("LocateReplyLocNeedsAddressingMode received twice", 1229125049, CompletionStatus.COMPLETED_NO);
			++secondTimeArounds;
			return _locate(requestID, target, GIOPMajor, GIOPMinor, nextAddressingDisposition, secondTimeArounds);
		default:
			throw new INTERNAL("Unknown LocateReply status: "+locRM.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
		}
	}

    /**
     * The Class object is looked up once and cached in connectionClass. Locking on it makes the
     * post-increment of the static counter atomic across all connections.
     */
    public void updateTimeStamp() {
	    Class conn_class = null;
	    if (connectionClass == null) {
		    conn_class = loadClass("com.ibm.rmi.iiop.Connection");
		    connectionClass = conn_class;
	    } else {
		    conn_class = connectionClass;
	    }
	    synchronized(conn_class) {
		timeStamp = globalTimeCounter++;
	    }
    }

    static Class connectionClass = null;

    /**
     * Returns true if this connection is more stale than
     * the passed in connection.
     * 
     * @param aConnection the connection to compare with
     */
    public boolean isMoreStaleThan(ORBConnection aConnection) {
         // A null comparison target makes this connection count as more stale. Equal stamps return
         // false, and the argument must be a Connection because of the cast.
         if (aConnection == null) return true;

         if (timeStamp < ((Connection)aConnection).timeStamp) 
             return true;
         else 
             return false;
    }

    public int localPort() {
        return transportConnection.getLocalPort();
    }

    public String localHost() {
        return transportConnection.getLocalHostName();
    }

	/**
	 * If orb is null, pmiServer stays null and requestBegins/requestEnds skip the PMI
	 * notifications.
	 */
	public void pmiInit() {
		if (orb!=null) {
			pmiServer = orb.getPMIServer();
		}
	}

	/**
	 * If no plugin is found, lsdPlugin stays null and doWork and doLocateRequestWork skip the
	 * direct IOR lookup.
	 */
	public void lsdInit() {
		if (orb!=null) {
			lsdPlugin = orb.getLSDPlugin();
		}
	}

    public Connection(ORB orb,ServerGIOP ss,boolean isServer)
    {
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4132L, this, "<init>:505");
	    // Casts to the ORB type of the iiop package, so the caller must pass that subclass.
	    this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = ss;

        fragments  = new Hashtable() ;

	    bufferSize = orb.getBufferSize();
	    halfBufferSize = bufferSize/2;
	    // The buffer is a full bufferSize, but read-ahead stops at halfBufferSize; the rest holds
	    // messages that straddle that point.
	    buf = new byte[bufferSize];

	    fragTimeout = orb.getFragmentTimeout();

	    addressingDisposition = orb.getAddressingDisposition();

        if (isServer) this.isServer = true;

	    // Until setStreams moves the state to ESTABLISHED, or abortConnection to ABORT, every
	    // writer and checkEstablished blocks on event.
	    state = OPENING ;
	    event = new Condition() ;
	    lock = new Lock() ;

	    pmiInit();

	    lsdInit();
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "<init>:540");
    }

    /* 
     * Following methods implement the PartnerVersion interface
     * so partner information can be maintained for future actions
     */
    public synchronized void setPartnerVersion(short major, short minor)
    {
    	// The first call wins. Later calls with different values are only traced and never replace
    	// the recorded version.
    	if (partnerMajor == 0) {
    		 partnerMajor = major;
    		 partnerMinor = minor;
    	}
    	else {
    		if ((partnerMajor != major) || (partnerMinor != minor))
				if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112L, this, "Connection.setPartnerVersion:558", "PartnerVersion conflict: " 
					+ "partnerMajor=" + partnerMajor + " partnerMinor=" + partnerMinor 
					+ " major=" + major + " minor=" + minor) ;
    	}
    }

    public synchronized void setPartnerExtended(short ext)
    {
    	partnerExtended = ext;
    }

    public synchronized short getPartnerMajor()
    {
    	return this.partnerMajor;
    }

    public synchronized short getPartnerMinor()
    {
    	return this.partnerMinor;
    }

    public synchronized short getPartnerExtended()
    {
    	return this.partnerExtended;
    }

    public synchronized void setAddressingDisposition(short pDisp) {
	    addressingDisposition = pDisp;
    }

    public synchronized short getAddressingDisposition() { return addressingDisposition; }

    public synchronized boolean isPostInitialRequestContexts()
    {
    	return postInitialRequestContexts;
    }

    public synchronized boolean isPostInitialReplyContexts()
    {
    	return postInitialReplyContexts;
    }

    public synchronized void setPostInitialRequestContexts()
    {
    	this.postInitialRequestContexts = true;
    }

    public synchronized void setPostInitialReplyContexts()
    {
    	this.postInitialReplyContexts = true;
    }

    public synchronized void setCodeBaseRef(IOR val)
    {
    	this.codeBaseServerIOR = val;
    }

    public synchronized IOR getCodeBaseRef()
    {
    	return this.codeBaseServerIOR;
    }

    public synchronized void setCodeSets(int tcsChar, int tcsWChar)
    {
    	this.tcsChar = tcsChar;
    	this.tcsWChar = tcsWChar;
    }

    public synchronized int getCharCodeSet()
    {
    	return this.tcsChar;
    }

    public synchronized int getWCharCodeSet()
    {
    	return this.tcsWChar;
    }

    public CodeBase getFVDCodeBase() {

        // Created on first call without synchronization and then reused; it wraps this connection.
        if (cbDelegate == null) {
            cbDelegate = new FVDCodeBaseDelegate(this);
        }

	    return cbDelegate;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() { return server; }

    public boolean isVersionIdSent() {
	    return versionIdSent;
    }

    /* called when the version ID has been sent */
    public void setVersionIdSent() {
	    versionIdSent = true;
    }

    /********************************************************************/
    /*                                                                  */
    /*      Reading messages : this should be only done by reader thread*/
    /*                                                                  */
    /********************************************************************/

    public IIOPInputStream createInputStream() throws Exception
    {

	    // Blocks until a whole GIOP message is available and returns a stream over it. Messages
	    // that fit in buf are parsed in place, and startMsgOffset advances past them, so extra
	    // bytes already read serve the next call. Larger messages are moved into their own array.
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:721");
	    // Bytes left over from earlier reads that belong to the message starting at
	    // startMsgOffset.
	    bytesAlreadyRead = (this.endDataOffset - this.startMsgOffset);

	    byte newBuffer[] = null;

	    //
	    // read at least 12 bytes of header
	    //
	    if (bytesAlreadyRead < 12) {

		    // When the unconsumed data ends past 80% of the half buffer, it moves to offset 0 of a
		    // new array instead of being shifted in place, so streams already built over the old
		    // array keep their bytes. Example: with halfBufferSize 1024, start 895 and end 900,
		    // the 5 bytes move and both offsets become 0 and 5.
		    if (this.endDataOffset > 0.8 * halfBufferSize) {
			    byte saveBuffer[] = buf;
			    buf = new byte[bufferSize];
			    System.arraycopy(saveBuffer, this.startMsgOffset, buf, 0, bytesAlreadyRead);
			    this.startMsgOffset = 0;
			    this.endDataOffset = bytesAlreadyRead;
		    }

		    // Reads at least the missing header bytes and at most up to halfBufferSize. Example: 5
		    // bytes already held at the start of buf gives a minimum of 7 and a maximum of 1019
		    // when the half size is 1024.
		    this.readMoreData(buf, this.endDataOffset, 12-bytesAlreadyRead, halfBufferSize-this.endDataOffset);
	    }

	    Message message;

	    try {
		    // On an unsupported GIOP version, a MessageError is sent one-way before the exception
		    // is rethrown to the reader loop.
		    message = Message.createMessage(buf, this.startMsgOffset);
	    } catch (GIOPVersionException ex) {
		    IIOPOutputStream msgOut = new IIOPOutputStream(orb, this);
		    msgOut.setMessage(new MessageErrorMessage((byte) 1, (byte) 2));
		    send(msgOut,true);
		    throw ex;
	    }

	    int size = message.getSize();

	    // The size covers the header, so anything under 12 cannot even hold the header that was
	    // just parsed.
	    if (size < 12) {
		    throw new IOException("Invalid GIOP message size " + size);
	    }

	    if (firstMessage) {
		    GIOPMajor = message.getGIOPMajor();
		    GIOPMinor = message.getGIOPMinor();
		    firstMessage = false;
	    }

	    // If the message doesn't fit in the rest of buf, a private array is started whose length
	    // is capped at bufferSize, and readLargeMessage grows it. Example: bufferSize 2048, size
	    // 5000 and 30 bytes held give a 2048-byte array holding those 30 bytes.
	    if (size > buf.length - this.startMsgOffset) {
		    // message does not fit into the shared buffer

		    newBuffer = new byte[Math.max(bytesAlreadyRead, Math.min(size, bufferSize))];
		    System.arraycopy(buf, this.startMsgOffset, newBuffer, 0, bytesAlreadyRead);
	    }

	    if (size > bytesAlreadyRead)
	    {
		    if (newBuffer == null) {
			    int minRead;

			    // Despite its name, the local value is passed as the maximum read. Near the 80%
			    // mark it reads exactly the missing bytes; otherwise it reads ahead up to
			    // halfBufferSize so later small messages may already be buffered. Example: start
			    // 0, size 100 and 12 bytes held read at least 88 and at most 1012.
			    if (this.startMsgOffset+size > 0.8 * halfBufferSize ) {
				    minRead = size-bytesAlreadyRead;
			    } else {
				    minRead = halfBufferSize-this.endDataOffset;
			    }
			    this.readMoreData(buf, this.endDataOffset, size-bytesAlreadyRead, minRead);
		    } else {
			    newBuffer = readLargeMessage(newBuffer, bytesAlreadyRead, size);
		    }
	    }

	    IIOPInputStream iis;

	    // make a new copy of the input stream if this message needs
	    // its own buffer

	    if (newBuffer == null) {
		    // The stream refers to buf at the message start; moving startMsgOffset past the
		    // message leaves any read-ahead bytes for the next call.
		    iis = createStreamObject(buf, this.startMsgOffset, message);
		    this.startMsgOffset += size;
	    } else {
		    iis = createStreamObject(newBuffer, 0, message);
		    // Every byte of this message went into the private array and readLargeMessage reads
		    // nothing past its size, so buf is marked as holding no pending data.
		    this.endDataOffset = this.startMsgOffset;
	    }


	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:818");
	    return iis;
    }

    private IIOPInputStream createStreamObject(byte newBuffer[], int offset, Message message) throws Exception
    {
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:833");
	    // Requests become ServerRequestImpl and Replies become ClientResponseImpl. Every other
	    // known type gets a plain IIOPInputStream, with LocateRequest first given the ORB, and
	    // unknown types throw INTERNAL.
	    switch (message.getType()) {
	    case 0: // Request
		    ((RequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)orb);
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:845");
		    return new ServerRequestImpl(this, newBuffer,(RequestMessage)message,offset);
	    case 1: // Reply
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:856");
		    return new ClientResponseImpl(this, newBuffer,(ReplyMessage)message,offset);
	    case 2: // CancelRequest
	    case 6: // MessageError
	    case 4: // LocateReply
	    case 5: // CloseConnection
	    case 7: // Fragment
		    break;
	    case 3: // LocateRequest
		    ((LocateRequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB)orb);
		    break;
	    default:
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:886");
		    throw new INTERNAL("Bad GIOP request"+message.getType(), 1229125000, CompletionStatus.COMPLETED_NO);
	    }

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:875");
           	    return new IIOPInputStream(this, newBuffer, message, offset);


    }
    
    private byte[] readLargeMessage(byte b[], int filled, int size) throws IOException {
	    // Each read asks for exactly the free space, so no bytes beyond size are consumed. When
	    // the array is full it doubles, or jumps straight to size once doubling would reach it.
	    // Example: size 5000 grows 2048 to 4096 and then to 5000.
	    while (filled < size) {
		    if (filled == b.length) {
			    int newLength = (b.length > size - b.length) ? size : b.length * 2;
			    byte grown[] = new byte[newLength];
			    System.arraycopy(b, 0, grown, 0, filled);
			    b = grown;
		    }
		    int n = b.length - filled;
		    this.readMoreData(b, filled, n, n);
		    filled += n;
	    }
	    return b;
    }

    private void readMoreData(byte b[], int offset, int minRead, int maxRead) throws IOException {
	    int bytesReadTotal = 0;
	    int error5Counter = 0; // SocketException retry counter

	    // Loops until at least minRead bytes arrive and never asks for more than maxRead. A
	    // zero-byte read just loops, and end of stream (-1) becomes an IOException.
	    while (bytesReadTotal < maxRead) {
		    int bytesRead=0;

		    try {

			    bytesRead =
				    this.inputStream.read(b,
						    offset+bytesReadTotal, maxRead-bytesReadTotal);

		    } catch (SocketException e) {
			    // Up to five SocketExceptions in a row are retried and the sixth is thrown. The
			    // counter is reset only after a successful read that still falls short of minRead.
			    if (error5Counter++ < 5) {
				    continue;
			    }
			    throw e;
		    }

		    if (bytesRead < 0) {
			    throw new IOException("bytesRead < 0");
		    }

		    bytesReadTotal += bytesRead;

		    if (bytesReadTotal >= minRead) {
			    break;
		    }
		    error5Counter = 0;
	    }

	    // Offsets are advanced only for the shared buffer; reads into a private array are tracked
	    // by readLargeMessage.
	    if (b == buf) {
		    this.endDataOffset += bytesReadTotal;
		    this.bytesAlreadyRead += bytesReadTotal;
	    }
    }




    /********************************************************************/
    /*                                                                  */
    /*              Processing input : invoked by reader thread */
    /*              Dispatches input to executer threads                */
    /*                                                                  */
    /********************************************************************/

    void processInput(IIOPInputStream iis)
    {
	    // Runs on the reader thread and must return quickly. It hands requests to workers, wakes
	    // waiting senders, queues fragments and cancels, and purges on CloseConnection or unknown
	    // types.
	    Message msg;
	    int t;  //Type of message

	    Integer request_key;
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4100L, this, "processInput:952");
	    msg = (Message) iis.getMessage();
	    t = msg.getType();
	    request_key = new Integer(msg.getRequestId());

	    // A non-Fragment message that announces more fragments gets a fresh queue, registered
	    // before dispatch so the Fragment messages read next find it. An existing queue for the
	    // same id is replaced.
	    if (t!=7 && msg.isFragmentToFollow()) {
		    // if request is fragmented, it means that more
		    // fragments are expected for this message
		    // so we enter in the fragments table a request
		    // key along with a list of input streams
		    //
		    // these input streams will be read from as fragments

		    LinkedList _h = new LinkedList() ;
		    this.fragments.put(request_key,_h);
	    }

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112L, this, "processInput:973", "messageType=" + msg.getTypeName());

	    switch (t) {

	    case 0: // Request, server side
	    case 3: // LocateRequest, server side
		    if (this.debug) {
			    dprint("Connection:processInput: got incoming request");
		    }
            // Requests and LocateRequests go to a pool thread so the reader thread can go straight
            // back to reading the socket.
            WorkUnitImpl work = new WorkUnitImpl(this.server.getRequestHandler(), this, iis);

            // returns asap

		    orb.getThreadPool().startWorkerThread(work);
		    break;

	    case 1: // Reply
		    ((ReplyMessage) msg).needsReAddressing();
	    case 4: // LocateReply
		    if (this.debug) dprint("Connection:processInput: got RESPONSE");
		    // The waiting sender is found by request id. alreadyReceived keeps a second reply from
		    // completing it twice, and completion happens under lock because send waits on the
		    // OutCallDesc with that lock.
		    OutCallDesc out_call = (OutCallDesc) this.out_calls.get(request_key);
		    if (out_call !=null && !out_call.alreadyReceived()) {

			    out_call.setReceived(true);
			    lock.lock();  // start synchronization
			    out_call.complete(iis);     // signal completion
			    lock.unlock(); // end synchronization

		    } else { // might be a fragment
			    // No sender is waiting, so the reply belongs to a fragmented exchange. An error
			    // status is pushed at the queue head so the fragment reader throws it next. A user
			    // exception id is queued as a String, which getNextFragment turns into UNKNOWN.
			    LinkedList _h = (LinkedList) this.fragments.get(request_key);
			    if (_h !=null) {
				    synchronized(_h) {
					    if (t==1) {
						    ReplyMessage replyMsg = (ReplyMessage) msg;
						    if (replyMsg.getReplyStatus() == 2) { // system exception
							    _h.addFirst(replyMsg.getSystemException());
						    } else
							    if (replyMsg.getReplyStatus()==
								    1) { // user exception
								    _h.addFirst(replyMsg.getExceptionId());
							    }

					    } else
						    if (t==4) {
							    LocateReplyMessage replyMsg =
								    (LocateReplyMessage) msg;
							    if (replyMsg.getLocateReplyStatus()==
								    4) { // system exception
								    _h.addFirst(replyMsg.getSystemException());
							    }
						    }
					    _h.notify();
				    }

			    }
		    }

		    break;

	    case 2: // CancelRequest

		    if (this.debug) {
			    dprint("Connection:processInput: got cancel");
		    }
		    // A cancel only affects a request whose fragments are still being read; otherwise it
		    // is ignored.
		    LinkedList _h = (LinkedList) this.fragments.get(request_key);
		    if (_h != null) {
			    synchronized(_h) {
				    //
				    // don't check for end fragment.
				    // add the cancel marker at the first position
				    // so the reader sees it before any pending fragment

				    _h.addFirst(CANCEL_REQUEST);
				    _h.notify();
			    }
		    }

		    break;

	    case 7: // Fragment

		    _h = (LinkedList) this.fragments.get(request_key);
		    // Fragments for an id with no queue yet get one here, and the last fragment of a
		    // message is followed by END_FRAG.
		    if (_h ==null) {
			    // this might be the case for fragments from
			    // client requests
			    _h = new LinkedList() ;
			    this.fragments.put(request_key,_h);
		    }
		    synchronized(_h) {
			    _h.add(iis);
			    if(!msg.isFragmentToFollow()) {
				    _h.add(END_FRAG); // indicates that we ran out of
				    // fragments
			    }
			    _h.notify();
		    }
		    break;

	    case 5: // CloseConnection
		    if (this.debug) {
			    dprint("Connection.processInput: got CloseConn, purging");
		    }
		    // CloseConnection purges with CONN_REBIND, so pending calls fail with COMPLETED_NO.
		    purge_calls(CONN_REBIND,true,false);
		    break;

	    default:

		    if (this.debug) {
			    dprint("Connection: bad message type "+String.valueOf(t));
		    }
		    // An unknown type aborts the connection, and pending calls fail with COMPLETED_MAYBE.
		    purge_calls(CONN_ABORT,true,false);
		    break;
	    }

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1104");
    }

    /**
     * locked tells whether the caller already holds the write right, as cleanUp does. The write
     * right is released at the end either way.
     */
    void purge_calls(int code,boolean die,boolean locked) {
	    int minor;
	    CompletionStatus comp;

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4100L, this, "purge_calls:1122", "reason=" + code + " die=" + die + " lockHeld=" + locked + " connection state is " + this.state);

	    if (this.debug) {
		    dprint("purge_calls: starting: code = "+code+" die = "+die);
	    }

	    // Taking the write right keeps a send from being mid-write while calls are failed. The
	    // COMM_FAILURE thrown in ABORT, CLOSED, CLOSE_RECVD or FAILING is only traced, and purging
	    // goes on.
	    try {
		    if (!locked) {
			    writeLock(false);
		    }
	    } catch (SystemException e) {
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(8208L, this, "purge_calls:1147", e.toString());
	    }

	    // These states mean an earlier purge already ran, so the method only makes sure the state
	    // is CLOSED and releases the write right.
	    if (this.state == ABORT || this.state == CLOSE_RECVD || this.state == CLOSED ) {
		    // we have already purged the connection

		    if (this.state != CLOSED) {
			    lock.lock();
			    this.state = CLOSED;
			    lock.unlock();
		    }

		    writeUnlock();

		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1171");

		    return;
	    }

	    lock.lock();

	    // Example: a CloseConnection from the peer (CONN_REBIND) gives CLOSE_RECVD and
	    // COMPLETED_NO, and a read failure (CONN_ABORT) gives ABORT and COMPLETED_MAYBE.
	    if (code == CONN_REBIND) {
		    this.state = CLOSE_RECVD;
		    comp = CompletionStatus.COMPLETED_NO;
		    minor = 1229124357;
	    } else {
		    this.state = ABORT;
		    comp = CompletionStatus.COMPLETED_MAYBE;
		    minor = 1229124358;
	    }

	    lock.unlock();

	    COMM_FAILURE ex = new COMM_FAILURE("purge_calls:1198 reason=" + code + " state=" + this.state, minor, comp);

	    // Every pending call gets the same exception, which ends the wait loop in send because
	    // getException becomes non-null.
	    Enumeration e = this.out_calls.elements();

	    while (e.hasMoreElements()) {
		    OutCallDesc call = (OutCallDesc) e.nextElement();
		    lock.lock();
		    call.exception(ex);
		    lock.unlock();
	    }

	    e = this.fragments.elements();

	    // Each fragment queue gets the exception at its head, so any thread in getNextFragment
	    // throws it instead of waiting; the fragments table itself is not cleared.
	    while (e.hasMoreElements()) {
		    LinkedList _h = (LinkedList) e.nextElement();
		    synchronized(_h) {
			    _h.addFirst(ex);
			    _h.notify();
		    }
	    }

	    this.out_calls.clear();

	    // The transport is removed at most once, because the null check and reset make later
	    // purges and delete skip it.
	    if (this.transportConnection!=null) {
		    this.transportConnection.removeConnection();
		    this.transportConnection = null;
	    }

	    lock.lock();
	    this.state = CLOSED;
	    lock.unlock();

	    writeUnlock();

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1262");

    }

    /**
     * The state moves to ESTABLISHED and every waiter is woken; writes and checkEstablished
     * callers block until this runs.
     */
    public void setStreams(InputStream i,OutputStream o, TransportConnection iiopEndPoint)
    {
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:1289", "setting streams into " + this + " TransportConnection's connection parameters are:" + iiopEndPoint.getConnectionParameterString());

	    this.inputStream = i;
	    this.outputStream = o;
	    this.transportConnection = iiopEndPoint;

	    lock.lock();
	    this.state = ESTABLISHED ;
	    event.signalAll() ;
	    lock.unlock();
    }

    /**
     * Wakes every waiter. writeLock then throws COMM_FAILURE and checkEstablished throws
     * TRANSIENT.
     */
    public void abortConnection() {
	    lock.lock();
	    this.state = ABORT ;
	    event.signalAll();
	    lock.unlock();

    }

    /**
     * Returns true with writeLocked set. The monitor lock is released before returning, so only
     * the flag marks ownership, and writeUnlock must follow. False comes only from an unknown
     * state, after the transport is deleted.
     */
    private boolean writeLock(boolean wait_for_est) {
	    lock.lock();

	    for (;;) {
		    switch (this.state) {
		    case OPENING:
			    event.wait(lock);
			    continue;

		    case ESTABLISHED:
			    if (!this.writeLocked) {
				    writeLocked=true;
				    lock.unlock();
				    return true;
			    }

			    // somebody else has a lock
			    event.wait(lock);
			    continue;

		    case CLOSE_SENT:
			    event.wait(lock);
			    continue;

		    case CLOSE_RECVD:
		    case FAILING:
			    if (wait_for_est) {
				    event.wait(lock);
				    continue;
			    }
		    // CLOSE_RECVD and FAILING fall through here when the caller does not want to wait.
		    case ABORT:
		    case CLOSED:
			    lock.unlock();
			    throw new COMM_FAILURE("Connection state : "+
				    this.state,
				    1229124360, CompletionStatus.COMPLETED_NO);

		    default:
			    if (this.debug) {
				    dprint("Connection:writeLock: weird state");
			    }
			    lock.unlock();
			    this.delete(1);
			    return false;
		    }
	    }
    }

    /**
     * In ESTABLISHED only one waiter can take the write right, so one is signalled. In other
     * states all waiters are woken so each re-checks the state and leaves.
     */
    private void writeUnlock()
    {
	    lock.lock();
	    this.writeLocked=false;

	    if (this.state == ESTABLISHED) {
		    event.signal() ;
	    } else {
		    event.signalAll() ;
	    }
	    lock.unlock();
    }

    public void delete() { delete(1);}

    /**
     * The code is ignored; the transport is removed at most once.
     */
    void delete(int code){

	    if (this.transportConnection !=null) {
		    this.transportConnection.removeConnection();
		    this.transportConnection = null;
	    }
    }

    public IIOPInputStream invoke(IIOPOutputStream output) throws SystemException {
	    return send(output,false);
    }

    /**
     * Registers the call before writing so a fast reply finds it, writes under the write right,
     * then waits for the reply outside it. A Fragment reuses the entry from sendFragment.
     */
    public IIOPInputStream send(IIOPOutputStream output,boolean oneWay) {
	    IIOPInputStream in = null;
	    OutCallDesc out_call;
	    boolean needed_release = false;

	    newConnection = false;

	    Message msg = (Message) output.getMessage();
	    int id = msg.getRequestId();
        int msgType = msg.getType();
	    SystemException excep = null;

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(8196L, this, "send:1468", "reqID=" + id + " type=" + msg.getTypeName());

	    try {
		    if (msgType == 7) { // Fragment
			    out_call = (OutCallDesc)out_calls.get(new Integer(id));
		    }
		    else {
			    out_call =  new OutCallDesc();
			    out_calls.put(new Integer(id),out_call);
		    }

		    writeLock(true);
		    needed_release = true;
		    boolean forReply = !oneWay;
		    transportConnection.preWrite(forReply); // signal requestor active
		    try {
			    output.writeTo(this.outputStream);
			    output.lastFragSent();
			    outputStream.flush();
		    } catch (IOException ex) {
			    ORBRas.orbTrcLogger.exception(4104L, this, "send:1492", ex);
			    lock.lock();
			    this.state  = FAILING;
			    lock.unlock();
			    throw new COMM_FAILURE(ex.getMessage(),
				    1229124368,
				    CompletionStatus.COMPLETED_NO);
		    }
		    // The write right is released before waiting, so other threads can send while this
		    // call waits for its reply.
		    writeUnlock();

		    needed_release=false;

		    if (oneWay) {	        
			    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(8196L, this, "send:1509", "reqID=" + id + ":one-way");
                return null;
		    }

		    transportConnection.preReply();  // signal reply expected

		    lock.lock();

		    // wait

		    int locateTimeout;
		    // LocateRequests use the ORB's locate timeout and all other messages the request
		    // timeout.
		    if (output.getMessage() instanceof LocateRequestMessage) {
			    locateTimeout = orb.getLocateRequestTimeout();
		    }
		    else {
			    locateTimeout = orb.getRequestTimeout();
		    }

		    if (0 == locateTimeout) {
			    // locateTimeout==0 => never time out
			    // in which case we don't need to worry about
			    // Interrupted exceptions because we just wait
			    // until either we receive a response (or an exception) 

			    while (((in=out_call.getStream()) ==null) &&
					    ((excep=out_call.getException()) ==null) )
			    {
				    out_call.wait(lock);
			    }
		    }
		    else {
			    // The remaining time is recomputed after each wake, so interrupted or early wakes
			    // never extend the deadline. Example: a 3000 ms timeout woken after 1200 ms waits
			    // at most 1800 ms more, then throws NO_RESPONSE with COMPLETED_MAYBE.
			    long timeout_time = System.currentTimeMillis() +
			    locateTimeout,
			    time = locateTimeout ;

			    while (((in=out_call.getStream()) ==null) &&
					    ((excep=out_call.getException()) ==null) )
			    {
				    if (time <=0)
				    {
					    // TIMED OUT

					    lock.unlock();
					    throw new NO_RESPONSE(
						    "Response timed out",
						    1229126401,
						    CompletionStatus.COMPLETED_MAYBE);
				    }

				    try
				    {
					    out_call.wait(lock, (int)time);
				    }
				    catch (InterruptedException e) {
					    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(8208L, this, "send:1558", "Timer interrupted");
				    }

				    time = (timeout_time - System.currentTimeMillis()) ;
			    }
		    }

		    lock.unlock();

		    // An exception delivered by purge_calls or another path is thrown only after the lock
		    // is released.
		    if (excep!=null) {
			    ORBRas.orbTrcLogger.exception(4104L, this, "send:1574", excep);
			    throw excep;
		    }
	    } finally {
		    // remove the request from the list of outgoing calls
		    this.out_calls.remove(new Integer(id));

		    if (needed_release) {
			    writeUnlock();
		    }
	    }

	    msg = (Message)in.getMessage();
	    // A reply that announces fragments has the rest of its body read before the stream is
	    // returned to the caller.
	    if (msg.isFragmentToFollow()){ // get all fragments
		    msg.read(in);
		    if (in.isFirstFragment()) {
			    in.logCommTrace();
		    }
	    }

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(8196L, this, "send:1600", "reqID=" + id + " type=" + msg.getTypeName());
	    return in;
    }

    /**
     * code is the message type. CancelRequest (2) drops the pending call. For Request (0) or
     * LocateRequest (3), the first fragment registers the call and attaches it to the stream, and
     * later fragments reuse it and stop early if it already failed. On any failure the write right
     * is released and the call removed.
     */
    public void sendFragment(IIOPOutputStream os,
	    int id,
	    int code,
	    boolean notFirst) throws Exception
    {
	    newConnection = false;
	    boolean locked = false;

	    try {
		    writeLock(true);
		    locked = true;

		    if (code == 2) {
			    out_calls.remove(new Integer(id));
		    }
		    else
			    if ((code == 0) || (code == 3))
			    {
				    OutCallDesc out_call;
				    if (!notFirst) {
					    out_call =  new OutCallDesc();
					    out_calls.put(new Integer(id),out_call);
					    os.setCall(out_call);
				    }
				    else {
					    out_call = os.getCall();
				    }
				    SystemException excep = null;
				    if ((excep=out_call.getException())!=null) {
					    ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1644", excep);
					    if (locked) writeUnlock();
					    locked=false;
					    throw excep;
				    }
			    }

		    // try to send the fragment
		    transportConnection.preWrite(false);
		    os.writeTo(this.outputStream);
		    outputStream.flush();
		    writeUnlock();
		    locked=false;
	    } catch (Exception e) {
		    ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1661", e);
		    if (locked) {
			    writeUnlock();
			    locked = false;
		    }
		    out_calls.remove(new Integer(id));
		    throw e;
	    }
    }

    /**
     * Writes a server reply under the write right; preWrite gets false because nothing is expected
     * back for a reply.
     */
    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream out) throws Exception {
	    boolean locked = false;
	    try {
		    writeLock(true);
		    locked = true;
		    transportConnection.preWrite(false);
		    out.writeTo(this.outputStream);
		    outputStream.flush();

		    writeUnlock();
		    locked = false;
	    } catch (Exception e) {
		    ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:1701", e);
		    if (locked) {
			    writeUnlock();
			    locked = false;
		    }
		    throw e;
	    }
    }

    // ----------------------------------------------------------------------

    public CDRInputStream getNextFragment(int id, int fragmentSize) {

	// Blocks for the next entry in the queue of request id. The queue must already exist, or
	// MARSHAL is thrown. With a nonzero fragTimeout, a deadline limits the total wait, and when it
	// passes the queue is removed and NO_RESPONSE thrown.
	long msecs ;
	long timeout_time;
	LinkedList _h = null;

	Object obj = null;

	timeout_time = System.currentTimeMillis() + this.fragTimeout;
	msecs = this.fragTimeout;
	Integer id_i = new Integer(id);

	// The queue is looked up only once; after each wait the loop re-enters the monitor and
	// re-checks for entries, and an interrupt just retries.
	while (true) {						// forever since condition in sync()
	    if ((this.fragments!=null) && (_h == null) ) {
		    _h = (LinkedList)this.fragments.get(id_i);
		    if (_h ==null) {
			    throw new MARSHAL(
				    "Read beyond end of data. No fragments available.",
				    1229125825,
				    CompletionStatus.COMPLETED_MAYBE);
		    }
	    }
	    synchronized(_h) {
		    if ((_h==null) || (_h.isEmpty()) ) {
			    try {
				    if (this.fragTimeout == 0) {
					    _h.wait(); // now wait for data
				    } else {
					    if (msecs <=0)
					    {
						    // TIMED OUT
						    this.fragments.remove(id_i);
						    throw new NO_RESPONSE(
							    "Fragment timed out",
							    1229126402,
							    CompletionStatus.COMPLETED_NO);
					    }
					    _h.wait(msecs);
				    }
			    } catch (InterruptedException e) {}
			    msecs = (timeout_time - System.currentTimeMillis()) ;
			    continue;
		    }

		    obj = _h.removeFirst() ;

		    // Cancels, queued system exceptions and user exception ids each remove the queue
		    // before throwing, so later calls for this id get MARSHAL.
		    if (obj == CANCEL_REQUEST) {
			    // the request was cancelled
			    this.fragments.remove(id_i);

			    throw new CancelRequestException();
		    } else if (obj instanceof SystemException) {
			    // rethrow exception returned instead of reading
			    // more fragments

			    // this must be done in a synchronized block to prevent
			    // the following sequence:
			    //
			    // 1. we put an exception on the table
			    // 2. reader thread takes entry from table
			    // 3. we try to remove object from table since it was an
			    //    exception

			    this.fragments.remove(id_i);

			    throw (SystemException)obj;
		    } else if (obj instanceof String) {
			    /*
			     * A user exception id was queued by the reader thread.
			     * Simply clean up and throw a CORBA exception.
			     */
			    this.fragments.remove(id_i);

			    throw new UNKNOWN((String)obj, 
					      1229127326, 
					      CompletionStatus.COMPLETED_MAYBE);
		    }


		    // When only END_FRAG remains after this fragment, the queue is dropped, so a further
		    // call for this id throws MARSHAL.
		    if ((_h.size() == 1) && (_h.getFirst() == END_FRAG)) {
			    // we ran out of fragments
			    this.fragments.remove(id_i);
		    }

		    return (CDRInputStream)obj ;
	    }
	}
    }

    /**
     * Without a sending-context IOR, MARSHAL is thrown. Otherwise the IOR is stringified, turned
     * into an object and narrowed once, and kept in the static cache.
     */
    private static CodeBase getCodeBase(ORB orb, IOR codeBaseServerIOR) {

        CodeBase ret = null;

        if (codeBaseServerIOR==null) {
            throw new MARSHAL("No sending context",
                1229125802,
                org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }

        ret = (CodeBase) cbs.get(codeBaseServerIOR);

        if (ret != null) {
            return ret;
        } else {
            ret = CodeBaseHelper.narrow(
                    (orb.string_to_object(codeBaseServerIOR.stringify()))
					   );

            cbs.put(codeBaseServerIOR, ret);
            return ret;
        }
    }

    /**
     * The first call only creates the table and goes straight to the remote CodeBase. codeBaseRef
     * is resolved once per connection, and null answers are not cached, so they are asked for
     * again each time.
     */
    public String getImplementation(String typeId) {

	String url = null;

	if (implementations == null) {
	    implementations = new Hashtable() ;
	} else {
	    url = (String) implementations.get(typeId) ;
	}

	if (url == null) {
	    // need to ask remote CodeBase for implementation

	    if (codeBaseRef==null) {
                codeBaseRef = getCodeBase(orb,codeBaseServerIOR);
	    }

	    url = codeBaseRef.implementation(typeId) ;

	    if (url != null) {
		implementations.put(typeId,url);
	    }
	}
	return url ;
    }

    /**
     * Same lookup-and-cache scheme as getImplementation, using the remote CodeBase's meta call.
     */
    public FullValueDescription getFVD(String typeId) {

	FullValueDescription fvd = null;

	if (fvds == null) {
	    fvds = new Hashtable() ;
	} else {
	    fvd = (FullValueDescription) fvds.get(typeId) ;
	}

	if (fvd == null) {
	    // need to ask remote CodeBase for fvd

	    if (codeBaseRef==null) {
                codeBaseRef = getCodeBase(orb,codeBaseServerIOR);
	    }

	    fvd = codeBaseRef.meta(typeId) ;

	    if (fvd != null) {
                fvds.put(typeId,fvd);
	    }
	}

	return fvd ;
    }

    /**
     * Same lookup-and-cache scheme as getImplementation, using the remote CodeBase's bases call.
     */
    public String[] getBases(String ur) {

	String[] b = null;

	if (bases == null) {
	    bases = new Hashtable() ;
	} else {
	    b = (String[]) bases.get(ur) ;
	}

	if (b == null) {
	    // need to ask remote CodeBase for bases

	    if (codeBaseRef==null) {
                codeBaseRef = getCodeBase(orb,codeBaseServerIOR);
	    }

	    b = codeBaseRef.bases(ur) ;

	    if (b != null) {
		bases.put(ur,b);
	    }
	}
	return b ;
    }


    private void sendCloseConnection()
    {
        // A header-only CloseConnection using the GIOP version of the first incoming message.
        // cleanUp calls this while holding the write right, and a write IOException is only
        // traced.
        Message msg = new Message(GIOPMajor,GIOPMinor);

        msg.setType(5); // CloseConnection
        IIOPOutputStream os = (IIOPOutputStream)orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(os);
        os.setMessage(msg);

        try {

	    transportConnection.preWrite(false);
            os.writeTo(this.outputStream);
            outputStream.flush();

        } catch (IOException ex) {
		ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:1899", ex);

        }
    }

    public boolean isBusy() {
	    // A connection that has never been used also counts as busy through newConnection.
	    return ((requestCount >0) || (out_calls.size() >0) || newConnection);
    }

    /**
     * Waits for the write right, then closes only when no request or outgoing call is pending. A
     * server sends CloseConnection and marks CLOSE_SENT, then the transport is removed and
     * purge_calls (told the write right is held) sets CLOSED and releases it. Errors inside are
     * only traced. When busy, the write right is released and a bare Exception tells the caller
     * nothing was closed.
     */
    public synchronized void cleanUp() throws Exception
    {
	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:1936", "cleaning up "+this);

	    writeLock(true);

	    if ((requestCount <= 0) && (out_calls.size()<=0)){
		    try
		    {
			    if (isServer) {
				    sendCloseConnection();
				    lock.lock();
				    this.state = CLOSE_SENT;
				    lock.unlock();
			    }

			    transportConnection.removeConnection();
			    transportConnection = null;
			    purge_calls(CONN_REBIND,false,true);
		    } catch (Exception e) { ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:1970", e);}
	    }
	    else {
		    writeUnlock();
		    throw new Exception();
	    }
    }

    public synchronized void requestBegins()
    {
        // Notifies the PMI server, if any, and counts the request; requestEnds undoes both.
        if (pmiServer!=null) {
            pmiServer.newRequest();
        }

        this.requestCount++;
    }

    public synchronized void requestEnds()
    {
        if (pmiServer!=null) {
            pmiServer.requestCompleted();
        }

        this.requestCount--;
    }

    /**
     * Probes by taking and releasing the write right. Any exception, such as COMM_FAILURE in ABORT
     * or CLOSED, means closed. The probe blocks while the state is OPENING or another thread is
     * writing.
     */
    public boolean isClosed() {
        boolean done = false;

        try {

            writeLock(true);
            writeUnlock();

        } catch (Exception e) {
		    ORBRas.orbTrcLogger.exception(4104L, this, "isClosed:2026", e);
            done = true;
        }

        return done;
    }

    /**
     * Runs on a worker thread for one Request or LocateRequest. It counts the request, builds the
     * reply stream, sends it and releases its buffer.
     */
    public void doWork(RequestHandler handler, IIOPInputStream iis)
    {
	    ServerRequest req = null;

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.entry(4100L, this, "doWork:2055",getConnectionString());

	    Message msg = (Message) iis.getMessage();

	    // Fragmented requests are read completely first; a cancel arriving meanwhile ends the work
	    // with no reply and without counting the request.
	    if ((msg.getType() == 7) || msg.isFragmentToFollow()) {
		    // we will deal with a fragmented message

		    try {
			    msg.read(iis);
			    if (iis.isFirstFragment()) {
				    iis.logCommTrace();
			    }
		    } catch (CancelRequestException ex) {
			    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4112L, this, "doWork:2077", "REQUEST CANCELLED");
			    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2084");

			    return;
		    }

	    }

        // Every return after this call is preceded by requestEnds, which keeps requestCount
        // balanced.
        this.requestBegins();
	    newConnection = false;

	    IIOPOutputStream os = null;

	    if (this.isClosed()) {
		    requestEnds();
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2104");
		    return;
	    }

	    int t = msg.getType();

	    switch (t) {

	    case 0: // Request
		    req = (ServerRequest)iis;

				((ServerRequestImpl)iis).runInterceptors();

				// A request that needs a different addressing mode is answered with a
				// NeedsAddressingMode reply and is not processed.
				boolean needsReAddressing = ((RequestMessage)msg).needsReAddressing();

				if (needsReAddressing) {
					os = (IIOPOutputStream)((ServerRequestImpl)req).createNeedsAddressingMode(addressingDisposition, null);
					break;
				}

			    try {
				    // an exception thrown by the LSD is handled and sent back like any other below

				    IOR lsdIOR = null;
				    // A location service plugin may supply a direct IOR. The newer plugin
				    // interface takes the object key object and the older one its bytes, and a
				    // non-null answer becomes a forward reply.
				    if (lsdPlugin!=null) {
					    if (lsdPlugin instanceof LSDPlugin_02) {
						    lsdIOR = ((LSDPlugin_02)lsdPlugin).getDirectIOR(((RequestMessage) msg).getObjectKeyObject(), 
								    transportConnection.getRemoteHost(), 
								    transportConnection.getRemotePort());
					    } else {
						    lsdIOR = (IOR)lsdPlugin.getDirectIOR(((RequestMessage) msg).getObjectKeyObject().getBytes(), 
								    transportConnection.getRemoteHost(), 
								    transportConnection.getRemotePort());
					    }
					    if (lsdIOR!=null) {
					    	// reply status 3: location forward
					    	ReplyMessage replyMessage = new ReplyMessage(null,
					    			msg.getRequestId(),
							    3,
							    msg.getGIOPMajor(),
							    msg.getGIOPMinor());
					    	os = new ServerResponseImpl((ServerRequestImpl)iis, replyMessage, (IOR)lsdIOR, true);
						    break;
					    }
				    }

				    os = (IIOPOutputStream)handler.process(req);
				    // One-way requests get no reply, so the work ends after counting down.
				    if (req.isOneWay()) {
					    requestEnds();
					    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2175");
					    return;
				    }
			    } catch (CancelRequestException ex) {
				    // this could happen when the ServerRequest.response()
				    // method gets called in the ORB code; we need to
				    // respond with a Cancel exception

				    req.createDummyExceptionResponse(new TRANSIENT("Request Cancelled",
						    1330446339,
						    CompletionStatus.COMPLETED_NO));

				    requestEnds();
				    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2198", "REQUEST CANCELLED");

				    return;
			    } catch (SystemException se) {
				    ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2209", se);
				    try {
					    // A system exception from processing is sent back as an exception reply;
					    // if even that cannot be built, the request ends with no reply.
					    os = (IIOPOutputStream)req.createSystemExceptionResponse(se,null);
				    } catch (Exception e) {
					    ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2219", e);
					    requestEnds();
					    return;
				    }
			    } catch (ThreadDeath td) {
				    throw td;
			    } catch (Throwable t2) { // any other Throwable goes back to the client as UNKNOWN
				    ORBRas.orbTrcLogger.trace(4104L, this, "doWork:2233", "Caught an unknown Throwable, marshal SystemException back to client", t2);
				    // Any other Throwable goes back as UNKNOWN with COMPLETED_MAYBE, while
				    // ThreadDeath is rethrown so the thread can stop.
				    SystemException se = new UNKNOWN(
					    t2.getMessage(),
					    1229127299,
					    CompletionStatus.COMPLETED_MAYBE);
					    try {
						    os = (IIOPOutputStream)req.createSystemExceptionResponse(se,null);
					    } catch (Exception e) {
						    ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2252", e);
						    requestEnds();
						    return;
					    }
			    }
			    break;

		    case 2: // CancelRequest
			    // we should never go here, because we cannot have
			    // cancel requests as separate messages
			    requestEnds();
			    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2275");
			    return;

		    case 3: // LocateRequest

			    os = doLocateRequestWork(handler, iis, msg);
			    break;
		    default:
			    requestEnds();
			    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2290");
			    return;
	    }

	    // The reply buffer is released and the request counted down whether or not sending fails,
	    // and a send failure is only traced.
	    try {
		    sendReply(os);
		    requestEnds();
		    os.releaseBuffer();

	    } catch (Exception ex) {
		    ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2305", ex);

		    requestEnds();
		    os.releaseBuffer();

		    return;
	    }

	    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2316");
    }

	/**
	 * Picks the LocateReply status: NeedsAddressingMode if re-addressing is required, otherwise
	 * the plugin then the handler decide between object here (null result) and object forward.
	 * Exceptions become unknown object, or a system exception reply for GIOP 1.2 and later.
	 */
	private IIOPOutputStream doLocateRequestWork(RequestHandler handler, IIOPInputStream iis, Message msg)
	{
		LocateReplyMessage locR = null;
		LocateRequestMessage locRM = (LocateRequestMessage) msg;
		int reqID = msg.getRequestId();
		IOR result = null;
		SystemException e = null;

		// locate reply status: 0 unknown object, 1 object here, 2 object forward,
		// 4 system exception, 5 needs addressing mode
		if (locRM.needsReAddressing()) {
			locR = new LocateReplyMessage(reqID, 5,msg.getGIOPMajor(),msg.getGIOPMinor());
		}
		else {
			try {
				if (lsdPlugin!=null) {
					if (lsdPlugin instanceof LSDPlugin_02) {
						result = ((LSDPlugin_02)lsdPlugin).getDirectIOR(locRM.getObjectKeyObject(), 
								transportConnection.getRemoteHost(), 
								transportConnection.getRemotePort());
					} else {
						result = (IOR)lsdPlugin.getDirectIOR(locRM.getObjectKeyObject().getBytes(), 
								transportConnection.getRemoteHost(), 
								transportConnection.getRemotePort());
					}
				}

				if (result==null) {
					result = handler.locate(((LocateRequestMessage)msg).getObjectKeyObject());
				}

				if (result==null) {
					locR = new LocateReplyMessage(reqID, 1,msg.getGIOPMajor(),msg.getGIOPMinor());
				}
				else {
					locR = new LocateReplyMessage(reqID, 2,msg.getGIOPMajor(),msg.getGIOPMinor());
				}
			} catch (Exception ex) {
				ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:2387", ex);
				// Non-system exceptions, and any exception on GIOP before 1.2, where the system
				// exception status is not defined, are reported as unknown object.
				if (!(ex instanceof SystemException) || msg.preGIOP12()) {
					locR = new LocateReplyMessage(reqID, 0,msg.getGIOPMajor(),msg.getGIOPMinor());
				} else {
					e = (SystemException)ex;
					locR = new LocateReplyMessage(reqID, 4,msg.getGIOPMajor(),msg.getGIOPMinor());
				}
			}
		}

		// The reply uses the request's GIOP version. The body after the header is the exception,
		// the addressing disposition or the forward IOR, and it is empty for the other statuses.
		IIOPOutputStream os = new IIOPOutputStream(iis.getConnection().getORB(), iis.getConnection(),msg.getGIOPMajor(),msg.getGIOPMinor());
		locR.write(os);
		os.setMessage(locR);
		if (e!=null) {
			Utility.writeSystemException(e,os);
		}
		else
		if (locRM.needsReAddressing()) {
			os.write_short(addressingDisposition);
		}
		else
		if (result!=null) {
			result.write(os);
		}
		return os;
	}

    /**
     * One pass of the reader loop, which blocks in createInputStream until a message arrives. A
     * read IOException purges with CONN_ABORT and processes nothing. Other exceptions and errors
     * purge too and are rethrown even if the purge itself fails, while ThreadDeath passes straight
     * through.
     */
    public void doReaderWorkOnce() throws Exception 
    {
	    try {
               
		    IIOPInputStream iis = null;

		    try {
			    // the following line will block until connection has something
            iis = createInputStream();
		    } catch (IOException e) {
			if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(8208L, this, "doReaderWorkOnce:2461", "IOException [" + e + "]" + " for " + this);
			purge_calls(CONN_ABORT, true, false);
		    }
		    if (iis!=null) processInput(iis);
	    } catch (ThreadDeath d) {
		    throw d;
	    } catch (Error e) {
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:2483", e.toString(), e);
		    try {
			    purge_calls(CONN_ABORT, false, false);
		    } catch (Throwable t) {
			    throw e;
		    }
		    throw e;
	    } catch (Exception e) {
		    if (ORBRas.isTrcLogging)ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:2496", e);
		    try {
			    purge_calls(CONN_ABORT, false, false);
		    } catch (Throwable t) {
			    throw e;
		    }
		    throw e;
	    }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(this.hashCode()));
        sb.append(" timeStamp=" + timeStamp);
        sb.append(" isServer=" + isServer);
        sb.append(" state=" + state);
        sb.append(" transportConnection="+transportConnection);
        return sb.toString();
    }

    private void checkEstablished()
    {
	// Waits out OPENING; any state other than ESTABLISHED afterwards throws TRANSIENT with
	// COMPLETED_NO, so the accessors below block until setStreams or abortConnection runs.
	lock.lock();

	while (state==OPENING) event.wait(lock);
	if (state!=ESTABLISHED) {
	    lock.unlock();
	    throw new TRANSIENT("Connection state: "+
		state,
		1229124359,
		CompletionStatus.COMPLETED_NO);
	}
	lock.unlock();
    }

    public TransportConnection getTransportConnection() {
        checkEstablished();
        return transportConnection;
    }

    /**
     * @return The connection parameter string associated
     * with this connection.
     */
    public String getConnectionParameterString()
    {
        // Returns an empty string once the transport has been removed.
        checkEstablished();
        String result = "";

        if (transportConnection != null) {
            result = transportConnection.getConnectionParameterString();
        }

        return result;
    }

    public Object getConnectionData() {
        checkEstablished();
        Object result = null;    

        if (transportConnection != null) {
            result = transportConnection.getConnectionData();
        }   
            
        return result;               
    }                                  
                                           
    /**                                    
     * @return A string that indicates which connection
     * this is.
     */
    private String getConnectionString() {
        // Built once and cached, from the ORB load time, the ORB instance number and the
        // connection parameters. Building it goes through checkEstablished, so it can block or
        // throw TRANSIENT, and an empty parameter string is cached too.
        if (connectionString == null) {
            StringBuffer  sb = new StringBuffer();

            sb.append("P=");
            sb.append(ORB.orbLoadTime);
            sb.append(":");
            sb.append("O=");
            sb.append(orb.thisInstanceNumber);
            sb.append(":");
            sb.append(getConnectionParameterString());

            connectionString = sb.toString();
        }

        return connectionString;
    }
    
    /*
     * resolves the class used as the time stamp lock
     */
    static Class loadClass(String cName) {
	    // A missing class becomes an unchecked NoClassDefFoundError, so updateTimeStamp declares
	    // no checked exception.
	    Class cl = null;

	    try {
		    cl = Class.forName(cName);

	    } catch (ClassNotFoundException cnfe) {

		    throw new NoClassDefFoundError(cnfe.getMessage());
	    }
	    return cl;
    }	
}
