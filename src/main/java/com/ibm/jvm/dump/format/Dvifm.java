/*
 * Keeps a registry of Swing internal frames for the dump viewer as DvifmFrame records in one
 * static Vector, shared by every instance and by the static helpers. createNewFrame builds and
 * registers a record, attaches a closing listener and rebuilds Dumpviewer's wm frame. An
 * addContentToFrame overload then lays a text area, tree, table, split pane or panel into the
 * frame and stores those components back on the record. The lookups search the Vector by identity
 * or title, and removeIFrame, the closing listener and closeAll take records out again. A frame
 * must be created here before content is added, because each content method finds its record
 * through findDvifmFrame.
 */
package com.ibm.jvm.dump.format;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * <pre>
 * Dvifm is the Dumpviewer Internal Frame Manager
 * Creates and tracks all the internal frames for this application
 * Dvifm also knows how to change the display within an internal frame
 * </pre>
 */


public class Dvifm  extends JFrame {

	/**
	 * Holds each DvifmFrame made by createNewFrame, in creation order; it is static so that static
	 * methods such as closeAll, iconifyAll and getCurrentJif walk the same list as the instance
	 * methods.
	 */
	private static Vector 			iFrames = new Vector();
	private int						iframecount,
									iframemax,		// hold the number of internal frames
									submenuIndicator;
	private boolean 				iframeUsed[];
	private int 					activeframe = -1;// which frame is the active one
	/**
	 * Indexed by GenericMouseListener's whatIframe; if the array or that slot is null, a right
	 * click only writes a trace line.
	 */
	private JPopupMenu 				popupmenu[];	// there is a popmenu for each frame
	private JTable 					jtable[];	
	public  JTextArea				jtext[];
	public  JTree					jtree[];
   
	private String 					iframeTitle[];
	/**
	 * Set by createNewFrame to the Vector size just after a type 2 frame is added, which is that
	 * frame's 1-based position at that moment, e.g. 3 if two frames already existed; it stays -1
	 * until such a frame is made and is not adjusted when frames are removed.
	 */
	public  int						trace_iframe = -1;

	/**
	 * CREATES A NEW INTERNAL FRAME BASED ON PROPERTIES ONLY
	 * @param newIFrameTitle the title of the new frame
	 * @param iframeProperties sum of the frame flags: 8 iconifiable, 4 maximizable, 2 closable, 1 resizable
	 * @param iframeTypeFlag the kind of frame to create
	 */
	public javax.swing.JInternalFrame createNewFrame(String newIFrameTitle, int iframeProperties, int iframeTypeFlag) {
        int freeplace			= -1;
		int remainingProperties = iframeProperties;
		DvifmFrame dvifmFrame;

		DvUtils.writetoTrace(" Creating new frame \"" + newIFrameTitle + "\"");
		// Decodes the flag sum from the highest flag down, only to write trace lines; e.g. 13
		// gives 13-8=5 (iconifiable), 5-4=1 (maximizable), 1 is below 2 so not closable, then
		// 1-1=0 (resizable).
		if (remainingProperties >= 8) {
			DvUtils.writetoTrace(" ... Frame is iconifiable");
			remainingProperties -= 8;
		};
		if (remainingProperties >= 4) {
			DvUtils.writetoTrace(" ... Frame is maximizeable");
			remainingProperties -= 4;
		};
		if (remainingProperties >= 2) {
			DvUtils.writetoTrace(" ... Frame is closeable");
			remainingProperties -= 2;
		};
		if (remainingProperties >= 1) {
			DvUtils.writetoTrace(" ... Frame is resizeable");
			remainingProperties -= 1;
		};

		// The full, undecoded iframeProperties value goes to the record; remainingProperties is
		// used for nothing else.
		dvifmFrame = new DvifmFrame(newIFrameTitle, iframeProperties, iframeTypeFlag);
		iFrames.add(dvifmFrame);
		// Read after the add, so this is a 1-based count rather than the new element's 0-based
		// index.
		freeplace = iFrames.size();

		if (iframeTypeFlag == 4) {
			//
			// frames of type 4 are shown without a title bar
			//
			javax.swing.plaf.basic.BasicInternalFrameUI jifui = (javax.swing.plaf.basic.BasicInternalFrameUI)dvifmFrame.iframe.getUI();
			jifui.setNorthPane(null);
		}

		/*
		 * here we want to add a listener to remove the frame from the list of
		 * frames
		 */
		dvifmFrame.iframe.addInternalFrameListener(new IframeListener());

		//
		// remember the position of the trace frame
		//
		if (iframeTypeFlag == 2) {
			trace_iframe = freeplace;
		}

		//
		// rebuild the wm frame unless this is a frame of type 3
		//
		if (null != Dumpviewer.wm_frame) {
			if (iframeTypeFlag == 3) {
				; // leave the existing frame in place
			} else {
				Dumpviewer.theIFM.removeIFrame(Dumpviewer.wm_frame, true); // true closes the frame first
				Dumpviewer.setupWMFrame();
			}
		}

		return dvifmFrame.iframe;
    }

