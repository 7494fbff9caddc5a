package com.ibm.tspaces.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.Test;

class LockManagerTest {

    final LockManager lm = new LockManager();

    CompletableFuture<Object> lockLater(int trans, Object resource, int mode) {
        CompletableFuture<Object> f = new CompletableFuture<>();
        new Thread(() -> {
            try {
                lm.lock(trans, resource, mode);
                f.complete("granted");
            } catch (Throwable t) {
                f.complete(t);
            }
        }).start();
        return f;
    }

    @Test
    void conflictingRequestsWaitForTheHolders() throws Exception {
        lm.lock(1, "A", LockManager.READ);
        lm.lock(2, "A", LockManager.READ);
        lm.lock(3, "B", LockManager.I_WRITE);
        lm.lock(4, "B", LockManager.I_READ);
        CompletableFuture<Object> write = lockLater(5, "A", LockManager.WRITE);
        assertThrows(TimeoutException.class, () -> write.get(200, TimeUnit.MILLISECONDS));
        lm.unlockAll(1);
        assertThrows(TimeoutException.class, () -> write.get(200, TimeUnit.MILLISECONDS));
        lm.unlockAll(2);
        assertEquals("granted", write.get(2, TimeUnit.SECONDS));
        // a holder's upgrade waits for the other holders too
        CompletableFuture<Object> upgrade = lockLater(3, "B", LockManager.WRITE);
        assertThrows(TimeoutException.class, () -> upgrade.get(200, TimeUnit.MILLISECONDS));
        lm.unlockAll(4);
        assertEquals("granted", upgrade.get(2, TimeUnit.SECONDS));
    }

    @Test
    void aDeadlockIsRefusedAndAnAbortEndsTheWait() throws Exception {
        lm.lock(1, "A", LockManager.WRITE);
        lm.lock(2, "B", LockManager.WRITE);
        CompletableFuture<Object> first = lockLater(1, "B", LockManager.READ);
        assertThrows(TimeoutException.class, () -> first.get(200, TimeUnit.MILLISECONDS));
        LMAbortedException e = assertThrows(LMAbortedException.class, () -> lm.lock(2, "A", LockManager.READ));
        assertFalse(e instanceof LMAbortedOKException);
        CompletableFuture<Object> third = lockLater(3, "B", LockManager.READ);
        lm.unlockAll(2);
        assertEquals("granted", first.get(2, TimeUnit.SECONDS));
        assertEquals("granted", third.get(2, TimeUnit.SECONDS));
        CompletableFuture<Object> waiting = lockLater(4, "A", LockManager.READ);
        assertThrows(TimeoutException.class, () -> waiting.get(200, TimeUnit.MILLISECONDS));
        lm.abort(4);
        assertInstanceOf(LMAbortedOKException.class, waiting.get(2, TimeUnit.SECONDS));
    }
}
