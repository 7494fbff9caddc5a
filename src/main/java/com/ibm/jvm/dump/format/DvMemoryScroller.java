package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvBaseCommands;
import com.ibm.jvm.dump.plugins.DvBaseFmtCmds;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window displaying memory contents at a specified address
 */
public class DvMemoryScroller implements ActionListener, MouseListener, MouseMotionListener {
	long current;
	Dvifm theIFM;
	JInternalFrame jif;
	DvConsole dvConsole;
	DvAddress currentAddr;
	long startMemoryAddr;
	long memorySize;
	JTextArea jtext;			    /** paned window for text */
	int jtext_widthInPixels;
	int jtext_heightInPixels;
	JTextField jtext1;			/** the TextField  */
	String memoryAsString;		/** a list of memory contents ...*/
	boolean bForcedAscii = false;
	boolean bForcedEbcdic = false;
	Font thisFont;
	JPanel panel;
	JPanel asciiEbcdicPanel;
	JButton asciiButton;
	JButton ebcdicButton;
	JPanel upButtonPanel;
	JPanel downButtonPanel;

	/** buttons for moving up and down through memory */
	JButton oneLineUpBtn, halfPageUpBtn, onePageUpBtn, oneLineDownBtn, halfPageDownBtn, onePageDownBtn, goButton, backButton, forwardButton;
	JPopupMenu popup;
	JMenuItem formatAsData;
	JMenuItem formatAs;
	JMenuItem whatIs;
	JMenuItem launchNMW;
	String selectedMemory;
	Vector vBackAndForth;
	int backAndForthPos = 0;
	/** Constants use to move through memory */
	public final static int ONE_LINE = 16;
	public final static int HALF_PAGE = 128;
	public final static int ONE_PAGE = 256;

	/**
	 * Constructor
	 * @param jif window the memory is displayed in
	 * @param dvConsole to be used later
	 */
	public DvMemoryScroller(JInternalFrame jif, DvConsole dvConsole) {
		theIFM = DvUtils.getTheIFM();
		this.jif = jif;
		this.dvConsole = dvConsole;
		startMemoryAddr = 0;
		currentAddr = new DvAddress(0);
		memorySize = 512;

		// default EBCDIC display for system type 4
		if (DvConsole.theDump.getSystemType() == 4) {
			bForcedEbcdic = true;
			bForcedAscii = false;
		} else {
			bForcedEbcdic = false;
			bForcedAscii = true;
		}
		constructWindow(startMemoryAddr);

		if (true == getMemoryDetails(currentAddr)) {
			displayMemory();
		} else {
			DvUtils.writetoTrace(" (A)Unable to getMemoryDetails for 0x" + Long.toHexString(currentAddr.getAddressAsLong()));
			jtext1.setText("Enter address");
		}

		return;

	}

	/**
	 * Constructor
	 * @param jif window the memory is displayed in
	 * @param dvConsole to be used later
	 * @param currentAddr that is to be displayed ...
	 * @param memorySize amount of memory to be displayed
	 */
	public DvMemoryScroller(JInternalFrame jif, DvConsole dvConsole, DvAddress currentAddr, long memorySize) {
		theIFM = DvUtils.getTheIFM();
		this.jif = jif;
		this.dvConsole = dvConsole;
		this.currentAddr = currentAddr;
		startMemoryAddr = currentAddr.getAddressAsLong();
		this.memorySize = memorySize;

		// default EBCDIC display for system type 4
		if (DvConsole.theDump.getSystemType() == 4) {
			bForcedEbcdic = true;
			bForcedAscii = false;

		} else {
			bForcedEbcdic = false;
			bForcedAscii = true;

		}
		constructWindow(startMemoryAddr);

		if (true == getMemoryDetails(this.currentAddr)) {
			displayMemory();
		} else {
			DvUtils.writetoTrace(" (B)Unable to getMemoryDetails for 0x" + Long.toHexString(this.currentAddr.getAddressAsLong()));
		}

		return;

	}

