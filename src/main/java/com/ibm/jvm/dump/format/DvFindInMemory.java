/*
 * Builds the Memory Find screen: a labelled field and a Find button above a read-only monospaced
 * result area, placed in the given frame through the frame manager. Pressing Enter in the field
 * and clicking Find both reach actionPerformed. It stores the trimmed text in the shared
 * DvMemoryFind, so the field is filled with it when the screen next opens. It then runs "FIND "
 * plus that text through DvConsole.execute and shows the flattened response.
 */
package com.ibm.jvm.dump.format;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The Memory Find screen: the FIND parameters are typed in, and Find runs the
 * console's FIND command with them and shows what it answers.
 */
public class DvFindInMemory implements ActionListener {

	DvMemoryFind memoryFind;
	JTextField what;
	JTextArea result = new JTextArea("", 8, 25);

	public DvFindInMemory(JInternalFrame frame, DvConsole console, DvMemoryFind memoryFind) {
		this.memoryFind = memoryFind;
		what = new JTextField(memoryFind.lastFind, 30);
		what.addActionListener(this);
		JButton find = new JButton("Find");
		find.addActionListener(this);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(" pattern[,start[,end[,step[,length[,limit]]]]] "), BorderLayout.NORTH);
		panel.add(what, BorderLayout.CENTER);
		panel.add(find, BorderLayout.EAST);
		result.setEditable(false);
		result.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		DvUtils.getTheIFM().addContentToFrame(frame, result, panel);
	}

	public void actionPerformed(ActionEvent e) {
		memoryFind.lastFind = what.getText().trim();
		result.setText(DvUtils.convertResponse(DvConsole.execute("FIND " + memoryFind.lastFind), true));
		// Moves the caret to the start so the answer shows from its first line.
		result.setCaretPosition(0);
	}
}
