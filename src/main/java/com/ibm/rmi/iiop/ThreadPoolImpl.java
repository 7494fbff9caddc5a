/*
 * Serves as the ORB's thread-pool plugin by passing every work unit to the static
 * CachedWorkerThread pool and shutting that same pool down on cleanup.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;

public class ThreadPoolImpl
    implements ThreadPool, Plugin
{
    private com.ibm.CORBA.iiop.ORB orb;


    public void init(com.ibm.CORBA.iiop.ORB o)
    {
        orb = o;
    }


    public void cleanup()
    {
        // The pool is static, so this shuts down workers shared by every instance.
        CachedWorkerThread.shutdown();
    }


    public void startWorkerThread(WorkUnit wu)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "startWorkerThread:195");
        }

        // Queues the unit on the shared static pool; this instance keeps no workers of its own.
        CachedWorkerThread.addWorkToDo(wu);

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "startWorkerThread:205");
        }
    }
}
