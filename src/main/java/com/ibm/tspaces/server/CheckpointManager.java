package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.handler.TSHGalaxy;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <CODE>CheckpointManager</CODE> class is responsible for checkpointing
 *   all of the Active tuple spaces and their catalogs. It also
 *   rolls back the Active spaces and resets the Galaxy Space
 *   to recreated space object.
 */

public class CheckpointManager extends Thread
{
  public static final double  DEFAULTINTERVAL  = 5.0;
	private	static 	double		_checkpointInterval;

  private TS      _galaxyTS;
  private boolean _freshStart = false;
  static  File    _leftCheckpointDirectory = null;
  static  File    _rightCheckpointDirectory = null;

  private boolean _stop = false;
  private double  _sleepTime;
  private double  _wakeTime;
  private Vector 	_checkpointRequests = new Vector(10);

  private static CheckpointManager _checkpointManager;
	
	/**
	*	Creates a new <CODE>CheckpointManager</CODE> object.
	*		@param	galaxyTS_		The Galaxy Space.
	*		@param	freshStart_	Flag to indicate if the server is running
	*													for the first time.
	*		@param	checkpointInterval_ The interval (in minutes) between
	* 														 checkpointing; -1 means the value is read
	* 														 from the configuration, the default is 5 minutes.
	*		@param	server_	TSServer object.
	* 	@exception Error: If the checkpoint directories have not been
	*																	 set up.
	*/		
	public CheckpointManager(TS galaxyTS_, boolean freshStart_,
	                         double checkpointInterval_, TSServer server_)
	                         throws CheckpointException
	{
	  super("CheckpointManager");
	  _galaxyTS = galaxyTS_;

    // retrieve the checkpoint interval from the configuration files
    if (checkpointInterval_ == -1.0)
    {
  	  TSServer.getRef();
	    String intervalString = TSServer.getConfiguration().getStringValue("Server", "checkpointInterval", null);
  	  if (intervalString != null)
  	  {
  	    try
  	    {
	  	    _checkpointInterval = Double.valueOf(intervalString).doubleValue();
	  	  }
	  	  catch (NumberFormatException nfe)
	  	  {
	  	    Debug.out(0, "Invalid CheckpointInterval in Config file: " +
	  	                             intervalString);
	  	    _checkpointInterval = DEFAULTINTERVAL;
	  	  }
	  	}
	  	else
	  	{
  	    _checkpointInterval = DEFAULTINTERVAL;
	  	}
	  }
	  else
  	{
  	  _checkpointInterval = checkpointInterval_;
  	}

		// setUpDirectories must have been called first, since both directories are static and
		// start as null.
		if (_leftCheckpointDirectory == null || _rightCheckpointDirectory == null)
		{
	 		throw new Error("Checkpoint directory not specified or invalid");
		}

	  _freshStart = freshStart_;

    // On a fresh start the ".redolog", ".dbs" and ".tst" files of earlier runs are removed from
    // both directories.
    if (freshStart_)
    {
      // remove old existing Space files
  	  deleteFiles(_leftCheckpointDirectory);
  	  deleteFiles(_rightCheckpointDirectory);
  	}

  	// The last constructed instance becomes the one returned by getCheckpointManager.
  	_checkpointManager = this;
	}

	/**
	* Creates two directories named "left" and "right" inside the given checkpoint
	* directory. If the directories do not already exist these subdirectories are
	* created. Otherwise, the existing directories are not reinitialized.
  * @param checkpointDirectory	Name of the root directory under which the 
	*														the subdirectors will be created.
	*/
	public static void setUpDirectories(String checkpointDirectory)
	throws CheckpointException
	{
    _leftCheckpointDirectory =
      new File(checkpointDirectory + File.separator + "left");
    _rightCheckpointDirectory =
      new File(checkpointDirectory + File.separator + "right");
    // An existing directory is kept as is; only a missing one is created, and a failed mkdirs
    // raises CheckpointException.
    if ((!_leftCheckpointDirectory.isDirectory()) &&
      (!_leftCheckpointDirectory.mkdirs()))
    {
      throw new CheckpointException("CheckpointMkdir",
                                    _leftCheckpointDirectory.toString());
    }
    if ((!_rightCheckpointDirectory.isDirectory()) &&
        (!_rightCheckpointDirectory.mkdirs()))
    {
      throw new CheckpointException("CheckpointMkdir",
                                     _rightCheckpointDirectory.toString());
    }
	}

	/**
	* Retrieves the <B>CheckpointManager</B> object.
	* @return CheckpointManager	CheckpointManager object.		
	*/
  public static CheckpointManager getCheckpointManager()
  {
    return _checkpointManager;
  }

	/**
	* Places the request to checkpoint the given tuple space.
	*		@param	tsName_	  Name of the tuple space to checkpoint; a null
	* 												value indicates all the tuple spaces
	*/
  public void requestCheckpoint(String tsName_)
  {
    synchronized (_checkpointRequests)
    {
      // Duplicate names are dropped, so many requests for one space before the thread wakes cause
      // a single checkpoint.
      if (!_checkpointRequests.contains(tsName_))
      {
        _checkpointRequests.addElement(tsName_);
      }
    }
    // The interrupt wakes the sleeping run loop so the request is served at once, not at the next
    // interval.
    this.interrupt();
  }

