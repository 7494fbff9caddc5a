package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;

/**
A handler that manages a specific tuple space function and its command execution.
*/
public abstract class TSHandler
{
    private static boolean _DEBUG = false;

    /**
    * Indication if the TSHandler handles the command and argTuple.
    * The default implementation of this super class will return true.
    * @param commandString   A command in human readable form
    * @param argTuple        The argument tuple associated with the command
    * @see TS#addHandler(String, String, byte[])
    * @return true if the handler handles this command string and the argTuple
    *         false otherwise.
    */
    public boolean handles(String commandString, SuperTuple argTuple)
    {
    	// Default: every command and argument tuple is accepted.
    	return true;
    }

    /** Returns the AccessAttributes required to call the indicated command.
     * @param commandString   A TSHandler command string
     * @param argTuple        The argument tuple associated with the command
     * Each command has a set of Attributes that a caller must have permissions in order to execute the command.
     * The access attributes are one of READ, WRITE, ADMIN, or CREATE. 
     * This default implementation returns no access attributes. 
     */
    public AccessAttribute[] attributes(String commandString, SuperTuple argTuple)
    throws TSHandlerException
    {
        // _DEBUG is a compile-time-off switch for tracing this default.
        if (_DEBUG)
            System.out.println("TSHandler.attributes");
        // An empty array rather than null, meaning the caller needs no permission for the command.
        return new AccessAttribute[0];
    }

    /** Command execution routine.  Must be overridden.
     *  @param   ts       The TupleSpace to execute this command
     *  @param   command  The command string to execute
     *  @param   argTuple A Tuple with the command's parameters
     *  @param   clientID_ The client's ID
     *  @param   communicator_ The connection to the client
     *  @param   user_ The userID
     *  @return  A Tuple result of the command
     *  @exception TSHandlerException  If the command wasn't handled properly
     */
    public abstract SuperTuple command(TS ts, String command, SuperTuple argTuple, String clientID_,
    TSResponse communicator_, String user_)
    throws TSHandlerException, LMAbortedException;
}
