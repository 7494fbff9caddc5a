package com.ibm.tspaces;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A client's handle on one space of a server: the client logs in, the space
 * is created if it does not exist, and each call sends one request and waits
 * for its answer. The requests go through a TSCmd, over the server's socket
 * transport (com.ibm.tspaces.server.TSIOHandler) unless setTSCmdImpl names
 * another; the answers, and the events of eventRegister, come back on the
 * connection's event thread, which calls the Callback of each event.
 */
public class TupleSpace {

    /** Flag of a request that is a transaction of its own */
    public static final int _STAND_ALONE_CMD = 0;
    /** Flag of the first request of a transaction that later requests go on */
    public static final int _FIRST_CMD = 1;
    /** Flag of a request that goes on the open transaction */
    static final int _IN_TRANS_CMD = 2;

    private static final String DEFAULT_USER = "anonymous";
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 8200;
    /**
     * Numbers the clientIDs of this JVM; it is only raised under the class lock, so two spaces
     * opened at once get different numbers.
     */
    private static int _connections = 0;
    private static String _userName = DEFAULT_USER;
    private static String _password = "";
    private static String _cmdImpl = "com.ibm.tspaces.TSCmdSocketImpl";
    private static boolean _applet = false;
    private static boolean _debug = false;
    /** The spaces open in this JVM, which cleanup closes */
    private static Vector _spaces = new Vector();

    private String _tsName;
    private String _clientID;
    private TSCmd _cmd;
    private int _seq = 0;
    private int _flag = _STAND_ALONE_CMD;
    /** The answer of each request that waits for one, by seq */
    private Hashtable _pending = new Hashtable();
    /** The event registrations (command, Callback, Boolean newThread), by seq */
    private Hashtable _events = new Hashtable();

    /** Opens the space on the server on localhost. */
    public TupleSpace(String name) throws TupleSpaceException {
        this(name, DEFAULT_HOST);
    }

    public TupleSpace(String name, String host) throws TupleSpaceException {
        this(name, host, DEFAULT_PORT);
    }

    /**
     * Connects to the server at host:port as the user set with setUserName (else the default
     * user) and opens the space, creating it if needed.
     */
    public TupleSpace(String name, String host, int port) throws TupleSpaceException {
        this(name, host, port, _userName, _password, null);
    }

    /** Opens the space, creating it with the given options (e.g. ResultOrderFIFO) if needed. */
    public TupleSpace(String name, String host, ConfigTuple config) throws TupleSpaceException {
        this(name, host, DEFAULT_PORT, _userName, _password, config);
    }

    /** Opens the space as the given user. */
    public TupleSpace(String name, String host, String user, String password) throws TupleSpaceException {
        this(name, host, DEFAULT_PORT, user, password, null);
    }

    private TupleSpace(String name, String host, int port, String user, String password, ConfigTuple config)
            throws TupleSpaceException {
        _tsName = name;
        try {
            // The class is loaded by name and needs a public no-argument constructor; any failure
            // to load or build it is reported as a TupleSpaceException.
            _cmd = (TSCmd) Class.forName(_cmdImpl).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new TupleSpaceException("Cannot load the command implementation " + _cmdImpl + ": " + e);
        }
        // The connection is given this space, so answers and events arrive through answer() and a
        // lost connection through connectionLost().
        _cmd.connect(host, port, user, password, this);
        synchronized (TupleSpace.class) {
            // For example "Client3@myhost" for the third space opened here; the number is unique
            // only within this JVM.
            _clientID = "Client" + (++_connections) + "@" + localHost();
        }
        _spaces.addElement(this);
        // _clientID must be set before this, the first request, because every request carries it;
        // without options a typed ConfigTuple field goes in their place.
        send("Galaxy", "TSCreate", new Tuple(name, (config == null) ? new Field(ConfigTuple.class) : config,
                                             new Field(Tuple.class)));
    }

