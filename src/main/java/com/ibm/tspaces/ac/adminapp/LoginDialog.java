/*
 * Shows a modal login prompt for host, user and password and hands the checked values back to the
 * caller. A caller may seed the fields with the setters, then calls setVisible(true), which builds
 * the form and blocks until OK or Cancel disposes the dialog. OK runs verifyInput, which splits an
 * optional ":port" off the host and stores the results in the private fields. The getters return
 * those values only when _OK was set, and empty strings or -1 otherwise.
 */
package com.ibm.tspaces.ac.adminapp;

import com.ibm.tspaces.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	private static final boolean MODAL = true;

	private static final String HEADERLINE =
		"Enter Login Information for T Spaces Administration";
	private static final String BUTTON_OK = "  OK  ";
	private static final String BUTTON_CANCEL = "Cancel";

	/**
	 * Set only by the OK handler after verifyInput passes; every getter checks it, so a cancelled
	 * or closed dialog yields empty values.
	 */
	protected boolean _OK = false;
	private JTextField _HostField;
	private JTextField _UserField;
	private JPasswordField _PassField;

	private String _Host = "localhost";
	private String _User = "";
	private String _Pass = "";
	/**
	 * Stays -1 until verifyInput accepts the input; then it holds the port parsed after ':' in the
	 * host, or 8200 when the host has no such suffix.
	 */
	private int    _Port = -1;
	protected JPanel outerPanel = new JPanel();

	public LoginDialog(Frame parent) {
		super(parent,"Login",MODAL);
		this.getContentPane().add(outerPanel);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// The form is built here rather than in the constructor so the fields pick up any
			// defaults given through the setters after construction.
			this.getContentPane().setLayout(new BorderLayout(5,5));
			JPanel main = new JPanel(); 
			setupPrompt(main);
			this.getContentPane().add("Center",main);
			JButton ok = new JButton( BUTTON_OK );
			JButton cancel = new JButton( BUTTON_CANCEL );

			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(1,15,15));
			setFont(new Font("Dialog", Font.BOLD, 15));
			panel.add(ok);
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Debug.out("OK");
					if (verifyInput()) {
						_OK = true;
						// Only a verified entry closes the dialog; on failure focus has already
						// moved to the offending field and the dialog stays open for correction.
						dispose();
					}
				}
			}); 
			panel.add( cancel );
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Debug.out("Cancel");
					dispose();
				}
			});
			this.getContentPane().add("South", panel);
			pack();
			validate();
		}
		// Because the dialog is modal, showing it blocks the caller until one of the buttons
		// disposes it, which is why main can read the getters right after this call.
		super.setVisible(visible);
	}

	private void setupPrompt( JPanel main ) {
	
		main.setLayout( new BorderLayout(5,5));
		JPanel toppanel = new JPanel();
		toppanel.setFont( new Font("TimesRoman", Font.BOLD, 16));
		JLabel topline = new JLabel( HEADERLINE );
		toppanel.add( topline );
		main.add ("North", toppanel );

		JPanel center = new JPanel();
		center.setLayout(new GridLayout(3,1,10,10) );
		center.setFont( new Font("Courier", Font.BOLD, 14) );

		// Line 1
		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JLabel l2 = new JLabel("TSpaces Host:");
		_HostField = new JTextField (33);
		_HostField.setFont( new Font("Courier", Font.BOLD, 14) );
		_HostField.setText( _Host );
		p2.add(l2);
		p2.add(_HostField);
		center.add(p2);

		// Line 2
		JPanel p3 = new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JLabel l3 = new JLabel("User:");
		_UserField = new JTextField (33);
		_UserField.setFont( new Font("Courier", Font.BOLD, 14) );
		_UserField.setText( _User );
		p3.add(l3);
		p3.add(_UserField);
		center.add(p3);

		// Line 3
		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JLabel l4 = new JLabel("Password:");
		_PassField = new JPasswordField (33);
		_PassField.setFont( new Font("Courier", Font.BOLD, 14) );
		_PassField.setText( _Pass );
		_PassField.setEchoChar( '*' );
		p4.add(l4);
		p4.add(_PassField);
		center.add(p4);

		// set focus
		if (_Host.length() == 0) {
			_HostField.requestFocus();
		} else if (_User.length() == 0) {
			_UserField.requestFocus();
		} else {
			_PassField.requestFocus();
		}

		main.add("Center",center);
	}

	private boolean verifyInput() {
		_Host = _HostField.getText();
		_User = _UserField.getText();
		_Pass = new String(_PassField.getPassword());
		Debug.out (_Host+";"+_User);
		if (_Host.length() == 0) {
			_HostField.requestFocus();
		} else if (_User.length() == 0) {
			_UserField.requestFocus();
		} else if (_Pass.length() == 0) {
			_PassField.requestFocus();
		} else {
			// port of host
			int i = _Host.indexOf(":");
			// For "myhost:9000" i is 6, the port becomes 9000 and the host "myhost"; a non-numeric
			// suffix such as "myhost:x" fails parsing, moves focus to the host field and keeps the
			// dialog open.
			if (i > 0) {
				try {
				_Port = Integer.parseInt(_Host.substring(i+1));
				} catch (Exception e) {
					System.out.println(e);
					_HostField.requestFocus();
					return false;
				}
				_Host = _Host.substring(0,i);
			} else {
				_Port = 8200;
			}
			// A single space gets past the empty-password check above and is then stored as an
			// empty password.
			if (_Pass.equals(" ")) _Pass="";
			return true;
		} 
		return false;
	}

	public void setLoginDefaults(String host, String user, String password) {
		_Host = (host == null) ? "" : host;
		_User = (user == null) ? "" : user;
		_Pass = (password == null) ? "" : password;
	}

	public void setHost(String value) {
		_Host = (value == null) ? "" : value;
	}

	public void setUser(String value) {
		_User = (value == null) ? "" : value;
	}

	public void setPassword(String value) {
		_Pass = (value == null) ? "" : value;
	}

	public boolean isOK() {
		return _OK;
	}

	public String getHost() {
		return (_OK) ? _Host : "";
	}

   	public int getPort() {
		return (_OK) ? _Port : -1;
	}

	public String getUser() {
		return (_OK) ? _User : "";

	}

	public String getPassword() {
		return (_OK) ? _Pass : "";
	}

	/**
	 * Stand-alone check: opens the dialog over an empty frame and logs the results, printing the
	 * password only as a mask.
	 */
	public static void main(String args[]) {
		JFrame frame = new JFrame();
		frame.setVisible(true);

		LoginDialog login = new LoginDialog(frame);
		login.setVisible(true);
		Debug.out("Host="+login.getHost());
		Debug.out("Port="+login.getPort());
		Debug.out("User="+login.getUser());
		Debug.out("Password="+(login.getPassword().length() > 0 ? "****" : ""));
		Debug.out("Done");
	}

}
