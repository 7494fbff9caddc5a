package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvBaseFmtCmds;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Dialog that formats a dump address either as raw data or as a named control block.
 */
public class DvFormatAs implements ActionListener, KeyListener {

	Dvifm theIFM;
	JInternalFrame jif;
	DvConsole dvConsole;
	
	// UI elements
	JTextField addressText;
	JComboBox cbText;	// List of known control blocks
	JButton formatButton = new JButton("Format");
	JButton cancelButton = new JButton("Cancel");
	String[] cbSelectionStrings;
	
	public DvFormatAs( JInternalFrame j, DvConsole d, String preLoadText) {
		super();
		theIFM = DvUtils.getTheIFM();
		jif = j;
		dvConsole = d;
		constructWindow( preLoadText);
	}

	private void constructWindow( String preLoadText) {

		JPanel content = new JPanel();
		JPanel buttonPanel = new JPanel();
		JTabbedPane tabbedPane = new JTabbedPane();
		// The button fields are created again here, replacing the ones from the field
		// initialisers; the listeners and panel use these new instances.
		formatButton = new JButton("Format");
		cancelButton = new JButton("Cancel");
		formatButton.addActionListener(this);
		cancelButton.addActionListener(this);
		content.setLayout(new GridLayout(0,1));
		tabbedPane.addTab("Format", constructFormatPanel(preLoadText));
		tabbedPane.addTab("Options", constructOptionsPanel());
		tabbedPane.setSelectedIndex(0);
		buttonPanel.add(formatButton);
		buttonPanel.add(cancelButton);
		content.add(tabbedPane);
		theIFM.addContentToFrame(jif, content, buttonPanel);
		// addressText is set by constructFormatPanel, so this must run after the tabs are built.
		addressText.requestFocus();
		return;
	}
	
