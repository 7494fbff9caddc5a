package com.ibm.jvm.dump.format;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own and then finished() on the event
 * dispatch thread, so that long dump walks do not block the screen.
 */
public abstract class SwingWorker {

	Object value;

	/** The work; its result is what get() returns. */
	public abstract Object construct();

	/** Runs on the event dispatch thread after construct() has returned. */
	public void finished() {
	}

	public synchronized Object get() {
		return value;
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				Object v = construct();
				synchronized (SwingWorker.this) {
					value = v;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		}, "SwingWorker").start();
	}
}
