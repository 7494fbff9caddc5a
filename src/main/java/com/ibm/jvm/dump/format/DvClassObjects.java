/*
 * Shows the instances of one class as a 10 by 4 table of hex addresses, 40 per page, read from
 * DvObjectsCommands.namesIndexFile. Each getInstancesForClass call writes a batch of addresses
 * into a long array and returns a memory position. vPrev records, for each page index, the
 * position to fetch that page from, so pages already reached can be fetched again for Prev and
 * Next. The table model keeps the array that later fetches write into, so after a fetch the table
 * only needs to revalidate and repaint. Double-clicking a nonzero cell opens a frame with that
 * object's details.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvObjectsCommands;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class DvClassObjects implements ActionListener, MouseListener, MouseMotionListener
{
	String classname;

	/**
	 * Instance count from the index; bounds the Next button and appears in the page label.
	 */
	int totalObjects;
	
	/**
	 * Zero-based index of the first object on the current page; stays a multiple of 40.
	 */
	int currentObjectStart = 0;
	
	static final int number_of_columns = 4;
	static final int number_of_rows = 10;
	
	/**
	 * 10 rows times 4 columns gives 40 addresses per page.
	 */
	static final int batch_size = number_of_columns*number_of_rows;
	
	/**
	 * Padding source; addressSize is at most 16, so the substring taken from it stays in range.
	 */
	static final String sixteenZeros = "0000000000000000";
	
	JTextArea jText;
	
	JLabel label1;
			
	JLabel label2;
	
	long objectList[];
	
	/**
	 * Position returned by the latest fresh fetch, where the next page not yet reached begins; it
	 * always equals the last entry of vPrev.
	 */
	long ongoing_memory = 0;
	
	JTable table = null;
	
	JButton backButton;

	JButton forwardButton;
	
	long [] theObjectAddresses;
	
	ClassObjectsTableModel dataModel;
	
	/**
	 * Entry k holds the memory position from which page k (objects 40k onward) is fetched.
	 */
	Vector vPrev = new Vector();
	
	public DvClassObjects(String cName)
	{
		classname = cName;
		constructWindow();
	}

	private void constructWindow()
	{
		DvUtils.writetoTrace(" DvClassObjects: constructWindow() entry");
		totalObjects = DvObjectsCommands.namesIndexFile.getInstanceCountForClass(classname);
		
		// Page 0 starts from position 0.
		vPrev.add(new Long(0));
		
		theObjectAddresses = new long [batch_size];
		// Fills the first 40 addresses and returns the position where page 1 starts, cached next.
		ongoing_memory = DvObjectsCommands.namesIndexFile.
				getInstancesForClass(classname, currentObjectStart, ongoing_memory, theObjectAddresses);

		vPrev.add(new Long(ongoing_memory));
		
		String columnNames [] = {"Objects", "Objects", "Objects", "Objects" };
		
		// The model copies the array, so later fetches must write into dataModel.tabledAddresses,
		// not theObjectAddresses.
		dataModel = new ClassObjectsTableModel(columnNames, theObjectAddresses);
		
		table = new JTable(dataModel);
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setCellSelectionEnabled(true);
		
		JPanel mPanel = new JPanel();
		
		mPanel.setLayout (new BorderLayout());
		
		Dvifm tFM = Dumpviewer.theIFM;
		JInternalFrame jif = tFM.createNewFrame(classname, tFM.getDefaultProperties(), 0);
		
		Dumpviewer.addIFrameToDesktop(jif, 270, 320, 350, 200);
		
		tFM.addContentToFrame(jif, table, mPanel);
		
		JPanel westPanel = new JPanel();
		JPanel eastPanel = new JPanel();
		JPanel southPanel = new JPanel();
		JPanel northPanel = new JPanel();
		/* Build a BorderLayout of the navigation controls */
		backButton = new JButton("Prev" + number_of_rows * number_of_columns);
		backButton.setToolTipText("Press this to see previous 40 objects.");
		forwardButton = new JButton("Next" + number_of_rows * number_of_columns);
		forwardButton.setToolTipText("Press this to see next 40 objects.");
		
		// For start 40 the label reads "41 thru 80 of " followed by totalObjects.
		label2  = new JLabel((currentObjectStart+1) + " thru " + (currentObjectStart+number_of_rows * number_of_columns) + 
				" of " + totalObjects);
		southPanel.add(backButton);
		southPanel.add(forwardButton);
		eastPanel.add(label2);
		mPanel.add(northPanel, BorderLayout.CENTER);
		mPanel.add(westPanel, BorderLayout.WEST);
		mPanel.add(eastPanel, BorderLayout.EAST);
		mPanel.add(southPanel, BorderLayout.SOUTH);
		table.addMouseListener(this);
		backButton.addActionListener(this);
		
		forwardButton.addActionListener(this);
		DvUtils.writetoTrace(" DvClassObjects: constructWindow() exit");
	}
	
	/**
	 * Shows a flat address array as a grid stored row by row, with fixed sizes of 10 rows and 4
	 * columns.
	 */
	static class ClassObjectsTableModel extends AbstractTableModel
	{
		boolean valsgiven = false;
		
		String[] columnNames = {"C1", "C2", "C3", "C4", "C5", "C6"};
		
		int nRows;
		
		int nColumns;
		
		/**
		 * Hex digits each address is padded to: 8, or 16 when the dump's architecture is 64-bit.
		 */
		int addressSize = 8;
		
		public long [] tabledAddresses;
		
		public int getColumnCount() 
		{
			return nColumns;
		}

		public String getColumnName(int columnIndex) 
		{
			return columnNames[columnIndex];
		}
		
		public int getRowCount()
		{
			return nRows;
		}
		
		public long getArrayValue(int rowIndex, int columnIndex)
		{
			// Row-major index: row 2, column 3 reads element 2*4+3 = 11.
			return tabledAddresses[rowIndex * nColumns + columnIndex];
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) 
		{
			//If the address is a null we return a blank to draw the table
			if(0 == tabledAddresses[rowIndex * nColumns + columnIndex])
				return " ";
			
			String theHexAddress = Long.toHexString(tabledAddresses[rowIndex * nColumns + columnIndex]);
			
			// An address 0x1a2b with addressSize 8 gives "1a2b", padded with four zeros to
			// "0x00001a2b"; longer strings are left as they are.
			if(theHexAddress.length() < addressSize)
				theHexAddress = sixteenZeros.substring(0,addressSize - theHexAddress.length()) + theHexAddress;

			return new String ("0x" + theHexAddress);
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) 
		{
			
		}
		
		public ClassObjectsTableModel (String[] columns, long objAddresses [])
		{
			if((DvUtils.is64BitSystem((DvConsole.theDump).getArchitecture())))
				addressSize = 16;
			
			nRows = number_of_rows;
			nColumns = number_of_columns;
			tabledAddresses = new long [objAddresses.length];
			for(int i = 0; i < objAddresses.length; i++)
				tabledAddresses[i] = objAddresses[i];
			
			// With the four names passed in, reading columns[4] throws, so only the first four
			// defaults are replaced; the table shows only nColumns = 4 columns anyway.
			try {
				columnNames[0] = columns[0];
				columnNames[1] = columns[1];
				columnNames[2] = columns[2];
				columnNames[3] = columns[3];
				columnNames[4] = columns[4];
				columnNames[5] = columns[5];
			}
			catch(ArrayIndexOutOfBoundsException ae)
			{
				/*Ignore this */
			}
		}
	}
	
	public void actionPerformed(ActionEvent aEvent)
	{
		/*Display next ..*/
		if(aEvent.getSource() == forwardButton)
		{
			DvUtils.writetoTrace("Next40 pressed in DvClassObjects");
			
			/* Catch invalid requests */
			
			if((currentObjectStart + number_of_rows*number_of_columns) < totalObjects)
			{
				currentObjectStart += number_of_rows*number_of_columns;
				// The page index equals vPrev.size() - 1 only when this page has never been shown.
				// Its position is then the latest one, ongoing_memory, and the fetch appends the
				// next page's position. For example, with vPrev = [0, p1], moving to start 40
				// (index 1) fetches from p1 and appends p2.
				if((vPrev.size() - 1) == ((long)currentObjectStart/(number_of_rows*number_of_columns)))
				{
					/*The current batch is not cached already */
					/* Get next batch based on the current memory position */
					ongoing_memory = DvObjectsCommands.namesIndexFile.
							getInstancesForClass(this.classname, this.currentObjectStart, ongoing_memory, this.dataModel.tabledAddresses);
					/*Cache this memory position for when the user hits the previous button */
					vPrev.add(new Long(ongoing_memory));
				}
				else
				{
					/*The current Batch is cached in the index hence we only need to walk it to the current batch */
					long cachedPointer = ((Long)vPrev.get((int)((long)currentObjectStart/(number_of_rows*number_of_columns)))).longValue();
					DvObjectsCommands.namesIndexFile.
					getInstancesForClass(this.classname, this.currentObjectStart, cachedPointer, this.dataModel.tabledAddresses);
				}

				
				/*Set the new values*/
				label2.setText((currentObjectStart+1) + " thru " + (currentObjectStart+number_of_rows * number_of_columns) + 
						" of " + totalObjects);
				
				/*redisplay*/
				table.revalidate();
				table.repaint();
			}
			
		}
		/*Display previous .. */
		else if(aEvent.getSource() == backButton)
		{
			DvUtils.writetoTrace("Prev40 pressed in DvClassObjects");

			if(0 < currentObjectStart)
			{
				
				/*Index of the cached position of the previous batch */
				int nextIndex = (int)((long)currentObjectStart/(number_of_rows*number_of_columns)) - 1;

				// vPrev holds the position for the page before the current one. The fetch passes
				// the current start, before it is lowered by 40 below.
				Long cachedPointer = (Long)(vPrev.get((int)((long)currentObjectStart/(number_of_rows*number_of_columns)) - 1));
				
				DvObjectsCommands.namesIndexFile.
				getInstancesForClass(this.classname, this.currentObjectStart, cachedPointer.longValue(), 
						this.dataModel.tabledAddresses);

				currentObjectStart -= number_of_rows*number_of_columns;

				/*Set the new values*/
				label2.setText((currentObjectStart+1) + " thru " + (currentObjectStart+number_of_rows * number_of_columns) + 
						" of " + totalObjects);
				
				/*redisplay*/
				table.revalidate();
				table.repaint();
				
			}
		}
	}

	/*Implement dialog for display class of cell under cursor.*/ 
	public void mouseClicked(MouseEvent argEvt) 
	{
		int ccount  = argEvt.getClickCount();
		
		/* we will only support single and double click*/
		if(ccount > 2)
			ccount = 2;
		
		/* Drop out if button 3 is pressed */
		if((2 == ccount) && ( false == ((argEvt.getModifiers()& InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)))
		{
			if(argEvt.getSource() instanceof JTable)
			{
				/* create a internal frame and text panel -- should look like the class instance details window */
				DvUtils.writetoTrace("Double click detected in object table ...");
				// The cell is taken from the table's selection, not from the click point.
				int rowIndex = table.getSelectedRow();
				int columnIndex = table.getSelectedColumn();
				long objectAddress = dataModel.getArrayValue(rowIndex, columnIndex);
				if(0 != objectAddress)
				{
					String jText = DvObjectsCommands.getObjectDetailsAsString(objectAddress);
					JInternalFrame jif = Dumpviewer.theIFM.createNewFrame(classname + "@ 0x" + 
									Long.toHexString(objectAddress), Dumpviewer.theIFM.getDefaultProperties(), 0);
					// Places the details frame relative to the main window's height.
					Dumpviewer.addIFrameToDesktop(jif, 230, 350, 5, Dumpviewer.selfRef.getHeight() - 330);
					JTextArea jText_instanceDetails = new JTextArea(jText, 8, 25);
					jText_instanceDetails.setEditable(false);
					Dumpviewer.theIFM.addContentToFrame(jif, jText_instanceDetails);
				}
			}
		}

	}

	public void mousePressed(MouseEvent arg0)
	{
		
	}

	public void mouseReleased(MouseEvent arg0)
	{
		
	}

	public void mouseEntered(MouseEvent arg0)
	{
		
	}

	public void mouseExited(MouseEvent arg0)
	{
		
	}

	public void mouseDragged(MouseEvent arg0)
	{
		
	}

	public void mouseMoved(MouseEvent arg0)
	{
		
	}
}