	/**
	 * constructWindow lays out the basic details of the window ...
	 * @param current points at beginning of piece of memory to be displayed/browsed
	 */

	private void constructWindow(long current) {
		thisFont = new Font("Monospaced", Font.PLAIN, 12);
		vBackAndForth = new Vector();
		// The history starts holding the first address, and backAndForthPos starts at 1 to point
		// at it.
		vBackAndForth.add(Long.toHexString(current));
		backAndForthPos = 1;
		//the next 2 statements set up the initial frame size ...
		jtext = new JTextArea("", 8, 25);
		jtext.setEditable(false);
		jtext.setFont(thisFont);
		jtext.addMouseListener(this);
		jtext.addMouseMotionListener(this);

		//set up Layout ...
		try {
			// The width is taken as the difference between "AA" and one 'A', which gives the width
			// of one character. getText depends on both this value and the line height.
			FontMetrics fm = jtext.getFontMetrics(thisFont);
			jtext_heightInPixels = fm.getHeight();
			jtext_widthInPixels = fm.stringWidth("AA") - fm.charWidth('A');

		} catch (Exception e) {
			System.out.println(e.toString());
		}

		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		theIFM.addContentToFrame(jif, jtext, panel);

		upButtonPanel = new JPanel();
		downButtonPanel = new JPanel();
		JPanel panel2 = new JPanel();
		asciiEbcdicPanel = new JPanel();
		jtext1 = new JTextField(Long.toHexString(current), 18);
		jtext1.setFont(thisFont);
		goButton = new JButton("GO!");
		backButton = new JButton("BACK");
		backButton.setToolTipText("Press this to go to previous screen in chain.");
		forwardButton = new JButton("FWD");
		forwardButton.setToolTipText("Press this to go to next screen in chain.");
		asciiButton = new JButton("A");
		ebcdicButton = new JButton("E");
		goButton.setToolTipText("Press this to go to address specified.");

		oneLineUpBtn = new JButton("<");
		halfPageUpBtn = new JButton("<<");
		onePageUpBtn = new JButton("<<<");
		oneLineDownBtn = new JButton(">");
		halfPageDownBtn = new JButton(">>");
		onePageDownBtn = new JButton(">>>");
		oneLineUpBtn.setToolTipText("Click to move one line back in memory.");
		halfPageUpBtn.setToolTipText("Click to move half a page back in memory.");
		onePageUpBtn.setToolTipText("Click to move one page back in memory.");
		oneLineDownBtn.setToolTipText("Click to move one line forward in memory.");
		halfPageDownBtn.setToolTipText("Click to move half a page forward in memory.");
		onePageDownBtn.setToolTipText("Click to move one a page forward in memory.");
		oneLineUpBtn.addActionListener(this);
		halfPageUpBtn.addActionListener(this);
		onePageUpBtn.addActionListener(this);
		oneLineDownBtn.addActionListener(this);
		halfPageDownBtn.addActionListener(this);
		onePageDownBtn.addActionListener(this);
		backButton.addActionListener(this);
		forwardButton.addActionListener(this);

		upButtonPanel.add(oneLineUpBtn);
		upButtonPanel.add(halfPageUpBtn);
		upButtonPanel.add(onePageUpBtn);

		downButtonPanel.add(onePageDownBtn);
		downButtonPanel.add(halfPageDownBtn);
		downButtonPanel.add(oneLineDownBtn);

		panel2.add(backButton);
		panel2.add(forwardButton);
		panel2.add(jtext1);
		panel2.add(goButton);
		goButton.addActionListener(this);

		asciiEbcdicPanel.add(asciiButton);
		asciiEbcdicPanel.add(ebcdicButton);
		asciiButton.addActionListener(this);
		ebcdicButton.addActionListener(this);
		if (true == bForcedEbcdic) {
			asciiButton.setEnabled(true);
			ebcdicButton.setEnabled(false);
		} else {
			asciiButton.setEnabled(false);
			ebcdicButton.setEnabled(true);
		}

		panel.add(asciiEbcdicPanel, "Center");
		panel.add(upButtonPanel, "West");
		panel.add(downButtonPanel, "East");
		panel.add(panel2, "South");

	}

