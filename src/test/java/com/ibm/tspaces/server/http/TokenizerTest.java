/*
 * Runs Tokenizer.main with "-" on a POST request placed on standard input. It collects the printed
 * "Next token is: " lines and checks the token list, including how an unknown header and the body
 * are reported.
 */
package com.ibm.tspaces.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TokenizerTest {

    @Test
    void mainPrintsTheTokensOfARequestReadFromStandardInput() {
        String request = "POST /cgi/go HTTP/1.0\r\nHost: localhost\r\nContent-Length: 5\r\n"
                + "X-Unknown: 1\r\n\r\nhello";
        // System.in and System.out are saved here and restored in finally, so later tests get the
        // real streams even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(request.getBytes()));
            System.setOut(new PrintStream(printed, true));
            Tokenizer.main(new String[] {"-"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        List<String> tokens = Arrays.stream(printed.toString().split("\\R"))
                .filter(line -> line.startsWith("Next token is: "))
                .map(line -> line.substring("Next token is: ".length()))
                .collect(Collectors.toList());
        // The method comes back as Post, not POST. The unknown header and the body come back as
        // Error tokens, and the blank line as an empty-line token.
        assertEquals(Arrays.asList("\"Post /cgi/go HTTP/1.0\"", "\"Host: localhost\"",
                "\"Content-Length: 5\"", "\"Error: \"X-Unknown: 1\"\"", "\"<empty line>: \"\"\"",
                "\"Error: \"hello\"\""), tokens);
    }
}
