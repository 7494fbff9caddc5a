package com.ibm.tspaces.server.tsmmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TSDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules of a space's database, through TSDB.makeTSDB and the calls the handlers make. */
class TSMMDBTest {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    @AfterEach
    void stopPool() {
        pool.shutdownNow();
    }

    private static TSDB db(boolean fifo) throws TupleSpaceException {
        ConfigTuple ct = new ConfigTuple();
        ct.setOption("ResultOrderFIFO", Boolean.valueOf(fifo));
        return TSDB.makeTSDB("test", null, ct);
    }

    private static Tuple keyed(String key, Integer value) throws TupleSpaceException {
        return new Tuple(new Field("key", key), value);
    }

    @Test
    void writeReadTakeByTemplate() throws Exception {
        TSDB db = db(false);
        TupleID a = db.insertTuple("c", new Tuple("a", 1));
        TupleID b = db.insertTuple("c", new Tuple("b", 2));
        assertTrue(a.getUniqueID() != b.getUniqueID());

        // actuals must be equal, a formal takes any value of its type
        assertEquals(2, db.findTuple("c", new Tuple("b", 2)).getField(1).getValue());
        assertNull(db.findTuple("c", new Tuple("b", 3)));
        assertEquals("a", db.findTuple("c", new Tuple(new Field(String.class), 1)).getField(0).getValue());
        assertNull(db.findTuple("c", new Tuple(new Field(String.class))));

        // a read leaves the tuple, a take removes it
        assertEquals(a, db.findTuple("c", new Tuple("a", new Field(Integer.class))).getTupleID());
        assertEquals(a, db.findAndDeleteTuple("c", new Tuple("a", new Field(Integer.class))).getTupleID());
        assertNull(db.findAndDeleteTuple("c", new Tuple("a", new Field(Integer.class))));
        assertEquals(1, db.countTuple("c", new Tuple(new Field(String.class), new Field(Integer.class))));
    }

    @Test
    void byIdAndUpdate() throws Exception {
        TSDB db = db(false);
        TupleID id = db.insertTuple("c", keyed("x", 1));
        assertEquals(1, db.fetchTupleById("c", id).getField(1).getValue());

        // the replacer takes the place and the ID of the tuple the template finds
        assertEquals(id, db.updateTuple("c", new Tuple(new Field("key", "x"), new Field(Integer.class)), keyed("x", 2)));
        assertEquals(2, db.fetchTupleById("c", id).getField(1).getValue());
        assertEquals(1, db.countTuple("c", new Tuple(new Field("key", "x"), new Field(Integer.class))));
        assertNull(db.updateTuple("c", keyed("y", 1), keyed("y", 2)));

        db.deleteTupleById("c", id);
        assertNull(db.fetchTupleById("c", id));
        assertNull(db.findTuple("c", keyed("x", 2)));
    }

    @Test
    void scanCountAndDeletes() throws Exception {
        TSDB db = db(false);
        for (int i = 0; i < 5; i++)
            db.insertTuple("c", new Tuple("n", i));
        db.insertTuple("c", new Tuple("other"));
        Tuple evens = new Tuple("n", new Field(Integer.class));

        assertEquals(5, db.scanTuple("c", evens).numberOfFields());
        assertEquals(5, db.countTuple("c", evens));
        assertEquals(6, db.scanAllTuple("c").numberOfFields());
        assertEquals(1, db.deleteTuples("c", new Tuple("n", 3)));
        Tuple taken = db.consumingScanTuple("c", evens);
        assertEquals(4, taken.numberOfFields());
        assertTrue(taken.getField(0).getValue() instanceof Tuple);
        assertEquals(0, db.countTuple("c", evens));
        assertEquals(1, db.deleteAll("c"));
        assertEquals(0, db.scanAllTuple("c").numberOfFields());
    }

