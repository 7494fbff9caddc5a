package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvTraceFmtPlugin;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * The Trace Scroller screen: the formatted trace in a scrolling text area.
 */
public class DvTraceScroller {

	public DvTraceScroller(JInternalFrame frame, DvConsole console, DvTraceFmtPlugin plugin, String text) {
		JTextArea t = new JTextArea(text, 25, 80);
		t.setEditable(false);
		t.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		Dumpviewer.theIFM.addContentToFrame(frame, t);
		// Set after the text area is added, so the trace opens at its first line.
		t.setCaretPosition(0);
	}
}