	/**
	 * getMemoryDetails retrieves the memory at the specified point ...
	 * @return boolean, true if OK, false otherwise
	 * 		system  display of Memory called
	 * 		response trapped in memoryAsString	
	 */
	private boolean getMemoryDetails(DvAddress addr) {
		DvUtils.writetoTrace(" getMemoryDetails(DvAddress addr ) entry");
		boolean returnCode = true;
		memoryAsString = new String("");

		Vector vResponse = new Vector();
		// The request is a parameter string set on the shared command object: the address, the
		// byte count, then A or E for the character column.
		Dumpviewer.savedDvbc.paramString = addr.convertToHex() + "," + ONE_PAGE;
		if (true == bForcedAscii) {
			Dumpviewer.savedDvbc.paramString += ",A";
		} else {
			Dumpviewer.savedDvbc.paramString += ",E";
		}
		Dumpviewer.savedDvbc.displayMemory(vResponse);

		//deal with scenario where wrapped in a vector ...
		if (0 != vResponse.size()) {
			Object elementZero = vResponse.get(0);
			if (elementZero instanceof Vector) {
				vResponse = (Vector) elementZero;
			}

			for (int i = 0; i < vResponse.size(); i++) {
				Object thisElement = vResponse.get(i);
				if ((0 == i) && (((String) thisElement).startsWith("Not"))) {
					return false;
				} else {
					memoryAsString = memoryAsString + (String) thisElement + "\n";
				}
			}

			//trim details off the string prefix and suffix special chars ...
			StringBuffer sb = new StringBuffer(memoryAsString);
			// One leading and one trailing character are dropped. The trailing one is the newline
			// added after the last line. A one-character response would throw here.
			sb.deleteCharAt(sb.length() - 1); //end char
			sb.deleteCharAt(0); //start char

			memoryAsString = sb.toString();

		} else {
			Dumpviewer.savedConsoleOutput.clear();
			returnCode = returnCode & false;
		}

		// The shared console output is cleared on both paths, so this lookup leaves nothing behind
		// for the main console.
		Dumpviewer.savedConsoleOutput.clear();
		DvUtils.writetoTrace(" getMemoryDetails(DvAddress addr ) exit -" + (returnCode ? "true" : "false"));
		return returnCode;

	}

	/**
	 * displayMemory this routine displays the memory at the specified point ...
	 * @return void
	 */
	private void displayMemory() {
		String entryName = currentAddr.convertToHex();
		String windowTitle = "Memory Scroller " + entryName;
		DvUtils.writetoTrace(" Into displayMemory (" + windowTitle + ")");
		jif.setTitle(windowTitle);
		jtext.setText(memoryAsString);

		return;
	}

