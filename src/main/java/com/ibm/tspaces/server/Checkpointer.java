/*
 * Persists one tuple space by alternating between two checkpoint directories, each holding a full
 * dump file, an empty timestamp file and a redo log. logTransactionOperation appends (transID,
 * logTuple) records to the redo log and, once the write count reaches the configured threshold,
 * asks the shared CheckpointManager for a checkpoint. checkpoint then dumps the space into the
 * other directory inside a transaction, deletes the old directory's log and restarts logging in
 * the new directory. rollback picks the directory with the newest timestamp, reloads its dump,
 * replays its redo log and returns the restored TS. Logging has no effect until startLogging has
 * opened a log file.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.util.ConfigException;
import com.ibm.tspaces.server.util.Configuration;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Checkpointer {
  public static final String DBASE = "dbs";
  public static final String TIMESTAMP = "tst";
  public static final String THEREDOLOG = "redolog";
  private static final String checkpointerVersion =
      "$Revision: 2.1.2.5 $ $Date: 2000/10/18 01:46:34 $";
  private File _activeDirectory = null;
  private String _tsName;
  private ObjectOutput _logFile = null;

  /**
   * Stays -1, meaning no automatic checkpoint requests, unless the Server section sets
   * checkpointWriteThreshold.
   */
  private int _writeThresholdCP = -1;
  /**
   * -1 until the first logged write; checkpoint resets it to 0.
   */
  private int _writeCountCP = -1;
  /**
   * Static, so every Checkpointer in the server shares one manager, fetched by the first init
   * call.
   */
  private static CheckpointManager CHECKPOINTMANAGER = null;
  /**
   * Once a checkpoint fails this stays true, so later checkpoint calls return at once and logging
   * is not restarted.
   */
  private boolean _failed = false;

  public Checkpointer(String tsName_) {
    _tsName = tsName_;
    // Public instances start in the left directory; rollback uses the private constructor to
    // resume in whichever directory it recovered from.
    _activeDirectory = CheckpointManager._leftCheckpointDirectory;
    init();
  }

  private Checkpointer(String tsName_, File activeDirectory_) {
    _tsName = tsName_;
    _activeDirectory = activeDirectory_;
    init();
  }

  public int getCountCP() {
    return _writeCountCP;
  }

  private void init() {
    Configuration config = TSServer.getConfiguration();
    try {
      // If the key is absent the default -1 is returned; a ConfigException is only reported,
      // leaving the threshold at -1.
      _writeThresholdCP = config.getIntValue("Server", "checkpointWriteThreshold",
          _writeThresholdCP);
    } catch (ConfigException ce) {
      Debug.out(ce);
    }
    if (CHECKPOINTMANAGER == null) {
      CHECKPOINTMANAGER = CheckpointManager.getCheckpointManager();
    }
  }

  private File activeDirectory() {
    return _activeDirectory;
  }

  /**
   * Any directory other than the left one, including null, switches to left.
   */
  private void switchActiveDirectory() {
    _activeDirectory = (_activeDirectory == CheckpointManager._leftCheckpointDirectory)
        ? CheckpointManager._rightCheckpointDirectory
        : CheckpointManager._leftCheckpointDirectory;
  }

  public void logTransactionOperation(int transID_, Tuple logTuple, TSDB callingDB)
      throws CheckpointException {
    // With no open log, for example before startLogging or without persistence, operations are
    // dropped silently.
    if (_logFile == null) {
      return;
    }
    try {
      Tuple writeTuple = null;
      try {
        writeTuple = new Tuple(new Integer(transID_), logTuple);
      } catch (TupleSpaceException tse) {
        Debug.out("Inside logTransactionOperation: ", tse);
      }
      //Writing the entire transaction to the logfile (transID, logTuple)
      _logFile.writeObject(writeTuple);
      _logFile.flush();
      ((ObjectOutputStream) _logFile).reset();
      if (_writeCountCP == -1) {
        _writeCountCP = 1;
      } else {
        _writeCountCP++;
      }
      // With a threshold of 100, the 100th write requests a checkpoint, and every later write
      // requests one again until checkpoint resets the count to 0.
      if (_writeThresholdCP > -1 && _writeCountCP >= _writeThresholdCP) {
        CHECKPOINTMANAGER.requestCheckpoint(_tsName);
      }
    } catch (Exception e) {
      if (TSServer._DEBUG) {
        e.printStackTrace();
      }
      // Any failure here, including I/O errors from the log, reaches the caller as a
      // CheckpointException with the same message.
      throw new CheckpointException(e.getMessage());
    }
  }

  /**
   * Returns the directory whose timestamp file was modified most recently; on a tie the left one
   * wins. If neither has a timestamp, a directory with a redo log is chosen, left first, else
   * right by default.
   */
  private static File newestDumpDirectory(String tsName_) {
    long leftDate = 0;
    long rightDate = 0;
    boolean itExists = true;

    File leftTimeStamp = new File(CheckpointManager._leftCheckpointDirectory, tsName_ + "." + TIMESTAMP);
    File rightTimeStamp = new File(CheckpointManager._rightCheckpointDirectory, tsName_ + "." + TIMESTAMP);
    if (leftTimeStamp.exists()) {
      leftDate = leftTimeStamp.lastModified();
    }
    if (rightTimeStamp.exists()) {
      rightDate = rightTimeStamp.lastModified();
    }
    if (leftDate == 0 && rightDate == 0) {
      File leftLog = new File(CheckpointManager._leftCheckpointDirectory, tsName_ + "." + THEREDOLOG);
      if (leftLog.exists()) {
        return CheckpointManager._leftCheckpointDirectory;
      }
      File rightLog = new File(CheckpointManager._rightCheckpointDirectory, tsName_ + "." + THEREDOLOG);
      if (rightLog.exists()) {
        return CheckpointManager._rightCheckpointDirectory;
      }
      return CheckpointManager._rightCheckpointDirectory;
    } else if (leftDate>=rightDate) {
      return CheckpointManager._leftCheckpointDirectory;
    } else {
      return CheckpointManager._rightCheckpointDirectory;
    }
  }

  /**
   * Deletes this space's dump, redo log and timestamp files from the directory; an existing file
   * that cannot be deleted raises an Error.
   */
  private void cleanDir(File directory_) {
    File oldDumpFile = new File(directory_, _tsName + "." + DBASE);
    if (oldDumpFile.exists()) {
      if (!oldDumpFile.delete()) {
        throw new Error("*********Couldn't delete the old dump file " + oldDumpFile);
      }
    }
    File oldLogFile = new File(directory_, _tsName + "." + THEREDOLOG);
    if (oldLogFile.exists()) {
      if (!oldLogFile.delete()) {
        throw new Error("*********Couldn't delete the old log file " + oldLogFile);
      }
    }
    File oldTSFile = new File(directory_, _tsName + "." + TIMESTAMP);
    if (oldTSFile.exists()) {
      if (!oldTSFile.delete()) {
        throw new Error("********* Couldn't delete the old timestamp file " + oldTSFile);
      }
    }
  }

  public void checkpoint(TSDB tsdb) throws CheckpointException, LMAbortedException {
    if (_failed) {
      return;
    }
    File oldDirectory = activeDirectory();
    TransactionManager transManager = TSServer.getRef().getTransMgr();
    try {
      // The dump and the log switch happen between beginTrans and commitTrans under the
      // "Checkpointer" ID.
      transManager.beginTrans("Checkpointer");
      switchActiveDirectory();
      File checkpointDirectory = activeDirectory();
      ObjectOutputStream oos = null;
      try {
        oos = new ObjectOutputStream(new FileOutputStream(new File(checkpointDirectory, _tsName + "." + DBASE)));
        oos.writeObject(checkpointerVersion);
        tsdb.dumpCtlInfo(oos);
        tsdb.dumpTuples(oos);
        oos.close();
        oos = null;
        // The timestamp is created only after the dump is closed. If the dump fails midway, this
        // directory keeps its older timestamp, so rollback still prefers the other directory and
        // its intact log.
        File timestampfile = new File(checkpointDirectory, _tsName + "." + TIMESTAMP);
        FileOutputStream timestamp = new FileOutputStream(timestampfile);
        timestamp.close();
        timestamp = null;
      } catch (Exception e) {
        // After this, the finally block still commits but leaves the old log open and undeleted.
        _failed = true;
        if (oos != null) {
          try {
            oos.close();
            oos = null;
          } catch (IOException ioe) {
          }
        }
        Debug.out(e);
        throw new CheckpointException(e.getMessage());
      }
    } finally {
      // Runs whether or not the dump succeeded, so the transaction begun above is always ended.
      transManager.commitTrans("Checkpointer");
      if (!_failed) {
        try {
          _logFile.close();
        } catch (IOException ioe) {
          Debug.out("Unable to close redo log file in the old directory", ioe);
        }
        // The old log is removed only after the new dump and timestamp exist, because that dump
        // already holds every change the log recorded.
        File deleted = new File(oldDirectory, _tsName + "." + THEREDOLOG);
        if (deleted.exists()) {
          if (!deleted.delete()) {
            Debug.out("Unable to delete the redo log file" + "Deleting file " + oldDirectory + File.separator + _tsName + "." + THEREDOLOG);
          }
        }
        _writeCountCP = 0;
        // Opens a fresh log in the new directory.
        startLogging();
      }
    }
  }

  public static TS rollback(TSServer tsServer_, TS galaxy_, String tsName_, String dbType_)
      throws RollbackException {
    ObjectInputStream in = null;
    File dumpDirectory = newestDumpDirectory(tsName_);
    File activeDirectory = dumpDirectory;
    // The recovered directory stays active, so logging resumes where the dump and log were read.
    Checkpointer checkpointer = new Checkpointer(tsName_, activeDirectory);
    int maxtid = 0;

    //------------------------------------------------------------------
    // Get the ConfigTuple for this ts.
    //------------------------------------------------------------------
    ConfigTuple ct = new ConfigTuple();
    // Galaxy and Admin use a default ConfigTuple. Other spaces read theirs from the Galaxy with
    // the template ("ConfigTuple", name, ConfigTuple field), whose third field holds it. If
    // nothing is found, one is built from dbType_, with IndexField -1 for SmallDB.
    if (!(tsName_.equals("Galaxy") || tsName_.equals("Admin"))) {
      try {
        // The ConfigTuple class is loaded once and cached in configTupleClass.
        Tuple config = new Tuple("ConfigTuple", tsName_, new Field(configTupleClass == null ? (configTupleClass = loadClass("com.ibm.tspaces.ConfigTuple")) : configTupleClass));
        SuperTuple found = galaxy_.command("Read", config, null, null, "SuperUser");
        if (found == null) {
          ct.setOption("TSDBTYPE", dbType_);
          if (dbType_.equals("SmallDB")) {
            ct.setOption("IndexField", new Integer(-1));
          }
        } else {
          ct = (ConfigTuple) found.getField(2).getValue();
        }
      } catch (TupleSpaceException tse) {
        Debug.out(tse);
      }
    }

    TSDB tsdb = TSDB.makeTSDB(tsName_, checkpointer, ct);
    boolean recovered = false;
    try {
      File dumpFile = new File(dumpDirectory, tsName_ + "." + DBASE);
      if (dumpFile.exists()) {
        in = new ObjectInputStream(new FileInputStream(dumpFile));
        String filesCheckpointerVersion = (String) in.readObject();
        // A different version string only produces a warning; the dump is still read.
        if (!(filesCheckpointerVersion.equals(checkpointerVersion))) {
          Debug.out("Warning: checkpoint file used checkpointer "
              + filesCheckpointerVersion + " and this is version " + checkpointerVersion);
        }
        tsdb.readCtlInfo(in);
        SuperTuple tuple = null;
        boolean done = false;
        // Reads tuples until EOFException, keeping the highest unique ID so new IDs do not
        // collide: if the maximum is 41, the next ID is set to 42.
        while (!done) {
          try {
            tuple = (SuperTuple) in.readObject();
          } catch (EOFException e) {
            done = true;
          }
          if (!done) {
            int tid = tuple.getTupleID().getUniqueID();
            if (tid>maxtid) {
              maxtid = tid;
            }
            tsdb.insertTuplePlain(null, tuple);
          }
        }
        try {
          in.close();
          in = null;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
        if (Debug.ON) {
          Debug.out("Recovered " + tsName_ + " from checkpoint file " + dumpFile);
        }
        recovered = true;
        tsdb.setUniqueID(maxtid+1);
      } else {
        if (Debug.ON) {
          Debug.out(2, "No checkpoint file for " + tsName_);
        }
        recovered = true;
      }
    } catch (FileNotFoundException e) {
      Debug.out(e);
      throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
    } catch (IOException e) {
      Debug.out(e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    } catch (Throwable te) {
      Debug.out(te);
      throw new RollbackException("RollbackIO", tsName_, te.getMessage());
    }
    try {
      File redoLogFile = new File(dumpDirectory, tsName_ + "." + THEREDOLOG);
      if (Debug.ON) {
        Debug.out(2, "redologfile=" + redoLogFile + " len=" + redoLogFile.length());
      }
      // An empty log is skipped, because opening an ObjectInputStream on it would hit end of file
      // while reading the stream header.
      if (redoLogFile.exists() && redoLogFile.length()>0) {
        // Stays false unless the whole log is replayed, for example if the stream cannot be
        // opened.
        recovered = false;
        try {
          in = new ObjectInputStream(new FileInputStream(redoLogFile));
        } catch (EOFException e) {
          in = null;
        } catch (IOException e) {
          Debug.out("Checkpointer.rollback: ", e);
          in = null;
        }
        if (in != null) {
          // each log tuple is (transID, (op, tuple))
          SuperTuple logTuple = null;
          boolean done = false;
          recovered = false;
          while (!done) {
            try {
              logTuple = (SuperTuple) in.readObject();
              if (Debug.ON) {
                Debug.out("LogTuple=" + logTuple);
              }
            } catch (EOFException e) {
              done = true;
            }
            if (!done) {
              ((Integer) logTuple.getField(0).getValue()).intValue();
              SuperTuple cmdTuple = (SuperTuple) logTuple.getField(1).getValue();
              String op = (String) cmdTuple.getField(0).getValue();
              SuperTuple val = (SuperTuple) (cmdTuple.getField(1)).getValue();
              // Expired tuples are skipped and do not affect maxtid.
              if (val.isExpired()) {
                continue;
              }
              if (Debug.ON) {
                Debug.out("redo: " + op + " " + val);
              }
              tsdb.redo(op, val);
              // maxtid continues from the dump's maximum, so IDs seen in either source count.
              int tid = (val).getTupleID().getUniqueID();
              if (tid>maxtid) {
                maxtid = tid;
              }
            }
          }
          if (Debug.ON) {
            Debug.out("Recovered " + tsName_ + " from " + redoLogFile);
          }
          recovered = true;
          in.close();
          tsdb.setUniqueID(maxtid+1);
        }
      }
    } catch (FileNotFoundException e) {
      Debug.out(e);
      throw new RollbackException("RollbackFNF", tsName_, e.getMessage());
    } catch (IOException e) {
      Debug.out(e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    } catch (Throwable e) {
      Debug.out(e);
      throw new RollbackException("RollbackIO", tsName_, e.getMessage());
    }
    if (!recovered) {
      Debug.out(0, "Recovery failed for " + tsName_);
    }
    // Only a Galaxy whose recovery failed yields null; other spaces are restored with whatever was
    // recovered.
    if (!recovered && tsName_.equals("Galaxy")) {
      return null;
    } else {
      TS ts = TS.restoreTS(tsServer_, tsName_, tsdb, ct);
      Debug.out(tsName_ + " restored.");
      // Only persistent spaces get a redo log.
      if (ts.getPersistence()) {
        checkpointer.startLogging();
      }
      return ts;
    }
  }

  public void startLogging() {
    // A null directory means the space is not persisted, so no log is opened.
    if (_activeDirectory == null) {
      return;
    } //no persistence
    try {
      // FileOutputStream truncates any existing log of this name in the active directory. If
      // opening fails, the error is only reported and _logFile keeps its previous value.
      _logFile = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(_activeDirectory, _tsName + "." + THEREDOLOG))));
    } catch (IOException ioe) {
      Debug.out("Weird problem creating redo log file", ioe);
    }
  }

  static Class configTupleClass;
  /**
   * A missing class is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
