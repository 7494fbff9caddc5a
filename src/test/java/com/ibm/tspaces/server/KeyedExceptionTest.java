package com.ibm.tspaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.tspaces.TupleSpaceServerException;

import org.junit.jupiter.api.Test;

class KeyedExceptionTest {

    @Test
    void messagesComeFromTheBundlesWithTheirParameters() {
        assertEquals("Command Rhonda is not implemented for tuple space ts1",
                new TSException("TSHandlerCmdNotImplemented", "Rhonda", "ts1").getMessage());
        // a null parameter is left out of the message
        assertEquals("Rollback of tuple space ts1 failed on reading: ",
                new RollbackException("RollbackIO", "ts1", null).getMessage());
        assertEquals("User bob is refused: the password *** is not valid",
                new TupleSpaceServerException("BadPassword", "bob", "***").getMessage());
    }
}
