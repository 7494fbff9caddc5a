package com.ibm.tspaces;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.MatchQuery;
import com.ibm.tspaces.query.Range;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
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
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.ibm.tspaces.server.TSServer",
            "-p", String.valueOf(port), "-d", Files.createTempDirectory("tsclient").toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line; (line = out.readLine()) != null; )
            if (line.contains("ready on port"))
                return;
        fail("server did not start");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor(20, TimeUnit.SECONDS);
    }

    static TupleSpace space(String name) throws Exception {
        return new TupleSpace(name, "127.0.0.1", port);
    }

    @Test
    void eventsReachTheCallbackUntilDeRegistered() throws Exception {
        TupleSpace ts = space("events");
        Vector<String> heard = new Vector<>();
        int writes = ts.eventRegister("Write", new Tuple("k", new Field(String.class)), (event, tsName, seq, tuple, isException) -> {
            heard.add(event + " " + tsName + " " + seq + " " + tuple.getTupleID() + " " + isException);
            return false;
        });
        // a callback that answers true wants no more events
        int deletes = ts.eventRegister("Delete", new Tuple(), (event, tsName, seq, tuple, isException) -> {
            heard.add(event + " " + seq);
            return true;
        });
        TupleID id = ts.write("k", "a");
        ts.write("x", "b");
        // the event comes before the answer of the write that caused it
        assertEquals(List.of("Write events " + writes + " " + id + " false"), heard);
        ts.deleteTupleById(id);
        ts.delete(new Tuple("x", "b"));
        ts.eventDeRegister(writes);
        ts.write("k", "c");
        assertEquals(List.of("Write events " + writes + " " + id + " false", "Delete " + deletes), heard);
    }

    @Test
    void anAbortedTransactionLeavesNoTraceInAnyOfItsSpaces() throws Exception {
        TupleSpace ts = space("trans1"), ts2 = space("trans2");
        ts.write(new Tuple("kept", 1));
        Transaction trans = new Transaction();
        trans.addTupleSpace(ts);
        trans.addTupleSpace(ts2);
        trans.beginTrans();
        ts.write(new Tuple("tx", 1));
        ts2.write(new Tuple("tx", 2));
        assertNotNull(ts.take(new Tuple("kept", 1)));
        trans.abortTrans();
        assertEquals(0, ts.countN(new Tuple("tx", new Field(Integer.class))));
        assertEquals(0, ts2.countN(new Tuple()));
        assertEquals(1, ts.countN(new Tuple("kept", 1)));
        // after the abort each request is a transaction of its own again
        ts.write(new Tuple("after", 1));
        trans.abortTrans();
        assertEquals(2, ts.countN(new Tuple()));
    }

    @Test
    void aWaitingTakeLetsTheSameSpaceWrite() throws Exception {
        TupleSpace ts = space("wait");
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
        assertEquals(0, ts.countN(new Tuple()));
    }

    @Test
    void queriesTakeThroughTheIndexInKeyOrder() throws Exception {
        TupleSpace ts = space("query");
        for (int n : new int[] {5, 1, 9, 3})
            ts.write(new Tuple(new Field("N", n), n > 4 ? "big" : "small"));
        // the bounds of a Range are excluded
        IndexQuery between = new IndexQuery("N", new Range(1, 9));
        assertEquals(3, ts.take(between).getField(0).getValue());
        assertEquals(5, ts.take(between).getField(0).getValue());
        assertNull(ts.take(between));
        AndQuery small = new AndQuery(new IndexQuery("N", new Range(null, null)),
            new MatchQuery(new Tuple(new Field(Integer.class), "small")));
        assertEquals(1, ts.take(small).getField(0).getValue());
        assertNull(ts.take(small));
        assertEquals(9, ts.take(new IndexQuery("N", 9)).getField(0).getValue());
        assertEquals(0, ts.countN(new Tuple()));
    }
}