	/**
	 * actionPeformed executed when a button is pressed 
	 * @param e event that caused this method to be invoked
	 * @returns void
	 */
	public void actionPerformed(ActionEvent e) {
		long increment = 0;
		int trapped = 0;
		boolean bGoButtonPressed = false;

		//	 First trap and process any back chain, forward chain references etc ... the rest requires details to be computed
		if (e.getSource() == oneLineUpBtn) {
			DvUtils.writetoTrace("OneLineUpBtn pressed in Memory Scroller");
			increment = -ONE_LINE;
		} else if (e.getSource() == halfPageUpBtn) {
			DvUtils.writetoTrace("halfPageUpBtn pressed in Memory Scroller");
			increment = -HALF_PAGE;
		} else if (e.getSource() == onePageUpBtn) {
			DvUtils.writetoTrace("onePageUpBtn pressed in Memory Scroller");
			increment = -ONE_PAGE;
		} else if (e.getSource() == oneLineDownBtn) {
			DvUtils.writetoTrace("oneLineDownBtn pressed in Memory Scroller");
			increment = +ONE_LINE;
		} else if (e.getSource() == halfPageDownBtn) {
			DvUtils.writetoTrace("halfPageDownBtn pressed in Memory Scroller");
			increment = +HALF_PAGE;
		} else if (e.getSource() == onePageDownBtn) {
			DvUtils.writetoTrace("onePageDownBtn pressed in Memory Scroller");
			increment = +ONE_PAGE;
		} else if (e.getSource() == goButton) {
			DvUtils.writetoTrace("goButton pressed in Memory Scroller (" + jtext1.getText());

			String cmdLine = jtext1.getText();
			DvUtils.writetoTrace("goButton pressed in Memory Scroller (" + cmdLine + ")");
			trapped = 1;
			bGoButtonPressed = true;
			increment = ONE_PAGE;

		} else if (e.getSource() == asciiButton) {
			DvUtils.writetoTrace("asciiButton pressed in Memory Scroller (" + jtext1.getText());
			String cmdLine = jtext1.getText();
			DvUtils.writetoTrace("asciiButton pressed in Memory Scroller (" + cmdLine + ")");
			bForcedAscii = true;
			bForcedEbcdic = false;
			asciiButton.setEnabled(false);
			ebcdicButton.setEnabled(true);

		} else if (e.getSource() == ebcdicButton) {
			DvUtils.writetoTrace("ebcdicButton pressed in Memory Scroller (" + jtext1.getText());
			String cmdLine = jtext1.getText();
			DvUtils.writetoTrace("ebcdicButton pressed in Memory Scroller (" + cmdLine + ")");
			bForcedAscii = false;
			bForcedEbcdic = true;
			asciiButton.setEnabled(true);
			ebcdicButton.setEnabled(false);

		} else if (e.getSource() == formatAsData) {
			DvUtils.writetoTrace("Format as Data  selected from popup ");
			java.lang.String outputTitle = "Data for address:" + selectedMemory;
			DvAddressSpace apt = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
			String response = DvFormatAs.formatAsData(selectedMemory, apt);
			DvBaseFmtCmds.setupFormatFrame(response, outputTitle, "Formatted as DATA");

		} else if (e.getSource() == formatAs) {
			DvUtils.writetoTrace("Format As ...  selected from popup ");
			long memAddr = Long.parseLong(selectedMemory, 16);

			// Note you need to pop up a form asking what you want to do.
			JInternalFrame jif = theIFM.createNewFrame("Format As input", theIFM.getDefaultProperties(), 6);
			Dumpviewer.addIFrameToDesktop(jif, 270, 320, 350, 200);
			DvFormatAs fmtAs = new DvFormatAs(jif, Dumpviewer.dvConsole, selectedMemory);

		} else if (e.getSource() == whatIs) {
			DvUtils.writetoTrace("whatis  selected from popup ");
			Vector vResponse = new Vector();
			Dumpviewer.savedDvbc.verbModifier = selectedMemory;
			Dumpviewer.savedDvbc.whatIs(vResponse);

			//blow the responses into a text window ...
			String formattedData = DvUtils.convertResponse(vResponse, false);
			JTextArea jta = new JTextArea(formattedData, 8, 25);
			JInternalFrame tmpIFrame = Dumpviewer.theIFM.createNewFrame("Whatis " + selectedMemory, Dumpviewer.theIFM.getDefaultProperties(), 0);

			Dumpviewer.addIFrameToDesktop(tmpIFrame, 250, 450, 5, Dumpviewer.selfRef.getHeight() - 530);
			jta.setEditable(false);
			Dumpviewer.theIFM.addContentToFrame(tmpIFrame, jta);

		} else if (e.getSource() == launchNMW) {
			DvUtils.writetoTrace("Launch selected from popup ");
			long memAddr = Long.parseLong(selectedMemory, 16);
			DvBaseCommands.displayMemory(new DvAddress(memAddr), 512);
		} else if (e.getSource() == backButton) {
			DvUtils.writetoTrace(" ... backButton pressed ");

			// backAndForthPos is 1-based and counts up to the entry being shown. At 1 there is no
			// earlier screen, so BACK does nothing.
			if (1 != backAndForthPos) {
				backAndForthPos--; //first on stack ...
				Object o = vBackAndForth.get(backAndForthPos - 1); // -1 for vector index ...
				String str = (String) o;
				jtext1.setText(str);
				trapped = 1;
			}

		} else if (e.getSource() == forwardButton) {
			DvUtils.writetoTrace(" ... forwardButton pressed ");

			// FWD takes the entry after the current one, and only if history continues past it.
			if (backAndForthPos < vBackAndForth.size()) {
				Object o = vBackAndForth.get(backAndForthPos);
				backAndForthPos++;
				String str = (String) o;
				jtext1.setText(str);
				trapped = 1;
			}

		} else {
			DvUtils.writetoTrace("Non recognised action in Memory Scroller");
			return;
		}
		// now we have a increment

		if (0 == trapped) {
			long originalAddress = currentAddr.getAddressAsLong();
			long newAddress = originalAddress + increment;

			try {
				currentAddr.offsetBy(increment);
			} catch (DvAddressException dae) {
				DvUtils.writetoTrace("Address out of Range");
			}
			;
			DvUtils.writetoTrace("Memory Start = " + currentAddr.convertToHex());

			if (true == getMemoryDetails(currentAddr)) {
				// Scrolling replaces the current history slot instead of adding one, so BACK
				// returns to the previous GO target, not to each scroll step.
				vBackAndForth.set(backAndForthPos - 1, currentAddr.convertToHex());
				displayMemory();
			} else {
				DvUtils.writetoTrace(" (C)Unable to getMemoryDetails for 0x" + Long.toHexString(currentAddr.getAddressAsLong()));
				//reset the address back to how we found it ... 
				try {
					// If the read fails, the address offset is undone so currentAddr still matches
					// the text on screen.
					currentAddr.offsetBy(-increment);
				} catch (DvAddressException dae) {
				}
			}
		} else {
			// goButtonRelated 
			doGoButton(bGoButtonPressed);
		}
	}

