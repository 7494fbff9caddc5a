package com.ibm.CORBA.iiop;

/**
 * A thread that keeps the JVM alive while remote objects are exported: it is not a daemon and
 * waits until it is told to quit.
 */
public class KeepAlive extends Thread
{
    private boolean quit = false;

    public KeepAlive()
    {
        super("ORB KeepAlive");
        // Not a daemon, so the JVM can't exit while this thread runs.
        setDaemon(false);
    }

    public synchronized void run()
    {
        while (!quit)
        {
            try
            {
                // Interrupts and spurious wakeups loop back; only quit() ends the loop.
                wait();
            }
            catch (InterruptedException e)
            {
                // keep waiting until quit
            }
        }
    }

    public synchronized void quit()
    {
        quit = true;
        // Set and notified under the same monitor that run() waits on.
        notifyAll();
    }
}
