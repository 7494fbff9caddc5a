package com.ibm.tspaces.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CloneTestTest {

    @Test
    void mainReportsThatCloningWorks() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Autoflush pushes each println into the buffer as it is printed.
            System.setOut(new PrintStream(printed, true));
            CloneTest.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main cannot leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        // a failed assertion prints its stack and ends the run before the last line
        assertEquals("CloneTest ran OK", printed.toString().trim());
    }
}
