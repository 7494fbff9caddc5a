/*
 * Runs the standard tuple-space commands against the TSDB of the space passed in, turning each
 * command string into one or a few TSDB calls and packing ids or counts into reply tuples. handles
 * accepts every command; attributes gives the access rights from the static table. A
 * TupleSpaceException from any branch is rewrapped as a TSHandlerException naming the command and
 * the space, while LMAbortedOKException passes through unchanged. The "Rhonda" command pairs two
 * clients that exchange tuples of matching field types through tagged tuples and per-client
 * transactions; it works only on a TSMMDB.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.Enumeration;
import java.util.Hashtable;

public class TSHSmallTS extends TSHandler
{
    private static boolean _DEBUG = false;

    // associate a table of different accessAttributes with each command
    static Hashtable _attributeTable = new Hashtable();
    /**
     * Groups commands by needed rights: queries need read, consuming or changing commands need
     * read and write, pure inserts need write, and handler, factory and checkpoint commands need
     * admin.
     */
    static
    {
        AccessAttribute read[] = {
            AccessAttribute._READ_ATTRIBUTE
        };

        AccessAttribute rw[] = {
            AccessAttribute._READ_ATTRIBUTE, AccessAttribute._WRITE_ATTRIBUTE
        };

        AccessAttribute write[] = {
            AccessAttribute._WRITE_ATTRIBUTE
        };

        AccessAttribute empty[] = new AccessAttribute[0];

        AccessAttribute[] admin = {
            AccessAttribute._ADMIN_ATTRIBUTE
        };


        _attributeTable.put("Read", read);
        _attributeTable.put("ReadTupleById", read);
        _attributeTable.put("Scan", read);
        _attributeTable.put("WaitToRead", read);
        _attributeTable.put("ScanAll", read);
        _attributeTable.put("Count", read);
        _attributeTable.put("EventRegister", read);
        _attributeTable.put("EventDeRegister", read);
        _attributeTable.put("IndexStatus", read);
        _attributeTable.put("PurgeWait", read);

        _attributeTable.put("Update", rw);
        _attributeTable.put("MultiUpdate", rw);
        _attributeTable.put("Take", rw);
        _attributeTable.put("TakeTupleById", rw);
        _attributeTable.put("WaitToTake", rw);
        _attributeTable.put("ConsumingScan", rw);
        _attributeTable.put("Delete", rw);
        _attributeTable.put("DeleteAll", rw);
        _attributeTable.put("Rhonda", rw);
        _attributeTable.put("IndexCreate", rw);
        _attributeTable.put("IndexDestroy", rw);

        _attributeTable.put("Write", write);
        _attributeTable.put("MultiWrite", write);
        _attributeTable.put("DeleteTupleById", write);


        // extended commands
        _attributeTable.put("ADDHANDLER", admin);
        _attributeTable.put("ADDFACTORY", admin);
        _attributeTable.put("CheckPoint", admin);
    }


    /**
     * final, so a subclass cannot narrow which commands this handler accepts.
     */
    public final boolean handles(String commandString, SuperTuple argTuple)
    {
    	return true;
    }

    /**
     * Returns null for any command string missing from the table.
     */
    public AccessAttribute[] attributes(String commandString, SuperTuple argTuple)
        throws TSHandlerException
    {
        return (AccessAttribute[]) _attributeTable.get(commandString);
    }


    public SuperTuple command(TS ts, String cmdString, SuperTuple argTuple,
                              String clientID_, TSResponse communicator_, String user_)
        throws TSHandlerException, LMAbortedException
    {

        SuperTuple retValue = null;

        TSDB tsdb = ts.getTSDB();

        if (Debug.ON)
            Debug.out(" ---->" + cmdString + " <------" + argTuple.toString());
        try
        {

            if (cmdString.equals("Take"))
            {

                // Finding and deleting happen in a single TSDB call, unlike TakeTupleById below.
                retValue = tsdb.findAndDeleteTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("Read"))
            {

                retValue = tsdb.findTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("ReadTupleById"))
            {
                TupleID id = argTuple.getTupleID();
                retValue = tsdb.fetchTupleById(clientID_, id);
            }
            else if (cmdString.equals("TakeTupleById"))
            {
                TupleID id = argTuple.getTupleID();
                // The tuple is fetched before it is deleted so its content can still be returned.
                retValue = tsdb.fetchTupleById(clientID_, id);
                tsdb.deleteTupleById(clientID_, id);
            }
            else if (cmdString.equals("Write"))
            {

                TupleID uniqueId = tsdb.insertTuple(clientID_, argTuple);
                // The reply is a one-field tuple typed TupleID that holds the id of the new tuple.
                retValue = new Tuple(new Field(tupleIdClass == null ? tupleIdClass = classForName("com.ibm.tspaces.TupleID") : tupleIdClass, uniqueId));

            }
            else if (cmdString.equals("MultiWrite"))
            {

                retValue = new Tuple();
                // Each field of argTuple holds a whole tuple to insert; the reply lists one id per
                // input in the same order, so three tuples give three TupleID fields.
                Enumeration e = argTuple.fields();

                // build the returned TupleID array
                while (e.hasMoreElements())
                {
                    SuperTuple next = (SuperTuple) ((Field) e.nextElement()).getValue();
                    TupleID uniqueId = tsdb.insertTuple(clientID_, next);
                    retValue.add(new Field(tupleIdClass == null ? tupleIdClass = classForName("com.ibm.tspaces.TupleID") : tupleIdClass, uniqueId));
                }

            }

            else if (cmdString.equals("Update"))
            {

                TupleID uniqueId = null;
                retValue = null;

                // Field 0 is the template that selects the tuple and field 1 the tuple that
                // replaces it.
                SuperTuple template = (SuperTuple) argTuple.getField(0).getValue();
                SuperTuple replacer = (SuperTuple) argTuple.getField(1).getValue();

                uniqueId = tsdb.updateTuple(clientID_, template, replacer);
                retValue = new Tuple(new Field(tupleIdClass == null ? tupleIdClass = classForName("com.ibm.tspaces.TupleID") : tupleIdClass, uniqueId));
            }
            else if (cmdString.equals("MultiUpdate"))
            {

                retValue = new Tuple();
                Enumeration e = argTuple.fields();
                while (e.hasMoreElements())
                {
                    SuperTuple next = (SuperTuple) ((Field) e.nextElement()).getValue();
                    // Each tuple is passed as both the template and the replacement.
                    TupleID uniqueId = tsdb.updateTuple(clientID_, next, next);
                    retValue.add(new Field(tupleIdClass == null ? tupleIdClass = classForName("com.ibm.tspaces.TupleID") : tupleIdClass, uniqueId));
                }

            }

            else if (cmdString.equals("DeleteTupleById"))
            {
                TupleID id = argTuple.getTupleID();
                // No reply tuple is built, so the caller gets null.
                tsdb.deleteTupleById(clientID_, id);
                // retValue is null
            }

            else if (cmdString.equals("WaitToTake"))
            {
                // The Wait variants are the blocking forms of Take and Read.
                retValue = tsdb.blockingDeleteTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("WaitToRead"))
            {
                retValue = tsdb.blockingFindTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("Scan"))
            {
                retValue = tsdb.scanTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("ConsumingScan"))
            {
                retValue = tsdb.consumingScanTuple(clientID_, argTuple);
            }
            else if (cmdString.equals("DeleteAll"))
            {
                retValue = new Tuple();
                // The number of deleted tuples is boxed and returned as a single-field tuple.
                retValue.add(new Integer(
                    tsdb.deleteAll(clientID_)));
            }
            else if (cmdString.equals("Delete"))
            {
                retValue = new Tuple();
                retValue.add(new Integer(
                    tsdb.deleteTuples(clientID_, argTuple)));

            }
            else if (cmdString.equals("ScanAll"))
            {
                retValue = tsdb.scanAllTuple(clientID_);
            }

            else if (cmdString.equals("Count"))
            {
                int intValue = tsdb.countTuple(clientID_, argTuple);
                retValue = new Tuple();
                retValue.add(intValue);
            }
            else if (cmdString.equals("EventRegister"))
            {

                // The communicator is registered with the template so that events matching
                // argTuple can reach this client's connection.
                tsdb.addExternalWaiter(argTuple, communicator_);

            }
            else if (cmdString.equals("EventDeRegister"))
            {

                tsdb.removeExternalWaiter(argTuple, communicator_);

            }
            else if (cmdString.equals("ADDHANDLER"))
            {

                // Fields are the handler name, the handler class name and the jar bytes, passed
                // unchanged to ts.addHandler.
                String handlerName = (String) argTuple.getField(0).getValue();
                String handler = (String) argTuple.getField(1).getValue();
                byte [] jarFile = (byte []) argTuple.getField(2).getValue();

                retValue = ts.addHandler(handlerName,handler,jarFile);
            }
            else if (cmdString.equals("ADDFACTORY"))
            {

                String factory = (String) argTuple.getField(0).getValue();
                byte [] jarFile = (byte []) argTuple.getField(1).getValue();

				try
				{
					// A TSFactoryException from setFactory is rethrown as a TSHandlerException; on
					// success the reply echoes the factory name.
					ts.setFactory(factory,jarFile);
				}
				catch ( TSFactoryException e )
				{
					throw new TSHandlerException(e.getMessage());
				}

                retValue = new Tuple(factory);
            }
            // The following three handle index operations
            else if(cmdString.equals("IndexCreate"))
            {
                retValue = tsdb.indexCreate(clientID_,argTuple);
            }
            else if(cmdString.equals("IndexStatus"))
            {
                retValue = tsdb.indexStatus(clientID_,argTuple);
            }
            else if(cmdString.equals("IndexDestroy"))
            {
                // indexDestroy gives no result, so an empty tuple is the reply.
                retValue = new Tuple();
                tsdb.indexDestroy(clientID_,argTuple);
            }

            else if (cmdString.equals("PurgeWait"))
            {
                retValue = new Tuple();
                tsdb.removeInternalWaiter(clientID_);
            }
            else if (cmdString.equals("CheckPoint"))
            {
                retValue = new Tuple();
                tsdb.checkpoint();
            }


            else if (cmdString.equals("Rhonda")) {
                retValue = rhonda(ts,cmdString,argTuple,clientID_,user_);
            }
            else
            {
                throw (new TSException("TSHandlerCmdNotImplemented", cmdString, ts.getTSName()));
            }
        }
        catch (LMAbortedOKException lmok)
        {
         // Logged at level 2 and rethrown as is, so it does not fall into the TupleSpaceException
         // wrapping below.
         Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            throw lmok;
        }
        catch (TupleSpaceException tse)
        {
            if (Debug.ON) Debug.out(tse);
            // The message, command and space name travel in the new exception.
            throw (new TSHandlerException("TSHandlerCommandError", tse.getMessage(), cmdString, ts.getTSName()));
        }

        if (Debug.ON)
            Debug.out("returning \t" + retValue);
        return retValue;
    }

    // Rendezvous between two clients: the first caller registers itself,
    // publishes its fields and waits for a partner; the second caller takes
    // those fields and answers with its own, so each side gets the other's.
    private SuperTuple rhonda(TS ts, String cmdString, SuperTuple argTuple,
                              String clientID_, String user_)
        throws TSHandlerException, LMAbortedException
    {

        SuperTuple retValue = null;

        TSDB tsdb = ts.getTSDB();

        // Any other TSDB is refused before a tuple is touched.
        if (!(tsdb instanceof TSMMDB)) {
            Debug.out("Rhonda operation only supported by TSMMDB");
            throw (new TSHandlerException("Rhonda operation not supported"));
        }



        Tuple inTup = null;
        Tuple outTup = null;
        try {
            // Field 0 holds the caller's own tuple whose fields are to be swapped with the
            // partner's.
            Tuple actualTup = (Tuple) argTuple.getField(0).getValue();
            // look for a partner that is already waiting
            inTup = new Tuple("Rhonda",
                              new Field(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass));
            // The template ("Rhonda", any String) matches a waiting partner's registration, and
            // taking it lets only one second caller pair with that partner. For example, client A
            // sends ("x", 5) and finds nothing, so it registers ("Rhonda", "A") and publishes
            // ("Rhonda", 0, "x", 5). Client B then sends ("y", 7), takes the registration and
            // publishes ("Rhonda", 1, "y", 7). B returns ("x", 5) and A returns ("y", 7).
            SuperTuple temp = tsdb.findAndDeleteTuple(clientID_, inTup);

            // Both sides work under this derived id: the first caller builds it from its own id,
            // the second from the id stored in the registration.
            String newClientID = "Rhonda" + clientID_;
            if (temp == null) {
                // no partner yet: register this client and wait
                outTup = new Tuple("Rhonda", clientID_);
                // The registration is committed under the caller's own transaction and a new
                // transaction is opened under the derived id before anything is published.
                tsdb.insertTuple(clientID_, outTup);
                TSServer.getTransMgr().commitTrans(clientID_);
                TSServer.getTransMgr().beginTrans(newClientID);

                // publish this side's fields
                outTup = new Tuple("Rhonda", new Integer(0));
                for (int i = 0; i < actualTup.numberOfFields(); i++) {

                    outTup.add(actualTup.getField(i));
                }
                // Published as ("Rhonda", 0, f1..fn) under the derived id.
                tsdb.insertTuple(newClientID, outTup);

                // now take result
                inTup = new Tuple("Rhonda", new Integer(1));

                // The template ("Rhonda", 1, one typed field per own field) matches only an answer
                // whose field types line up with the caller's.
                for (int i = 0; i < actualTup.numberOfFields(); i++)
                    inTup.add(new Field(actualTup.getField(i).getType()));
                temp = null;

                // poll until the partner answers
                while (temp == null) {
                    try {
                        // Polls every two seconds with no timeout, so the caller waits until a
                        // partner answers; interrupts are ignored.
                        Thread.currentThread().sleep(2000);
                    }
                    catch (InterruptedException ie) {}
                    temp = tsdb.findAndDeleteTuple(newClientID, inTup);
                }
                // found a match

                retValue = new Tuple();

                for (int i = 0; i < actualTup.numberOfFields(); i++) {
                    // The first two fields are the tag and the sequence number, so with two own
                    // fields the partner's values sit at fields 2 and 3.
                    retValue.add(temp.getField(i + 2));
                }

                // The transaction under the derived id is ended by aborting it once the answer is
                // taken.
                TSServer.getTransMgr().abortTrans(newClientID);

                return retValue;
            }
            else
            {
                // a partner is waiting: take its fields and answer with ours

                TSServer.getTransMgr().commitTrans(clientID_);

                // Field 1 of the registration holds the waiting client's id, giving the same
                // derived id the first caller used.
                newClientID = "Rhonda" + (String) temp.getField(1).getValue();
                inTup = new Tuple("Rhonda", new Integer(0));
                for (int i = 0; i < actualTup.numberOfFields(); i++) {
                    inTup.add(new
                              Field(actualTup.getField(i).getType()));
                }

                // Blocks until the partner's ("Rhonda", 0, ...) tuple can be taken, matching only
                // field types equal to this caller's.
                Object obj = tsdb.blockingDeleteTuple(newClientID, inTup);
                temp = (SuperTuple) obj;


                // publish this side's fields
                outTup = new Tuple("Rhonda", new Integer(1));
                for (int i = 0; i < actualTup.numberOfFields(); i++) {

                    outTup.add(actualTup.getField(i));
                }
                // The answer is inserted under the derived id, the id the first caller polls with.
                tsdb.insertTuple(newClientID, outTup);
                retValue = new Tuple();
                for (int i = 0; i < actualTup.numberOfFields(); i++) {
                    retValue.add(temp.getField(i + 2));
                }

                return retValue;
            }
        }
        catch (LMAbortedOKException lmok)
        {
         Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            throw lmok;
        }
        catch (TupleSpaceException tse) {
            Debug.out(tse);
            throw (new TSHandlerException("TSHandlerCommandError", tse.getMessage(), cmdString, ts.getTSName()));
        }

    }

    // class variables
    static Class tupleIdClass;
    static Class stringClass;

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
