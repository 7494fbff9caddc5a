package com.ibm.tspaces.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HTTPProtocolTest {

    /**
     * The protocol thread as the harness makes it, on a stream of requests: a simple GET gets 501
     * and the next request is read; the default processor answers 404 and ends the connection, so
     * the last request is not read.
     */
    @Test
    void answersTheRequestsOfItsStream() throws Exception {
        // The first request has no HTTP version. The other two are HTTP/1.0, and the last must
        // never be read.
        byte[] requests = ("GET /x\r\n\r\nGET /a.html HTTP/1.0\r\nHost: localhost\r\n\r\n"
                + "GET /b.html HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        HTTPProtocol protocol = new HTTPProtocol(new PrintStream(printed, true),
            new BufferedInputStream(new ByteArrayInputStream(requests)),
            new HTTPServer(0, null, new DefaultURIReqProcessorFactory()), 0, true, 10, null);
        protocol.start();
        // The thread ends when its connection ends; the join is bounded at 10 s so a stuck thread
        // cannot hang the test.
        protocol.join(10000);
        assertEquals("HTTP/1.0 501 Not Implemented\r\n\nHTTP/1.0 404 Not Found\r\n\n", printed.toString());
    }
}
