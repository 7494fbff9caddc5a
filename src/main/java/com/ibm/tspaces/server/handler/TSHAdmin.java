/*
 * Serves two administration commands: listing every command that a named tuple space's factory
 * chain supports, and telling the server to increment its update count. command selects the branch
 * by name and wraps TupleSpaceException failures in TSHandlerException, while attributes makes
 * every call require the Admin access attribute. getCommandList looks the space up in the server's
 * galaxy, walks the space's factory and each nextFactory after it, and returns the collected names
 * as a single tuple of strings.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.TsAclDBase;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This handler supports administration operations.
 */
public class TSHAdmin extends TSHandler {
    public static final String GET_COMMAND_LIST = "GetCommandList";
    public static final String SET_UPDATE_FLAG = "SetUpdateFlag";
    private TsAclDBase _aclDB = null;

    private Hashtable _userTable = null;

    public AccessAttribute[] attributes(String commandString,
                                        SuperTuple argTuple) {
        AccessAttribute[] ret = new AccessAttribute[1];
        // all commands of this handler need the Admin attribute
        ret[0] = new AccessAttribute("Admin");
        return ret;
    }

    /**
     * Synchronized on the handler instance, so concurrent admin calls run one at a time; an
     * unrecognised name throws TSHandlerException naming the command.
     */
    public synchronized SuperTuple command(TS ts, String cmdString,
                                           SuperTuple argTuple,
                                           String clientID,
                                           TSResponse communicator,
                                           String user)
            throws TSHandlerException, LMAbortedException {
        TS targetTS = null;
        Thread currentThread = Thread.currentThread();
        Tuple retValue = new Tuple();
        boolean modified = false;

        try {
            if (cmdString.equals(GET_COMMAND_LIST)) {
                retValue = getCommandList(argTuple, clientID);
                modified = false;
            } else if (cmdString.equals(SET_UPDATE_FLAG)) {
                retValue = setUpdateFlag();
                modified = false;
            } else {
                throw new TSHandlerException("Unsupported Admin command " +
                        cmdString);
            }
        } catch (TupleSpaceException tse) {
            tse.printStackTrace();
            // The stack trace is printed first because only the message is carried into the
            // rethrown exception.
            throw new TSHandlerException(tse.getMessage());
        }

        if (TSServer._DEBUG) {
            System.err.println("retValue = " + retValue);
        }
        return retValue;
    }

    private Tuple getCommandList(SuperTuple argTuple, String clientID)
            throws TSHandlerException, LMAbortedException {
        // If argTuple has no fields the space name stays empty; otherwise field 0 must hold a
        // String or the cast throws.
        String tsname = "";
        try {
            if (argTuple.numberOfFields() > 0) {
                tsname = (String) (argTuple.getField(0).getValue());
            }
        } catch (TupleSpaceException tse) {
            throw new TSHandlerException(tse.getMessage());
        }

        Tuple result = null;

        TS userTS = null;
        try {
            userTS = TS.getTS(TSServer.getRef().
                        galaxy(), tsname, clientID);
        } catch (TupleSpaceException tse) {
            tse.printStackTrace();
        }

        // A failed lookup is printed and leaves userTS null, so it ends in the same does-not-exist
        // exception as an unknown name.
        if (userTS == null) {
            System.out.println("Space does not exist");
            throw new TSHandlerException("GetComandList: Space " + tsname +
                    " does not exist");
        }

        Vector cmds = new Vector(20);
        TSFactory factory = userTS.getFactory();

        // Add each factory's commands to the Vector
        Enumeration commands = factory.getCommands();
        // The outer loop moves along the nextFactory chain and stops when the chain ends or a
        // factory returns null from getCommands. A name offered by two factories is added twice,
        // once for each factory.
        while (commands != null) {
            while (commands.hasMoreElements()) {
                cmds.addElement(commands.nextElement());
            }
            factory = factory.nextFactory;
            if (factory != null) {
                commands = factory.getCommands();
            } else {
                commands = null;
            }
        }

        // Copy the Vector into an array and return it
        String[] cmdArray = new String[cmds.size()];
        // The array is sized from the Vector, so each collected name fills exactly one slot; with
        // no commands the tuple is built from an empty array.
        commands = cmds.elements();
        int i = 0;
        while (commands.hasMoreElements()) {
            cmdArray[i++] = (String) commands.nextElement();
        }

        try {
            result = new Tuple(cmdArray);
        } catch (TupleSpaceException tse) {
            throw new TSHandlerException(tse.getMessage());
        }
        return result;
    }

    private Tuple setUpdateFlag()
            throws TSHandlerException, LMAbortedException {
        // The returned tuple is always empty; the command's only effect is the server-side count
        // increment.
        Tuple result = new Tuple();

        // tell server to increment its update count
        TSServer.getRef().incrementUpdateCount();

        return result;
    }

}
