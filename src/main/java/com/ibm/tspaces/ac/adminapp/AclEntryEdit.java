/*
 * Builds a Swing panel for editing one ACL entry: a principal name field above a grid of
 * checkboxes, one for the negative flag, one per general permission, and one per further command
 * name the admin tuple space reports for the given space. The constructor ticks each box whose
 * label matches a permission already in the entry. getResult later walks the same boxes, in the
 * order kept in _checks, to build a new entry through AclFactory. main shows the panel in an
 * OK/Cancel dialog with a sample entry and no admin space.
 */
package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.AclFactory;
import com.ibm.tspaces.ac.TsAclEntry;
import com.ibm.tspaces.ac.TsPermission;
import com.ibm.tspaces.ac.TsPrincipal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.Principal;
import com.ibm.tspaces.ac.acl.AclEntry;
import com.ibm.tspaces.ac.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AclEntryEdit extends JPanel {
	private static final String TITLE_LINE = "ACL Entry Edit";
	private static final String TITLE_ACL = "ACL for: ";

	/**
	 * Every checkbox in insertion order; getResult finds the negative box by its "NegativeAcl"
	 * label, not its position.
	 */
	private Vector _checks = null;
	private JTextField _tfName = null;
	/**
	 * Name first shown in the field; getResult makes a new principal only when the trimmed text
	 * differs from it.
	 */
	private String _name = null;
	private Principal _principal = null;
	private AclEntry _entry = null;

	private final String[] GENERAL_PERMISSIONS = {
		"Read", "Write", "Owner", "Create", "Admin"
	};

	public AclEntryEdit(AclEntry entry, TupleSpace adminTS, String tsName) {
		_entry = entry;
		// Keyed by each permission's toString(), so a box starts ticked only when its label equals
		// that string exactly.
		Hashtable permissions = new Hashtable();
		if(_entry != null) {
			_principal = _entry.getPrincipal();
			_name = _entry.getPrincipal().getName();
			Enumeration enumeration = _entry.permissions();
			while(enumeration.hasMoreElements()) {
				Permission p = (Permission)enumeration.nextElement();
				permissions.put(p.toString(), p);
			}
		} else {
 			// Blank padding only widens the empty field; getResult trims it, so leaving it
 			// untouched gives the "Name not specified" alert.
 			_name = "          ";
		}

		setDoubleBuffered(false);
		setLayout(new BorderLayout());
		JLabel l1 = new JLabel(TITLE_LINE, SwingConstants.CENTER);
		l1.setVerticalAlignment(SwingConstants.TOP);
		add("North", l1);
		JPanel center = new JPanel();
		center.setDoubleBuffered(false);
		center.setLayout(new BorderLayout());
		add("Center", center);
        
		JPanel pname = new JPanel();
		pname.setDoubleBuffered(false);
		JLabel l2 = new JLabel("Principal: ");
		pname.add("West", l2);
		_tfName = new JTextField(_name);
		pname.add("Center", _tfName);
		center.add("North", pname);

		JPanel boxes = new JPanel();
		boxes.setDoubleBuffered(false);
		_checks = new Vector();
		boxes.setLayout(new GridLayout(0,3));

		boolean negative = false;
		if(entry != null) negative = entry.isNegative();

		JCheckBox negbox = new JCheckBox("NegativeAcl", negative);
		boxes.add(negbox);
		_checks.addElement(negbox);

		for(int i = 0; i < GENERAL_PERMISSIONS.length; i++) {
			String gp = GENERAL_PERMISSIONS[i];
			boolean set = permissions.containsKey(gp);
			JCheckBox box = new JCheckBox(gp, set);
			boxes.add(box);
			_checks.addElement(box);
		}

		// Null when there is no admin space or the command fails, leaving just the negative and
		// general boxes.
		String[] cmds = getCmds(adminTS, tsName);
		if(cmds != null) {
			for(int i = 0; i < cmds.length; i++) {
				String cmd = cmds[i];
// skip Read and Write, which already have boxes from GENERAL_PERMISSIONS
				if(cmd.equals("Read") || cmd.equals("Write"))
					continue; 
				boolean set = permissions.containsKey(cmd);
				JCheckBox box = new JCheckBox(cmd, set);
				boxes.add(box);
				_checks.addElement(box);
			}
		}

		center.add("Center", boxes);
	}

	/**
	 * Sends "GetCommandList" with tsName to the admin space and expects a String[] in field 0 of
	 * the reply; returns null without an admin space or on TupleSpaceException.
	 */
	private String[] getCmds(TupleSpace adminTS, String tsName) {
		String[] cmds = null;
		if(adminTS == null)
			return null;
		try {
			Tuple argTuple = new Tuple(tsName);
			SuperTuple result = adminTS.command("GetCommandList", argTuple);
			System.out.println(result);
			cmds = (String[])result.getField(0).getValue();
		} catch(TupleSpaceException tse) {
			System.out.println(tse);
			return null;
		}
		return cmds;
	}

	/**
	 * Returns null after an alert if the name is blank. Example: with NegativeAcl, Read and Admin
	 * ticked, the negative box is skipped by continue, i ends at 2, and the entry holds Read and
	 * Admin marked negative.
	 */
	public AclEntry getResult(Component parent) {
		Principal newp = _principal;
		String newName = _tfName.getText().trim();
		if((newName == null) || newName.length() == 0) {
			JOptionPane.showMessageDialog(parent, "Name not specified", "alert", 
				JOptionPane.ERROR_MESSAGE);
			return null;
		} else if(!newName.equals(_name))
			newp = AclFactory.createPrincipal(newName);

		// Sized to all boxes as an upper bound; i counts only the ticked permission boxes actually
		// stored.
		Permission pArray1[] = new Permission[_checks.size()];
		Enumeration enumeration = _checks.elements();
		boolean negative = false;
		int i = 0;
		while(enumeration.hasMoreElements()) {
			JCheckBox box = (JCheckBox)enumeration.nextElement();
			String name = box.getText();
			if(name.equals("NegativeAcl")) {
				negative = box.isSelected();
				continue;
			}
			if(box.isSelected())
				pArray1[i++] = AclFactory.createPermission(box.getText());
		}
		// Copies just the filled slots so no null permissions reach createAclEntry.
		Permission[] pArray2 = new Permission[i];
		System.arraycopy(pArray1, 0, pArray2, 0, i);
		AclEntry entry = AclFactory.createAclEntry(newp, pArray2);
		if(negative)
			entry.setNegativePermissions();
		return entry;
	}

	/**
	 * Test harness: passes a null admin space, so no command boxes appear; the modal dialog blocks
	 * in show() and the boxes are read once it closes.
	 */
	public static void main(String[] argv) {
		AclEntryEdit aclEntryEdit = null;
		JFrame _frame = new JFrame("AclEntryEdit Test");
		WindowListener l = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		};

		_frame.addWindowListener(l);

		Principal user = new TsPrincipal("TestUser");
		Permission p = new TsPermission("Read");
		AclEntry entry = new TsAclEntry(user, p);

		_frame.setSize(300, 300);
		JPanel p1 = new JPanel();
		_frame.getContentPane().add(p1);
		p1.setDoubleBuffered(false);		
		_frame.setVisible(true);
		aclEntryEdit = new AclEntryEdit(entry, null, "Admin");
		JOptionPane pane = new JOptionPane(aclEntryEdit, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION, null);
		JDialog dialog = pane.createDialog(_frame, "Edit ACL Entry");
		dialog.show();
		AclEntry newentry = aclEntryEdit.getResult(_frame);
		Debug.out(newentry);
	}
}
