package com.ibm.tspaces.server;

import com.ibm.tspaces.Tuple;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote interface of the server's RMI transport (TSRMIHandler), bound
 * in the RMI registry under the name "TSRMIServer".
 */
public interface TSRMIServer extends Remote
{
    /** Checks a user name and password (String, or its SHA-1 key as a BigInteger) */
    public Object authenticateMe(String name, Object password) throws RemoteException;

    /** Runs a request: a transport tuple (Integer seq, Tuple cmd, String clientID, Integer flag) */
    public Object handleCommand(Tuple commandTuple) throws RemoteException;
}
