package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 * Implementation common to both client and server transport connections
 */

public abstract class TransportConnectionBase implements TransportConnection {
    /**
     * This is the number of soft SocketException retries in connect(), counted after the first
     * attempt.
     */
    private int MAX_SOCKET_RETRIES = 5;

    private Socket socket = null; // (client or server) Socket used by this connection

    private ConnectionKey key = null; // ConnectionKey for this connection in table

    private ORBConnection conn = null; // ORBConnection used by ORBRuntime for this connection

    private InputStream inputStream = null; // cached for general use and closing
    private OutputStream outputStream = null; // cached for general use and closing
    private ReaderPool readerPool = null; // so we can remove ourselves

    private ConnectionTable table = null; // so we can remove ourselves
    private Object readerHandle = null; // this is particular to the readerPool created

    private ORBForTransports orbForTransports = null;

    private String remoteHostName = null; // name of host at other end
    private int remotePort = 0; // port at remote host

    private String remoteHost = null; // dotted address string of host at other end

    private String localHostName = null; // name of local host
    private int localPort = -1; // port at local host
    private String localHost = null; // dotted address string of local host

    private final static String DEFAULT_LOCAL_HOST = "127.0.0.1";
    private final static String DEFAULT_LOCAL_HOST_NAME = "localHost";