    /**
     * Creates the frame as above, then builds a DvMouseListener from the DvMenuItem found for
     * theClassName, using its className and mouseMethods. The listener is only stored in the
     * record's mouseListener field and is not registered on any component here. If no item is
     * found, the frame is still returned, with no listener stored.
     */
    public JInternalFrame createNewFrame(String newIFrameTitle, int iframeProperties, int iframeTypeFlag, String theClassName) {
    	JInternalFrame jif = createNewFrame(newIFrameTitle, iframeProperties, iframeTypeFlag);
    	DvMenuItem cmi = Dumpviewer.findDvMenuItem(theClassName);
    	
		DvUtils.writetoTrace("Looking for DvMenuItem corresponding to: " + theClassName);
		if (null != cmi) {
			DvUtils.writetoTrace("Found DvMenuItem corresponding to: " + theClassName);
			DvMouseListener dvmListener = new DvMouseListener();
			dvmListener.setOwner(jif);
			dvmListener.setOwningClass(cmi.className);
			dvmListener.setMethods(cmi.mouseMethods);
			DvifmFrame dvifmFrame = findDvifmFrame(jif);
			dvifmFrame.mouseListener = dvmListener;
		} else {
			DvUtils.writetoTrace("!!!!Failed to find DvMenuItem for: " + theClassName);
		}
		return jif;
    }

	/**
	 * Restores an iconified frame before selecting it; a veto is swallowed, so the frame can stay
	 * iconified or unselected without the caller knowing.
	 */
	public void setIFrameSelected(javax.swing.JInternalFrame iframe) {
		try {
			if(iframe.isIcon()) {
				iframe.setIcon(false);
			}
			iframe.setSelected(true);
		} catch (java.beans.PropertyVetoException ignored) { }
	}
    
	/**
	 * When withScreeUpdate is true, the default close action fires the closing event, and the
	 * listener from createNewFrame may already remove the record; the search below then finds
	 * nothing. The record is matched by identity.
	 */
	public void removeIFrame(javax.swing.JInternalFrame iframe, boolean withScreeUpdate) {
		int numIframes = 0;
        
		if(withScreeUpdate) {	// if the boolean is true then a close action is performed first
			iframe.doDefaultCloseAction();
		};

		numIframes = iFrames.size();
		for (int index = 0; index < numIframes; index++) {
			DvifmFrame dvifmFrame = (DvifmFrame) iFrames.get(index);
			if (dvifmFrame.iframe == iframe) {
				DvUtils.writetoTrace(" Removing Internal frame:  " + dvifmFrame.iframeTitle);
				iFrames.remove(index);
				// Forcing the index past the end stops after the first match, so later entries are
				// not skipped or misread after the remove shifts them down.
				index = numIframes;
			}
		}

		if (null != Dumpviewer.wm_frame) {
			// Skipping this when the wm frame itself is removed stops endless recursion, because
			// rebuilding calls removeIFrame on the wm frame.
			if (iframe != Dumpviewer.wm_frame) {
				Dumpviewer.theIFM.removeIFrame(Dumpviewer.wm_frame, true);
				Dumpviewer.setupWMFrame();
			}
		}

    };
    
    /**
     * Removes the record and rebuilds the wm frame without running the frame's close action.
     */
    public void removeIFrame(javax.swing.JInternalFrame iframe) {
		removeIFrame(iframe, false);
    }
    
    public void addPopupMenuItemToFrame(javax.swing.JInternalFrame iframe, javax.swing.JMenuItem jmenuItem) {
    };

