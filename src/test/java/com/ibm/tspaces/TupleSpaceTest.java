/*
 * Runs the TupleSpace client against a TSServer started once in a child JVM on a free port. It
 * checks events, transaction isolation, deadlock handling, waiting reads and takes, and index
 * queries. Each test uses its own space name, so the tests share the server but not their tuples.
 * Blocking requests run on fresh threads through later, and a short sleep before each check gives
 * them time to reach the server and block.
 */
package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Range;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's rules against a TSServer in a JVM of its own on 127.0.0.1. */
class TupleSpaceTest {

    static int port;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket is closed at once so that
        // the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child JVM uses the same java binary and class path as the tests, with a new temp
        // directory for its data.
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.ibm.tspaces.server.TSServer",
            "-p", String.valueOf(port), "-d", Files.createTempDirectory("tsclient").toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reads the merged stdout and stderr until the server reports it is ready. If the stream
        // ends first, the server has exited and setup fails.
        for (String line; (line = out.readLine()) != null; )
            if (line.contains("ready on port"))
                return;
        fail("server did not start");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // destroy asks the process to end; the wait is capped at 20 seconds and the exit code is
        // not checked.
        server.destroy();
        server.waitFor(20, TimeUnit.SECONDS);
    }

    static TupleSpace space(String name) throws Exception {
        return new TupleSpace(name, "127.0.0.1", port);
    }

    /** A callback that answers true wants no more events; the event comes before the write's answer. */
    @Test
    void aCallbackThatAnswersTrueHearsNoMore() throws Exception {
        TupleSpace ts = space("events");
        Vector<SuperTuple> heard = new Vector<>();
        // The callback records every tuple it hears and returns true, which asks for no further
        // events.
        ts.eventRegister("Write", new Tuple(), (event, tsName, seq, tuple, isException) -> {
            heard.add(tuple);
            return true;
        });
        TupleID id = ts.write("a", 1);
        ts.write("b", 2);
        // Only the first write was heard. Because the event arrives before the write's answer, the
        // list can be checked right after the second write without waiting.
        assertEquals(1, heard.size());
        assertEquals(id, heard.get(0).getTupleID());
    }

    /**
     * Two clients, each in a transaction: what one has written or taken the other waits for, and
     * sees as the commit or the abort left it.
     */
    @Test
    void transactionsAreIsolatedUntilCommitOrAbort() throws Exception {
        TupleSpace a = space("isolated"), b = space("isolated");
        a.write("k", 0);
        Transaction ta = new Transaction(), tb = new Transaction();
        ta.addTupleSpace(a);
        tb.addTupleSpace(b);
        ta.beginTrans();
        tb.beginTrans();
        a.write("a", 1);
        assertNotNull(a.take(new Tuple("k", 0)));
        // Both requests run on their own threads because each must block: a's write and take are
        // uncommitted, so b can neither see the new tuple nor take the one a has taken.
        CompletableFuture<SuperTuple> read = later(() -> b.read(new Tuple("a", 1)));
        CompletableFuture<SuperTuple> take = later(() -> b.take(new Tuple("k", 0)));
        // 300 ms gives both requests time to reach the server; neither may finish while ta is
        // still open.
        Thread.sleep(300);
        assertFalse(read.isDone() || take.isDone());
        ta.commitTrans();
        // After the commit, b's read finds the tuple written in ta, and its take of ("k", 0)
        // returns null because ta's take removed that tuple for good.
        assertEquals(1, read.get(10, TimeUnit.SECONDS).getField(1).getValue());
        assertNull(take.get(10, TimeUnit.SECONDS));

        // The roles now swap: b writes and takes inside tb, and a waits.
        b.write("b", 2);
        assertNotNull(b.take(new Tuple("a", 1)));
        CompletableFuture<SuperTuple> written = later(() -> a.read(new Tuple("b", 2)));
        CompletableFuture<SuperTuple> taken = later(() -> a.read(new Tuple("a", 1)));
        Thread.sleep(300);
        assertFalse(written.isDone() || taken.isDone());
        tb.abortTrans();
        // The abort undoes both steps. The tuple b wrote vanishes, so a's read gets null, and the
        // tuple b took comes back for a's read.
        assertNull(written.get(10, TimeUnit.SECONDS));
        assertEquals(1, taken.get(10, TimeUnit.SECONDS).getField(1).getValue());
    }

    /**
     * A waits for tuples of B and of C from two threads; once C commits and A has its tuple, B waits for A's:
     * the lock manager ends one of A and B, though A's first request still waits.
     */
    @Test
    void aDeadlockEndsOneOfTwoTransactions() throws Exception {
        TupleSpace a = space("deadlock"), b = space("deadlock"), c = space("deadlock");
        Transaction ta = new Transaction(), tb = new Transaction(), tc = new Transaction();
        ta.addTupleSpace(a);
        tb.addTupleSpace(b);
        tc.addTupleSpace(c);
        ta.beginTrans();
        tb.beginTrans();
        tc.beginTrans();
        a.write("a", 1);
        b.write("b", 1);
        c.write("c", 1);
        // Within ta, a waits for b's uncommitted tuple and, from a second thread, for c's.
        CompletableFuture<SuperTuple> aWaits = later(() -> a.read(new Tuple("b", 1)));
        CompletableFuture<SuperTuple> aWaitsForC = later(() -> a.read(new Tuple("c", 1)));
        Thread.sleep(300);
        // Committing tc releases c's tuple, so a's second wait returns while its first still waits
        // on tb.
        tc.commitTrans();
        assertEquals("c", aWaitsForC.get(10, TimeUnit.SECONDS).getField(0).getValue());
        // b now waits for a's uncommitted tuple, which closes the cycle: a waits for b and b waits
        // for a.
        CompletableFuture<SuperTuple> bWaits = later(() -> b.read(new Tuple("a", 1)));
        // the one whose wait closes the cycle (mostly b) is aborted, so its write is gone; the other goes on
        Transaction goesOn = null;
        // One wait must fail with a deadlock message, read through the RuntimeException that later
        // wraps. The other returns null because the aborted side's write is gone, and goesOn
        // records the transaction that survives.
        for (int i = 0; i < 2; i++) {
            try {
                assertNull((i == 0 ? aWaits : bWaits).get(10, TimeUnit.SECONDS));
                assertNull(goesOn);
                goesOn = i == 0 ? ta : tb;
            } catch (ExecutionException e) {
                assertTrue(e.getCause().getMessage().contains("deadlock"), e.getCause().getMessage());
            }
        }
        goesOn.commitTrans();
        // Two tuples remain: c's committed tuple and the survivor's write.
        assertEquals(2, space("deadlock").countN(new Tuple()));
    }

    /** A waiting read of a transaction locks the tuple that a write gives it, as a read that finds it does. */
    @Test
    void aWaitingReadLocksTheTupleItGets() throws Exception {
        TupleSpace a = space("waitread"), b = space("waitread");
        Transaction ta = new Transaction();
        ta.addTupleSpace(a);
        ta.beginTrans();
        // WaitToRead is sent as a raw command, so the read blocks inside ta until a matching tuple
        // is written.
        CompletableFuture<SuperTuple> read = later(() -> a.command("WaitToRead", new Tuple("w", new Field(Integer.class))));
        Thread.sleep(300);
        b.write("w", 7);
        assertEquals(7, read.get(10, TimeUnit.SECONDS).getField(1).getValue());
        // b's take of the same tuple has to block, which shows that the waiting read locked it for
        // ta; the commit releases the lock.
        CompletableFuture<SuperTuple> take = later(() -> b.take(new Tuple("w", 7)));
        Thread.sleep(300);
        assertFalse(take.isDone());
        ta.commitTrans();
        assertEquals(7, take.get(10, TimeUnit.SECONDS).getField(1).getValue());
    }

    interface Request {
        SuperTuple run() throws TupleSpaceException;
    }

    /**
     * Runs the request on a new thread of its own instead of the common pool, so several blocking
     * requests cannot hold each other up. A TupleSpaceException becomes the cause of a
     * RuntimeException, whose message carries its text, and get then reports it as the cause of an
     * ExecutionException.
     */
    static CompletableFuture<SuperTuple> later(Request request) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return request.run();
            } catch (TupleSpaceException e) {
                throw new RuntimeException(e);
            }
        }, r -> new Thread(r).start());
    }

    @Test
    void aWaitingTakeLetsTheSameSpaceWrite() throws Exception {
        TupleSpace ts = space("wait");
        // Runs on the common pool. The write from the test thread, on the same TupleSpace object,
        // must go through while waitToTake blocks.
        CompletableFuture<Tuple> taken = CompletableFuture.supplyAsync(() -> {
            try {
                return ts.waitToTake(new Tuple("w", new Field(Integer.class)));
            } catch (TupleSpaceException e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(200);
        assertFalse(taken.isDone());
        ts.write(new Tuple("w", 7));
        assertEquals(7, taken.get(10, TimeUnit.SECONDS).getField(1).getValue());
        // The take removed the only tuple, so the space is empty.
        assertEquals(0, ts.countN(new Tuple()));
    }

    @Test
    void queriesTakeThroughTheIndexInKeyOrder() throws Exception {
        TupleSpace ts = space("query");
        // Each tuple's first field is named N, the name the IndexQuery looks up. The values are
        // written out of order.
        for (int n : new int[] {5, 1, 9, 3})
            ts.write(new Tuple(new Field("N", n), n > 4 ? "big" : "small"));
        // the bounds of a Range are excluded
        IndexQuery between = new IndexQuery("N", new Range(1, 9));
        // Range(1, 9) excludes both ends, so only 3 and 5 qualify. They come back in ascending
        // order although 5 was written first.
        assertEquals(3, ts.take(between).getField(0).getValue());
        assertEquals(5, ts.take(between).getField(0).getValue());
        // Once 3 and 5 are taken, only 1 and 9 remain, and both lie outside the range.
        assertNull(ts.take(between));
    }
}
