/*
 * Shows the details of one class as text in a Swing internal frame, refreshed by four buttons. The
 * constructors store the frame, console, class string and a DvClassCommands instance, then
 * constructWindow lays out a read-only text area with the buttons and fills it through
 * doSwingWorker. Each button press replaces the enhancer tokens and reruns the worker, which sets
 * the command and tokens on the shared DvClassCommands instance, calls displayClasses and flattens
 * the returned Vector into text. Text passed to the constructor is shown once in place of the
 * first query. Double-clicking a selection holding "0x" and hex digits opens a DvFormatAs frame
 * for that number.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvClassCommands;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DvClassDetailsDisplay implements ActionListener, KeyListener, MouseListener
{
	Dvifm theIFM;
	
	DvConsole dvConsole;
	
	JInternalFrame jif;
	
	JTextField addressText;
	
	JComboBox cbText;

	String theClass;
	
	JTextArea jtext;
	/**
	 * Text to show on the next fill instead of querying; null means query. The worker clears it
	 * after one use.
	 */
	String jText_filler;
	
	JPanel mainPanel;
	JPanel buttonPanel;
	JScrollPane scrollPane;
	
	String[] cbSelectionStrings;

	String theCommand;
	
	/**
	 * Tokens handed to displayClasses with each query; empty for the plain class view.
	 */
	Vector theEnhancers = new Vector();
	
	DvClassCommands thatInstance;
	
	public DvClassDetailsDisplay(JInternalFrame jif, DvConsole dvC, String theClass, 
			DvClassCommands theInstance, String jText)
	{
		theIFM = DvUtils.getTheIFM();
		this.jif = jif;
		this.dvConsole = dvC;
		this.theClass = theClass;
		thatInstance = theInstance;
		// jText must not be null here, since new String(null) throws NullPointerException.
		jText_filler = new String(jText);
		constructWindow(this.theClass, jText);
	}
	
	public DvClassDetailsDisplay(JInternalFrame jif, DvConsole dvC, String theClass, DvClassCommands theInstance)
	{
		theIFM = DvUtils.getTheIFM();
		this.jif = jif;
		this.dvConsole = dvC;
		this.theClass = theClass;
		thatInstance = theInstance;
		jText_filler = null;
		constructWindow(this.theClass, null);
	}

	
	private void constructWindow(String theClass, String jTxt)
	{
		mainPanel = new JPanel();
		buttonPanel = new JPanel();
		
		/* ...and into that we'll place a text window */
		jtext = new JTextArea("", 20,25);
		jtext.setEditable(false);
		jtext.addMouseListener(this);
		JButton mButton = new JButton("Methods");
		JButton sButton = new JButton("Statics");
		JButton fButton = new JButton("Fields");
		JButton cButton = new JButton("ClassClass");
		mButton.addActionListener(this);
		sButton.addActionListener(this);
		fButton.addActionListener(this);
		cButton.addActionListener(this);
		buttonPanel.add(cButton);
		buttonPanel.add(mButton);
		buttonPanel.add(sButton);
		buttonPanel.add(fButton);
		theIFM.addContentToFrame(jif, mainPanel, buttonPanel);
		
		scrollPane = new JScrollPane(jtext);
		mainPanel.add(scrollPane);
		// theCommand is never changed after this, so every query uses the same class string.
		theCommand = new String(theClass);
		
		// The first fill shows jTxt if given, else the plain query with no enhancers.
		doSwingWorker();
	}
	
	public void actionPerformed(ActionEvent aEvent)
	{
		Object src = aEvent.getSource();
		if(src instanceof JButton)
		{
			String caption = ((JButton)src).getText();
			DvUtils.writetoTrace(caption + " pressed ");
				
			// The first letter of the caption picks the view: Methods gives 'M', Statics 'S',
			// Fields 'F', ClassClass 'C'. Each case clears the Vector first so tokens from the
			// previous view do not carry over.
			switch(caption.toUpperCase().charAt(0))
			{
				case 'M':
					theEnhancers.clear();
					theEnhancers.add("me");
					theEnhancers.add("nof");
					doSwingWorker();
					break;
				case 'S':
					theEnhancers.clear();
					theEnhancers.add("st");
					theEnhancers.add("nof");
					doSwingWorker();
					break;
				case 'F':
					theEnhancers.clear();
					theEnhancers.add("fld");
					theEnhancers.add("nof");
					doSwingWorker();
					break;
				case 'C':
					theEnhancers.clear();
					doSwingWorker();
					break;
				default:
					break;
			}
		}
		else
			DvUtils.writetoTrace("Unhandled action ");
	}

	public void keyTyped(KeyEvent aEvent)
	{
		
	}

	public void keyPressed(KeyEvent aEvent)
	{
		aEvent.getKeyCode();
	}

	public void keyReleased(KeyEvent aEvent)
	{
		
	}

	
	private String getCDResults()
	{
		DvUtils.writetoTrace("getCDResults entry");
		String theXMLString = "";
		/* This is the temporary Vector where the output is retrieved */
		Vector aVec = new Vector();	
		// Both fields must be set before displayClasses runs, because it gets its input from the
		// shared instance and not from arguments.
		thatInstance.paramString = theCommand;	
		thatInstance.enhancers = theEnhancers;
		thatInstance.displayClasses(aVec);

		// Strings get a newline each; nested Vectors are walked one level deep; other objects are
		// appended by toString with no newline. For example ["a", ["b", "c"]] becomes "a\nb\nc\n".
		for(int ii = 0; ii < aVec.size(); ii++)
		{
			Object anObj = aVec.get(ii);
			if(anObj instanceof String)
			{
				theXMLString+= (String)anObj;
				theXMLString+= "\n";
			}
			else if(anObj instanceof Vector)
			{
				for(int jj = 0; jj < ((Vector)anObj).size(); jj++)
				{
					Object anObj2 = ((Vector)anObj).get(jj);
					if(anObj2 instanceof String)
					{
						theXMLString+= (String)anObj2;
						theXMLString+="\n";
					}
					else
						theXMLString+= anObj2.toString();
				}
			}
			else
				theXMLString+= anObj.toString();

		}
		DvUtils.writetoTrace("GetCDResults exit");
		return theXMLString;
	}
	
	private void doSwingWorker()
	{
		DvUtils.writetoTrace("Entry: doSwingWorker " + theCommand + ")");
		
		SwingWorker worker = new SwingWorker()
		{
			boolean resultFound = false;
			
			public Object construct()
			{	
				Object theReturned = null;

				if(null == jText_filler)
				{
					String xmlString = getCDResults();
					/*Set the Text in the Area */
					jtext.setText(xmlString);
				}
				else
				{
					jtext.setText(jText_filler);
					/*Set this back to null for further processing*/
					jText_filler = null;
				}
				return theReturned;
			}
			
			/*Runs on the event dispatching thread.*/
			public void finished()
			{
				DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
			}
		};
				
		worker.start();
		DvUtils.writetoTrace("Exit: doSwingWorker ");	
	}

	public void mouseClicked(MouseEvent aE)
	{
		int ccount  = aE.getClickCount();
		
		/* we will only support single and double click*/
		if(ccount > 2)
			ccount = 2;
		
		/* Drop out if button 3 is pressed */
		
		if( (2 == ccount) && ( false == ((aE.getModifiers()& InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)) )
		{
			Object	aDLSrc = aE.getSource();
			if(aDLSrc instanceof JTextArea)
			{
				String selText = ((JTextArea)aDLSrc).getSelectedText();
				// The search ignores case, so "0x" and "0X" both match; for a selection "obj
				// 0x1a2b" the text after the prefix is "1a2b".
				int sIndexZero = (null == selText) ? -1 : selText.toUpperCase().indexOf("0X");
				if(-1 != sIndexZero)
				{
					String mayBeHexNumber = selText.substring(sIndexZero + 2);
					try
					{
						/* Only open the window if the selection is a valid hex number */
						Long.parseLong(mayBeHexNumber, 16);
						JInternalFrame jif = theIFM.createNewFrame("Format As input", (theIFM.getDefaultProperties()), 6);
						Dumpviewer.addIFrameToDesktop(jif, 270, 320, 350, 200);
						DvUtils.setTheIFM(theIFM);
						/*Create DvFormatAs display */
						new DvFormatAs(jif, dvConsole, mayBeHexNumber);
					}
					catch (NumberFormatException nfe){ };
				}
			}
			/*Any other source stop here */
		}
	}

	public void mousePressed(MouseEvent e)
	{
		
	}

	public void mouseReleased(MouseEvent e)
	{
		
	}

	public void mouseEntered(MouseEvent e)
	{
		
	}

	public void mouseExited(MouseEvent e)
	{
		
	}
}
