package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A client's handle on one space of a server, over the server's socket
 * transport (com.ibm.tspaces.server.TSIOHandler): the client logs in, the
 * space is created if it does not exist, and each call sends one request
 * and waits for its answer.
 */
public class TupleSpace {

  /** Flag of a request that is a transaction of its own */
  public static final int _STAND_ALONE_CMD = 0;
  /** Flag of the first request of a transaction that later requests go on */
  public static final int _FIRST_CMD = 1;

  private static final String DEFAULT_USER = "anonymous";
  private static int _connections = 0;

  private String _tsName;
  private String _clientID;
  private Socket _socket;
  private ObjectOutputStream _out;
  private ObjectInputStream _in;
  private int _seq = 0;

  /**
   * Connects to the server at host:port as the default user and opens the space, creating it if
   * needed.
   */
  public TupleSpace(String name, String host, int port) throws TupleSpaceException {
    _tsName = name;
    try {
      _socket = new Socket(host, port);
      _out = new ObjectOutputStream(_socket.getOutputStream());
      new AuthChecker().clientLogin(_out, DEFAULT_USER, "");
      _out.flush();
      _in = new ObjectInputStream(_socket.getInputStream());
      answer(1);
    } catch (IOException e) {
      throw new TupleSpaceCommunicationException("Cannot reach " + host + ":" + port + ": " + e);
    }
    synchronized (TupleSpace.class) {
      _clientID = "Client" + (++_connections) + "@" + _socket.getLocalPort();
    }
    send("Galaxy", "TSCreate", new Tuple(name, new Field(ConfigTuple.class), new Field(Tuple.class)));
  }

  public TupleID write(Tuple tuple) throws TupleSpaceException {
    return (TupleID) send(_tsName, "Write", tuple).getField(0).getValue();
  }

  /** @return a tuple that matches the template, or null if there is none */
  public Tuple read(Tuple template) throws TupleSpaceException {
    return (Tuple) send(_tsName, "Read", template);
  }

  /** @return the number of tuples deleted that matched the template */
  public int delete(Tuple template) throws TupleSpaceException {
    return ((Integer) send(_tsName, "Delete", template).getField(0).getValue()).intValue();
  }

  /** Runs a command of the space's handlers, e.g. "GetCommandList" on the space Admin. */
  public SuperTuple command(String command, Tuple arg) throws TupleSpaceException {
    return send(_tsName, command, arg);
  }

  // sends (seq, (tsName, command, arg), clientID, flag) and returns the answer's value
  private synchronized SuperTuple send(String tsName, String command, SuperTuple arg)
      throws TupleSpaceException {
    int seq = ++_seq;
    try {
      Tuple cmd = new Tuple(tsName, command);
      cmd.add(new Field(SuperTuple.class, arg));
      _out.writeObject(new Tuple(new Integer(seq), cmd, _clientID, new Integer(_STAND_ALONE_CMD)));
      _out.flush();
      _out.reset();
    } catch (IOException e) {
      throw new TupleSpaceCommunicationException(e.toString());
    }
    return answer(seq);
  }

  // reads answers (status, seq, value) up to the one of seq
  private SuperTuple answer(int seq) throws TupleSpaceException {
    try {
      for (;;) {
        Tuple response = (Tuple) _in.readObject();
        SuperTuple value = (SuperTuple) response.getField(2).getValue();
        if (response.getField(0).getValue().equals("Exception"))
          throw (TupleSpaceException) value.getField(0).getValue();
        if (((Integer) response.getField(1).getValue()).intValue() == seq)
          return value;
      }
    } catch (IOException e) {
      throw new TupleSpaceCommunicationException(e.toString());
    } catch (ClassNotFoundException e) {
      throw new TupleSpaceCommunicationException(e.toString());
    }
  }
}