    /**
     * Puts the text area in a scroll pane at the centre of a BorderLayout with a 300x300 preferred
     * size, and stores both the pane and the text area on the record.
     */
    public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JTextArea jtextArea) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
		dvifmFrame.pane = new JScrollPane(jtextArea);
		jtextArea.addCaretListener(new GenericCaretListener());
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.pane);
		dvifmFrame.jtext = jtextArea;

    };

    /**
     * Storing the tree on the record is what lets findTree return it later.
     */
    public void addContentToFrame(javax.swing.JInternalFrame iframe, JTree theTree) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null) DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
		dvifmFrame.jtree = theTree;

		dvifmFrame.pane = new JScrollPane(theTree);
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.pane);
        
};

	/**
	 * Limits the table to one selected row and always shows the horizontal scroll bar. The table
	 * is stored on the record so that findTable can return it.
	 */
	public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JTable jtable) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
		dvifmFrame.jtable = jtable;
                
		jtable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

		dvifmFrame.pane = new JScrollPane(
				jtable, 
				javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.pane);

};

    /**
     * Lays the table and text area side by side, with mouse and caret listeners attached. Only the
     * split pane is stored on the record, not the table or the text area.
     */
    public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JTable jtable, javax.swing.JTextArea jtextArea) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
				
		GenericMouseListener genericMouseListener 	= new GenericMouseListener();
		//
		// first listen for caret moves in the text area
		//
		GenericCaretListener genericCaretListener 	= new GenericCaretListener();
		jtextArea.addCaretListener(genericCaretListener);
					
        //
		// now set the textarea into its own scroll pane
		//
		javax.swing.JScrollPane topScrollPane = new JScrollPane(jtextArea);
               
		//
		// add a mouse listener to the table
		//
		jtable.addMouseListener(genericMouseListener);
		jtable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                
		javax.swing.JScrollPane bottomScrollPane = new JScrollPane(
														jtable, 
														javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
														javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// With HORIZONTAL_SPLIT the first component goes on the left, so bottomScrollPane with the
		// table is on the left and topScrollPane on the right. The divider starts 250 pixels from
		// the left edge.
		dvifmFrame.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, bottomScrollPane, topScrollPane); 
		dvifmFrame.splitpane.setOneTouchExpandable(true);
		dvifmFrame.splitpane.setDividerLocation(250);
        
		// The 100x50 minimum sizes limit how far the divider can be dragged before one-touch
		// collapse is needed.
		Dimension minimumSize = new Dimension(100, 50);
		bottomScrollPane.setMinimumSize(minimumSize);
		topScrollPane.setMinimumSize(minimumSize);

		//
		// add the components to the frame
		//
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.splitpane);

};


    /**
     * Like the table and text area overload, but builds an 8-row, 25-column text area from
     * tableMessage. It stores the table, the text area and the split pane on the record.
     */
    public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JTable jtable, String tableMessage) {
		JSplitPane splitpane;
		
   		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
		dvifmFrame.jtable = jtable;
		dvifmFrame.jtext = new JTextArea(tableMessage, 8, 25);

					       
		//
		//add these two listeners to catch click on the table area, and
		//on the text area where the address is selected
		//  
		GenericMouseListener genericMouseListener 	= new GenericMouseListener();
		GenericCaretListener genericCaretListener 	= new GenericCaretListener();
		
		dvifmFrame.jtext.addCaretListener(genericCaretListener);
		jtable.addMouseListener(genericMouseListener);
		jtable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                
                               
		javax.swing.JScrollPane topScrollPane = new JScrollPane(dvifmFrame.jtext);
               
		javax.swing.JScrollPane bottomScrollPane = new JScrollPane(
																dvifmFrame.jtable, 
																javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
																javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, bottomScrollPane, topScrollPane); 
		splitpane.setOneTouchExpandable(true);
		splitpane.setDividerLocation(250);
        
		Dimension minimumSize = new Dimension(100, 50);
		bottomScrollPane.setMinimumSize(minimumSize);
		topScrollPane.setMinimumSize(minimumSize);

		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", splitpane);
		dvifmFrame.splitpane = splitpane;			// save the split pane        

	};    

    /**
     * Puts the scrolled text area in the centre and mainPanel along the south edge, and stores
     * both on the record.
     */
    public void addContentToFrame(javax.swing.JInternalFrame iframe, JTextArea jtext, JPanel mainPanel) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
      
		dvifmFrame.pane = new JScrollPane(jtext);
		jtext.addCaretListener(new GenericCaretListener());
    	
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.pane);
		dvifmFrame.jtext = jtext;
		dvifmFrame.mainPanel = mainPanel;
			
		dvifmFrame.iframe.getContentPane().add("South", dvifmFrame.mainPanel);			
	};
	
	/**
	 * Unlike the other table overloads, this one sets no selection mode and adds no listeners; the
	 * table goes in the centre and mainPanel to the south.
	 */
	public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JTable jtable, javax.swing.JPanel mainPanel) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
    	
		dvifmFrame.pane = new JScrollPane(jtable);
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.pane);
		dvifmFrame.jtable = jtable;
		dvifmFrame.mainPanel = mainPanel;
			
		dvifmFrame.iframe.getContentPane().add("South", dvifmFrame.mainPanel);			
	};