	private JPanel constructFormatPanel( String preLoadText) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(50, 30, 50, 30));
		JLabel addrLabel = new JLabel("Address:");
		JLabel cbLabel = new JLabel(" ... as CB:");
		addressText = new JTextField( preLoadText, 10);
		
		// Dynamically fill out the control block types.
		int i;
		Vector cbVector = new Vector();				// add to vector as they're found
		CType compoundType;
		for (i=0;i<CType.listSize();i++) {
			compoundType = null;
			try {
				compoundType = (CType)CType.find(i);
				String fName = compoundType.getName();
				// Placeholder and empty type names are left out of the list so they cannot be
				// picked as a control block.
				if (!(	fName.equals("(null)") || fName.equals("__unnamed")
					|| 	fName.equals(" ") || fName.equals("") || fName.equals("void") )) {
					boolean foundAlready = false;
					// Linear duplicate check: several CType entries can share one name, and each
					// name must be listed only once.
					for (int j=0;j<cbVector.size();j++) {
						if (((String)cbVector.get(j)).equals(fName)) {
							foundAlready = true;
						}
					}
					if ( !foundAlready) {
						cbVector.add(fName);
					}
				}
			} catch (Exception e1) {
				compoundType = null;
			}
		}
		int cbSize = cbVector.size(); // could be less than CType find count due to duplicates
		// Capture the vector into the strings array
		cbSelectionStrings = new String[1+cbSize];
		cbSelectionStrings[0] = "  DATA  ";
		for (i=1;i<1+cbSize;i++) {
		String sCB = (String)cbVector.get(i-1);
		cbSelectionStrings[i] = sCB;	
		}
		// Sorting happens after the "  DATA  " entry is added, so that entry is placed by its
		// leading spaces rather than kept at index 0. The spaces sort it ahead of names that start
		// with a letter.
		java.util.Arrays.sort(cbSelectionStrings);

		// Create the combo box and make is editable (so we can type) and event listenable
		cbText = new JComboBox(cbSelectionStrings);
		cbText.setEditable(true);
		// allow Enter Key to trigger search
		addressText.addKeyListener(this);
		cbText.addKeyListener(this);
		// OK, Create Panel and lay it out.
		JPanel allText = new JPanel();
		allText.setLayout(new GridLayout(0,1,3,3));
		allText.add(addrLabel);
		allText.add(addressText);
		allText.add(cbLabel);
		allText.add(cbText);
		// back to low level layout
		panel.add(allText, BorderLayout.CENTER);
		return panel;
	}
	
	private JPanel constructOptionsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(25, 30, 25, 30));
		JPanel allText = new JPanel();
		allText.setLayout(new GridLayout(0,1,3,3));
		panel.add(allText, BorderLayout.EAST);
		return panel;
	}
	
	public boolean doFormat() {
		/*
		 * Formats the entered address either as raw data or as the selected
		 * control block, and shows the result in a format frame.
		 */
		boolean returning = false;
		String acb = (String)cbText.getSelectedItem();
		String aAddr = DvUtils.remove0x(addressText.getText()); // leading 0x check is made in checkValidFields


		DvAddressSpace aptA = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");		
		String addrForOutput = "";
		
		// Only the exact "  DATA  " entry matches, because the combo text is upper-cased and
		// compared with the spaces included.
		if ( acb.toUpperCase().equals("  DATA  ")) { // option to use DATA
			DvUtils.writetoTrace(" Its wanted as DATA");
			// Doesn't have a CTObject per se so passed in what is needed.
			DvBaseFmtCmds.setupFormatFrame(formatAsData(aAddr,aptA),
					"Data for address:"+aAddr, "Format .. as ..");
			
		} else {	// check For known types
			boolean foundCBinList = false;
			// The combo box is editable, so typed text has to be checked against the known names
			// before it is formatted.
			for (int i=0; i<cbSelectionStrings.length; i++)
				if (acb.equals(cbSelectionStrings[i])) {
					foundCBinList = true;				
				}
			// is it a listed CB? If so, its handled. If not, its not a known CB
			if (foundCBinList) {
				// This parse should not fail, because checkValidFields has already parsed the same
				// address text.
				long lAddr = Long.parseLong(aAddr,16); 
				DvAddress aDvAddress = aptA.createAddress(lAddr);
				String gidTitle = "Format " + acb + " @0x" + Long.toHexString(lAddr);
				CTypeObject formatGenericCTO = null;
				formatGenericCTO = DvBaseFmtCmds.formatGeneric(aDvAddress, acb, aptA);
				if (null != formatGenericCTO) {
					// Only a successful control-block format returns true; the DATA path always
					// returns false, even after a frame is shown.
					returning = true;
					DvUtils.writetoTrace("  ... CTypeObject obtained");
					DvBaseFmtCmds.setupFormatFrame(formatGenericCTO.toString(),
							gidTitle,
							"Format .. as .. "+acb);
				} else {
					DvUtils.writetoTrace(" Format of " + acb + " failed!!!!");
					Dumpviewer.genericInfoMessage(" Format of " + acb + " failed!!!!");
				}
			} else {
				Dumpviewer.genericInfoMessage(acb + " is not a known or handled control block\n"
						+" Try selecting one from the list.");
			}
		}
		return returning;
	}	

	public boolean checkValidFields() {
		boolean returning = true;
		String att = addressText.getText();
		DvUtils.writetoTrace("Format " + addressText.getText());

		// Checks run in order: non-empty, parses as hex, address space present, address in dump.
		// The first failure shows a message, gives focus back to the address field and returns
		// false.
		if (att.equals("")) { // if blank, put up warning
			returning = false;
			JOptionPane.showMessageDialog(null,"An address string must be entered.");
			addressText.requestFocus();
		} else { // we have some text, see if it's numeric
			String aAddr = DvUtils.remove0x(att);
			long addressInDumpLong = 0L;
			try {
				addressInDumpLong = Long.parseLong(aAddr, 16);
			} catch (NumberFormatException nfe) {
				returning = false;
				JOptionPane.showMessageDialog(null,"Invalid address string entered.");
				addressText.requestFocus();
			}
			// Reached only when the hex parse succeeded, so addressInDumpLong holds the parsed
			// value.
			if (true == returning) { // must have numeric-ish text. Now for numeric-ness
				DvAddressSpace aptA = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
				if (null != aptA) {
					DvAddress anAddress = aptA.createAddress(addressInDumpLong);
					boolean foundIt = DvUtils.checkAddressInDump(anAddress, aptA);
					if (! foundIt) {
						returning = false;
						JOptionPane.showMessageDialog(null,"Address not available in the dump.");
						addressText.requestFocus();
					}
				} else {
					returning = false;
					JOptionPane.showMessageDialog(null,"Invalid address space for dump.");
					addressText.requestFocus();
				}
		    }
		}
		return returning;
	}
		 
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == formatButton) {
			DvUtils.writetoTrace("Format Button action in FormatAs");
			if (checkValidFields() == true) {
				doFormat();
			}
		} else if (e.getSource() == cancelButton) {
			DvUtils.writetoTrace("Cancel Button action in FormatAs");
			// The frame is hidden before it is removed from the frame manager.
			jif.setVisible(false);
			theIFM.removeIFrame(jif, true);
		}
	}

	public void keyTyped(KeyEvent e) { // from KeyListener
	}

	public void keyPressed(KeyEvent e) { // from KeyListener
		// Registered on both the address field and the combo box, so Enter in either one validates
		// and formats just as the Format button does.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			DvUtils.writetoTrace("Enter Key pressed in format Text field");
			if (checkValidFields() == true) {
				doFormat(); 
			} 
		} 
	}

	public void keyReleased(KeyEvent e) { // from KeyListener
	}
	
	/**
	 * Formats the data found at an address in the dump.
	 * @param addrInput hex address (without leading 0x) of the data.
	 * @param aptA address space that will be used as a reference to the dump
	 * @return The string containing the formatted data.
	 */
	public static String formatAsData(String addrInput,DvAddressSpace aptA) {
		String output = "";
		// OK, now that the address argument is clean, get the long value and plough ahead.

            long addrInputLong = Long.parseLong(addrInput,16);
            String toReturn = "Data from address 0x" + addrInput;

            DvAddress tempAddr = new DvAddress(addrInputLong);

            try {
                int tempByte = aptA.readByte(tempAddr);
                if (tempByte < 0)
                    tempByte += 256;
               	// The read byte is signed, so it is shifted into 0..255 before indexing the table;
               	// each byte takes two characters, so 0xAB (171) reads characters 342 and 343.
               	toReturn += "\nbyte = 0x" + DvUtils.byteToHex.substring(tempByte*2, tempByte*2+2) ;
              	toReturn += "\nJava short = " + aptA.readShort(tempAddr) + " (0x" +Long.toHexString(aptA.readShort(tempAddr)) + ")";
                
                toReturn += "\nJava int = " + aptA.readInt(tempAddr) + " (0x" + Long.toHexString(aptA.readInt(tempAddr)) + ")";
                
                toReturn += "\nJava long = " + aptA.readLong(tempAddr) + " (0x" + Long.toHexString(aptA.readLong(tempAddr)) + ")";
                
                toReturn += "\nPointer = " + Long.toHexString(aptA.readPointer(tempAddr).getAddressAsLong());

            } catch (DvAddressException e) {
                // Fields already added before the failing read are kept; the output stops at the
                // first value that could not be read.
                toReturn += "\n ... Terminated unexpectedly ..";
            }

            String ascii = "", ebcdic = "", hex = "0x";
            for (int iii=0; iii<16; iii++) {

                try{
                    // Reads up to 16 bytes from the start address; the first unreadable byte ends
                    // the loop, so the hex, ASCII and EBCDIC lines may be shorter than 16 bytes,
                    // or empty.
                    int addr = aptA.readByte(new DvAddress(addrInputLong + iii));
                    if (addr < 0)
                    	addr += 256;
                    hex += DvUtils.byteToHex.substring(addr*2, addr*2+2);
                    // The ASCII and EBCDIC tables hold one character per byte value, so they are
                    // indexed by the byte itself rather than by twice the byte.
                    ascii += DvUtils.byteToAscii.substring(addr, addr+1);
                    ebcdic += DvUtils.byteToEbcdic.substring(addr, addr+1);
                } catch (DvAddressException e) {
                    //do nothing on exception but break iii loop
                    iii = 16;
                }
            }
            toReturn += "\nHex = " + hex;
            toReturn += "\nAscii = " + ascii;
            toReturn += "\nEbcdic = " + ebcdic;

		return toReturn;
	}	
	
	
	
}