	/**
	* Commits the checkpoint of the specified tuple space to disk.
	* @param	tsName_  Name of the tuple space to checkpoint; a null
	*										value indicates all the tuple spaces
	* @exception CheckpointException: Indicates that an error occured
	* 																 during the checkpoint operation.
	*/
  private synchronized void checkpoint(String tsName_)
                                       throws CheckpointException
  {
    try
    {
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      // The Galaxy scan runs inside its own "Checkpointer" transaction, which is committed before
      // the spaces are written.
      TSServer.getTransMgr().beginTrans("Checkpointer");
      Tuple allSpaces = null;
      try
      {
        allSpaces = (Tuple)
          _galaxyTS.command("Scan", galaxyTemplate, "Checkpointer", null,
                            "SuperUser");
      }
      catch (LMAbortedException lmae)
      {
        Debug.out("Checkpointing operation aborted due to deadlock");
        // On deadlock the method returns without checkpointing, and the transaction begun above is
        // not committed.
        return;
      }
      TSServer.getTransMgr().commitTrans("Checkpointer");

      Debug.out("---------------------------------------");
      // Each field of the scan result is one Galaxy entry: field 0 is the space name and field 3
      // its TS object.
      for (int i = 0; i < allSpaces.numberOfFields(); ++i)
      {
        Tuple next = (Tuple) allSpaces.getField(i).getValue();
        String tsName = (String) next.getField(0).getValue();
        TS nextTS = (TS) next.getField(3).getValue();
        if ((tsName_ == null) || tsName_.equals(tsName))
        {
          // Spaces without persistence are matched but never written.
          if (nextTS.getPersistence())
          {
            Debug.out("Checkpointing " + tsName);
            try
            {
              TSDB db = nextTS.getTSDB();
              db.checkpoint();
            }
            catch (LMAbortedException lmae)
            {
              // A deadlock or failure for one space is logged and the rest of the spaces are still
              // checkpointed.
              Debug.out(0, "Checkpointing of " + tsName +
                                      " aborted due to deadlock");
            }
            catch(CheckpointException ce)
            {
              Debug.out(0, "Checkpointing for " + tsName  +
                                      "failed. " + ce.getMessage());
              if (Debug.ON)
              {
                Debug.out(ce);
              }
            }
          }
          else
          {
            Debug.out("Not checkpointing " + tsName);
          }
        }
      }
      Debug.out("---------------------------------------");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new CheckpointException(e.getMessage());
    }
  }

	/**
	* Deletes all persistent files under the given directory.
	* @param directory_ Name of the specified directory
	*/
  private void deleteFiles(File directory_)
  {
    SuffixFilter sf = new SuffixFilter(".redolog");
    // list returns null if the directory cannot be read, which would fail on names.length.
    String[] names = directory_.list(sf);
    for (int i = 0; i < names.length; ++i)
    {
      File deleted = new File(directory_, names[i]);
      if (deleted.delete() == false)
      {
        Debug.out(0, "problem deleting " + deleted);
      }
    }
    SuffixFilter sf1 = new SuffixFilter(".dbs");
    String[] names1 = directory_.list(sf1);
    for (int i = 0; i < names1.length; ++i)
    {
      File deleted = new File(directory_, names1[i]);
      if (deleted.delete() == false)
      {
        Debug.out(0, "problem deleting " + deleted);
      }
    }
    SuffixFilter sf2 = new SuffixFilter(".tst");
    String[] names2 = directory_.list(sf2);
    for (int i = 0; i < names2.length; ++i)
    {
      File deleted = new File(directory_, names2[i]);
      if (deleted.delete() == false)
      {
        Debug.out(0, "problem deleting " + deleted);
      }
    }
  }
  
	/**
	* Resets the galaxy space maintained by the checkpointer.
	* @param galaxy_ Galaxy Space object
	*/
  public void setGalaxy(TS galaxy_)
  {
    _galaxyTS = galaxy_;
  }

