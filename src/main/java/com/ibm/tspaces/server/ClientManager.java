/*
 * Records each connected client as a tuple in a non-persistent in-memory tuple space named
 * TS_Clients, but only when the Server ClientStatus setting is true. register inserts (remote
 * address, remote port, local address, local port, user name) in its own transaction and maps the
 * remote "address:port" key to the new tuple's ID. unregister looks up that key, deletes the tuple
 * and drops the mapping. If the flag is false or setup fails, both calls return without doing
 * anything.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.util.Configuration;

import java.net.Socket;
import java.util.Hashtable;

/**
 * Maintains a list of connected clients.
 */
public class ClientManager {
  public static final String CLIENTS = "TS_Clients";
  private TSServer _server;
  private TS _clientsTS;
  private TSDB _clientsDB;
  /**
   * Both register and unregister increment this, giving each transaction a distinct ID such as
   * "Clients Mgr:3".
   */
  private int _client_seq = 0;
  /**
   * Maps the remote "address:port" key to the TupleID of that client's tuple.
   */
  private Hashtable _hashtable = new Hashtable(64);
  /**
   * Cleared if setup fails, which turns register and unregister into no-ops.
   */
  private boolean _runningFlag;
  private static String _className = "com.ibm.tspaces.server.ClientManager";

  private boolean _stop = false;

  public ClientManager(TSServer server) {
    _server = server;
    Configuration config = TSServer.getRef().getConfiguration();
    _runningFlag = config.getBooleanValue("Server", "ClientStatus", false);
    if (_runningFlag) setup();
  }

  private void setup() {
    String noClientID ="-1";
    boolean isNew = false;

    ConfigTuple ct = new ConfigTuple();
    ct.setOption("Persistence",Boolean.FALSE);
    ct.setOption("TSDBTYPE","MMDB");
    ct.setOption("ResultOrderFIFO",Boolean.FALSE);
    try {
System.out.println("robin xxx0");
      // An existing TS_Clients space is reused; a new one is made from ct only if none is found.
      _clientsTS = TS.getTS(TSServer.getRef().galaxy(), CLIENTS, null);
System.out.println("robin xxx1");
      if (_clientsTS == null) {
	isNew = true;
System.out.println("robin xxx");
	_clientsTS = TS.makeTS(TSServer.getRef(), CLIENTS, ct, null, null, null);
      }
      _clientsDB = _clientsTS.getTSDB();
    } catch (Exception e) {
      System.out.println("clntMgr:"+e);
      _runningFlag = false;
    }
  } // setup

  /**
   * Synchronized so that sequence numbers and table updates from concurrent connections do not
   * interleave.
   */
  public synchronized void register(Socket connection, String userName) {
    System.out.println("Registering "+connection+" "+userName);
    if (!_runningFlag) return;
    try {
      String key = new StringBuffer().append(connection.getInetAddress()).append(":").append(connection.getPort()).toString();
      _client_seq++;
      // (inetAddr, port, localInetAddr, localport, username)
      Tuple tuple = new Tuple();
      tuple.add(connection.getInetAddress());
      tuple.add(connection.getPort());
      tuple.add(connection.getLocalAddress());
      tuple.add(connection.getLocalPort());
      tuple.add(userName);
      String clientID = new StringBuffer().append("Clients Mgr:").append(_client_seq).toString();
      TSServer.getRef().getTransMgr().beginTrans(clientID);
      TupleID tid = null;
      try {
          tid = _clientsDB.insertTuple(clientID, tuple);
          TSServer.getRef().getTransMgr().commitTrans(clientID);
      } catch (TupleSpaceException tse) { System.out.println("xx1 "+tse); }

      if (tid != null) _hashtable.put(key, tid);
    } catch (TupleSpaceException tse) {
    }
  }

  public synchronized void unregister(Socket connection) {
    if (!_runningFlag) return;
    String key = new StringBuffer().append(connection.getInetAddress()).append(":").append(connection.getPort()).toString();
    _client_seq++;
    TupleID tid = (TupleID)_hashtable.get(key);
    // A socket that was never registered, or whose insert failed, has no mapping, so nothing is
    // deleted.
    if (tid != null) {
      TupleID tids[] = { tid };
      String clientID = new StringBuffer().append("Clients Mgr:").append(_client_seq).toString();
      TSServer.getRef().getTransMgr().beginTrans(clientID);
      try {
        _clientsDB.deleteTupleById(clientID, tid);
        TSServer.getRef().getTransMgr().commitTrans(clientID);
      } catch (TupleSpaceException tse) {
      }
      // The mapping is removed even if the delete threw.
      _hashtable.remove(key);
    }
  }

  public void shutdown() {
    _stop = true;
  }
}
