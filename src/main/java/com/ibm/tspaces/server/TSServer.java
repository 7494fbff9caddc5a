package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.ac.TsAclDBase;
import com.ibm.tspaces.server.handler.TSHGalaxy;
import com.ibm.tspaces.server.http.DefaultURIReqProcessorFactory;
import com.ibm.tspaces.server.http.HTTPServer;
import com.ibm.tspaces.server.http.URIReqProcessor;
import com.ibm.tspaces.server.http.URIReqProcessorFactory;
import com.ibm.tspaces.server.util.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

/**
 * The tuple-space server.  It creates the Galaxy space, which lists every
 * space, and the Admin space, which holds the access control database, and
 * serves clients on a socket (TSIOHandler) and, when the settings give an
 * RMI port, through RMI (TSRMIHandler).  When the settings give an HTTP
 * port, an HTTPServer serves the files of HTTPServer/ClassesDirectory
 * (AppletHTTPReqProcessor).
 * <pre>
 * java com.ibm.tspaces.server.TSServer [-p port] [-d dataDirectory] [-c checkpointMinutes] [-x xmlLog] [-r]
 * </pre>
 * The settings are read from tspaces.cfg in the data directory, or else the
 * ones shipped with the server.  The spaces are checkpointed into the data
 * directory (Galaxy and Admin always, the others when created with the
 * option Persistence); -r restarts from there instead of starting fresh.
 */
public class TSServer implements Runnable
{
    public static boolean _DEBUG = false;

    public static final int DEFAULT_PORT = 8200;
    public static final String DEFAULT_DATA = "tsdata";
    private static final String VERSION = "2.1.2";

    /**
     * Set by each constructor, so the static getters answer for the last TSServer made in this
     * JVM.
     */
    private static TSServer _ref = null;
    private static Configuration _config = null;
    private static TransactionManager _transMgr = null;
    private static AuthChecker _authChecker = null;
    /**
     * _shuttingDown is set as soon as a shutdown begins; _shutdown is set only after closeDown has
     * finished.
     */
    private static boolean _shuttingDown = false;
    private static boolean _shutdown = false;

    private int _port;
    private String _dataRoot;
    private boolean _freshStart;
    private double _checkpointMinutes;
    private String _xmlLog;

    private TS _galaxy = null;
    private TS _admin = null;
    private TsAclDBase _aclDBase = null;
    private int _updateCount = 0;
    private ServerSocket _serverSocket = null;
    private ThreadGroup _dispatchGroup = new ThreadGroup("TSDispatch");
    private Registry _registry = null;
    private TSRMIHandler _rmiHandler = null;
    private CheckpointManager _checkpointManager = null;
    private ClientManager _clientManager = null;
    private HTTPServer _httpServer = null;

    public TSServer(int port, String dataRoot, boolean freshStart, double checkpointMinutes, String xmlLog)
        throws IOException, TupleSpaceException
    {
        _port = port;
        // A null data directory falls back to "tsdata" in the working directory.
        _dataRoot = (dataRoot == null) ? DEFAULT_DATA : dataRoot;
        _freshStart = freshStart;
        _checkpointMinutes = checkpointMinutes;
        _xmlLog = xmlLog;

        File data = new File(_dataRoot);
        // An existing directory is used as it is. Otherwise it is created with its parents, and a
        // failure ends construction.
        if (!data.isDirectory() && !data.mkdirs())
            throw new IOException("Cannot create data directory " + data);
        File cfg = new File(data, "tspaces.cfg");
        // Without tspaces.cfg in the data directory, the settings shipped with the server are
        // used.
        _config = cfg.exists() ? new Configuration(cfg.getPath()) : new Configuration();
        _transMgr = new TransactionManager();
        _authChecker = new AuthChecker();
        // Reset here so that a server made after one that was shut down accepts connections again.
        _shuttingDown = false;
        _shutdown = false;
        _ref = this;
    }