	/**
	* Rolls back the Galaxy Space and every space listed in it.
	* @param	tsServer_ The TSServer object
	* @return TS Galaxy tuple space object, or null if there was nothing
	*            to roll back
	* @exception RollbackException Indicates that an error occured
	* 																during the rollback operation.
	*/
  public TS rollback(TSServer tsServer_)
                     throws RollbackException
  {
    TS galaxyTS = null;
    String tsName = null;
    // On a fresh start nothing is read from disk, so galaxyTS stays null and the method returns
    // null.
    if (!_freshStart)
    {
      galaxyTS = Checkpointer.rollback(tsServer_, null, "Galaxy", "MMDB");
    }
    if (galaxyTS == null)
    {
      Debug.out("Galaxy Checkpointer.rollback() returned null");
      return null;
    }
    _galaxyTS = galaxyTS;

    try
    {
      Tuple galaxyTemplate = TSHGalaxy.galaxyTemplate();
      Tuple allSpaces = (Tuple) _galaxyTS.command("Scan", galaxyTemplate,
                              null, null, "SuperUser");
      // A restored Galaxy must hold at least two entries, with "Galaxy" first and "Admin" second,
      // or rollback fails.
      if (allSpaces == null || allSpaces.numberOfFields() < 2)
      {
        invalidGalaxy(allSpaces);
      }
      for (int i = 0; i < allSpaces.numberOfFields(); ++i)
      {
        Tuple next = (Tuple) allSpaces.getField(i).getValue();
        tsName = (String) next.getField(0).getValue();
        String tsType = (String) next.getField(1).getValue();

        if (i == 0)
        {
          boolean galaxyCheck = tsName.equals("Galaxy");
          if (!galaxyCheck)
          {
            invalidGalaxy(allSpaces);
          }
        }
        if (i == 1)
        {
          boolean adminCheck = tsName.equals("Admin");
          if (!adminCheck)
          {
            invalidGalaxy(allSpaces);
          }
        }

        // The Galaxy entry is pointed at the Galaxy object just restored rather than being rolled
        // back again.
        if (tsName.equals("Galaxy"))
        {
          next.getField(3).setValue(_galaxyTS);
        }
        else
        {
          TS ts = null;
          try
          {
            // A TupleSpaceException here is treated like a null result, so the space is dropped
            // from the Galaxy and not reported as a failure.
            ts = Checkpointer.rollback(_galaxyTS.tsServer(), _galaxyTS, tsName, tsType);
          }
          catch (TupleSpaceException tse) { }

          if (ts == null)
          {
            Debug.out(0, "Failure in rollback for "
               + tsName + " Space will be deleted!");
            // just remove it from the galaxy since its not there
            TupleID id = next.getTupleID();
            // Only the tuple ID is set, since DeleteTupleById needs nothing else to remove the
            // entry.
            Tuple tuple = new Tuple();
            tuple.setTupleID(id);

            _galaxyTS.command("DeleteTupleById", tuple, null,
                              null, "SuperUser");
          }
          else
          {
            next.getField(3).setValue(ts);
          }
        }
      }
 	  }
 	  catch(TupleSpaceException tse)
 	  {
 	    Debug.out(0, tse);
 	    // tsName holds the last space reached, so the message names the space being handled when
 	    // the failure occurred.
 	    throw new RollbackException("Rollback failure for " + tsName);
 	  }
    return galaxyTS;
  }

	/**
	* Reports the given Galaxy contents as invalid.
	* @param allSpaces The scanned Galaxy contents
	* @exception RollbackException Always thrown.
	*/
	public void invalidGalaxy(SuperTuple allSpaces)
	                          throws RollbackException
	{
    Debug.out(0, "Galaxy invalid. " + allSpaces);
    throw new RollbackException("Galaxy Space is invalid");
	}
  
  public void run()
  {
    Runtime.getRuntime();
    for (;;)
    {
      try
      {
        checkpoint(null);
      }
      catch (CheckpointException cpe)
      {
        Debug.out(0, cpe);
        // A failed full checkpoint ends the thread, while a failed per-request checkpoint is only
        // logged.
        _stop = true;
      }
      if (_stop == true)
      {
        return;
      }
        // Converts minutes to milliseconds: the default 5.0 gives 5 * 60 * 1000 = 300000 ms
        // between full checkpoints.
        _sleepTime = _checkpointInterval * 60.0 * 1000.0;
        // The wake time is fixed once per cycle, so request handling during the sleep does not
        // push the next full checkpoint later.
        _wakeTime = System.currentTimeMillis() + _sleepTime;

        // Each pass sleeps only for the time left until _wakeTime; once 10 ms or less remain the
        // loop ends and a full checkpoint runs.
        while (_sleepTime > 10.0)
        {
          try
          {
            Thread.sleep((long) _sleepTime);
          }
          catch (InterruptedException ie)
          {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for the request loop below to see.
            interrupt();
          }

          // shutdown sets _stop before interrupting, so the sleep breaks out here and the outer
          // loop returns after one more full checkpoint.
          if (_stop == true)
          {
            break;
          }

          // handle the requests that woke this thread up
          while (Thread.interrupted() == true)
          {
            // The list is copied so the names can be walked while other threads add new ones,
            // though the copy and the clear are not done under the list's lock.
            Vector v = (Vector) _checkpointRequests.clone();
            Enumeration spacesToCheckpoint = v.elements();
            _checkpointRequests.removeAllElements();
            while (spacesToCheckpoint.hasMoreElements())
            {
              try
              {
                // A null element stands for all spaces, so a request for every space may be
                // handled here as well as at the timed checkpoint.
                checkpoint((String) spacesToCheckpoint.nextElement());
              }
              catch (CheckpointException cpe)
              {
                Debug.out(0, cpe);
              }
            }
          }
          _sleepTime = _wakeTime - System.currentTimeMillis();
        }
    }
  }

  void shutdown()
  {
    _stop = true;
    interrupt();
  }
}
