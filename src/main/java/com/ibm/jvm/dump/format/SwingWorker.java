package com.ibm.jvm.dump.format;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the event
 * dispatch thread, so that long dump walks do not block the screen.
 */
public abstract class SwingWorker {

	/** The work. */
	public abstract Object construct();

	/** Runs on the event dispatch thread after construct() has returned. */
	public void finished() {
	}

	/**
	 * Each call starts a new thread, so two calls run construct() twice and at once.
	 */
	public void start() {
		new Thread(new Runnable() {
			public void run() {
				// The result of construct() is dropped. If construct() throws, the thread ends and
				// finished() is never queued.
				construct();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		}, "SwingWorker").start();
	}
}