	/**
	 * mouseClicked adds function of double click to popup menu
	 */
	public void mouseClicked(MouseEvent e) {
		int nbrClicks = e.getClickCount();
		// Triple and later clicks count as a double click. A right-button double click is left to
		// the popup handling.
		if (nbrClicks > 2)
			nbrClicks = 2;

		//if related to double clicking a command should be executed on the word selected	
		boolean popUpTrigger = ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK);
		if ((2 == nbrClicks) && (!popUpTrigger)) {
			if (e.getSource() instanceof JTextArea) {
				DvUtils.writetoTrace("Double click detected in jtext ...");
				selectedMemory = getText(e.getX(), e.getY());
				if (null != selectedMemory) {
					boolean bAddressInRage = false;
					try {
						long selectedAddr = Long.parseLong(selectedMemory, 16);
						DvAddress thisAddr = new DvAddress(selectedAddr);
						// A parse failure leaves bAddressInRage false, so non-hex text gets the
						// same message as an address outside the dump.
						bAddressInRage = DvUtils.checkAddressInDump(thisAddr, (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A"));
					} catch (NumberFormatException nfe) {
					}
					if (false == bAddressInRage) {
						DvUtils.writetoTrace(" (D)Unable to getMemoryDetails for 0x" + Long.toHexString(currentAddr.getAddressAsLong()));
						Dumpviewer.genericInfoMessage(selectedMemory + " is not an address in memory");
					} else {
						jtext1.setText(selectedMemory);
						doGoButton(true);
					}

					;

				}
			}
		}
	}

	/**
	 * mousePressed ...
	 */
	public void mousePressed(MouseEvent e) {
		// The popup opens on a button-3 press, not through isPopupTrigger. The menu items are
		// rebuilt on each press so their labels show the current selection.
		boolean popUpTrigger = ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK);
		if (!popUpTrigger)
			return;

		if (popUpTrigger) {
			DvUtils.writetoTrace("Right mouse button pressed");
			selectedMemory = getText(e.getX(), e.getY());
			if (null != selectedMemory) {
				DvUtils.writetoTrace("   ... popup menu displayed");

				formatAsData = new JMenuItem("\"Format " + selectedMemory + " as DATA\"");
				formatAsData.addActionListener(this);
				formatAs = new JMenuItem("\"Format as\" on " + selectedMemory);
				formatAs.addActionListener(this);
				whatIs = new JMenuItem("Whatis " + selectedMemory);
				whatIs.addActionListener(this);

				launchNMW = new JMenuItem("Launch new Memory Scroller ");
				launchNMW.addActionListener(this);

				popup = new JPopupMenu(selectedMemory);
				// and add these menu items to the popup  
				popup.add(formatAsData);
				popup.add(formatAs);
				popup.add(whatIs);
				popup.add(launchNMW);

				popup.setVisible(true);
				// The menu is shown one text row below the click point.
				popup.show(jtext, e.getX(), e.getY() + jtext_heightInPixels);

			}
		}

	}

