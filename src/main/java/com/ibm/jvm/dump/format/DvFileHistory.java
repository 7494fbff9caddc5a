package com.ibm.jvm.dump.format;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The dumps opened last, the FormatFile and the WorkDir, kept between runs in
 * ~/.APPLICATION.history; the dumps are listed at the end of the File menu.
 */
public class DvFileHistory {

	/** What the application tells the history. */
	public interface IFileHistory {
		String getApplicationName();

		JMenu getFileMenu();

		void loadFile(String path);
	}

	/**
	 * Only the latest four dumps are kept, in the list and in the menu.
	 */
	static final int MAX = 4;

	IFileHistory app;
	File store;
	Properties p = new Properties();
	Vector files = new Vector();
	Vector items = new Vector();

	public DvFileHistory(IFileHistory app) {
		this.app = app;
		// For an application named "Dumpviewer" this is ~/.dumpviewer.history.
		store = new File(System.getProperty("user.home"), "." + app.getApplicationName().toLowerCase() + ".history");
	}

	public void initFileMenuHistory() {
		try {
			FileInputStream in = new FileInputStream(store);
			p.load(in);
			in.close();
		} catch (IOException e) {
			DvUtils.writetoTrace(" no file history " + store);
		}
		// Inserted from the oldest (file.4) to the newest (file.1), so file.1 ends on top.
		for (int i = MAX; i >= 1; i--)
			if (null != p.getProperty("file." + i)) insertPathname(p.getProperty("file." + i));
	}

	/** Puts the path at the top of the list and of the File menu's history. */
	public void insertPathname(String path) {
		// Removed first so a path opened again moves to the top rather than appearing twice.
		files.remove(path);
		files.add(0, path);
		if (files.size() > MAX) files.setSize(MAX);
		JMenu menu = app.getFileMenu();
		// Only this history's own items are removed; the rest of the File menu stays.
		for (int i = 0; i < items.size(); i++) menu.remove((JMenuItem) items.get(i));
		items.clear();
		for (int i = 0; i < files.size(); i++) {
			// Final per item, so each menu entry loads its own path.
			final String f = (String) files.get(i);
			JMenuItem it = new JMenuItem((i + 1) + " " + f);
			it.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					app.loadFile(f);
				}
			});
			items.add(it);
			menu.add(it);
		}
	}

	public String getFFName() {
		// An empty string, not null, when no FormatFile has been stored.
		return p.getProperty("FF", "");
	}

	public void setFFName(String name) {
		p.setProperty("FF", name);
	}

	public String getWDName() {
		return p.getProperty("WD", "");
	}

	public void setWDName(String name) {
		p.setProperty("WD", name);
	}

	/** Writes the history back. */
	void save() throws IOException {
		// Keys beyond the current list are removed, so a shorter list leaves no stale entries.
		for (int i = 0; i < MAX; i++) {
			if (i < files.size()) p.setProperty("file." + (i + 1), (String) files.get(i));
			else p.remove("file." + (i + 1));
		}
		FileOutputStream out = new FileOutputStream(store);
		p.store(out, app.getApplicationName() + " file history");
		out.close();
	}
}
