package com.ibm.jvm.dump.format;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * Every way out of the viewer: the file history is saved, then the program ends.
 */
public class DVExitListener extends WindowAdapter {

	DvFileHistory history;

	public DVExitListener(DvFileHistory history) {
		this.history = history;
	}

	public void windowClosing(WindowEvent e) {
		doTerminationCode();
	}

	public void doTerminationCode() {
		try {
			// A null history means there is nothing to save.
			if (null != history) history.save();
		} catch (IOException e) {
			// A failed save is only reported; the program still ends.
			System.err.println("File history not saved: " + e);
		}
		// The exit status is 0 even when the save failed.
		System.exit(0);
	}
}
