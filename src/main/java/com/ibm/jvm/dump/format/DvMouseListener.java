package com.ibm.jvm.dump.format;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;

/**
 * Hands a double click in a frame to the static method (JInternalFrame, MouseEvent)
 * that the frame's menu item names.
 */
public class DvMouseListener extends MouseAdapter {

	JInternalFrame owner;
	String owningClass;
	String method;

	public void setOwner(JInternalFrame owner) {
		this.owner = owner;
	}

	public void setOwningClass(Object owningClass) {
		// Takes an Object but must be given a String, or the cast throws ClassCastException. The
		// same holds for setMethods.
		this.owningClass = (String) owningClass;
	}

	public void setMethods(Object method) {
		this.method = (String) method;
	}

	public void mouseClicked(MouseEvent e) {
		// Single clicks are ignored, and so is a frame whose item named no method.
		if (e.getClickCount() < 2 || null == method) return;
		try {
			// Must be a public static method, hence the null target. A failure is only traced.
			Class.forName(owningClass).getMethod(method, new Class[] { JInternalFrame.class, MouseEvent.class })
				.invoke(null, new Object[] { owner, e });
		} catch (Exception ex) {
			DvUtils.writetoTrace(" " + owningClass + "." + method + ": " + ex);
		}
	}
}
