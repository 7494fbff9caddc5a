/*
 * Integration tests that start one TSServer in a background thread on a free loopback port, with a
 * temporary data directory and a config copied from the classpath with its RMI port and client
 * status rewritten. Most tests talk to it through Conn, which logs in and then exchanges
 * sequence-numbered command tuples over object streams. Each test that needs a space creates its
 * own name through Galaxy TSCreate, so tests share the server but not tuples. A few tests use
 * AuthChecker in-process without the server. shutdown runs after all tests and needs the server
 * still running.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.ac.TsAclEntry;
import com.ibm.tspaces.ac.TsPermission;
import com.ibm.tspaces.ac.TsPrincipal;
import com.ibm.tspaces.ac.acl.Permission;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A live server on 127.0.0.1, spoken to as the client does: transport tuples over the socket. */
class TSServerTest {

    /**
     * port serves socket clients and rmiPort is written into the config; both are static because
     * Conn, client() and the RMI test read them.
     */
    static int port, rmiPort;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        // Both ports are chosen before the config is written, because the RMI port must be in the
        // file the server reads from the data directory.
        port = freePort();
        rmiPort = freePort();
        data = Files.createTempDirectory("tsserver");
        // The replace calls only change the text if the resource holds exactly "RMIPort = 0" and
        // "ClientStatus = false"; otherwise the config is copied unchanged.
        String cfg = new String(TSServer.class.getResourceAsStream("/com/ibm/tspaces/server/tspaces.cfg").readAllBytes(), "UTF-8");
        Files.writeString(data.resolve("tspaces.cfg"), cfg.replace("RMIPort = 0", "RMIPort = " + rmiPort).replace("ClientStatus = false", "ClientStatus = true"));
        TSServer server = new TSServer(port, data.toString(), true, -1.0, null);
        // The server runs on its own named thread so start can go on to poll for it and return.
        new Thread(server, "TSServer").start();
        // Polls at most 100 times at 50 ms, about 5 seconds; the first successful connect returns,
        // and try-with-resources closes the probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        // Reached only when all 100 connection attempts failed.
        fail("server did not start");
    }

    /** The job: the server stops on the Shutdown command of an administrator. */
    @AfterAll
    static void shutdown() throws Exception {
        // The refused anonymous request comes first, while the server is still up; after the
        // admin's Shutdown there would be no server left to refuse it.
        assertThrows(TupleSpaceException.class, () -> new Conn("anonymous", "").call("Galaxy", "Shutdown", new Tuple()));
        assertEquals("OK", new Conn("sysadmin", "admin").call("Galaxy", "Shutdown", new Tuple()).getField(0).getValue());
        // Polls isShutdown for up to about 5 seconds, since the stop may finish after the OK
        // answer is received.
        for (int i = 0; i < 100 && !TSServer.isShutdown(); i++)
            Thread.sleep(50);
        assertTrue(TSServer.isShutdown());
        // A connect attempt after shutdown must throw IOException, showing the listening socket is
        // closed.
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void loginNeedsTheUsersPassword() throws Exception {
        assertEquals("Running", new Conn("sysadmin", "admin").call("Galaxy", "Status", new Tuple()).getField(0).getValue());
        // One wrong password for a known user and one unknown user; each time Conn's constructor
        // throws because value() sees an "Exception" answer to the login, and the message must
        // name the user.
        for (String[] bad : new String[][] {{"sysadmin", "wrong"}, {"nobody", ""}}) {
            TupleSpaceException e = assertThrows(TupleSpaceException.class, () -> new Conn(bad[0], bad[1]));
            assertTrue(e.getMessage().contains(bad[0]), e.getMessage());
        }
    }

    /** The key a client logs in with is not what the users table holds. */
    @Test
    void aStoredPasswordIsNoKeyToLogInWith() throws Exception {
        // No server is involved; AuthChecker is used directly in this JVM.
        AuthChecker auth = new AuthChecker();
        auth.storePassword("u", "pw");
        assertTrue(auth.authenticate("u", auth.getKeyFromPassword("pw")));
        // The key authenticates, yet no stored value equals it, so what the table holds cannot be
        // replayed as a login key.
        assertFalse(auth.getUsers().containsValue(auth.getKeyFromPassword("pw")));
    }

    /** Users of the same password get stored values of their own. */
    @Test
    void aPasswordIsStoredWithASaltOfItsOwn() throws Exception {
        AuthChecker auth = new AuthChecker();
        auth.storePassword("a", "same");
        auth.storePassword("b", "same");
        // Arrays.equals compares the byte contents; equal passwords giving different bytes shows
        // that each stored value carries its own salt.
        assertFalse(Arrays.equals((byte[]) auth.getUsers().get("a"), (byte[]) auth.getUsers().get("b")));
        assertTrue(auth.verifyUser("a", "same") && auth.verifyUser("b", "same"));
    }

    /** A client that has opened its stream but not yet sent its login keeps no other from logging in. */
    @Test
    void aSlowLoginKeepsNoOtherWaiting() throws Exception {
        try (Socket slow = new Socket("127.0.0.1", port)) {
            // Constructing the ObjectOutputStream writes only the stream header, and flush sends
            // it; the client then stays silent, never sending its login.
            new ObjectOutputStream(slow.getOutputStream()).flush();
            Thread.sleep(200);
            // assertTimeoutPreemptively runs the login on another thread and fails after 10
            // seconds, so a server that waited on the stalled client would fail the test instead
            // of hanging it.
            assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> new Conn("anonymous", ""));
        }
    }

    /** Until the login is checked the server makes no object but the user name and the password or its key. */
    @Test
    void theLoginMakesNoOtherObject() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject("sysadmin");
            // A Made object goes where the password or key belongs; the server must reject it
            // without deserializing it.
            out.writeObject(new Made());
            out.flush();
            s.setSoTimeout(10000);
            // readAllBytes returns once the server closes the connection; the 10-second timeout
            // makes it throw instead of blocking forever.
            s.getInputStream().readAllBytes();
        }
        // The static flag is visible here only because the server runs in this same JVM.
        assertFalse(Made.made);
    }

    /**
     * Java serialization calls the private readObject hook whenever an instance is deserialized,
     * so made records whether that ever happened.
     */
    static class Made implements java.io.Serializable {
        /**
         * volatile because the server thread would write it and the test thread reads it.
         */
        static volatile boolean made;

        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            made = true;
        }
    }

    @Test
    void writeReadTakeAndScan() throws Exception {
        Conn c = space("rw");
        // Write answers with the new TupleID in field 0.
        TupleID id = (TupleID) c.call("rw", "Write", new Tuple("a", 1)).getField(0).getValue();
        c.call("rw", "MultiWrite", new Tuple(new Tuple("a", 2), new Tuple("b", 3)));
        // Fields given only a class act as wildcards, matching any String followed by any Integer.
        Tuple any = new Tuple(new Field(String.class), new Field(Integer.class));
        // Three tuples now match: ("a",1), ("a",2) and ("b",3).
        assertEquals(3, c.call("rw", "Count", any).getField(0).getValue());
        assertEquals(3, c.call("rw", "Scan", any).numberOfFields());
        assertEquals(id, c.call("rw", "Read", new Tuple("a", 1)).getTupleID());
        assertNull(c.call("rw", "Read", new Tuple("c", new Field(Integer.class))));
        assertNotNull(c.call("rw", "Take", new Tuple("a", 1)));
        // The first Take removed ("a",1), so the second finds nothing and answers null.
        assertNull(c.call("rw", "Take", new Tuple("a", 1)));
        // Only ("a",2) is left to match, so ConsumingScan answers one field and removes that
        // tuple.
        assertEquals(1, c.call("rw", "ConsumingScan", new Tuple("a", new Field(Integer.class))).numberOfFields());
        // Update takes an (old, new) pair, replacing ("b",3) with ("b",4).
        c.call("rw", "Update", new Tuple(new Tuple("b", 3), new Tuple("b", 4)));
        assertNotNull(c.call("rw", "Read", new Tuple("b", 4)));
        c.call("rw", "Write", new Tuple("b", 5));
        // Delete removes the one ("b",5) and answers the count 1; DeleteAll then removes the last
        // tuple ("b",4), so Count ends at 0.
        assertEquals(1, c.call("rw", "Delete", new Tuple("b", 5)).getField(0).getValue());
        assertEquals(1, c.call("rw", "DeleteAll", new Tuple()).getField(0).getValue());
        assertEquals(0, c.call("rw", "Count", any).getField(0).getValue());
    }

    @Test
    void byIdCommands() throws Exception {
        Conn c = space("ids");
        TupleID id = (TupleID) c.call("ids", "Write", new Tuple("x", 1)).getField(0).getValue();
        // An empty tuple that carries only the ID is the argument for every by-ID command.
        Tuple byId = new Tuple();
        byId.setTupleID(id);
        assertEquals("x", c.call("ids", "ReadTupleById", byId).getField(0).getValue());
        assertEquals("x", c.call("ids", "TakeTupleById", byId).getField(0).getValue());
        assertNull(c.call("ids", "ReadTupleById", byId));
        // byId is mutated and sent again; this works only because Conn.send resets the stream
        // after each write.
        byId.setTupleID((TupleID) c.call("ids", "Write", new Tuple("y", 2)).getField(0).getValue());
        // DeleteTupleById answers null rather than a count, yet the following Read shows the tuple
        // is gone.
        assertNull(c.call("ids", "DeleteTupleById", byId));
        assertNull(c.call("ids", "Read", new Tuple("y", 2)));
    }

    @Test
    void waitingCommandsEndOnAWrite() throws Exception {
        Conn c = space("wait");
        Conn waiter = new Conn("anonymous", "");
        // Both requests are sent on the waiter's connection without reading an answer, so both are
        // pending at once.
        int read = waiter.send("wait", "WaitToRead", new Tuple("w", new Field(Integer.class)), TupleSpace._STAND_ALONE_CMD);
        int take = waiter.send("wait", "WaitToTake", new Tuple("w", new Field(Integer.class)), TupleSpace._STAND_ALONE_CMD);
        // The pause gives the server time to register both waits before the write arrives.
        Thread.sleep(200);
        c.call("wait", "Write", new Tuple("w", 7));
        // The two answers may come in either order, so each is matched by field 1 to one of the
        // two sequence numbers; field 2 holds the tuple, whose field 1 is 7.
        for (int i = 0; i < 2; i++) {
            Tuple answer = waiter.receive();
            assertTrue(Arrays.asList(read, take).contains(answer.getField(1).getValue()));
            assertEquals(7, ((SuperTuple) answer.getField(2).getValue()).getField(1).getValue());
        }
        // Count 0 shows that WaitToTake removed the single written tuple, while WaitToRead left it
        // in place.
        assertEquals(0, c.call("wait", "Count", new Tuple("w", new Field(Integer.class))).getField(0).getValue());
    }

    /** A handler sent as an ordinary jar (its manifest, then its class) answers the command it is added for; one that declines its command answers nothing. */
    @Test
    void aHandlerAddedFromAJarAnswersItsCommand() throws Exception {
        space("hand");
        Conn admin = new Conn("sysadmin", "admin");
        // getName gives the binary name, so the nested class's entry path is its package path with
        // '/', a '$' before Echo, and ".class".
        String entry = Echo.class.getName().replace('.', '/') + ".class";
        java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
        java.util.jar.Manifest manifest = new java.util.jar.Manifest();
        manifest.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
        // JarOutputStream writes the manifest as the first entry, then both class files, so one
        // jar's bytes serve both ADDHANDLER calls.
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(jar, manifest)) {
            out.putNextEntry(new java.util.jar.JarEntry(entry));
            out.write(Echo.class.getResourceAsStream("/" + entry).readAllBytes());
            String declines = Declines.class.getName().replace('.', '/') + ".class";
            out.putNextEntry(new java.util.jar.JarEntry(declines));
            out.write(Declines.class.getResourceAsStream("/" + declines).readAllBytes());
        }
        // The ADDHANDLER argument is the command name, the handler's class name and the jar bytes.
        admin.call("hand", "ADDHANDLER", new Tuple("Echo", Echo.class.getName(), jar.toByteArray()));
        assertEquals("hi", admin.call("hand", "Echo", new Tuple("hi")).getField(0).getValue());
        admin.call("hand", "ADDHANDLER", new Tuple("Declined", Declines.class.getName(), jar.toByteArray()));
        // Declines answers false from handles, so its command gets an exception instead of an
        // echo.
        assertThrows(TupleSpaceException.class, () -> admin.call("hand", "Declined", new Tuple("hi")));
    }

    /**
     * Declines extends Echo, which is why Echo's class file is also in the jar sent for it.
     */
    public static class Declines extends Echo {
        public boolean handles(String commandString, SuperTuple argTuple) {
            return false;
        }
    }

    /**
     * Returns the argument unchanged, so the answer's field 0 is whatever the client sent.
     */
    public static class Echo extends com.ibm.tspaces.server.handler.TSHandler {
        public SuperTuple command(TS ts, String command, SuperTuple argTuple, String clientID_,
                                  com.ibm.tspaces.TSResponse communicator_, String user_) {
            return argTuple;
        }
    }

    @Test
    void galaxyCommandsAndTheirRights() throws Exception {
        Conn user = new Conn("anonymous", "");
        Conn admin = new Conn("sysadmin", "admin");
        // Anonymous users may ask whether a space exists, both before and after it is created.
        assertEquals(false, user.call("Galaxy", "TupleSpaceExists", new Tuple("gone")).getField(0).getValue());
        space("gone");
        assertEquals(true, user.call("Galaxy", "TupleSpaceExists", new Tuple("gone")).getField(0).getValue());
        assertThrows(TupleSpaceException.class, () -> user.call("Galaxy", "TSDestroy", new Tuple("gone")));
        // Only the admin's TSDestroy succeeds, answering the destroyed space's name.
        assertEquals("gone", admin.call("Galaxy", "TSDestroy", new Tuple("gone")).getField(0).getValue());
        assertEquals(false, user.call("Galaxy", "TupleSpaceExists", new Tuple("gone")).getField(0).getValue());
        // Destroying an already destroyed space, or either of the system spaces Galaxy and Admin,
        // throws even for the admin.
        for (String name : new String[] {"gone", "Galaxy", "Admin"})
            assertThrows(TupleSpaceException.class, () -> admin.call("Galaxy", "TSDestroy", new Tuple(name)));
        assertThrows(TupleSpaceException.class, () -> user.call("Galaxy", "NoSuchCommand", new Tuple()));
    }

    @Test
    void adminCommandsAreForAdministrators() throws Exception {
        space("cmds");
        Conn admin = new Conn("sysadmin", "admin");
        // GetCommandList answers a String[] in field 0 naming the commands of the space passed as
        // its argument.
        List<String> cmds = Arrays.asList((String[]) admin.call("Admin", "GetCommandList", new Tuple("cmds")).getField(0).getValue());
        assertTrue(cmds.containsAll(Arrays.asList("Write", "Read", "EventRegister")), cmds.toString());
        assertEquals(0, admin.call("Admin", "SetUpdateFlag", new Tuple()).numberOfFields());
        Conn user = new Conn("anonymous", "");
        assertThrows(TupleSpaceException.class, () -> user.call("Admin", "GetCommandList", new Tuple("cmds")));
        // Even a plain Read on the Admin space is refused for an anonymous user.
        assertThrows(TupleSpaceException.class, () -> user.call("Admin", "Read", new Tuple(new Field(String.class), new Field(Object.class))));
    }

    @Test
    void aSpaceCreatedWithEntriesGrantsOnlyThose() throws Exception {
        Conn admin = new Conn("sysadmin", "admin");
        // The group "Users" gets Read only; sysadmin gets Write as a negative entry, taking that
        // right away.
        TsAclEntry readOnly = new TsAclEntry(new TsPrincipal("Users"), new Permission[] {new TsPermission("Read")});
        TsAclEntry noWrite = new TsAclEntry(new TsPrincipal("sysadmin"), new Permission[] {new TsPermission("Write")});
        noWrite.setNegativePermissions();
        // The third field passes the ACL entries as a tuple, where space() passes an empty
        // Field(Tuple.class).
        admin.call("Galaxy", "TSCreate", new Tuple("ro", new Field(com.ibm.tspaces.ConfigTuple.class), new Tuple(readOnly, noWrite)));
        Conn user = new Conn("anonymous", "");
        // Read is allowed and finds nothing, so it answers null; Write is refused with a message
        // naming the user.
        assertNull(user.call("ro", "Read", new Tuple(new Field(String.class))));
        TupleSpaceException e = assertThrows(TupleSpaceException.class, () -> user.call("ro", "Write", new Tuple("x")));
        assertTrue(e.getMessage().contains("anonymous"), e.getMessage());
        // the admin group's rights stay; the negative entry of the user takes Write away
        assertThrows(TupleSpaceException.class, () -> admin.call("ro", "Write", new Tuple("x")));
    }

    @Test
    void theLocalCommandPathReachesTheServerOfThisJVM() throws Exception {
        // The command implementation is static state; the finally block restores the socket
        // implementation so later tests use the socket path again.
        TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdLocalImpl");
        try {
            // host and port are not used
            TupleSpace ts = new TupleSpace("local", "nowhere", 1);
            java.util.Vector<SuperTuple> heard = new java.util.Vector<>();
            ts.eventRegister("Write", new Tuple(), (event, tsName, seq, tuple, isException) -> {
                heard.add(tuple);
                return false;
            });
            TupleID id = ts.write(new Tuple("l", 1));
            // heard is read right after write returns, so the test expects the event to be
            // delivered by then.
            assertEquals(id, heard.get(0).getTupleID());
            assertEquals(id, ts.take(new Tuple("l", new Field(Integer.class))).getTupleID());
            // A wrong password is refused on the local path just as it is over the socket.
            assertThrows(TupleSpaceException.class, () -> new TupleSpace("local", "nowhere", "sysadmin", "wrong"));
        } finally {
            TupleSpace.setTSCmdImpl("com.ibm.tspaces.TSCmdSocketImpl");
        }
    }

    @Test
    void connectedClientsAreListedWhileConnected() throws Exception {
        Conn c = new Conn("anonymous", "");
        Conn other = new Conn("anonymous", "");
        // client() matches this connection's row by its local port and the server port, so each
        // connection counts exactly once.
        assertEquals(1, c.call("TS_Clients", "Count", client(c)).getField(0).getValue());
        assertEquals(1, c.call("TS_Clients", "Count", client(other)).getField(0).getValue());
        other.socket.close();
        // The pause gives the server time to drop the closed client's row.
        Thread.sleep(200);
        assertEquals(0, c.call("TS_Clients", "Count", client(other)).getField(0).getValue());
    }

    // (address, port, server address, server port, user) of the connection
    static Tuple client(Conn c) throws Exception {
        // The InetAddress fields are wildcards; the client's local port and the server's port
        // identify the connection, and "anonymous" is the user.
        Tuple t = new Tuple(new Field(java.net.InetAddress.class), c.socket.getLocalPort(),
            new Field(java.net.InetAddress.class), port);
        t.add("anonymous");
        return t;
    }

    @Test
    void rmiTransportRunsTheSameCommands() throws Exception {
        // The registry listens on the rmiPort that start wrote into the config.
        TSRMIServer rmi = (TSRMIServer) LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("TSRMIServer");
        // authenticateMe reports failure as "Exception" in field 0 rather than throwing.
        assertEquals("Exception", ((Tuple) rmi.authenticateMe("sysadmin", "wrong")).getField(0).getValue());
        assertEquals("OK", ((Tuple) rmi.authenticateMe("sysadmin", "admin")).getField(0).getValue());
        Tuple cmd = new Tuple("Galaxy", "Status", new Tuple());
        // Uses the same layout as Conn.send: sequence number, command tuple, client name and flag.
        Tuple answer = (Tuple) rmi.handleCommand(new Tuple(1, cmd, "rmi", TupleSpace._STAND_ALONE_CMD));
        assertEquals("OK", answer.getField(0).getValue());
        assertEquals("Running", ((SuperTuple) answer.getField(1).getValue()).getField(0).getValue());
    }

    // a client connection: login as AuthChecker.clientLogin writes it, then requests
    static class Conn {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;
        /**
         * next pre-increments, so the first request is 1, and send returns the value it just used.
         */
        int seq = 0;

        Conn(String user, String password) throws Exception {
            this(port, user, password);
        }

        Conn(int port, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = new ObjectOutputStream(socket.getOutputStream());
            // Login goes through the same AuthChecker code a client uses to write its login.
            new AuthChecker().clientLogin(out, user, password);
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
            // value() throws when the login answer is "Exception", which makes a bad login fail
            // the constructor.
            value(receive());
        }

        int next() {
            return ++seq;
        }

        int send(String ts, String command, SuperTuple arg, int flag) throws Exception {
            Tuple cmd = new Tuple(ts, command);
            // The argument is added as a Field declared as SuperTuple.
            cmd.add(new Field(SuperTuple.class, arg));
            out.writeObject(new Tuple(next(), cmd, "test", flag));
            out.flush();
            // reset clears the stream's record of objects already sent, so a resent and mutated
            // tuple such as byId is written anew instead of as a back-reference to its old state.
            out.reset();
            return seq;
        }

        Tuple receive() throws Exception {
            return (Tuple) in.readObject();
        }

        SuperTuple call(String ts, String command, SuperTuple arg) throws Exception {
            return call(ts, command, arg, TupleSpace._STAND_ALONE_CMD);
        }

        SuperTuple call(String ts, String command, SuperTuple arg, int flag) throws Exception {
            int s = send(ts, command, arg, flag);
            Tuple answer = receive();
            // Field 1 of the answer echoes the request's sequence number; a mismatch would mean
            // the answer belongs to another request.
            assertEquals(s, answer.getField(1).getValue());
            return value(answer);
        }

        static SuperTuple value(Tuple answer) throws Exception {
            // Field 0 is the status and field 2 the payload; on "Exception" the payload's field 0
            // holds the TupleSpaceException, which is rethrown.
            SuperTuple value = (SuperTuple) answer.getField(2).getValue();
            if ("Exception".equals(answer.getField(0).getValue()))
                throw (TupleSpaceException) value.getField(0).getValue();
            return value;
        }
    }

    static Conn space(String name) throws Exception {
        Conn c = new Conn("anonymous", "");
        // The ConfigTuple and Tuple fields are empty placeholders; TSCreate answers with the
        // created space's name.
        assertEquals(name, c.call("Galaxy", "TSCreate", new Tuple(name, new Field(com.ibm.tspaces.ConfigTuple.class), new Field(Tuple.class))).getField(0).getValue());
        return c;
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on return so the port is free
        // for the server to bind.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