    public static void main(String[] args)
    {
        int port = DEFAULT_PORT;
        String dataRoot = DEFAULT_DATA;
        boolean freshStart = true;
        double checkpointMinutes = -1.0;
        String xmlLog = null;
        try
        {
            for (int i = 0; i < args.length; i++)
            {
                // A flag given last without its value makes args[++i] throw, and a bad number
                // fails to parse. Both are caught below and print the usage.
                if (args[i].equals("-p"))
                    port = Integer.parseInt(args[++i]);
                else if (args[i].equals("-d"))
                    dataRoot = args[++i];
                else if (args[i].equals("-c"))
                    checkpointMinutes = Double.parseDouble(args[++i]);
                else if (args[i].equals("-x"))
                    xmlLog = args[++i];
                else if (args[i].equals("-r"))
                    freshStart = false;
                else
                    throw new IllegalArgumentException(args[i]);
            }
        }
        catch (RuntimeException e)
        {
            System.err.println("Usage: TSServer [-p port] [-d dataDirectory] [-c checkpointMinutes] [-x xmlLog] [-r]");
            System.exit(1);
        }
        try
        {
            new TSServer(port, dataRoot, freshStart, checkpointMinutes, xmlLog).run();
        }
        catch (Exception e)
        {
            Debug.out(0, "TSServer: ", e);
            System.exit(1);
        }
    }

    /**
     * Starts the server and serves clients until it is shut down.
     */
    public void run()
    {
        try
        {
            startup();
        }
        catch (Exception e)
        {
            Debug.out(0, "TSServer: startup failed", e);
            closeDown();
            return;
        }
        // startup succeeded here, so _serverSocket is set.
        log("TSServer " + VERSION + " ready on port " + _serverSocket.getLocalPort());
        int connectNumber = 0;
        // closeDown closes the socket. accept then throws, and the loop ends on the flag without
        // reporting that exception.
        while (!_shuttingDown)
        {
            try
            {
                Socket socket = _serverSocket.accept();
                // Connections are numbered from 1 in the order they are accepted.
                new TSIOHandler(socket, ++connectNumber, _galaxy, _dispatchGroup).start();
            }
            catch (IOException ioe)
            {
                if (!_shuttingDown)
                    Debug.out(0, "TSServer: accept failed", ioe);
            }
        }
    }

    // the access control database, Galaxy and Admin, then the transports
    private void startup()
        throws Exception
    {
        // A new database is installed first; a restart may replace it below with the one stored in
        // Admin.
        _aclDBase = new TsAclDBase();
        _aclDBase.initDBase();
        AclFactory.setAclDBase(_aclDBase);

        CheckpointManager.setUpDirectories(_dataRoot);
        _checkpointManager = new CheckpointManager(null, _freshStart, _checkpointMinutes, this);
        // Null means nothing was restored, so Galaxy and Admin are made new.
        _galaxy = _checkpointManager.rollback(this);
        if (_galaxy == null)
        {
            ConfigTuple config = new ConfigTuple();
            Checkpointer checkpointer = new Checkpointer("Galaxy");
            _galaxy = new TS(this, "Galaxy", TSDB.makeTSDB("Galaxy", checkpointer, config), config, null);
            // Logging starts before Galaxy lists itself, so that write is in its log.
            checkpointer.startLogging();
            _galaxy.command("Write", TSHGalaxy.makeGalaxyTuple("Galaxy", "MMDB", 0, _galaxy),
                            null, null, TS.SUPERUSER);
            _admin = TS.makeTS(this, "Admin", config, null, null, null);
        }
        else
        {
            _admin = TS.getTS(_galaxy, "Admin", null);
            // Without a stored database, the one just initialised stays in use.
            TsAclDBase restored = TsAclDBase.readAclDBaseTuple(_admin);
            if (restored != null)
            {
                _aclDBase = restored;
                AclFactory.setAclDBase(restored);
            }
        }
        // Written back in both cases, so Admin always holds the database the server uses.
        TsAclDBase.writeAclDBaseTuple(_admin, _aclDBase);
        // lists the connected clients in TS_Clients when Server/ClientStatus is true
        _clientManager = new ClientManager(this);
        // The checkpoint thread starts only once Galaxy exists.
        _checkpointManager.setGalaxy(_galaxy);
        _checkpointManager.start();

        _serverSocket = new ServerSocket(_port, 50);

        // A missing or zero RMIPort leaves RMI off.
        int rmiPort = _config.getIntValue("Server", "RMIPort", 0);
        if (rmiPort > 0)
        {
            _registry = LocateRegistry.createRegistry(rmiPort);
            _rmiHandler = new TSRMIHandler(_galaxy);
            // rebind replaces any object already bound under this name.
            _registry.rebind("TSRMIServer", _rmiHandler);
        }

        int httpPort = _config.getIntValue("HTTPServer", "Port", 0);
        if (httpPort > 0)
        {
            // each uri that begins with "/" names a file of the classes directory
            final URIReqProcessor files = new AppletHTTPReqProcessor(this);
            final URIReqProcessorFactory others = new DefaultURIReqProcessorFactory();
            // HTTPServer writes its messages through Debug, not to a Logger
            _httpServer = new HTTPServer(httpPort, null, new URIReqProcessorFactory()
            {
                public URIReqProcessor getURIReqProcessor(String uri)
                {
                    return uri.startsWith("/") ? files : others.getURIReqProcessor(uri);
                }
            });
            _httpServer.start();
        }
    }