	/** Empty listener-method */
	public void mouseReleased(MouseEvent e) {
	}

	/** Empty listener-method */
	public void mouseEntered(MouseEvent e) {
	}

	/** Empty listener-method */
	public void mouseExited(MouseEvent e) {
	}

	/** Empty listener-method */
	public void mouseDragged(MouseEvent e) {
	}

	/** Empty listener-method */
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Get text from JTextArea at the supplied row/x off-sets from the top left window
	 * @param x off-set
	 * @param y off-set
	 * @return String text portion selected at x, y	
	 */
	private String getText(int x, int y) {
		String returnString = null;

		// The margins assume a 10-character offset column per row, with 8 more in a 64-bit dump,
		// and 36 characters of hex words after it. A click outside them falls on offsets or the
		// character column and selects nothing.
		int leftMargin = (jtext_widthInPixels * 10);
		int rightHandMargin = (jtext_widthInPixels * 46);
		if (Dumpviewer.is64BitDump) {
			leftMargin += (8 * jtext_widthInPixels);
			rightHandMargin += (8 * jtext_widthInPixels);
		}

		int upperMargin = 2;
		// Only the first 16 text rows take clicks. That matches the ONE_PAGE (256) bytes that
		// getMemoryDetails requests at 16 bytes per row.
		int bottomMargin = upperMargin + (jtext_heightInPixels * 16);
		if (x < leftMargin) {
			// don't mess around with the string trap events within column containing offsets 
			return returnString;
		}

		if (x > rightHandMargin) {
			// don't mess around with the string trap events within column containing ascii
			return returnString;
		}

		if (y < upperMargin) {
			// don't mess around with the string trap events within column containing headings
			return returnString;
		}

		if (y > bottomMargin) {
			// don't mess around with the string trap events outside bottom of text
			return returnString;
		}

		//standard text, so just work out which word they are looking at ..
		int colNbr = (x - leftMargin) / jtext_widthInPixels;
		int rowNbr = (y - upperMargin) / jtext_heightInPixels;

		String allTheText = jtext.getText();
		int index = 0;

		// so now we know the offset element within the row ...
		// snap the column to the start of its 9 character group (8 hex digits and a space)
		int colAdjust = colNbr % 9;
		int indexOfRequiredChar = colNbr - colAdjust;
		if (Dumpviewer.is64BitDump) {
			// 18 leading characters per row plus 55 characters for each previous row
			index = (16 + 2) * (rowNbr + 1) + (55 * (rowNbr)) + indexOfRequiredChar;
			// A 64-bit pointer spans two 8-digit words. Below this index the next word is read
			// from the same row. Past it, the word before the click is taken instead, so the
			// substring stays within the text near its end.
			if (index < 1137) {
				// Column 27 is the last word on a row, so its second half is read from the start
				// of the next row. That skips the 29-character tail and the next row's 17 leading
				// characters.
				if (indexOfRequiredChar != 27) {
					returnString = allTheText.substring(index, index + 8);
					returnString += allTheText.substring(index + 9, index + 8 + 9);
				} else {
					returnString = allTheText.substring(index, index + 8);
					returnString += allTheText.substring(index + 8 + 9 + 29, index + 8 + 9 + 29 + 8);
				}
			} else {
				// near end of buffer ...
				returnString = allTheText.substring(index - 9, index - 9 + 8);
				returnString += allTheText.substring(index, index + 8);
			}
		} else {
			// 10 leading characters per row plus 55 characters for each previous row
			index = (8 + 2) * (rowNbr + 1) + (55 * (rowNbr)) + indexOfRequiredChar;
			// In a 32-bit dump one 8-digit word is a whole pointer.
			returnString = allTheText.substring(index, index + 8);
		}

		// The hex words appear in memory byte order. On a little-endian dump the bytes are
		// reversed so the string reads as an address value.
		if (false == DvUtils.isBigEndian(DvConsole.theDump.getArchitecture())) {
			returnString = swapPointer(new String(returnString));
		}

		return returnString;
	}

