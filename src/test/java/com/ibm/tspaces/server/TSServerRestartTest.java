/*
 * Starts TSServer in a child JVM on a temp data directory and creates one persistent and one
 * non-persistent space, writing a tuple to each. It shuts the server down, restarts it with -r on
 * the same directory and checks what survived. The start and stop helpers are also used by
 * TSServerHTTPTest.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The job as the README runs it: TSServer's main in a JVM of its own, stopped by Shutdown; its data
 * directory keeps the persistent spaces for a restart with -r.
 */
class TSServerRestartTest {

    @Test
    void persistentSpacesComeBackAfterARestart() throws Exception {
        Path data = Files.createTempDirectory("tsrestart");
        int port = TSServerTest.freePort();
        Process server = start(port, data);
        TSServerTest.Conn c = new TSServerTest.Conn(port, "anonymous", "");
        ConfigTuple keep = new ConfigTuple();
        keep.setOption("Persistence", Boolean.TRUE);
        // kept gets a ConfigTuple with Persistence set; lost gets a formal in place of a config,
        // so no options are given for it.
        c.call("Galaxy", "TSCreate", new Tuple("kept", keep, new Field(Tuple.class)));
        c.call("Galaxy", "TSCreate", new Tuple("lost", new Field(ConfigTuple.class), new Field(Tuple.class)));
        c.call("kept", "Write", new Tuple("k", 1));
        c.call("lost", "Write", new Tuple("l", 1));
        stop(server, port);

        server = start(port, data, "-r");
        c = new TSServerTest.Conn(port, "anonymous", "");
        // After the restart, kept's tuple is back; lost still exists, but its tuple is gone.
        assertEquals(1, c.call("kept", "Count", new Tuple("k", 1)).getField(0).getValue());
        assertEquals(true, c.call("Galaxy", "TupleSpaceExists", new Tuple("lost")).getField(0).getValue());
        assertEquals(0, c.call("lost", "Count", new Tuple("l", 1)).getField(0).getValue());
        stop(server, port);
    }

    /**
     * Waits for a ready line that names this exact port. Extra arguments such as -r are added
     * after the fixed ones.
     */
    static Process start(int port, Path data, String... more) throws Exception {
        String javaCmd = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(javaCmd, "-cp", System.getProperty("java.class.path"),
            "com.ibm.tspaces.server.TSServer", "-p", String.valueOf(port), "-d", data.toString()));
        cmd.addAll(List.of(more));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = out.readLine()) != null; )
            if (line.contains("ready on port " + port))
                return p;
        // If the output ends before the ready line, the process has exited, and its exit code goes
        // into the failure message.
        fail("server did not start: exit " + p.waitFor());
        // Not reached, since fail throws, but the method must still return a value.
        return null;
    }

    static void stop(Process server, int port) throws Exception {
        // Shutdown on Galaxy is sent with the sysadmin login and must answer OK before the process
        // exits.
        assertEquals("OK", new TSServerTest.Conn(port, "sysadmin", "admin").call("Galaxy", "Shutdown", new Tuple()).getField(0).getValue());
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        // The server must exit on its own within 20 seconds, with status 0.
        assertEquals(0, server.exitValue());
    }
}
