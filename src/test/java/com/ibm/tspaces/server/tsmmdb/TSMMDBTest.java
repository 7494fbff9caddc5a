/*
 * Drives a space's database directly through TSDB.makeTSDB and the calls the handlers make. It
 * covers a purged blocking waiter, a unique index, and rebuilding a copy from a dump followed by
 * redo entries. Each test builds its own TSDB, and blocking calls run on the pool, which is shut
 * down after each test.
 */
package com.ibm.tspaces.server.tsmmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules of a space's database, through TSDB.makeTSDB and the calls the handlers make. */
class TSMMDBTest {

    /**
     * A cached pool, so each blocking call gets a thread of its own.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @AfterEach
    void stopPool() {
        pool.shutdownNow();
    }

    private static TSDB db() throws TupleSpaceException {
        return TSDB.makeTSDB("test", null, new ConfigTuple());
    }

    private static Tuple keyed(String key, Integer value) throws TupleSpaceException {
        return new Tuple(new Field("key", key), value);
    }

    @Test
    void aPurgedWaiterEndsWithoutAnAnswer() throws Exception {
        TSDB db = db();
        Tuple template = new Tuple("job", new Field(Integer.class));
        // blockingDeleteTuple waits because no matching tuple exists yet; the sleep lets it
        // register as waiter p before it is removed.
        Future<SuperTuple> purged = pool.submit(() -> db.blockingDeleteTuple("p", template));
        Thread.sleep(200);
        db.removeInternalWaiter("p");
        Exception e = assertThrows(Exception.class, () -> purged.get(5, TimeUnit.SECONDS));
        // Removing the waiter ends its call with LMAbortedOKException. The tuple inserted
        // afterwards is not consumed by the ended waiter and can still be found.
        assertTrue(e.getCause() instanceof LMAbortedOKException);
        db.insertTuple("w", new Tuple("job", 8));
        assertNotNull(db.findTuple("c", template));
    }

    @Test
    void indexesOnNamedFields() throws Exception {
        TSDB db = db();
        ConfigTuple unique = new ConfigTuple();
        unique.setOption("Unique", Boolean.TRUE);
        Tuple status = db.indexCreate("c", new Tuple("id", Integer.class, unique, Boolean.FALSE));
        // When an index exists, the second field of the status names a TTreeRoot.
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
    void dumpAndRedoRestoreTheSpace() throws Exception {
        TSDB db = db();
        // An index on key, which the restored copy must rebuild from the control info.
        db.indexCreate("c", new Tuple("key", String.class, new Field(ConfigTuple.class), Boolean.FALSE));
        TupleID kept = db.insertTuple("c", keyed("a", 1));
        TupleID gone = db.insertTuple("c", keyed("b", 2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Control info is written before the tuples, the same order in which readCtlInfo and the
        // insert loop read them back.
        db.dumpCtlInfo(out);
        db.dumpTuples(out);
        out.close();

        // what Checkpointer.rollback does: control info, the tuples, then the redo log
        TSDB restored = db();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        restored.readCtlInfo(in);
        try {
            // Reads tuples until readObject reaches the end of the stream; the resulting
            // EOFException is the only way the loop ends.
            for (;;)
                restored.insertTuplePlain(null, (SuperTuple) in.readObject());
        } catch (EOFException eof) {
        }
        // The redo entries replay changes made after the dump: a Delete of the b tuple, fetched
        // from the original db, and a Write of a tuple whose id is set to 9 beforehand.
        restored.redo("Delete", db.fetchTupleById("c", gone));
        Tuple late = keyed("c", 3);
        late.setTupleID(new TupleID(9));
        restored.redo("Write", late);
        // Moving the id counter past 9 makes the next insert get 10, as the last check shows.
        restored.setUniqueID(10);

        // The a tuple keeps its original id through the dump and the restore.
        assertEquals(kept, restored.findTuple("c", new Tuple(new Field("key", "a"), new Field(Integer.class))).getTupleID());
        assertNull(restored.fetchTupleById("c", gone));
        assertEquals(3, restored.fetchTupleById("c", new TupleID(9)).getField(1).getValue());
        // The index came back through readCtlInfo.
        assertTrue(((String) restored.indexStatus("c", new Tuple("key")).getField(1).getValue()).startsWith("TTreeRoot"));
        assertEquals(10, restored.insertTuple("c", new Tuple("d")).getUniqueID());
    }
}
