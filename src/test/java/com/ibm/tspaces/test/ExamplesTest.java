/*
 * Runs the example programs in child JVMs against one TSServer child JVM and checks what each
 * prints. startServer checks that port 8200 is free, makes a temporary directory, starts the
 * server there and polls its output for the ready line. Each test then launches a class through
 * start or run, and the output is read back from a temporary file that the outputs map keeps for
 * each process. The unannotated tests take JUnit's default order value and so run first; the last
 * test destroys the server and the final one waits for it to end before LocalExample runs.
 */
package com.ibm.tspaces.test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The example programs as the README runs them, each in a JVM of its own (most end with
 * System.exit), against a TSServer in a JVM of its own on 127.0.0.1:8200, the port they name.
 */
// the last two stop the server
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExamplesTest {

    static Path dir;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        assertTrue(portFree(), "port 8200 is taken: the examples name it, and their tests need it free");
        dir = Files.createTempDirectory("examples");
        // The server keeps its data under the temporary directory, so each run starts from an
        // empty store.
        server = start("com.ibm.tspaces.server.TSServer", "-p", "8200", "-d", dir.resolve("data").toString());
        waitFor(server, "ready on port 8200");
    }

    @AfterAll
    static void stopServer() {
        // server stays null when startServer fails before the server is assigned.
        if (server != null)
            server.destroy();
    }

    @Test
    void matchBytesMatchesEqualXMLBytes() throws Exception {
        assertTrue(run("MatchBytes").contains("test=true"));
    }

    @Test
    void simple1OpensItsSpace() throws Exception {
        assertTrue(run("Simple1").contains("TupleSpace answer 1: OK com.ibm.tspaces.Tuple (Simple1)"));
    }

    @Test
    void bigFieldMovesPayloadsUpTo901KB() throws Exception {
        String out = run("BigField");
        // "[B@" is a byte array's default toString, so this checks that the payload field came
        // back as an array.
        assertTrue(out.contains("(hello901, [B@"), out);
        assertTrue(out.contains("destroy the space\nfinished."), out);
    }

    @Test
    void bugNotifyCallbacksScanAndSeeTheDelete() throws Exception {
        String out = run("BugNotify");
        assertTrue(out.contains("call(): Delete, TupleSpace = BugNotify"), out);
        assertTrue(out.contains("Scan Results=com.ibm.tspaces.Tuple (com.ibm.tspaces.Tuple #1 (Key1, data1))"), out);
        assertTrue(out.contains("That's it."), out);
    }

    @Test
    void fifo1TakesInWritingOrder() throws Exception {
        String out = run("Fifo1");
        for (String ts : new String[] {"fifo1a", "fifo1b", "fifo1c", "fifo1d"}) {
            // The search position carries on from one match to the next, so each SEQ must appear
            // after the one before. Tuple numbers are seq + 2, so SEQ=0 is #2.
            int at = 0;
            for (int seq = 0; seq < 4; seq++) {
                at = out.indexOf(ts + ": com.ibm.tspaces.Tuple #" + (seq + 2) + " (Key=KeyValue, SEQ=" + seq + ")", at);
                assertTrue(at > 0, ts + " " + seq + "\n" + out);
            }
        }
    }

    @Test
    void fifo2TakesWithTheQueryInKeyOrder() throws Exception {
        String out = run("Fifo2");
        assertTrue(out.contains("Query: com.ibm.tspaces.Tuple #1 (Key, SEQ=0, data)\n"
            + "Query: com.ibm.tspaces.Tuple #2 (Key, SEQ=1, data)\n"
            + "Query: com.ibm.tspaces.Tuple #3 (Key, SEQ=2, data)"), out);
    }

    @Test
    void testEventHearsWhatItRegisteredFor() throws Exception {
        String out = run("TestEvent", "-D");
        assertTrue(out.contains("TestEvent OK"), out);
        // After the Write(*) registration is dropped, the third write must raise no event, but the
        // delete event must still arrive.
        String afterDeRegister = out.substring(out.indexOf("Deregister event for Write(*)"));
        assertFalse(afterDeRegister.contains("Seq #=3"), out);
        assertTrue(afterDeRegister.contains("call(): Delete"), out);
        assertFalse(out.substring(out.indexOf("Deregister all events")).contains("call()"), out);
    }

    @Test
    void testEvent2EndsOnTheMatchingWrite() throws Exception {
        assertTrue(run("TestEvent2", "Key2", "Key2").contains("Done\nThat's it."));
    }

    /** It never ends by design; its transaction checks are done when it asks to cancel the server. */
    @Test
    void ckptTest1AbortsItsTransaction() throws Exception {
        // It is launched with start, not run, because it never exits, and the finally block kills
        // it even when the wait fails.
        Process p = start("com.ibm.tspaces.test.CkptTest1");
        try {
            waitFor(p, "OK to cancel server");
        } finally {
            p.destroy();
        }
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void testEvent3HearsTheServerCrash() throws Exception {
        Process p = start("com.ibm.tspaces.test.TestEvent3", "-D");
        waitFor(p, "Event Registration");
        // Killing the server should make TestEvent3's event thread report the crash and exit
        // within 30 seconds.
        server.destroy();
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(output(p).contains("The server went down"), output(p));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void localExampleRunsAndStopsAServerInItsJVM() throws Exception {
        // The previous test already destroyed the server; this waits until it has exited before
        // LocalExample starts a server of its own.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertTrue(run("LocalExample").contains("TSServer stopped\nEnding"));
    }

    static boolean portFree() {
        // Binding succeeds only if nothing holds the port, and try-with-resources releases it at
        // once.
        try (ServerSocket s = new ServerSocket(8200, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // runs the example to its end and returns what it printed
    static String run(String example, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(args));
        // The class name must come before its arguments on the java command line.
        cmd.add(0, "com.ibm.tspaces.test." + example);
        Process p = start(cmd.toArray(new String[0]));
        // After 60 seconds the child is killed and the test fails, showing what it printed so far.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroy();
            fail(example + " did not end:\n" + output(p));
        }
        return output(p);
    }

    static Process start(String... mainAndArgs) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same Java installation and class path as the test JVM.
        List<String> cmd = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(mainAndArgs));
        File out = Files.createTempFile(dir, mainAndArgs[0], ".out").toFile();
        // stderr is merged into the same file, and the working directory is the temporary
        // directory, so files the examples write land there.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        outputs.put(p, out);
        return p;
    }

    static final java.util.Map<Process, File> outputs = new java.util.HashMap<>();

    static String output(Process p) throws Exception {
        return Files.readString(outputs.get(p).toPath());
    }

    static void waitFor(Process p, String line) throws Exception {
        // Polls at most 300 times, 100 ms apart (about 30 s), and fails early if the process dies
        // before printing the line.
        for (int i = 0; i < 300 && !output(p).contains(line); i++) {
            assertTrue(p.isAlive(), output(p));
            Thread.sleep(100);
        }
        assertTrue(output(p).contains(line), output(p));
    }
}