    /**
     * Shuts the server down: it takes no more transactions, gives the running
     * requests up to the given seconds to end, then closes its transports.
     */
    public void shutdown(int seconds)
    {
        _shuttingDown = true;
        if (_rmiHandler != null)
            _rmiHandler.shutdown();
        // The multiplication is done in long so a large second count cannot overflow int; for
        // example, 3 seconds gives now + 3000 ms.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        // not in the dispatch group, whose requests it waits for
        Thread t = new Thread(_dispatchGroup.getParent(), "TSServerShutdown")
        {
            public void run()
            {
                // Polls every 100 ms and stops early once no dispatch thread is left.
                while (_dispatchGroup.activeCount() > 0 && System.currentTimeMillis() < end)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
                // Runs even if requests are still active when the time is up; closeDown interrupts
                // them.
                closeDown();
            }
        };
        // made from a connection's thread, which is a daemon: the JVM must wait for this one
        t.setDaemon(false);
        t.start();
    }

    private void closeDown()
    {
        // Set again because run() calls this on a startup failure, without going through shutdown.
        _shuttingDown = true;
        try
        {
            if (_serverSocket != null)
                _serverSocket.close();
            if (_httpServer != null && _httpServer.isRunning())
                _httpServer.shutDown();
            if (_rmiHandler != null)
                UnicastRemoteObject.unexportObject(_rmiHandler, true);
            if (_registry != null)
                UnicastRemoteObject.unexportObject(_registry, true);
        }
        catch (IOException ioe)
        {
            // An IOException skips the closes after it in this block; the interrupt and the last
            // checkpoint still run.
            Debug.out(ioe);
        }
        // Wakes requests blocked in the dispatch threads, such as a blocking find, which then
        // ends.
        _dispatchGroup.interrupt();
        // it checkpoints the spaces once more and ends
        if (_checkpointManager != null)
        {
            _checkpointManager.shutdown();
            try
            {
                // Waits for the final checkpoint before "stopped" is logged and _shutdown is set.
                _checkpointManager.join();
            }
            catch (InterruptedException ie)
            {
            }
        }
        log("TSServer stopped");
        _shutdown = true;
    }

    public static boolean isShutdown()
    {
        return _shutdown;
    }

    static boolean isShuttingDown()
    {
        return _shuttingDown;
    }

    public static TSServer getRef()
    {
        return _ref;
    }

    public static Configuration getConfiguration()
    {
        return _config;
    }

    public static TransactionManager getTransMgr()
    {
        return _transMgr;
    }

    public static AuthChecker getAuthChecker()
    {
        return _authChecker;
    }

    public static String getVersion()
    {
        return VERSION;
    }

    ClientManager getClientManager()
    {
        return _clientManager;
    }

    public TsAclDBase getAclDBase()
    {
        return _aclDBase;
    }

    public TS galaxy()
    {
        return _galaxy;
    }

    public TS admin()
    {
        return _admin;
    }

    /**
     * Counts an update of the access control database made in the Admin
     * space, and takes the updated database in.
     */
    public synchronized void incrementUpdateCount()
    {
        _updateCount++;
        // Without a database tuple in Admin, the current one is kept.
        TsAclDBase aclDB = TsAclDBase.readAclDBaseTuple(_admin);
        if (aclDB != null)
        {
            _aclDBase = aclDB;
            AclFactory.setAclDBase(aclDB);
        }
    }

    /**
     * Writes a message to the console and, when the server was given one,
     * to its XML log.
     */
    public synchronized void log(String msg)
    {
        Debug.out(0, msg);
        if (_xmlLog == null)
            return;
        try
        {
            // Opened in append mode, and opened and closed for each message.
            FileWriter w = new FileWriter(_xmlLog, true);
            // "&" is replaced first; otherwise the "&" of "&lt;" would become "&amp;lt;".
            w.write("<log time=\"" + new Date() + "\">" + msg.replace("&", "&amp;").replace("<", "&lt;") + "</log>\n");
            w.close();
        }
        catch (IOException ioe)
        {
            Debug.out(ioe);
        }
    }
}
