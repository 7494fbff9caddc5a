/*
 * Starts a TSServer whose configuration turns on its HTTP server, pointed at a temp classes
 * directory that holds a small binary file and an empty text file. It then checks the raw HTTP/1.0
 * answers over plain sockets. Starting and stopping reuse TSServerRestartTest's launch and
 * Shutdown helpers. send retries refused connections for about five seconds, in case the HTTP
 * listener is not yet open.
 */
package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server as the README starts it, with HTTPServer/Port set: its HTTP server serves HTTPServer/ClassesDirectory. */
class TSServerHTTPTest {

    static Process server;
    static int port, httpPort;
    /**
     * Eight bytes, including a zero, a CR and an LF, so the body check shows the file is sent byte
     * for byte; the count matches Content-Length: 8 below.
     */
    static byte[] classBytes = {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, '\r', '\n', 1};

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createTempDirectory("tshttp");
        Path classes = Files.createDirectories(data.resolve("classes/pkg"));
        Files.write(classes.resolve("A.class"), classBytes);
        Files.write(classes.resolve("Empty.txt"), new byte[0]);
        port = TSServerTest.freePort();
        httpPort = TSServerTest.freePort();
        // Copies the packaged tspaces.cfg with its HTTP Port and ClassesDirectory lines replaced.
        // Each replace only takes effect if its line appears in exactly that form, with the Port
        // line right after a newline.
        String cfg = new String(TSServer.class.getResourceAsStream("/com/ibm/tspaces/server/tspaces.cfg").readAllBytes(), "UTF-8");
        Files.writeString(data.resolve("tspaces.cfg"), cfg.replace("\nPort = 0", "\nPort = " + httpPort)
            .replace("ClassesDirectory = target/classes", "ClassesDirectory = " + data.resolve("classes")));
        server = TSServerRestartTest.start(port, data);
    }

    @AfterAll
    static void stop() throws Exception {
        TSServerRestartTest.stop(server, port);
    }

    /** Sends the request, ends the output and returns all that the server answers before it closes. */
    static byte[] send(String request) throws Exception {
        // i counts refused connections; the 51st is rethrown instead of retried.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", httpPort)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
                // Closing the output marks the end of the request, and readAllBytes returns once
                // the server closes the connection.
                s.shutdownOutput();
                return s.getInputStream().readAllBytes();
            } catch (java.net.ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    void getAnswersTheFileOr404() throws Exception {
        byte[] answer = send("GET /pkg/A.class HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
        String head = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 8\r\n\r\n";
        // The header is compared as text and the rest as bytes. ISO-8859-1 maps each byte to one
        // char, so the offsets line up.
        assertEquals(head, text(Arrays.copyOf(answer, head.length())));
        assertArrayEquals(classBytes, Arrays.copyOfRange(answer, head.length(), answer.length));

        // A file that does not exist gives 404.
        assertTrue(text(send("GET /pkg/B.class HTTP/1.0\r\n\r\n")).startsWith("HTTP/1.0 404 Not Found\r\n"));
    }

    @Test
    void anEmptyFileIsAnsweredWithNoBody() throws Exception {
        // A .txt file is served as text/plain with length zero and nothing after the blank line.
        assertEquals("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n", text(send("GET /pkg/Empty.txt HTTP/1.0\r\n\r\n")));
    }

    /** What HTTPProtocol and AppletHTTPReqProcessor answer besides a GET of a file. */
    @Test
    void otherRequests() throws Exception {
        // HEAD and POST are not implemented, nor is If-Modified-Since: the file comes whole
        assertEquals("HTTP/1.0 501 Not Implemented\r\n\n", text(send("HEAD /pkg/A.class HTTP/1.0\r\n\r\n")));
        // Each unimplemented method gets its status line followed by a bare LF rather than CR LF.
        assertEquals("HTTP/1.0 501 Not Implemented\r\n\n", text(send("POST /pkg/A.class HTTP/1.0\r\nContent-Length: 0\r\n\r\n")));
        // A far-future If-Modified-Since date still gets the full 200 answer.
        assertTrue(text(send("GET /pkg/A.class HTTP/1.0\r\nIf-Modified-Since: Sat, 12 Dec 2099 00:00:00 GMT\r\n\r\n"))
            .startsWith("HTTP/1.0 200 OK\r\n"));
        // no file outside the directory
        String answer = text(send("GET /../classes/pkg/A.class HTTP/1.0\r\n\r\n"));
        // A path that climbs out with .. is refused, even though it would lead back into the same
        // directory.
        assertTrue(answer.startsWith("HTTP/1.0 404 Not Found\r\n") && answer.contains("Invalid URL"), answer);
        // a uri that does not begin with "/" goes to the default processor
        assertEquals("HTTP/1.0 404 Not Found\r\n\n", text(send("GET pkg/A.class HTTP/1.0\r\n\r\n")));
    }
}
