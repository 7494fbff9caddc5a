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

	JInternalFrame frame;
	DvMemoryFind memoryFind;
	JTextField what;
	JTextArea result = new JTextArea("", 8, 25);

	public DvFindInMemory(JInternalFrame frame, DvConsole console, DvMemoryFind memoryFind) {
		this.frame = frame;
		this.memoryFind = memoryFind;
		what = new JTextField(memoryFind.lastFind, 30);
		what.addActionListener(this);
		JButton find = new JButton("Find");
		find.addActionListener(this);
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(" pattern[,start[,end[,step[,length[,limit]]]]] "), BorderLayout.NORTH);
		top.add(what, BorderLayout.CENTER);
		top.add(find, BorderLayout.EAST);
		result.setEditable(false);
		result.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
		DvUtils.getTheIFM().addContentToFrame(frame, result, top);
		frame.getContentPane().remove(top);
		frame.getContentPane().add(top, BorderLayout.NORTH);
	}

	public void actionPerformed(ActionEvent e) {
		memoryFind.lastFind = what.getText().trim();
		String[] lines = DvConsole.execValidCmdToArray("FIND " + memoryFind.lastFind);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) sb.append(lines[i]).append('\n');
		result.setText(sb.toString());
		result.setCaretPosition(0);
	}
}