    /**
     * Constructor used by client (connect side); the socket is created later by connect()
     */
    protected TransportConnectionBase(ORBForTransports orb, // ORB utility
                                                            // interface
                                      ConnectionTable table, // table to add / delete connection
                                      ConnectionKey key, // connection table key
                                      ORBConnection conn, // ORBRuntime connection object
                                      ReaderPool readerPool, // where does the reader come from
                                      Profile operationTarget) // where is the
                                                               // other end
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "<init> (client-side):250",
                                      "Client side constructor, " + "ConnectionKey=" + key);
        this.orbForTransports = orb;
        this.table = table;
        this.key = key;
        this.conn = conn;
        this.readerPool = readerPool;
        this.remoteHostName = operationTarget.getHost();
        this.remotePort = operationTarget.getPort();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "<init> (client-side):267");
    }

    /**
     * Constructor used server side for the transport connection, wrapping an accepted socket.
     */
    protected TransportConnectionBase(ConnectionTable table, // connectionTable to use (client or
                                                             // server)
                                      Socket socket, // Socket originating the connection
                                                     // (communicates with client at the other end)
                                      ReaderPool readerPool, // where does reader come from
                                      ORBForTransports orb) // ORB Utility interface
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "<init> (server-side):146",
                                      "Server side constructor, " + "socket=" + socket);
        try {
            this.table = table;
            this.socket = socket;
            this.readerPool = readerPool;
            this.orbForTransports = orb;
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "<init> (server-side):165",
                                              e);
                throw new TRANSIENT(e.getMessage() + ":socket=" + socket, 1229124356,
                                    CompletionStatus.COMPLETED_NO);
            }
            // getHostName may perform a reverse DNS lookup, so this line can block.
            this.remoteHostName = socket.getInetAddress().getHostName();
            this.remotePort = socket.getPort();
            conn = orb.createORBConnectionForServer();
            conn.setStreams(inputStream, outputStream, this);
        } catch (Exception anyException) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "<init> (server-side):191",
                                          anyException);
            try {
                // socket not useable, make sure we close it
                socket.close();
            } catch (Exception socketCloseException) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "<init> (server-side):200",
                                              socketCloseException.toString());
            }
            if (anyException instanceof SystemException) {
                throw (SystemException) anyException;
            }
            throw new TRANSIENT(anyException.getMessage() + ":socket=" + socket, 1229124356,
                                CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "<init> (server-side):209");
    }

    /**
     * Create a functional socket based on the parameters and save it in this connection.
     */
    public final void connect() {
        int numRetries = 0;
        while (true) {
            try {
                socket = createSocket(remoteHostName, remotePort);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                                              this,
                                              "connect:290",
                                              "Client side constructor, " + "successfully created a new "
                                                                            + socket);
                }
                try {
                    // turn on tcp no delay to cause tcp level data to be sent as soon as written
                    socket.setTcpNoDelay(true);
                } catch (Exception e) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  this,
                                                  "connect:304",
                                                  e.toString());
                }
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The streams must be set on conn before readerPool.addConnection. A reader thread
                // may start reading from conn as soon as it is registered.
                conn.setStreams(inputStream, outputStream, this);
                readerHandle = readerPool.addConnection(conn);
                return; // we've successfully completed our task
            }
            catch (SocketException e) {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "connect:318",
                                              e);
                // These three exceptions mean the target is unreachable or the local bind failed,
                // so a retry cannot help. The key is dropped from the table so later callers do
                // not find this dead connection.
                if (e instanceof BindException || e instanceof ConnectException || e instanceof NoRouteToHostException) {
                    // BindException, ConnectException and NoRouteToHostException
                    // are treated as hard errors: no retry
                    table.removeConnection(key);
                    conn.abortConnection();
                    throw new TRANSIENT(e.getMessage() + ":host=" + remoteHostName + ",port=" + remotePort,
                                        1229124353,
                                        CompletionStatus.COMPLETED_NO);
                }
                // otherwise treat it as a soft error: retry if not excess errors and some
                // cleanup will happen
                if (numRetries != MAX_SOCKET_RETRIES && table.cleanUp()) {
                    numRetries++;
                    continue;
                }
                // too many problems: give up and reset the stream
                table.removeConnection(key);
                // The connection is removed from the table before abortConnection, so no other
                // thread can pick up the aborted connection through the key.
                conn.abortConnection();
                throw new TRANSIENT(e.getMessage() + ":host=" + remoteHostName + ",port=" + remotePort,
                                    1229124354,
                                    CompletionStatus.COMPLETED_NO);
            }
            catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "connect:351",
                                              e);
                // any other exception is hard: stop immediately, don't retry
                table.removeConnection(key);
                conn.abortConnection();

                // CORBA system exceptions, including TRANSIENT from createSocket, pass through
                // unchanged to keep their minor code and completion status. Anything else is
                // wrapped as TRANSIENT with COMPLETED_NO.
                if (e instanceof SystemException) {
                    throw (SystemException) e;
                }
                else {
                    throw new TRANSIENT(e.getMessage() + ":host=" + remoteHostName + ",port=" + remotePort,
                                        1229124355,
                                        CompletionStatus.COMPLETED_NO);
                }
            }
        }
    }

    /**
     * Remove this connection from both its table and the ReaderPool, then close its streams and
     * socket.
     */
    public void removeConnection() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "removeConnection:384",
                                      "removing connection for " + socket);

        // The table entry is removed first so no new request selects this connection while it is
        // being closed.
        table.removeConnection(key);

        readerPool.removeConnection(conn, readerHandle);
        // The handle is cleared so a second removeConnection does not pass a stale handle to the
        // pool.
        readerHandle = null; // let go of it as soon as we use it

        try {
            inputStream.close();
            outputStream.close();
            // All three closes share one try. If closing the input stream throws, the output
            // stream and the socket are left unclosed.
            socket.close();
        } catch (Exception e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L,
                                          this,
                                          "removeConnection:410",
                                          e.toString());
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger
                            .exit(4100L, this, "removeConnection:418");
    }

    /**
     * Notification that this server-side connection is being (re)activated
     */
    protected void activateServer() {
        // redo setting the key in case we came from an idle state
        key = createKey(remoteHostName, remotePort);
        // The key must be recreated before adding to the table. An idle server connection may have
        // been removed under its old key.
        table.addConnection(key, conn);
        table.checkConnectionTable();
        // Registering with the reader pool comes last, after the connection is visible in the
        // table.
        readerHandle = readerPool.addConnection(conn);
    }

    private String theParameterString = null;

    public String getConnectionParameterString() {
        if (theParameterString == null) {
            // use the simple class name (last token of the package qualified name)
            String thisClassName = this.getClass().getName();
            StringTokenizer tok = new StringTokenizer(thisClassName, "." );
            String classNameToUse = "";
            while (tok.hasMoreTokens()) {
                // Ends with the last dot-separated token, which is the simple class name. A nested
                // class keeps its "$" part.
                classNameToUse = tok.nextToken();
            }
            theParameterString = classNameToUse + "[addr=" + getRemoteHost() + ",port="
                                 + getRemotePort() + ",local=" + getLocalPort() + "]";
        }
        return theParameterString;
    }

    /**
     * Debug description: the name of the class, its hash code, the socket and the connection key.
     */
    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) + " socket=" + socket
               + " key=" + key;
    }

    /**
     * Construct and return a key for the connection to be made upon connect()
     * 
     * @param hostName is the name of the host we are connecting to
     * @param port is the port we are connecting to on the host
     * @return ConnectionKey object that can be used for caching and comparing connections based on
     *         desire connection target
     */
    public abstract ConnectionKey createKey(String hostName, int port);

    /** return a functional Socket connection based on given host and port */
    public abstract Socket createSocket(String destHostName, int destPort) throws Exception;

    /**
     * connectionData is data to be held and sent for this connection - might be used by specific
     * transports
     */
    public abstract Object getConnectionData();

    /** get the ORBForTransport for this connection. */
    public ORBForTransports getORBForTransports() {
        return orbForTransports;
    }

    /**
     * Return connection socket
     */
    public Socket getSocket() {
        return socket;

    }

    /**
     * return remote port
     */
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * return the remote host address; computed once from the socket and cached.
     */
    public String getRemoteHost() {
        // Returns null until a socket exists, and it is not cached in that case, so a later call
        // after connect() fills it in.
        if (remoteHost == null && socket != null) {
            remoteHost = socket.getInetAddress().getHostAddress();
        }
        return remoteHost;
    }

    /**
     * Name of the host at the other end of this connection
     */
    public String getRemoteHostName() {
        return remoteHostName;
    }

    /**
     * return local port
     */
    public int getLocalPort() {
        // maintain a value once computed: optimize for multiple calls
        if (localPort < 0 && socket != null) {
            // The value -1 means not yet known. Once a socket exists, the first value read is
            // kept.
            localPort = socket.getLocalPort();
        }
        return localPort;
    }

    /**
     * return the local host address; computed once from the socket and cached.
     */
    public String getLocalHost() {
        if (localHost == null) {
            if (socket == null) {
                // The default is returned without caching, so the real address is picked up once a
                // socket is set.
                return DEFAULT_LOCAL_HOST;
            }
            localHost = socket.getLocalAddress().getHostAddress();

        }
        return localHost;
    }

    /**
     * return local host name
     */
    public String getLocalHostName() {
        if (localHostName == null) {
            if (socket == null) {
                return DEFAULT_LOCAL_HOST_NAME;
            }
            try {
                // fall back to "localHost" if the real value is unavailable
                localHostName = socket.getLocalAddress().getHostName();
            } catch (Throwable t) {
                // Any Throwable, including Errors, is swallowed here, because the name is used
                // only for reporting.
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
            if (localHostName == null) {
                // if system returns null here, use the default name
                localHostName = DEFAULT_LOCAL_HOST_NAME;
            }
        }
        return localHostName;
    }

    /** No-op by default. */
    public void preWrite(boolean flag) {}

    /** No-op by default. */
    public void preReply() {}
}
