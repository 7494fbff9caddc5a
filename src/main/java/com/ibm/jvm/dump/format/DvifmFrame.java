package com.ibm.jvm.dump.format;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * An internal frame that Dvifm manages, with the components put into it.
 */
public class DvifmFrame {

	public JInternalFrame iframe;
	public String iframeTitle;
	/** The kind of frame; Dvifm treats 2 (trace), 3 (window manager) and 4 (status line) apart. */
	public int iframeType;
	public JScrollPane pane;
	public JTextArea jtext;
	public JTree jtree;
	public JTable jtable;
	public JSplitPane splitpane;
	public JPanel mainPanel;
	public JPanel jButtonPanel;
	public DvMouseListener mouseListener;

	/** properties: sum of 8 iconifiable, 4 maximizable, 2 closable, 1 resizable. */
	public DvifmFrame(String title, int properties, int type) {
		iframeTitle = title;
		iframeType = type;
		// JInternalFrame takes resizable, closable, maximizable and iconifiable in that order, so
		// bit 1 is tested first and bit 8 last; 15 gives a frame with all four.
		iframe = new JInternalFrame(title, 0 != (properties & 1), 0 != (properties & 2), 0 != (properties & 4),
			0 != (properties & 8));
	}
}
