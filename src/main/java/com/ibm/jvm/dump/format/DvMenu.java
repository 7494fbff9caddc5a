package com.ibm.jvm.dump.format;

import javax.swing.JMenu;

/**
 * A menu of the viewer's menu bar. Menus that need a dump start disabled and are
 * enabled by Dumpviewer.enableMenus once a dump is open.
 */
public class DvMenu extends JMenu {

	/** The name that DvMenuItems give to be placed in this menu. */
	public String name;

	/**
	 * setMnemonic(int) takes a key code, so letters must be given in upper case. A lower-case char
	 * is a different code.
	 */
	public DvMenu(String name, int mnemonic, boolean enabled) {
		super(name);
		this.name = name;
		setMnemonic(mnemonic);
		setEnabled(enabled);
	}

	/**
	 * The char is widened unchanged to the key code.
	 */
	public DvMenu(String name, char mnemonic, boolean enabled) {
		this(name, (int) mnemonic, enabled);
	}
}