/**
 * mainPanel fills the centre and jButtonPanel sits along the south edge; both are kept on the
 * record.
 */
public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JPanel mainPanel, javax.swing.JPanel jButtonPanel) {
	DvifmFrame dvifmFrame = findDvifmFrame(iframe);
	if (dvifmFrame == null)
		DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
	dvifmFrame.mainPanel = mainPanel;
	dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
	dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
	dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.mainPanel);			
	dvifmFrame.jButtonPanel = jButtonPanel;			
	dvifmFrame.iframe.getContentPane().add("South", dvifmFrame.jButtonPanel);			
};

    
	/**
	 * Only mainPanel is added, in the centre, with no scroll pane around it.
	 */
	public void addContentToFrame(javax.swing.JInternalFrame iframe, javax.swing.JPanel mainPanel) {
		DvifmFrame dvifmFrame = findDvifmFrame(iframe);
		if (dvifmFrame == null)
			DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
		dvifmFrame.mainPanel = mainPanel;
		dvifmFrame.iframe.getContentPane().setLayout(new BorderLayout());
		dvifmFrame.iframe.setPreferredSize(new Dimension(300, 300));
		dvifmFrame.iframe.getContentPane().add("Center", dvifmFrame.mainPanel);			
	};

	/**
	 * 15 is 8+4+2+1, so createNewFrame's decoding reports all four flags.
	 */
	public int getDefaultProperties() {
		// iconifiable + maximizable + closable + resizable
		return 15;
	}
    
	class GenericActionListener implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent e) {
        };
    }
    
    /**
     * Shows popupmenu[whatIframe] on a right click; whatIframe is 0 until setOwner is called.
     */
    class GenericMouseListener implements java.awt.event.MouseListener {
        private int whatIframe;
        
			public void setOwner(int who) { whatIframe = who; };
			public void mouseClicked(java.awt.event.MouseEvent e) {
            	int numclicks = 0;
            
            	DvUtils.writetoTrace(" Mouse click detected...");
            	numclicks = e.getClickCount();
            	DvUtils.writetoTrace(" .... and numclicks is " + numclicks);
            
            	// BUTTON3_MASK in the event modifiers marks the right button; any other click only
            	// writes a trace line.
            	if((e.getModifiers() & java.awt.event.InputEvent.BUTTON3_MASK)==java.awt.event.InputEvent.BUTTON3_MASK) {
            		DvUtils.writetoTrace(" .... its the right mouse button");
	            	if(null!=popupmenu && null!=popupmenu[whatIframe]) {
	                	popupmenu[whatIframe].show(e.getComponent(), e.getX(), e.getY());
                	} else {
	            		DvUtils.writetoTrace(" .... no popup menu defined with this one");
                	};
            	} else {
					DvUtils.writetoTrace(" .... its the left mouse button");
            	};
			};
			public void mousePressed(java.awt.event.MouseEvent e) {};
			public void mouseReleased(java.awt.event.MouseEvent e) {};
			public void mouseEntered(java.awt.event.MouseEvent e) {};
			public void mouseExited(java.awt.event.MouseEvent e) {};
    }


    
    class GenericCaretListener implements javax.swing.event.CaretListener {
    	private int whatIframe;
		
		public void setOwner(int who) { whatIframe = who; };
		
		public void caretUpdate(javax.swing.event.CaretEvent e) {
		};
    }
    

     class GenericListSelectionListener implements javax.swing.event.ListSelectionListener {
         public void valueChanged(javax.swing.event.ListSelectionEvent e) {
             DvUtils.writetoTrace(" detected a ListSelectionEvent");
         }
    }

    
	/**
	 * Only the closing event acts; it removes the frame's record without a second close action.
	 */
	class IframeListener implements javax.swing.event.InternalFrameListener {
        public void internalFrameActivated(javax.swing.event.InternalFrameEvent e) { };
        public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent e) {};
        public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent e) {};
        public void internalFrameOpened(javax.swing.event.InternalFrameEvent e) {};
        public void internalFrameIconified(javax.swing.event.InternalFrameEvent e) {};
        public void internalFrameClosing(javax.swing.event.InternalFrameEvent event) {
        	DvUtils.writetoTrace(" Internal frame closing event");
        	removeIFrame(event.getInternalFrame(), false);
        }
        public void internalFrameClosed(javax.swing.event.InternalFrameEvent e) {};
    }


	/**
	 * Locates the managed frame with the given title
	 * 
	 * @param title the title of the frame
	 * @return the matching frame, or null if there is none
	 */
	public static DvifmFrame findDvifmFrame(String title) {
		DvifmFrame dvifmFrame = null;

		// Titles are compared with equals in creation order, so if several frames share a title
		// the earliest one is returned.
		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			if (dvifmFrame.iframeTitle.equals(title)) {
				return dvifmFrame;
			}
		}
		return null;
	}

	/**
	 * Matches by reference, not equals, so only the exact JInternalFrame object registered by
	 * createNewFrame is found.
	 */
	public DvifmFrame findDvifmFrame(JInternalFrame jInternalFrame) {
		DvifmFrame dvifmFrame = null;

		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			if (dvifmFrame.iframe == jInternalFrame) {
				return dvifmFrame;
			}
		}
		return null;
	}

	/**
	 * Returns null both when the frame is not registered and when its record holds no table.
	 */
	public JTable findTable(javax.swing.JInternalFrame iframe) {
		DvifmFrame dvifmFrame = null;
		
		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			if (dvifmFrame.iframe == iframe) {
				return dvifmFrame.jtable;
			}
		}
		return null;
	} 
    
	/**
	 * Like findTable, null means either an unknown frame or a record with no tree stored.
	 */
	public JTree findTree(javax.swing.JInternalFrame iframe) {
		DvifmFrame dvifmFrame = null;
		
		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			if (dvifmFrame.iframe == iframe) {
				return dvifmFrame.jtree;
			}
		}
		return null;
	}
    
	public java.util.Enumeration getIFrameElements() {

		// Enumerates the shared Vector itself, not a copy, so frames added or removed during the
		// enumeration show up in it.
		return iFrames.elements();
	}

	public void addPluginMenuItem(DvConsole console) {
	}

	/**
	 * Iconifies or restores every registered frame except types 3 and 4; a veto on one frame is
	 * ignored and the loop carries on.
	 */
	public static void iconifyAll(boolean iconify) {
		DvifmFrame dvifmFrame;
		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			// skip frames of type 4 and 3
			if (dvifmFrame.iframeType == 4 || dvifmFrame.iframeType == 3) {
				continue;
			}
			try {
				dvifmFrame.iframe.setIcon(iconify);
			} catch (java.beans.PropertyVetoException ignored) {
			}
		}
	}

	public static void closeAll() {
		// Each frame that is closed here is removed from iFrames, which shifts later entries down.
		// The frames are copied into an array first so that every original frame is still visited.
		DvifmFrame[] dvifmFrameArray;
		int numFrames = iFrames.size();
		dvifmFrameArray = new DvifmFrame[numFrames];
		for (int j1 = 0; j1 < numFrames; j1++) {
			dvifmFrameArray[j1] = (DvifmFrame) iFrames.get(j1);
		}
		for (int i = 0; i < numFrames; i++) {
			// the trace frame stays open
			if (dvifmFrameArray[i].iframeType == 2)
				continue;
			// Only frames built with the closable flag (2) are closed; others stay open and stay
			// registered.
			if (dvifmFrameArray[i].iframe.isClosable()) {
				try {
					DvUtils.writetoTrace(" closeAll: Closing "
							+ dvifmFrameArray[i].iframeTitle);
					dvifmFrameArray[i].iframe.setClosed(true);
					// The record is removed here directly, by object, so a later lookup no longer
					// finds the closed frame.
					iFrames.remove(dvifmFrameArray[i]);
				} catch (java.beans.PropertyVetoException ignored) {
				}
			}
		}
	}

	/**
	 * Returns the first selected frame in creation order, or null if no registered frame is
	 * selected.
	 */
	public static JInternalFrame getCurrentJif() {
		JInternalFrame ret = null;
        DvifmFrame dvifmFrame = null;

		for (int i = 0; i < iFrames.size(); i++) {
			dvifmFrame = (DvifmFrame) iFrames.get(i);
			if (dvifmFrame.iframe.isSelected()) {
				DvUtils.writetoTrace(" Dvifm: Found selected JIntrernalFrame");
				ret = dvifmFrame.iframe;
				return ret;
			}
		}
		return ret;
	}


}