    @Test
    void blockingFindsAreAnsweredByLaterWrites() throws Exception {
        TSDB db = db(false);
        Tuple template = new Tuple("job", new Field(Integer.class));
        Future<SuperTuple> reader = pool.submit(() -> db.blockingFindTuple("r", template));
        Future<SuperTuple> taker = pool.submit(() -> db.blockingDeleteTuple("t", template));
        Thread.sleep(200);
        assertTrue(!reader.isDone() && !taker.isDone());

        db.insertTuple("w", new Tuple("job", 7));
        assertEquals(7, reader.get(5, TimeUnit.SECONDS).getField(1).getValue());
        assertEquals(7, taker.get(5, TimeUnit.SECONDS).getField(1).getValue());
        // the taker had it, so it was not stored
        assertNull(db.findTuple("c", template));

        // a purged waiter ends without an answer
        Future<SuperTuple> purged = pool.submit(() -> db.blockingDeleteTuple("p", template));
        Thread.sleep(200);
        db.removeInternalWaiter("p");
        Exception e = assertThrows(Exception.class, () -> purged.get(5, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof LMAbortedOKException);
        db.insertTuple("w", new Tuple("job", 8));
        assertNotNull(db.findTuple("c", template));
    }

    @Test
    void eventsGoToTheirRegistration() throws Exception {
        TSDB db = db(false);
        List<String> sent = new ArrayList<>();
        TSResponse client = new TSResponse() {
            public boolean sendResponse(String status, Integer seq, SuperTuple value) {
                sent.add(status + " " + seq + " " + value.getTupleID());
                return true;
            }
            public Vector getTSpaceClients() {
                return new Vector();
            }
        };
        db.addExternalWaiter(new Tuple("Write", new Tuple("e", new Field(Integer.class)), 5), client);
        db.addExternalWaiter(new Tuple("Delete", new Tuple("e", new Field(Integer.class)), 6), client);
        TupleID id = db.insertTuple("c", new Tuple("e", 1));
        db.insertTuple("c", new Tuple("f", 1));
        db.deleteTupleById("c", id);
        assertEquals(List.of("OK 5 " + id, "OK 6 " + id), sent);

        db.removeExternalWaiter(new Tuple(0), client);
        db.insertTuple("c", new Tuple("e", 2));
        assertEquals(2, sent.size());
    }

    @Test
    void indexesOnNamedFields() throws Exception {
        TSDB db = db(false);
        ConfigTuple unique = new ConfigTuple();
        unique.setOption("Unique", Boolean.TRUE);
        Tuple status = db.indexCreate("c", new Tuple("id", Integer.class, unique, Boolean.FALSE));
        assertTrue(((String) status.getField(1).getValue()).startsWith("TTreeRoot"));

        db.insertTuple("c", new Tuple(new Field("id", 1), "one"));
        // a second tuple of that key is refused and not stored
        assertThrows(TupleSpaceException.class, () -> db.insertTuple("c", new Tuple(new Field("id", 1), "two")));
        assertEquals(1, db.countTuple("c", new Tuple(new Field("id", 1), new Field(String.class))));
        // a field of another class than the index's is refused too
        assertThrows(TupleSpaceException.class, () -> db.insertTuple("c", new Tuple(new Field("id", "x"), "three")));

        db.indexDestroy("c", new Tuple("id"));
        assertEquals("No Index Found", db.indexStatus("c", new Tuple("id")).getField(1).getValue());
    }

    @Test
    void manyKeyedWritesAndTakesAgreeWithTheirModel() throws Exception {
        TSDB db = db(false);
        Random random = new Random(7);
        Map<String, List<TupleID>> model = new HashMap<>();
        for (int step = 0; step < 4000; step++) {
            String key = "k" + random.nextInt(20);
            List<TupleID> ids = model.computeIfAbsent(key, k -> new ArrayList<>());
            if (random.nextInt(3) > 0) {
                ids.add(db.insertTuple("c", keyed(key, step)));
            } else {
                SuperTuple taken = db.findAndDeleteTuple("c", new Tuple(new Field("key", key), new Field(Integer.class)));
                assertEquals(ids.isEmpty(), taken == null);
                if (taken != null)
                    assertTrue(ids.remove(taken.getTupleID()));
            }
        }
        for (Map.Entry<String, List<TupleID>> e : model.entrySet())
            assertEquals(e.getValue().size(), db.countTuple("c", new Tuple(new Field("key", e.getKey()), new Field(Integer.class))));
    }

    @Test
    void fifoSpacesGiveTheOldestFirst() throws Exception {
        TSDB db = db(true);
        for (int i = 0; i < 100; i++)
            db.insertTuple("c", new Tuple("q", i));
        for (int i = 0; i < 100; i++)
            assertEquals(i, db.findAndDeleteTuple("c", new Tuple("q", new Field(Integer.class))).getField(1).getValue());
    }

    @Test
    void dumpAndRedoRestoreTheSpace() throws Exception {
        TSDB db = db(false);
        db.indexCreate("c", new Tuple("key", String.class, new Field(ConfigTuple.class), Boolean.FALSE));
        TupleID kept = db.insertTuple("c", keyed("a", 1));
        TupleID gone = db.insertTuple("c", keyed("b", 2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        db.dumpCtlInfo(out);
        db.dumpTuples(out);
        out.close();

        // what Checkpointer.rollback does: control info, the tuples, then the redo log
        TSDB restored = db(false);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        restored.readCtlInfo(in);
        try {
            for (;;)
                restored.insertTuplePlain(null, (SuperTuple) in.readObject());
        } catch (EOFException eof) {
        }
        restored.redo("Delete", db.fetchTupleById("c", gone));
        Tuple late = keyed("c", 3);
        late.setTupleID(new TupleID(9));
        restored.redo("Write", late);
        restored.setUniqueID(10);

        assertEquals(kept, restored.findTuple("c", new Tuple(new Field("key", "a"), new Field(Integer.class))).getTupleID());
        assertNull(restored.fetchTupleById("c", gone));
        assertEquals(3, restored.fetchTupleById("c", new TupleID(9)).getField(1).getValue());
        assertTrue(((String) restored.indexStatus("c", new Tuple("key")).getField(1).getValue()).startsWith("TTreeRoot"));
        assertEquals(10, restored.insertTuple("c", new Tuple("d")).getUniqueID());
    }
}
