package com.ibm.jvm.dump.format;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * An item of a viewer menu. An item without a listener of its own runs the public
 * static method methodName(String) of className with the item's text (see
 * Dumpviewer's GenericMMBActionListener); mouseMethods names the static method
 * (JInternalFrame, MouseEvent) that handles clicks in the frame the item opens.
 */
public class DvMenuItem {

	public String menu;
	public String itemName;
	public String methodName;
	public String className;
	public String mouseMethods;
	public String tooltip;
	public Object theItem;
	public boolean bOnlyAfterHeapTraversal;

	/**
	 * Has no mouse handler, is not limited to after heap traversal and has no tooltip.
	 */
	public DvMenuItem(String menu, String itemName, int mnemonic, Object listener, boolean checkbox,
			String methodName, String className) {
		this(menu, itemName, mnemonic, listener, checkbox, methodName, className, null, null, null, null, false, null);
	}

	public DvMenuItem(String menu, String itemName, int mnemonic, Object listener, boolean checkbox,
			String methodName, String className, String unused1, String mouseMethods, String unused2, String unused3) {
		this(menu, itemName, mnemonic, listener, checkbox, methodName, className, unused1, mouseMethods, unused2,
			unused3, false, null);
	}

	public DvMenuItem(String menu, String itemName, int mnemonic, Object listener, boolean checkbox,
			String methodName, String className, String unused1, String mouseMethods, String unused2, String unused3,
			boolean bOnlyAfterHeapTraversal) {
		this(menu, itemName, mnemonic, listener, checkbox, methodName, className, unused1, mouseMethods, unused2,
			unused3, bOnlyAfterHeapTraversal, null);
	}

	/**
	 * unused1, unused2 and unused3 are not stored.
	 */
	public DvMenuItem(String menu, String itemName, int mnemonic, Object listener, boolean checkbox,
			String methodName, String className, String unused1, String mouseMethods, String unused2, String unused3,
			boolean bOnlyAfterHeapTraversal, String tooltip) {
		this.menu = menu;
		this.itemName = itemName;
		this.methodName = methodName;
		this.className = className;
		this.mouseMethods = mouseMethods;
		this.bOnlyAfterHeapTraversal = bOnlyAfterHeapTraversal;
		this.tooltip = tooltip;
		JMenuItem item;
		if (checkbox) {
			JCheckBoxMenuItem cb = new JCheckBoxMenuItem(itemName);
			// A check item takes only an ItemListener; any other listener passed here is not
			// attached.
			if (listener instanceof ItemListener) cb.addItemListener((ItemListener) listener);
			// the viewer's own check items, which it reads by these names
			if (itemName.equals("Window Manager")) Dumpviewer.wm = cb;
			if (itemName.equals("System.err Trace")) Dumpviewer.systemErrTrace = cb;
			item = cb;
		} else {
			item = new JMenuItem(itemName);
			// An item without an ActionListener runs methodName of className through the generic
			// listener.
			item.addActionListener(listener instanceof ActionListener ? (ActionListener) listener
				: (ActionListener) Dumpviewer.createGenericListener());
			// When several "Help for" items are built, the last one becomes help_menu.
			if (itemName.startsWith("Help for")) Dumpviewer.help_menu = item;
		}
		// -1 means no mnemonic.
		if (-1 != mnemonic) item.setMnemonic(mnemonic);
		// Either a JMenuItem or a JCheckBoxMenuItem; callers cast it.
		theItem = item;
	}
}