    // an applet may not look up the host it runs on
    private static String localHost() {
        try {
            // Any failure of the lookup gives "unknown", so opening a space never fails on the
            // host name.
            return _applet ? "applet" : InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Tells the client that it runs as an applet, which may not look up its own host. */
    public static void appletEnvironment(boolean applet) {
        _applet = applet;
    }

    /** Prints each request and answer of the client while on. */
    public static void setDebug(boolean debug) {
        _debug = debug;
    }

    /** The user that the spaces opened later log in as. */
    public static void setUserName(String user) {
        _userName = user;
    }

    public static void setPassword(String password) {
        _password = password;
    }

    /** Names the TSCmd class that the spaces opened later reach their server through. */
    public static void setTSCmdImpl(String className) {
        _cmdImpl = className;
    }

    /** Closes the connections of all spaces of this JVM. */
    public static void cleanup() {
        // Works on a copy because closing a connection may call connectionLost(), which takes the
        // space out of _spaces during the loop; spaces opened meanwhile stay in _spaces.
        Vector spaces = (Vector) _spaces.clone();
        for (Enumeration e = spaces.elements(); e.hasMoreElements(); ) {
            TupleSpace ts = (TupleSpace) e.nextElement();
            ts._cmd.close();
            // With false the waiting requests fail with "Connection closed" but no callback is
            // called; the registrations are dropped all the same.
            ts.connectionLost("Connection closed", false);
        }
        _spaces.removeAll(spaces);
    }

    public TupleID write(Tuple tuple) throws TupleSpaceException {
        // The answer's first field holds the TupleID the server gave the tuple.
        return (TupleID) send(_tsName, "Write", tuple).getField(0).getValue();
    }

    /** Writes a tuple of one field. */
    public TupleID write(Serializable field1) throws TupleSpaceException {
        return write(new Tuple(field1));
    }

    public TupleID write(Serializable field1, Serializable field2) throws TupleSpaceException {
        return write(new Tuple(field1, field2));
    }

    /** @return a tuple that matches the template, or null if there is none */
    public Tuple read(Tuple template) throws TupleSpaceException {
        return (Tuple) send(_tsName, "Read", template);
    }

    /**
     * Removes and returns a tuple that matches the template or query (com.ibm.tspaces.query), or
     * null if there is none.
     */
    public Tuple take(SuperTuple template) throws TupleSpaceException {
        return (Tuple) send(_tsName, "Take", template);
    }

    /** Like take, but waits until a matching tuple is written. */
    public Tuple waitToTake(Tuple template) throws TupleSpaceException {
        return (Tuple) send(_tsName, "WaitToTake", template);
    }

    /** @return a tuple whose fields hold each tuple that matches the template */
    public Tuple scan(Tuple template) throws TupleSpaceException {
        return (Tuple) send(_tsName, "Scan", template);
    }

    /** @return the number of tuples that match the template */
    public int countN(Tuple template) throws TupleSpaceException {
        return ((Integer) send(_tsName, "Count", template).getField(0).getValue()).intValue();
    }

    /** @return the number of tuples deleted that matched the template */
    public int delete(Tuple template) throws TupleSpaceException {
        return ((Integer) send(_tsName, "Delete", template).getField(0).getValue()).intValue();
    }

    /** @return the number of tuples deleted */
    public int deleteAll() throws TupleSpaceException {
        return ((Integer) send(_tsName, "DeleteAll", new Tuple()).getField(0).getValue()).intValue();
    }

    public void deleteTupleById(TupleID id) throws TupleSpaceException {
        Tuple arg = new Tuple();
        arg.setTupleID(id);
        send(_tsName, "DeleteTupleById", arg);
    }

    /** Has the server checkpoint the space (an administrator's command). */
    public void checkpoint() throws TupleSpaceException {
        send(_tsName, "CheckPoint", new Tuple());
    }

    /** Removes the space from the server (an administrator's command). */
    public boolean destroy() throws TupleSpaceException {
        // True when the server's answer carries a value; a refusal comes as an exception instead.
        return send("Galaxy", "TSDestroy", new Tuple(_tsName)) != null;
    }

    /**
     * Creates an index of the tuples' fields of that name.
     * @param options null, or a ConfigTuple with Unique or NoIndex
     * @return (name, status) of the index
     */
    public Tuple indexCreate(String name, Class keyClass, ConfigTuple options, boolean rebuild)
            throws TupleSpaceException {
        Tuple arg = new Tuple(name, new Field(keyClass));
        // Without options a typed ConfigTuple field is sent, so the argument always has four
        // fields: name, key class, options, rebuild.
        arg.add((options == null) ? new Field(ConfigTuple.class) : new Field(ConfigTuple.class, options));
        arg.add(new Boolean(rebuild));
        return (Tuple) send(_tsName, "IndexCreate", arg);
    }

    /** @return (name, status) of the index */
    public Tuple indexStatus(String name) throws TupleSpaceException {
        return (Tuple) send(_tsName, "IndexStatus", new Tuple(name));
    }

    /** Like eventRegister(command, template, callback, false). */
    public int eventRegister(String command, Tuple template, Callback callback) throws TupleSpaceException {
        return eventRegister(command, template, callback, false);
    }

    /**
     * Registers for the tuples that match the template and are written ("Write") or removed
     * ("Delete") later: each is given to callback.call, on a thread of its own if newThread, else
     * on the event thread. When the connection dies, the callback gets the exception "Server
     * crashed".
     * @return the sequence number of the registration, which the callback is given and
     *         eventDeRegister takes
     */
    public int eventRegister(String command, Tuple template, Callback callback, boolean newThread)
            throws TupleSpaceException {
        // The registration goes into _events before the request is sent, so an event the server
        // sends under this seq before send returns finds its callback.
        int seq = nextSeq();
        _events.put(new Integer(seq), new Object[] {command, callback, new Boolean(newThread)});
        try {
            send(_tsName, "EventRegister", new Tuple(command, template, new Integer(seq)), seq);
        } catch (TupleSpaceException e) {
            // A refused registration leaves no entry, so nothing is delivered under a seq the
            // server never took.
            _events.remove(new Integer(seq));
            throw e;
        }
        return seq;
    }

    /** Ends the registration of that sequence number; 0 ends all of this client's. */
    public void eventDeRegister(int seq) throws TupleSpaceException {
        // The local entries go only once the server has accepted; if the request fails they stay.
        send(_tsName, "EventDeRegister", new Tuple(new Integer(seq)));
        if (seq == 0)
            _events.clear();
        else
            _events.remove(new Integer(seq));
    }

    /** Runs a command of the space's handlers, e.g. "GetCommandList" on the space Admin. */
    public SuperTuple command(String command, Tuple arg) throws TupleSpaceException {
        return send(_tsName, command, arg);
    }

    // a Transaction begins: the next request begins it on the server
    void beginTrans() {
        _flag = _FIRST_CMD;
    }

    // a Transaction ends with "CommitTrans" or "AbortTrans"
    void endTrans(String command) throws TupleSpaceException {
        try {
            send(_tsName, command, new Tuple());
        } finally {
            _flag = _STAND_ALONE_CMD;
        }
    }

    /**
     * Synchronized so concurrent callers get different seqs; the first is 1, so no registration
     * gets 0, which eventDeRegister reads as "all".
     */
    private synchronized int nextSeq() {
        return ++_seq;
    }

    private SuperTuple send(String tsName, String command, SuperTuple arg) throws TupleSpaceException {
        return send(tsName, command, arg, nextSeq());
    }

    // sends (seq, (tsName, command, arg), clientID, flag) and waits for the answer's value
    private SuperTuple send(String tsName, String command, SuperTuple arg, int seq)
            throws TupleSpaceException {
        Tuple cmd = new Tuple(tsName, command);
        cmd.add(new Field(SuperTuple.class, arg));
        Object[] answer = new Object[2];
        // Entered before the request goes out, so an answer that arrives before this thread starts
        // waiting still finds its slot.
        _pending.put(new Integer(seq), answer);
        int flag;
        // The flag is read and switched under the lock, so exactly one request of a transaction
        // carries _FIRST_CMD and the later ones _IN_TRANS_CMD.
        synchronized (this) {
            flag = _flag;
            if (_flag == _FIRST_CMD)
                _flag = _IN_TRANS_CMD;
        }
        if (_debug)
            Debug.out(0, "TupleSpace request " + seq + ": " + cmd + " flag " + flag);
        try {
            _cmd.send(new Tuple(new Integer(seq), cmd, _clientID, new Integer(flag)));
            synchronized (answer) {
                // answer() sets the status last, so a non-null status means the value is already
                // there; the loop also covers an answer that came before wait and spurious
                // wakeups.
                while (answer[0] == null)
                    answer.wait();
            }
        } catch (InterruptedException e) {
            throw new TupleSpaceException("Interrupted while waiting for " + command);
        } finally {
            // Removed in every case, so an answer that comes after an interrupt finds no slot and
            // is dropped.
            _pending.remove(new Integer(seq));
        }
        SuperTuple value = (SuperTuple) answer[1];
        // An "Exception" answer carries the server's exception in its first field and is thrown
        // here; any other status returns the value.
        if (answer[0].equals("Exception"))
            throw (TupleSpaceException) value.getField(0).getValue();
        return value;
    }

    /**
     * Takes an answer of the server: the value of a request, or an event (a tuple, under the seq
     * of its registration).
     */
    void answer(String status, int seq, SuperTuple value) {
        if (_debug)
            Debug.out(0, "TupleSpace answer " + seq + ": " + status + " " + value);
        // An OK answer with a value under a registered seq is an event and goes to the callback,
        // so a request waiting on that seq only gets answers that are not OK or carry no value.
        Object[] event = (Object[]) _events.get(new Integer(seq));
        if (event != null && value != null && status.equals("OK")) {
            callback(event, seq, value, false);
            return;
        }
        Object[] answer = (Object[]) _pending.get(new Integer(seq));
        // An answer for a seq nobody waits on any more is dropped.
        if (answer != null) {
            synchronized (answer) {
                answer[1] = value;
                answer[0] = status;
                answer.notifyAll();
            }
        }
    }

    /** The connection died: the waiting requests fail, the callbacks get "Server crashed". */
    void connectionLost() {
        // Taken out of _spaces first so that cleanup does not close this space again.
        _spaces.removeElement(this);
        connectionLost("Server crashed", true);
    }

    private void connectionLost(String message, boolean tellCallbacks) {
        // Hashtable's key Enumeration is not fail-fast, so waiters removing their own entries
        // meanwhile do not break the loop.
        for (Enumeration e = _pending.keys(); e.hasMoreElements(); ) {
            Integer seq = (Integer) e.nextElement();
            try {
                answer("Exception", seq.intValue(), new Tuple(new TupleSpaceCommunicationException(message)));
            } catch (TupleSpaceException tse) {
            }
        }
        // Cleared before the callbacks run so a later answer under an old seq is no longer taken
        // as an event; each callback gets the exception tuple with isException true.
        Hashtable events = (Hashtable) _events.clone();
        _events.clear();
        for (Enumeration e = events.keys(); tellCallbacks && e.hasMoreElements(); ) {
            Integer seq = (Integer) e.nextElement();
            try {
                callback((Object[]) events.get(seq), seq.intValue(),
                         new Tuple(new TupleSpaceCommunicationException(message)), true);
            } catch (TupleSpaceException tse) {
            }
        }
    }

    // calls the callback of a registration; one that answers true wants no more events
    private void callback(final Object[] event, final int seq, final SuperTuple tuple, final boolean isException) {
        Runnable call = new Runnable() {
            public void run() {
                try {
                    // A true answer removes the registration here, so later events under that seq
                    // find no callback and, with no request waiting on it, are dropped.
                    if (((Callback) event[1]).call((String) event[0], _tsName, seq, tuple, isException))
                        _events.remove(new Integer(seq));
                } catch (RuntimeException e) {
                    Debug.out(0, "TupleSpace callback " + seq + " failed", e);
                }
            }
        };
        // Without newThread the callback runs on the event thread, which then delivers nothing
        // else until it returns, so a callback there that sends a request and waits for its answer
        // blocks its own answer.
        if (((Boolean) event[2]).booleanValue())
            new Thread(call, "TupleSpace callback " + seq).start();
        else
            call.run();
    }

    public String toString() {
        return "TupleSpace(" + _tsName + ")";
    }
}
