package com.ibm.tspaces.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HTTPProtocolTest {

    /**
     * The harness over a file of requests: a simple GET gets 501 and the next request is read;
     * the default processor answers 404 and ends the connection, so the last request is not read.
     */
    @Test
    void mainAnswersTheRequestsOfTheFile() throws Exception {
        Path input = Files.createTempFile("requests", null);
        Files.writeString(input, "GET /x\r\n\r\nGET /a.html HTTP/1.0\r\nHost: localhost\r\n\r\n"
                + "GET /b.html HTTP/1.0\r\n\r\n");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            HTTPProtocol.main(new String[] {input.toString()});
        } finally {
            System.setOut(out);
            Files.delete(input);
        }
        assertEquals("HTTP/1.0 501 Not Implemented\r\n\nHTTP/1.0 404 Not Found\r\n\n", printed.toString());
    }
}