	/**
	 * doGoButton parses the jtext1 (main command field) content ..
	 * @param addToBackAndForth true if the address is to be added to the back and forward queue
	 * @return void
	 */
	private void doGoButton(boolean addToBackAndForth) {
		String cmdLine = jtext1.getText();

		long memirytoAddress = 0;
		;
		//read the contents of the command line ...
		try {
			cmdLine = DvUtils.remove0x(cmdLine);
			memirytoAddress = Long.parseLong(cmdLine, 16);
			DvAddress thisAddr = new DvAddress(memirytoAddress);
			if (true == getMemoryDetails(thisAddr)) {
				//update the context ...
				currentAddr = thisAddr;
				startMemoryAddr = memirytoAddress;
				displayMemory();

				// Now add element to list of back and forward queue ...
				if (true == addToBackAndForth) {
					// At the end of the history the entry is appended. Otherwise every forward
					// entry is dropped first, as in a browser.
					if (backAndForthPos == vBackAndForth.size()) {
						vBackAndForth.add(cmdLine);
						// limit the size or vector ... keep the latest 50 entries
						if (100 == vBackAndForth.size()) {
							Object[] stuff = vBackAndForth.toArray();
							vBackAndForth.clear();
							for (int i = 0; i < 50; i++) {
								vBackAndForth.add(stuff[i + 50]);
								backAndForthPos = 49; // incremented below to point at the last entry
							}

						}
						backAndForthPos++;
					} else {
						/** remove any entries > the current ones */
						for (int i = (vBackAndForth.size() - 1); i >= backAndForthPos; i--) {
							vBackAndForth.remove(i);
						}

						vBackAndForth.add(cmdLine);
						backAndForthPos = vBackAndForth.size();
					}
				}
			} else {
				DvUtils.writetoTrace(" (E)Unable to getMemoryDetails for 0x" + Long.toHexString(currentAddr.getAddressAsLong()));
				Dumpviewer.genericInfoMessage(cmdLine + " is not a valid address");
			}

		} catch (NumberFormatException nfe) {
			Dumpviewer.genericInfoMessage(cmdLine + " is not a valid address");
			memirytoAddress = currentAddr.getAddressAsLong();
			;
		}
	}

	/**
	 * swapPointer reverses the byte order of a hex pointer string
	 * @param p pointer to swap as string
	 *  returns - swapped address
	 */
	private String swapPointer(String p) {
		String swapPointer = null;
		if (Dumpviewer.is64BitDump) {
			swapPointer = p.substring(14) + p.substring(12, 14) + p.substring(10, 12) + p.substring(8, 10)
					+ p.substring(6, 8) + p.substring(4, 6) + p.substring(2, 4) + p.substring(0, 2);
		} else {
			swapPointer = p.substring(6) + p.substring(4, 6) + p.substring(2, 4) + p.substring(0, 2);
		}
		return swapPointer;

	}
} // DvMemoryScroller
