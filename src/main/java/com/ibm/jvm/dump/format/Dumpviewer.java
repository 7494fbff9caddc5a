/*
 * Builds and runs the main window of a dump viewer: a Swing frame whose desktop pane holds
 * internal frames for status, messages, a window manager and views of a loaded dump. main creates
 * the frame. The constructor reads property settings, creates the console, builds the menu bar
 * from fixed menus plus those offered by command plugins, loads help through reflection, creates
 * the interface manager and status line, and can start loading a dump file. Most state is static,
 * so helpers such as setStatusLine, showMessage and addIFrameToDesktop work only after the
 * constructor has set selfRef, desktop, theIFM and the status widgets. Menu items are resolved by
 * name at click time to a static method taking the command string, called through reflection, and
 * items that need the heaps are first gated on heap traversal. Nested listeners handle the window
 * manager tree, right double-clicks in format views, resizing and check-box items, and print
 * renders the current internal frame as one page.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.dump.plugins.DvBaseCommands;
import com.ibm.jvm.dump.plugins.DvObjectsCommands;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/*
 *
 *  Dumpviewer - the main() method etc for dumpviewer
 *                                                                      */
public class Dumpviewer extends JFrame 
    implements Observer, Printable
{

    /**
     * Passed to DvConsole in the constructor, which fills it during initialisation; main later
     * joins its lines into the Message frame.
     */
    static Vector consoleInitOutput = new Vector();
    // console output saved.

    public static Vector objectStats = new Vector();
    /**
     * Shown by heapsTraversedQuery as a yes/no question; the menu command that led to it is not
     * run, which is why the text asks the user to redo it.
     */
    public   static     String        heapTraverseQuestion =
"In order to execute this command the heaps must be\n" +
"traversed. This can take a long time and will be done\n" +        
"as a standalone event. When heap traversal is completed\n "+
" you should redo your command\n" +
"              Continue?";

    /**
     * Found by exact label in setupMenuBar; their labels are then extended with the saved history
     * value, e.g. "Set FormatFile (value)".
     */
    public   static     JMenuItem     savedSetFF;
    public   static     JMenuItem     savedWorkDir;
    public   static     boolean       heapsTraversed = false;
    /**
     * Cleared by update when the observed console reports that a command has finished.
     */
    public   static     boolean       waitingOnConsoleCommand=false;
    /**
     * Used by doDefaultDoubleClick to run an "is" command, so it must be assigned before a
     * double-click reaches that method.
     */
    public   static     DvBaseCommands savedDvbc;
    /**
     * Collects console output handed to update; writers lock this vector, and readers need the
     * same lock.
     */
    public   static     Vector         savedConsoleOutput = new Vector();
             /**
              * Makes setupWMFrame run only on the first selection of the Window Manager item.
              */
             static     boolean        bWindowManagerIsGo = false;

    public static Dvifm       theIFM;          // Interface manager

    public static JDesktopPane desktop;        // Jswing Desktop object (master)

    public static JCheckBoxMenuItem wm;        // Window Manager check item on menu (Windows Menu)

    public static JCheckBoxMenuItem systemErrTrace; 
                                               // System.err trace check item on menu (File Menu)

    public static JMenuItem help_menu;         // Help item on menu (Help Menu)

    /**
     * The Quit menu item calls doTerminationCode on this listener.
     */
    public static DVExitListener exitListener;           // All exits come through here
                                               //  

    public static JInternalFrame wm_frame = null;
                                               // WM forward refs - wm = window manager            
    static               JTree           wm_tree;  // window manager tree (DefaultMutableTreeNode)

    /**
     * Created by addStatusLine and moved by DvComponentListener on every resize.
     */
    static  JInternalFrame status_frame = null;// Status Line
    static  JLabel status;                     // Status Line label

    /**
     * Created in main; showMessage appends to msg_text and deiconifies this frame.
     */
    static  JInternalFrame message_frame = null; // Message frame
    static  JTextArea msg_text          = null; // Message frame text


    public  static String  theFileName;        // Filename of dump input

    /**
     * Set by convertArchitecture from the bits of an architecture word; that method only sets
     * these flags and never clears them.
     */
    public static boolean is32BitDump = false;
    public static boolean is64BitDump = false;
    public static boolean isBigEndDump = false;
    public static boolean isLittleEndDump = false;


    public static int    currentAS=0;
    public static DvConsole dvConsole;

    /**
     * Set in the constructor; static methods use it as dialog parent, as the Printable and as
     * holder of the help objects, and showMessage returns at once while it is null.
     */
    public static Dumpviewer selfRef;
    /**
     * Typed as Object because the JavaHelp classes are reached only through reflection in
     * initHelp.
     */
    Object      mainHS  = null;      // help set
    Object      mainHB  = null;      // help broker
    /**
     * Set only after every reflective help step succeeds; later calls to initHelp then skip
     * straight to exit.
     */
    static boolean    bHelpInitialised = false;            
    /**
     * Resource name passed to HelpSet.findHelpSet together with this class's loader.
     */
    final static String      helpsetName = "com/ibm/jvm/dump/format/DvHelp.hs";
    final static String      helpsetLabel = "Dumpviewer - Help";

    static boolean    file_chosen = false;

    /**
     * Shows the frame, then a Message frame holding the console's initialisation output; positions
     * depend on the size set by the constructor's setBounds.
     */
    public static void main(String[] argv) {
        // command line arguments are not used
        Dumpviewer thisDumpviewer = new Dumpviewer(false, null);
        thisDumpviewer.setVisible(true);
        if ( null != consoleInitOutput ) {

            // Message frame placed 330 pixels above the bottom of the main frame: for a main frame
            // 980 high, y is 650, with height 200 and width 400 (addIFrameToDesktop takes height
            // before width).
            message_frame = theIFM.createNewFrame("Message",  
                                                  theIFM.getDefaultProperties() - 2 ,
                                                  0); 
            addIFrameToDesktop(message_frame,  
                                200,
                                400,
                                5, 
                                (selfRef.getHeight() - 330 ) );

            // msg_text must exist before showMessage runs, because showMessage reads its current
            // text.
            msg_text = new JTextArea("", 8, 25);
            msg_text.setEditable(false);
            theIFM.addContentToFrame(message_frame, msg_text);
            String tmpStuff = "";
            // Each saved line gets a trailing newline, so lines "a" and "b" become "a\nb\n".
            for (int i = 0; i < consoleInitOutput.size(); i++) {
                tmpStuff = tmpStuff+(String)consoleInitOutput.get(i);
                tmpStuff = tmpStuff+"\n";
            };

            showMessage(tmpStuff, false);   
            try {
                // The messages stay visible for five seconds before the frame is iconified;
                // showMessage deiconifies it again on its next call.
                Thread.sleep(5000L);
            }
            catch(InterruptedException ie) {
                System.err.println("\nInterruptedException"); // could be thrown by Thread.sleep()
            }
            // A vetoed iconify leaves the frame open.
            try { message_frame.setIcon(true); } catch(PropertyVetoException e) {;}
        }
    }

    /* 
     * Constructor
     */
    public Dumpviewer(boolean bEarlyTrace, String dumpFileName) {
        //
        super("Dumpviewer");
        // The window title comes from the "Version" property and replaces the one given to super.
        setTitle(DvUtils.getDvProperty("Version"));

        // selfRef is static, so this publishes the frame to every static helper; it has to precede
        // the DvConsole construction, which receives selfRef.
        this.selfRef = this;
                /* 
                 *   Examine properties file for overall dumpviewer settings
                 *   - not dump related
                 */
        String dvProp;
        // Only the exact value "Y" turns on console trace; a missing property or any other value
        // leaves it as it was.
        dvProp = DvUtils.getDvProperty("ConsoleTrace");
        if( null!=dvProp ) {
            if ( true == dvProp.equals("Y") ) {
                DvUtils.enableConsoleTrace(true);
            }
        }

        dvProp = null;
        // Chooses whether System.err trace starts early: a true argument forces "Y", otherwise the
        // "EarlyTrace" property decides. The choice is applied only further down, once the
        // systemErrTrace menu item can be ticked.
        if ( true == bEarlyTrace ) {
            dvProp = "Y";
        }
        else {
            dvProp = DvUtils.getDvProperty("EarlyTrace");
        }

        //
        //  Set up the component listener
        //
        this.addComponentListener(new DvComponentListener());
                /*
         * The Console is initialized; its initialisation output is
         * saved in consoleInitOutput and displayed later.
         */
        dvConsole         = new DvConsole(true, selfRef, consoleInitOutput);

        // 
        //   Set up base desktop!
        //   
        desktop          = new JDesktopPane();

        // setupDesk builds the menu bar, which asks DvConsole for its command plugins, so the
        // console must already exist; it also sets the frame bounds that later frame positions are
        // computed from.
        setupDesk(desktop);   
        setContentPane(desktop);
        // FORMATFILE and WORKDIR are set from the history now, so commands may set them
        dvConsole.startReading();
                
                /*
         * Initialize help
         */
        initHelp("dummy");  // never use the parameter!

        /*
         *  Setup ifm!
         */
        theIFM           = new Dvifm();
                /*
         *  Now add plugin menu items
         */
        theIFM.addPluginMenuItem(dvConsole);
        // theIFM is created only after the menu bar and help, so those steps cannot use it; the
        // status line and window manager set up below both depend on it.
        DvUtils.setTheIFM(theIFM);

        //
        //  Switch on the System.err trace early if requested
        //

        if ( null != dvProp
             && true == dvProp.equals("Y") ) {
            // Sets the trace flag directly and ticks the matching File menu item so the menu shows
            // the current state.
            DvConsole.bSystemErrTrace = true;
            systemErrTrace.setSelected(true);
        }

        // 
        //  show Desk size
        // 
        DvUtils.writetoTrace("DeskTop height/width is "+(selfRef.getHeight())+"/"+(selfRef.getWidth()));

        // The status line needs theIFM and the final frame size. Ticking wm just below fires
        // CheckBoxListener, whose first selection builds the window manager frame through
        // setupWMFrame.
        addStatusLine();

        //
        //  setWM menu item to visible
        //
        wm.setSelected(true);
                /* 
                 * Load the dump if a file name was given
                 */
        theFileName = dumpFileName;
        // Both branches write to the status label, which addStatusLine has just created.
        if ( theFileName==null ) {
            setStatusLine("Awaiting dump identification....");
        }
        else {

            setStatusLine("Validating dump: "+theFileName);
            // Dump loading goes through the base command plugin instance rather than this class.
            DvBaseCommands.selfRef.loadFile(theFileName);
        }
    }

    /**
     * Adds a 30-pixel strip, 10 pixels narrower than the frame, at x 0 and 80 pixels above the
     * frame bottom; for a 1200 by 900 frame it sits at y 820 and is 1190 wide. DvComponentListener
     * reapplies the same geometry on resize.
     */
    private void addStatusLine() {

        status_frame = theIFM.createNewFrame("Status Line", 
                                             0 ,
                                             4); 
        addIFrameToDesktop(status_frame,  
                           30,
                           getWidth() - 10,
                           0, 
                           getHeight() - 80 );
        status = new JLabel("Initializing....");
        status_frame.setBackground(Color.lightGray);
        status_frame.setBorder(BorderFactory.createLoweredBevelBorder());
        // The label goes in the West region of the frame's content pane, so the text stays
        // left-aligned.
        status_frame.getContentPane().add("West",status);
    }

    /**
     * Places a 200 by 200 frame near the lower right corner, at x = width - 210 and y = height -
     * 280, and fills it with a tree of the frames known to theIFM at this moment.
     */
    public static void setupWMFrame() {
        /*
         * Set up the Window Manager
         */
        DvUtils.writetoTrace("setting up Window Manager");
        wm_frame = theIFM.createNewFrame("Window Manager", 
                                         theIFM.getDefaultProperties() - 2 - 8, 
                                         3); 

        addIFrameToDesktop(wm_frame,  
                           200,
                           200,
                           (selfRef.getWidth() - 210 ), 
                           (selfRef.getHeight() - 280) );
        wm_tree = fillWMTree(wm_frame);
        theIFM.addContentToFrame(wm_frame, wm_tree);
    }

    /*
     *************************************************************************
     *
     * "Fill tree" for the Window manager
     *
     *
     *************************************************************************
     */

    public static JTree fillWMTree(JInternalFrame selfFrame) {
                /*
         * For the time being its a flat tree.
         */

        DefaultMutableTreeNode top;

        Enumeration items;
        DvifmFrame   frame;

        int count;

        // Builds a one-level tree: root "Windows" with one leaf per internal frame title, in the
        // order getIFrameElements yields them.
        top = new DefaultMutableTreeNode("Windows");
        count = 0;


        // Each element must be a DvifmFrame; the running count inserts each leaf after the
        // previous one, keeping the enumeration order.
        for( items = theIFM.getIFrameElements(); items.hasMoreElements(); ) {
            frame = (DvifmFrame)items.nextElement();
            top.insert(
                       new DefaultMutableTreeNode(frame.iframeTitle),
                       count++);
        };

        JTree tree = new JTree(top);

        tree.getSelectionModel().setSelectionMode(
                                                  TreeSelectionModel.SINGLE_TREE_SELECTION);



        // Null icons on the renderer remove the leaf, open and closed images, so only titles are
        // drawn.
        Icon image = null;
        /* 
         *  this is needed to set the icons to be un used (an empty icon)
         */
        DefaultTreeCellRenderer treerender = new DefaultTreeCellRenderer();
        treerender.setLeafIcon(image);
        treerender.setClosedIcon(image);
        treerender.setOpenIcon(image);
        tree.setCellRenderer(treerender);

        // The owner frame is stored on the listener, so a double-click looks up the tree of
        // selfFrame through theIFM.findTree.
        WMMouseListener mlis = new WMMouseListener();
        mlis.whatIframe = selfFrame;
        tree.addMouseListener(mlis);

        return tree;

    }
    /**
     *
     *
     * The tree is rebuilt each time.
     * It shows address spaces, their processes and their threads;
     * java threads also get ee, jvmp, registers and stacks.
     */
    public static JTree createASIDTree() {
        // nodeStack slot d holds the latest node at depth d (0 root, 1 address space, 2 process, 3
        // thread). Each new node is added under slot d-1 and becomes slot d, so the stack grows to
        // at most four entries and later siblings overwrite their slot.
        Vector nodeStack = new Vector();
        DefaultMutableTreeNode top = new DefaultMutableTreeNode("Asid->Process->Threads");
        nodeStack.add(top);


        int depth = 0;
        DvAddressSpace ads[]; 
        // A null array gives a tree with only the root. A non-null array must hold at least one
        // entry, because ads[0] is read before the loop.
        ads = DvConsole.theDump.getAddressSpaces();
        if ( null != ads) {
            // We are in business!
            DvAddressSpace theAS = (DvAddressSpace)(DvUtils.getAPT(DvConsole.theDump, "A"));
            ads[0].getMemRanges();    //  fill out AS so we get an id

            for(int idas = 0; idas < ads.length; idas++) {
                int depth_procs;     // process index
                int depth_threads;   // thread index
                DefaultMutableTreeNode currentNode;
                DefaultMutableTreeNode newNode;
                depth = 1;
                currentNode = (DefaultMutableTreeNode)(nodeStack.get(depth-1));

                newNode = new DefaultMutableTreeNode("Address Space"+" "+ads[idas].id());
                // The first node at a depth extends the stack; later nodes at that depth replace
                // the entry.
                if ( nodeStack.size()  <= depth ) { nodeStack.add(newNode);} else{nodeStack.set(depth, newNode); }
                ( (DefaultMutableTreeNode) currentNode).add( (DefaultMutableTreeNode)newNode);

                DvProcess procs[] = ads[idas].getProcesses();   
                for ( depth_procs = 0; depth_procs < procs.length ; depth_procs++) {
                    depth = 2;
                    currentNode = (DefaultMutableTreeNode)(nodeStack.get(depth-1));      // parent of 'me'

                    newNode = new DefaultMutableTreeNode("Process"+" "+procs[depth_procs].id());
                    if ( nodeStack.size()  <= depth ) { nodeStack.add(newNode);} else{nodeStack.set(depth, newNode); }
                    ( (DefaultMutableTreeNode) currentNode).add( (DefaultMutableTreeNode)newNode);
                    DvThread[] theThreads = procs[depth_procs].getThreads();

                    for ( depth_threads = 0; depth_threads < theThreads.length; depth_threads++ ) {
                        depth = 3;
                        currentNode = (DefaultMutableTreeNode)(nodeStack.get(depth-1));

                        // Java threads are labelled with their name from DvUtils.getThreadName;
                        // other threads are labelled "(non-java)" and get no child nodes.
                        if ( theThreads[depth_threads].isJava() ) {
                            newNode = new DefaultMutableTreeNode("Thread"
                                                                 +" "
                                                                 +theThreads[depth_threads].id()
                                                                 +" ("+DvUtils.getThreadName(theThreads[depth_threads], ads[idas])+")");
                        }
                        else {
                            newNode = new DefaultMutableTreeNode("Thread"
                                                                 +" "
                                                                 +theThreads[depth_threads].id()
                                                                 +" (non-java)");
                        }
                        if ( nodeStack.size()  <= depth ) { nodeStack.add(newNode);} else{nodeStack.set(depth, newNode); }
                        ( (DefaultMutableTreeNode)currentNode).add( (DefaultMutableTreeNode)newNode);
                                                 
                        DefaultMutableTreeNode deeper_node;
                        if (theThreads[depth_threads].isJava() ) {
                            deeper_node = (DefaultMutableTreeNode)newNode;
                            depth = 4;
                            // The ee address is shown in hex; a negative long becomes 16 hex
                            // digits, e.g. -1 gives "ee: 0xffffffffffffffff". The jvmp value is
                            // derived from the same ee address in this address space.
                            String eeHex    = Long.toHexString(theThreads[depth_threads].eeAddress().getAddressAsLong());
                            deeper_node.add(new DefaultMutableTreeNode("ee: "+"0x"+eeHex));
                            String jvmpHex  = 
                                Long.toHexString(DvUtils.jvmFromExecenv(ads[idas], 
                                                                         theThreads[depth_threads].eeAddress()));
                            deeper_node.add(new DefaultMutableTreeNode("jvmp: "+"0x"+jvmpHex));
                            // registers and stacks all hang off the thread node
                            DefaultMutableTreeNode threadNode = deeper_node;
                            // threadNode is kept so that registers, native stack and java stack
                            // become siblings under the thread; currentNode is reset to it before
                            // each section.
                            currentNode = threadNode;

                            DvRegister tregisters[] = theThreads[depth_threads].getRegisters();

                            if ( null != tregisters) {
                                deeper_node = new DefaultMutableTreeNode("registers");
                                currentNode.add(deeper_node);
                                currentNode = deeper_node;
                                for (int regi = 0; regi < tregisters.length; regi++) {
                                    // One register can give several display lines; each line
                                    // becomes its own leaf under "registers".
                                    String dumpText[] = tregisters[regi].getStringArray();
                                    for (int regj = 0; regj < dumpText.length; regj++) {
                                        newNode = new DefaultMutableTreeNode(dumpText[regj]);
                                        currentNode.add(newNode);
                                    }
                                }

                            }
                            else {
                                deeper_node = new DefaultMutableTreeNode("registers : Not Available");
                                currentNode.add(deeper_node);
                            }

                            currentNode = threadNode;

                            DvNativeStack tnative = theThreads[depth_threads].getNativeStack();
                            DvJavaStack tjava     = theThreads[depth_threads].getJavaStack();

                            // A null stack, or one with zero frames, gives a single "Not
                            // Available" leaf instead of a subtree.
                            if ( null != tnative  && tnative.getNumFrames()>0 ) {
                                deeper_node = new DefaultMutableTreeNode("native stack");
                                currentNode.add(deeper_node);
                                currentNode = deeper_node;
                                for (int nati = 0; nati < tnative.getNumFrames(); nati++) {
                                    DvNativeFrame tn = tnative.getFrame(nati);
                                    if ( null != tn) {
                                        newNode = new DefaultMutableTreeNode(tn.toString());
                                    }
                                    else {
                                        newNode = new DefaultMutableTreeNode(" --- Null frame --");
                                    }
                                    currentNode.add(newNode);
                                }
                            }
                            else {
                                deeper_node = new DefaultMutableTreeNode("native stack: Not Available");
                                currentNode.add(deeper_node);
                            }
                
                            currentNode = threadNode;

                            if ( null != tjava   && tjava.getNumFrames()>0) {
                                deeper_node = new DefaultMutableTreeNode("java stack");
                                currentNode.add(deeper_node);
                                currentNode = deeper_node;
                                for (int javi = 0; javi < tjava.getNumFrames(); javi++) {
                                    DvJavaFrame tj = tjava.getFrame(javi);
                                    // Three cases per slot: a real frame shows its text, a pseudo
                                    // frame shows a marker, and a null slot shows a null marker,
                                    // so the frame count always matches the leaf count.
                                    if ( null != tj && false == tj.isPseudo() ) {
                                        newNode = new DefaultMutableTreeNode(tj.toString());
                                    }
                                    else if ( null != tj && true == tj.isPseudo() ) {
                                        newNode = new DefaultMutableTreeNode(" --- Pseudo-frame ---");
                                    }
                                    else {
                                        newNode = new DefaultMutableTreeNode(" --- Null-frame ---");
                                    }
                                    currentNode.add(newNode);
                                }
                            }
                            else {
                                deeper_node = new DefaultMutableTreeNode("java stack: Not Available");
                                currentNode.add(deeper_node);
                            }
                
                        } 
                    }       //  for (thread(id)s in process)
                }           // for (processes in Address space)
            }       // for all address spaces

        }
        else {
            DvUtils.writetoTrace(" No address spaces found");
        }
        JTree tree = new JTree(top);
        tree.getSelectionModel().setSelectionMode(
                                                  TreeSelectionModel.SINGLE_TREE_SELECTION);
        Icon image = null;


        // Uses a Monospaced 12-point font and the same null-icon renderer as fillWMTree.
        tree.setFont(new Font("Monospaced", Font.PLAIN, 12));
        DefaultTreeCellRenderer treerender = new DefaultTreeCellRenderer();
        treerender.setLeafIcon(image);
        treerender.setClosedIcon(image);
        treerender.setOpenIcon(image);
        tree.setCellRenderer(treerender);
        return tree;
    }

    /**
     * new  iframe -> desktop addition
     * Summary:  Add an iframe to a desktop at the location desired
     */
    public static void addIFrameToDesktop(JInternalFrame it) {
        // Default placement is 300 by 300 at (10, 10).
        addIFrameToDesktop(it, 300, 300, 10, 10);
    }

    /**
     * Arguments run height, width, x, y, while setSize takes width then height. The frame is made
     * visible, given a white background, added and then selected; a vetoed selection is ignored.
     */
    public static void addIFrameToDesktop(JInternalFrame it, int height, int width, int x, int y) {
        DvUtils.writetoTrace("Adding frame to desktop "+
                             "h:"+height+" "+
                             "w:"+width+" "+
                             "x: "+x+" "+
                             "y: "+y);

        it.setVisible(true);
        it.setLocation(x,y);
        it.setSize(width,height);
        it.setBackground(Color.white);

        desktop.add(it);
        try {it.setSelected(true); } catch(PropertyVetoException e) {};
    }

    /**
     * Alternative status line that puts a bevelled label straight on the desktop in
     * BorderLayout.SOUTH and sets outline dragging on the desktop.
     */
    public void setupStatusLine(JDesktopPane desktop) {
        /* 
         * Set up the status line. 
         */
        status = new JLabel("Status Line");
        status.setBorder(BorderFactory.createLoweredBevelBorder());
        status.setVisible(true);
        desktop.putClientProperty("JDesktopPane.dragMode", "outline");
        desktop.add(status,BorderLayout.SOUTH);

    }
    public void setupDesk(JDesktopPane desktop) {
        /* 
         * Set up the menu bar and size the frame to the screen
         */
        setupMenuBar(desktop); 
        // The frame is inset 50 pixels from the top left and made 100 pixels smaller than the
        // screen each way: a 1920 by 1080 screen gives 1820 by 980 at (50, 50).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize  = new Dimension((int)(screenSize.getWidth() - 40),
                                             (int)(screenSize.getHeight() - 40));
        setBounds((int)50,
                  (int)50,
                  (int)(screenSize.getWidth() - 100),
                  (int)(screenSize.getHeight() - 100));
  
    }

    public void setupMenuBar(JDesktopPane desktop) {
        // Menus are ordered as fixed left menus, then plugin menus, then fixed right menus; items
        // follow the same order.
        mainmenubar = new JMenuBar();

        Vector theMenus     = new Vector();
        Vector theMenuItems = new Vector();

        int si;
        for (si = 0; si < left_menus.length; si++)
            theMenus.add(left_menus[si]);
        for (si = 0; si < left_menuItems.length; si++)
            theMenuItems.add(left_menuItems[si]);
                /*
         * Now ask command plugins if they have any menus/items to add.
         */
        Vector tPlugns;
        tPlugns = DvConsole.getCommandPluginVector();
        int tPc;
        tPc = tPlugns.size();
        DvUtils.writetoTrace("Asking each command plugin what menus it supports ");
        CommandPlugin tPi;
        // Each command plugin offers a vector of DvMenu and DvMenuItem objects; an empty vector is
        // only traced.
        for (int tPj = 0; tPj < tPc;tPj++) {
            tPi = (CommandPlugin) tPlugns.get(tPj);
            Vector tMenus = tPi.guiMenus();
            int menuc = tMenus.size();         
            if ( 0 == menuc) {         // No plugin menus at all
                DvUtils.writetoTrace(" Plugin "+  tPi.pluginName()+ " does not support gui");
            }
            else {
                for (int j = 0; j < menuc; j++) {
                    Object tmc = tMenus.get(j);
                    // Elements are sorted by type; an object that is neither DvMenu nor DvMenuItem
                    // is dropped.
                    if ( tmc instanceof DvMenu) {
                        theMenus.add(tmc);
                    }
                    if ( tmc instanceof DvMenuItem) {
                        theMenuItems.add(tmc);
                    }
                }
            }
        }
        for (si = 0; si < right_menus.length; si++)
            theMenus.add(right_menus[si]);
        for (si = 0; si < right_menuItems.length; si++)
            theMenuItems.add(right_menuItems[si]);


        int mc;

        mc = theMenus.size();

        // Only DvMenu objects were collected, so every slot of fullMenu is filled at the same
        // index as in theMenus.
        fullMenu = new DvMenu[mc];
        DvMenu topMenu = null;
                /*
         * Do the menus
         */
        for (int tM = 0; tM < mc; tM++) {
            Object tmc = theMenus.get(tM);
            if ( tmc instanceof DvMenu ) {
                mainmenubar.add(((DvMenu)tmc));  
                fullMenu[tM] = (DvMenu)tmc;
                if ( ((DvMenu)tmc).getText().equals("File")) {
                    topMenu = ((DvMenu)tmc);
                };
            }
        }

        mc = theMenuItems.size(); /*   loop through menu items   */

        // Only DvMenuItem objects were collected, so no slot stays null; findDvMenuItem and
        // GenericMMBActionListener read every slot.
        fullMenuItems = new DvMenuItem[mc];
        for (int tM = 0; tM < mc; tM++) {

            Object tmc = theMenuItems.get(tM);
            if ( tmc instanceof DvMenuItem ) {
                addItemToMenu(((DvMenuItem)tmc), fullMenu);

                fullMenuItems[tM] = ((DvMenuItem)tmc);
                if ( ((DvMenuItem)tmc).theItem instanceof JMenuItem ) {
                    JMenuItem it;
                    it = (JMenuItem) (((DvMenuItem)tmc).theItem);
                    // Matched by exact label, so these items must keep these labels; savedSetFF
                    // and savedWorkDir are dereferenced below, so a missing item fails there.
                    if ( it.getText().equals("Set FormatFile")) {
                        savedSetFF = it;
                    }
                    if ( it.getText().equals("Set WorkDir")) {
                        savedWorkDir = it;
                    }
                }
            }
        }
        // Now set up some initial data FORMATFILE,   WORKDIR
        String fhist;
        // The history value is stored under FORMATFILE, then appended to the label: a value v
        // gives "Set FormatFile (v)", which GenericMMBActionListener maps back to "Set
        // FormatFile".
        fhist = DvBaseCommands.setUpFileHistory("f");
        DvUtils.setValue("FORMATFILE", fhist);
        fhist = savedSetFF.getText()+" ("+fhist+")";
        savedSetFF.setText(fhist);
        // FORMATFILE, like WORKDIR below, is stored before the menu prefix is added, so the two
        // values have the same shape.

        fhist = DvBaseCommands.setUpFileHistory("w");
        DvUtils.setValue("WORKDIR", fhist);
        fhist = savedWorkDir.getText()+" ("+fhist+")";
        savedWorkDir.setText(fhist);

        // Installs the bar only after every item is attached and labelled.
        setJMenuBar(mainmenubar);
    }


    /**
     *  
     * convertArchitecture
     *
     */
    public static String convertArchitecture(int in) {
        //
        // Each bit of the input selects one of the
        // DvConstants.ARCH_DESCRIPTIONS entries.
        //
        int[] tabArray = 
            {1, 2, 4, 8,
             16, 32, 64, 128,
             256, 512, 1024, 2048,
             4096, 8192, 16384}; 
        // Bits are matched from 16384 down to 1, appending the description for each set bit.
        // Example: 5 matches 4 (ARCH_DESCRIPTIONS[2], isBigEndDump set, 1 left), then 1
        // (ARCH_DESCRIPTIONS[0], is32BitDump set), returning those two descriptions in that order.
        int remainingBits = in;
        boolean isArchitecture = false;
        String archString = "";
        // Fail safe if it is not an architecture
        if (remainingBits < 32768) {
            // Going from high to low lets each comparison with >= test one bit, because the higher
            // bits have already been removed.
            for ( int i = tabArray.length-1;  i>-1; i-- )
                {
                    if ( remainingBits >= tabArray[i]  ) {
                        try {
                            // A description table shorter than the bit position throws here,
                            // before isArchitecture and the flags are set; the bit is still
                            // removed below.
                            archString = archString + DvConstants.ARCH_DESCRIPTIONS[i] ;
                            // Set flags in the dumpviewer
                            // for the word size and byte order
                            isArchitecture = true;
                            if (tabArray[i] == 1) {
                                is32BitDump = true;
                            }
                            if (tabArray[i] == 2) {
                                is64BitDump = true;
                            }
                            if (tabArray[i] == 4) {
                                isBigEndDump = true;
                            }
                            if (tabArray[i] == 8) {
                                isLittleEndDump = true;
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException s) {
                        }
                        remainingBits = remainingBits - tabArray[i];
                    }
                } 
        }
        // No match, as for 0, negative input or input of 32768 or more, yields "Architecture
        // unknown".
        if ( isArchitecture == true ) {
            return archString;
        }
        else {
            return "Architecture unknown";
        }
    }

    /*
     *  When a command completes, a notify is issued against
     *  the DvConsole object. This is one of the ways to achieve some small
     *  measure of "syncronous behaviour"
     */
    public void update(Observable theObservable, Object input) {
        // Called when the observed console finishes a command. It locks the observable and then
        // the output vector, so readers of savedConsoleOutput should take the same locks.
        synchronized (theObservable) {
            waitingOnConsoleCommand = false;
            synchronized(savedConsoleOutput) {
                // A Vector is flattened element by element, a String is copied, and any other
                // object, null included, is added as it is.
                if ( input instanceof Vector) {
                    for ( int i = 0; i < ((Vector) input).size(); i++) {
                        savedConsoleOutput.add(((Vector)input).get(i));
                    }
                }
                else if ( input instanceof String) {
                    savedConsoleOutput.add(new String((String)input));
                }
                else {
                    savedConsoleOutput.add(input);
                }
            }
        }
    }
    /*-----------------------------------------------------
     *                      Functions for menu processing
     *-----------------------------------------------------
    */

    public static void addItemToMenu(DvMenuItem dvi, DvMenu allMenus[])
    {
        // Adds the item to each menu whose name equals the item's menu name; an item naming no
        // menu is not shown but stays in fullMenuItems. A tooltip is set only when one is given.
        for (int i = 0; i < allMenus.length; i++)
            {
                if ( dvi.menu.equals(allMenus[i].name) ) 
                    //  we found the menu
                    {
                        allMenus[i].add( (JMenuItem)dvi.theItem );
                        if ( null != dvi.tooltip ) {
                            ((JMenuItem)dvi.theItem).setToolTipText(dvi.tooltip);
                        }

                    }
            }
    }

    /**
     * Returns a new GenericMMBActionListener; it holds no state, so many menu items can use
     * separate instances alike.
     */
    public static Object createGenericListener() {
        GenericMMBActionListener gmmbal  = 
            new GenericMMBActionListener();
        return gmmbal;
    }

    /*------------
     *
     * Functions to respond to DvMenuItem actions 
     *      (either specify methods in a class or implement individual
     *      actions using ActionListener framework
     *
     * ----------
     */

    static class CheckBoxListener implements ItemListener {
        /**
         * Handles the two check-box items: Window Manager and System.err Trace.
         */
        public void itemStateChanged(ItemEvent e) {

            boolean state = true;
      
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                state = false;
            }

            ItemSelectable selectedItem = e.getItemSelectable();
            if (selectedItem == Dumpviewer.wm) {
                // The window manager selection has been detected.
                // if it has gone to false, set it back to true.
                // If this is the first time, set up the frame.
                if (!state) {
                    // The Window Manager item cannot be unticked; re-ticking it fires a new
                    // SELECTED event, which then finds bWindowManagerIsGo already true.
                    wm.setSelected(true);
                }
                else {
                    if ( false == Dumpviewer.bWindowManagerIsGo ) {
                        Dumpviewer.setupWMFrame();
                        bWindowManagerIsGo = true;
                    }
                }
            }
            else {
                /*
                 * Check for System Error Trace setting
                 */
                if (selectedItem == Dumpviewer.systemErrTrace) {
                    // The trace flag and DvUtils verbosity follow the tick mark.
                    DvConsole.bSystemErrTrace = state;
                    DvUtils.setVerbose(DvConsole.bSystemErrTrace);
                }
            }
        }
    };

    /**
     * Runs a menu command by finding its DvMenuItem by name and calling the static method it names
     * through reflection, after any heap traversal check.
     */
    private static class GenericMMBActionListener  implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String    currentCommand = null;
            if (e.getSource() instanceof JMenuItem) 
                {
                    currentCommand = ((JMenuItem)e.getSource()).getActionCommand();
                    DvUtils.writetoTrace("Menu bar action detected: "+currentCommand);
                    /*
                     * Menu items starting with "Set FormatFile" or "Set WorkDir"
                     * should always be converted to "Set FormatFile" or "Set WorkDir"
                     * before processing. This is so "Set FormatFile (history)" can be handled.
                    */
                    if ( currentCommand.startsWith("Set FormatFile") ) {
                        // Labels carry a history suffix such as "Set FormatFile (v)", so they are
                        // cut back to the name the item was registered under.
                        currentCommand = "Set FormatFile";
                    }
                    if (currentCommand.startsWith("Set WorkDir") ) {
                        currentCommand = "Set WorkDir";
                    }

                    int fi;
                    boolean bOKToExecute=false;
                    String fullMenuClass=null;
                    String fullMenuMethod=null;

                    // Finds the first item whose name equals the command; setting fi to the length
                    // ends the loop.
                    for (fi=0; fi<fullMenuItems.length; fi++) {
                        if ( fullMenuItems[fi].itemName.equals(currentCommand)) {
                            // fullMenuClass receives the method name and fullMenuMethod the class
                            // name; below, forName takes fullMenuMethod and getMethod takes
                            // fullMenuClass, so class and method still pair correctly.
                            fullMenuClass  = fullMenuItems[fi].methodName;
                            fullMenuMethod = fullMenuItems[fi].className;
                            // An item that needs traversed heaps is not run until traversal is
                            // done: with no traversal running the user is asked to start one, and
                            // during one a wait message is shown.
                            if ( true == fullMenuItems[fi].bOnlyAfterHeapTraversal) {
                                if ( false == DvObjectsCommands.heapsAlreadyTraversed() ) {
                                    if ( false == DvConsole.bHeapTraversalInprogress ) {
                                        Dumpviewer.heapsTraversedQuery(true);
                                    }
                                    else {
                                        Dumpviewer.heapTraversalOngoing();
                                    }
                                }
                                else {
                                    bOKToExecute = true;
                                }
                            }
                            else {
                                bOKToExecute = true;
                            }
                            fi=fullMenuItems.length;
                        };
                    }
                    Class fullclass;
                    Method fullmethod;
                    // Runs only with both names found and the traversal check passed; a missing
                    // name ends in the "invalid" trace.
                    if ( null != fullMenuClass && null != fullMenuMethod && true == bOKToExecute) {
                        DvUtils.writetoTrace(" Class/Method to be invoked = "+fullMenuMethod+":"+fullMenuClass+"(\""+currentCommand+"\")");
                        try {
                            DvUtils.writetoTrace("  Trying to drive: "+fullMenuMethod+"("+fullMenuClass+")");
                            fullclass = Class.forName(fullMenuMethod);
                            fullmethod = 
                                fullclass.getMethod(fullMenuClass, 
                                                    new Class[] {stringClass==null ? ( stringClass=classForName("java.lang.String") ) : stringClass });
                            // The target must be public, static and take one String; it receives
                            // the normalised command, e.g. "Close All" goes to
                            // actionAllWindows("Close All").
                            fullmethod.invoke(null, new Object[] {currentCommand} );
                        }
                        catch ( ClassNotFoundException oe) {
                            DvUtils.writetoTrace(" ... ClassNotFoundException for "+fullMenuMethod);
                        }
                        catch ( NoSuchMethodException ne) {
                            DvUtils.writetoTrace(" ... NoSuchMethodException for "+fullMenuClass);
                        }
                        catch ( IllegalAccessException ae) {
                            DvUtils.writetoTrace(" ... IllegalAccessException for "+fullMenuClass);
                        }
                        catch ( InvocationTargetException ie) {
                            DvUtils.writetoTrace(" ... InvocationTargetException for "+fullMenuClass);
                            // The exception thrown inside the called method is printed to show
                            // where the command failed.
                            ie.getTargetException().printStackTrace();
                        }
                    } 
                    else {
                        DvUtils.writetoTrace(" Class/Method to be invoked is invalid !!!!!!");
                    }
                }
        }
    }



    /**
     * Inner class, so it can read the outer frame's current size.
     */
    class DvComponentListener implements ComponentListener {

        public void componentResized(ComponentEvent ce) {
            if ( null != Dumpviewer.status_frame) {
                // reshape takes x, y, width, height: the same 30-pixel strip 80 pixels above the
                // bottom that addStatusLine creates.
                Dumpviewer.status_frame.reshape( 0, Dumpviewer.this.getHeight() - 80,
                                                 Dumpviewer.this.getWidth() - 10, 30);
            }
        }              
 
        public void componentMoved(ComponentEvent ce) {
        }

        public void componentShown(ComponentEvent ce) {
        }

        public void componentHidden(ComponentEvent ce) {
        }

    };




    /**
     * Double-clicking a title in the window manager tree selects the internal frame with that
     * title.
     */
    static class WMMouseListener implements java.awt.event.MouseListener {
        private JInternalFrame whatIframe;

        public void setOwner(JInternalFrame ifm) {
            whatIframe = ifm;
        }
        public void mouseClicked(MouseEvent e) {

            int clicks = e.getClickCount();
            DvUtils.writetoTrace("Mouse click in the Window Manager - count "+clicks);
            // Single clicks are only traced.
            if ( clicks > 1 ) {
                //  We found a double click in the window manager - select
                //  the chosen window.
                //
                try {
                    DefaultMutableTreeNode actNode;
                    // The title text of the selected node is the key to the frame; any exception,
                    // such as a title with no matching frame, is swallowed and the click ignored.
                    actNode = (DefaultMutableTreeNode) Dumpviewer.theIFM.findTree(whatIframe).getLastSelectedPathComponent();
                    if ( actNode != null ) 
                        {
                            Object wssel = actNode.getUserObject();
                            DvifmFrame selectedFrame = Dvifm.findDvifmFrame( (String)wssel );
                            Dumpviewer.theIFM.setIFrameSelected(selectedFrame.iframe);
                        }
                }
                catch(Exception um) {
                }
            }
        }


        /*
         * Some extra methods to make this a real mouse listener
         *
         */
        public void mousePressed(MouseEvent e) {
        }
        public void mouseReleased(MouseEvent e) {
        }
        public void mouseEntered(MouseEvent e) {
        }
        public void mouseExited(MouseEvent e) {
        }
    };

    /**
     * Read-only table model holding up to three long columns and up to six column names.
     */
    static class AsidTableModel extends AbstractTableModel {
        boolean       valsgiven = false;
        long[]        col1_vals,    col2_vals,    col3_vals;
        String[]      columnNames   = {"C1", "C2", "C3", "C4", "C5", "C6"};
        int           nRows;
        int           nColumns;
        /**
         * Row and column counts are fixed at construction.
         */
        public int getColumnCount() { return nColumns; }
        public String getColumnName(int col) { return columnNames[col]; }
        public int getRowCount() { return nRows; };
        /**
         * Without data every cell is Integer 0; with data columns 0 to 2 come from the three
         * arrays, which must hold at least nRows values, and any other column gives Long 0.
         */
        public Object getValueAt(int row, int col) {
            if ( false == valsgiven) {
                return new Integer(0) ;
            }
            else {
                if (col == 0) {
                    return new Long(col1_vals[row]);
                }
                if (col == 1) {
                    return new Long(col2_vals[row]);
                }
                if (col == 2) {
                    return new Long(col3_vals[row]);
                }
                else {
                    return new Long(0);
                }
            }
        }
        /**
         * Edits are discarded.
         */
        public void setValueAt(Object value, int row, int col) {
               return ;
        }

        /**
         * constructor - fill with some values
        */
        public AsidTableModel(int nRow, int nCol, String names[]) {
            nRows    = nRow;
            nColumns = nCol;
            try {
                // Names are copied into the defaults until one is missing: a three-name array
                // leaves "C4" to "C6" in place, and the index exception that stops the copy is
                // caught.
                columnNames[0] = names[0];
                columnNames[1] = names[1];
                columnNames[2] = names[2];
                columnNames[3] = names[3];
                columnNames[4] = names[4];
                columnNames[5] = names[5];
            }
            catch(ArrayIndexOutOfBoundsException e) { }  // ignore any problem here
        }

        public AsidTableModel(long data1[], long data2[], long data3[], int nRows, String names[]) {
            valsgiven =  true;
            this.nRows    = nRows;
            // The column count comes from the names array, but only six names are kept.
            this.nColumns = names.length;
            col1_vals = data1;
            col2_vals = data2;
            col3_vals = data3;
            try {
                columnNames[0] = names[0];
                columnNames[1] = names[1];
                columnNames[2] = names[2];
                columnNames[3] = names[3];
                columnNames[4] = names[4];
                columnNames[5] = names[5];
            }
            catch(ArrayIndexOutOfBoundsException e) { }  // ignore any problem here
        }        
    }
    /*-----------------------
     * Printing section
     *-----------------------
     */

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {

        // Prints page 0 only, drawing the current internal frame; later page indexes return
        // NO_SUCH_PAGE, which ends the job.
        int rval;
        rval = Printable.NO_SUCH_PAGE;
        DvUtils.writetoTrace(" printing page index:"+pageIndex);
        if (pageIndex == 0)
        {

            JInternalFrame just = Dvifm.getCurrentJif();

            int x = (int)pf.getImageableX();
            int y = (int)pf.getImageableY();
            // Moves the origin to the printable area so the frame is not drawn into the page
            // margins.
            g.translate(x,y);

            g.setColor(Color.black);
            just.printComponents(g);
            // don't produce more than 1 page here ...
            rval = PAGE_EXISTS;

        } else  {    // done printing
            rval = Printable.NO_SUCH_PAGE;
        }

        return rval;
    }



    /**
     *  Prints the currently active frame on a separate thread
     */
    public static void doPrintFrame(String ignore) {
        DvUtils.writetoTrace(" doPrintFrame entry");
        // Printing runs on its own thread, so the menu action returns at once while the print
        // dialog and job proceed.
        Thread printDriver = new Thread() {
                public void run() {
                    printData();
                    return;
                }
            };
        printDriver.start();
        DvUtils.writetoTrace(" doPrintFrame exit");
        return; 
    }

    /**
     * Uses selfRef as the Printable. A cancelled dialog is only traced; success or failure of the
     * job is reported in a dialog.
     */
    public static void  printData() {
        DvUtils.writetoTrace(" printData entry");

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(selfRef);

        if (printJob.printDialog() == false) 
            {
                DvUtils.writetoTrace(" printDialog failure");
            }
        else {
        try 
            {
                printJob.print();
                JOptionPane.showMessageDialog(selfRef,"Printing completed successfully", 
                                              "Dumpviewer",  
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        catch (PrinterException pe) 
            {
                DvUtils.writetoTrace(" PrinterException caught "+pe.toString());
                JOptionPane.showMessageDialog(selfRef,"Printing failed "+pe.toString(), 
                                              "Dumpviewer",  
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
        DvUtils.writetoTrace(" printData exit");
    }

    /**
     * Class objects cached on first use by classForName and shared by the reflective calls.
     */
    static Class stringClass;
    static Class dumpviewerClass;
    static Class classLoaderClass;
    static Class urlClass;

    
    /**
     * Wires JavaHelp to the Help menu through reflection. The argument is ignored; the "Help for
     * Dumpviewer" menu item also calls this, which does nothing once help is set up.
     */
    public static void initHelp(String defFile) {

        DvUtils.writetoTrace(" initHelp entry");
        if ( false == bHelpInitialised ) {
            try {
                // Uses this class's loader, or the system loader when that is null.
                ClassLoader classLoader = (dumpviewerClass == null ?
                                          (dumpviewerClass = classForName("com.ibm.jvm.dump.format.Dumpviewer")) :
                                           dumpviewerClass).getClassLoader();
                if ( null == classLoader ) {
                    classLoader = ClassLoader.getSystemClassLoader();
                }
                //
                //        JavaHelp is driven through reflection so that
                //        it need not be present at compile or run time.
                //
                try {
                    // Without JavaHelp this throws ClassNotFoundException, which is traced and
                    // leads to the failure dialog below.
                    Class hsClass = classLoader.loadClass("javax.help.HelpSet");
                    //
                    // public static URL HelpSet.findHelpSet(ClassLoader loader, String name)
                    //
                    Method hsFindHelpSet = hsClass.getMethod("findHelpSet",
                                                                       new Class[]{ classLoaderClass==null ?
                                                                                    (classLoaderClass=classForName("java.lang.ClassLoader"))
                                                                                    :  classLoaderClass,
                                                                                    stringClass==null ?
                                                                                     (stringClass=classForName("java.lang.String")) :
                                                                                    stringClass} );
                    //
                    // Constructor
                    //
                    //     public  HelpSet(java.lang.ClassLoader loader, java.net.URL url)
                    //
                    Constructor hsConstruct = hsClass.getConstructor(
                                                                        new Class[] {classLoaderClass==null ?
                                                                                     (classLoaderClass=classForName("java.lang.ClassLoader"))
                                                                                     : classLoaderClass,
                                                                                     urlClass==null ?
                                                                                     (urlClass=classForName("java.net.URL")) : urlClass});
                    URL                urlhelpset;
                    // findHelpSet is static, so the receiver passed to invoke is ignored; it
                    // returns the URL of the helpset resource.
                    urlhelpset = (URL) hsFindHelpSet.invoke(hsClass, 
                                                                        new Object[] {classLoader, helpsetName});

                    // 
                    // Now invoke the constructor with the ClassLoader and the found helpset
                    //
                    selfRef.mainHS = hsConstruct.newInstance(new Object[] {classLoader, urlhelpset}) ;

                    //
                    //     Now get the Help Broker....
                    //
                    Method hsCreateBroker = 
                        hsClass.getMethod("createHelpBroker", null);
                    // The broker comes from the HelpSet instance just built.
                    selfRef.mainHB     = hsCreateBroker.invoke(selfRef.mainHS, null);
                    //
                    //    Enable help on the help menu item through
                    //    a CSH.DisplayHelpFromSource listener
                    //
                    Class hbClass = classLoader.loadClass("javax.help.HelpBroker");
                    // The nested class is named with "$" because loadClass needs the binary name.
                    Class helpListenerclass = classLoader.loadClass("javax.help.CSH$DisplayHelpFromSource");
                    Constructor hbConstruct = 
                        helpListenerclass.getConstructor(new Class[] {hbClass});

                    //
                    // hbConstruct is the Constructor for DisplayHelpFromSource
                    //
                    Object          helpListener = null;

                    helpListener = hbConstruct.newInstance(new Object[] {selfRef.mainHB});
                    // help_menu must be assigned before the constructor calls this; the listener
                    // shows help whenever the item is chosen.
                    help_menu.addActionListener( (ActionListener) helpListener);
                    bHelpInitialised = true;
                }
                        
                catch(ClassNotFoundException cx) {
                    // can not locate the reflection stuff - whatever need reporting
                    DvUtils.writetoTrace("Failure initialising help: "+cx.toString());
                }
                catch(Exception e) {
                    DvUtils.writetoTrace("Failure initialising help: "+e.toString());
                }
            }
            catch (Exception ignore) {
                DvUtils.writetoTrace("Help Set "+helpsetName+" not found? "+ignore.toString());
            }
        }
        // The failure dialog appears on every call while help is not set up.
        if ( false == bHelpInitialised ) {
            JOptionPane.showMessageDialog(selfRef,
                                          (Object)new String[] { "Help initialization failed",
                                                                 "Is jhall.jar from JavaHelp on bootclasspath/classpath? ",
                                                                 "######################################################",
                                                                 "Help will be unavailable for this session"} ,
                                          "Dumpviewer",  
                                          JOptionPane.INFORMATION_MESSAGE);


            DvUtils.writetoTrace("Help initialization failed (jhall.jar on classpath?) ");
        }
        DvUtils.writetoTrace(" initHelp exit");
        return;
    }

    
    /**
     * Shows a fixed build identification string; the argument is ignored.
     */
    public static void displayAbout(String v) {
        DvUtils.writetoTrace(" displayAbout entry");
        JOptionPane.showMessageDialog(null,
                                      "(scaffold) @(#)src/classes/sov/com/ibm/jvm/dump/format/Dumpviewer.java, ras, hs141, 20030517 1.29.1.1",
                                      "Dumpviewer",
                                      JOptionPane.INFORMATION_MESSAGE);
        DvUtils.writetoTrace(" displayAbout exit");
    }

    /**
     * Appends text to the Message frame and brings it back from an icon. It does nothing before
     * the frame exists. msg_text must already be created, because only the setText and setIcon
     * step traps NullPointerException.
     */
    public static void showMessage(String inText, boolean flush) {
        if ( null == selfRef ) {
            return;
        }
        else {
            try {
                String icurText;
                icurText = msg_text.getText();
                // Text over 10000 characters drops its first 5000: 10500 characters become 5500
                // before the new text is added.
                if ( icurText.length() > 10000 ) {
                    icurText = icurText.substring(5000);
                }
                // No separator is added, so callers supply their own newlines.
                icurText = icurText+inText;
                try {
                    msg_text.setText(icurText);
                    message_frame.setIcon(false);
                }
                catch(NullPointerException ignore) {
                    DvUtils.writetoTrace(" NullPointerException trapped and ignored in showMessage !!!");
                };
            }
            catch(PropertyVetoException e) { };
        }
    }

    /**
     * Enables every menu collected by setupMenuBar, which must have run first.
     */
    public static void enableMenus() {
            for (int i = 0;i < fullMenu.length;i++)
                fullMenu[i].setEnabled(true);
    }

    /**
     * Returns the first item with the exact name, or null when none matches.
     */
    public static DvMenuItem findDvMenuItem(String name) {
        int i;
        DvMenuItem rval=null;
        for (i=0;i<fullMenuItems.length;i++) {
            if ( fullMenuItems[i].itemName.equals(name) ) {
                rval = fullMenuItems[i];
                i=fullMenuItems.length;

            }
        }
        return rval;
    }


    /**
     * Needs the status label created by addStatusLine or setupStatusLine.
     */
    public static void setStatusLine(String in) {
        status.setText(in);
    }

    /** 
     * getInternalFrame - supply a frame 
     */
    public static JInternalFrame getInternalFrame(String title, int buttonBar, int style) {
        // Returns a frame from theIFM that is not yet on the desktop; callers add it with
        // addIFrameToDesktop.
        return theIFM.createNewFrame(title, buttonBar, style); 
    }

    public static JInternalFrame getInternalFrame(String title, int buttonBar, int style, String scrollStyle) {
        return theIFM.createNewFrame(title, buttonBar, style, scrollStyle); 
    }
    /**
     * addMouseListener - associate the frame's MouseListener with a component
     */
    public static DvMouseListener addMouseListener(JInternalFrame ifm,
                                                   Object thingToAddMouseListenerTo) {

        // Attaches the frame's own mouse listener to a Component and returns it; a non-Component,
        // or a frame without a listener, gives null.
        DvUtils.writetoTrace("Dumpviewer:addMouseListener entry");

        DvMouseListener retval = null;
        if ( thingToAddMouseListenerTo instanceof Component) {
            retval = theIFM.findDvifmFrame(ifm).mouseListener;   //  theifms listener 

            if ( null != retval ) {
                ((Component)thingToAddMouseListenerTo).addMouseListener( retval );
            }   
	    else
		DvUtils.writetoTrace("... mouse listener not found (null)");
        }
        DvUtils.writetoTrace("Dumpviewer:addMouseListener exit");


        return retval;
    }

    /**
     * Right double-clicks in a format tree: in the "Class Summary" window they open a details
     * window for the clicked class, elsewhere they pass the hex text of the clicked node to
     * doDefaultDoubleClick.
     */
    static class FormatMouseListener
                        implements java.awt.event.MouseListener {
	private JInternalFrame whatIframe;
	private JTree          whatJTree;

	/**
	 * Must be called before the first click, because mouseClicked reads the owner's title.
	 */
	public void setOwner(JInternalFrame ifm) {
	    whatIframe = ifm;
	}
	public void mouseClicked(MouseEvent e) {
            boolean bThisIsClassSummary = false;
            
            int tCount = e.getClickCount();
            DvUtils.writetoTrace("Mouse click in Format Mouse Listener - count "+tCount);
            DvUtils.writetoTrace(" Window title is - "+whatIframe.getTitle());
            // Only the exact title "Class Summary" switches to class mode.
            if ( true ==  whatIframe.getTitle().equals("Class Summary") ) {
                bThisIsClassSummary = true;
            }
            
            // Left clicks and single right clicks are only traced.
            if ( (e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
                DvUtils.writetoTrace(" .... its the right mouse button");
                /* right button hit */
                if ( tCount > 1) {
                    /* 
                     * if a double mouse click then display the object at the cursor 
                     */
                    DvUtils.writetoTrace(" .... and a double click");
                    if ( e.getSource() instanceof JTree ) {
                        // The last JTree source is remembered; an event from another source reuses
                        // it.
                        whatJTree = (JTree) e.getSource();
                    }
                    // -1 means the click was not on any row.
                    int r = whatJTree.getRowForLocation(e.getX(), e.getY());
                    if(r != -1) {
                        whatJTree.setSelectionRow(r);
                        DefaultMutableTreeNode ddd =
                            (DefaultMutableTreeNode) whatJTree.getLastSelectedPathComponent();
                        Object wssel = ddd.getUserObject();
                        String wseld = wssel.toString();
                        if (false==bThisIsClassSummary) {    // hex input double click
                            int hstart = 0;
                            // The search ignores case and takes everything after the first "0x": a
                            // node "obj 0x1A2B" passes "1A2B", while "0x1A2B (16)" passes "1A2B
                            // (16)", which later fails the hex check in doDefaultDoubleClick.
                            hstart = wseld.toUpperCase().indexOf("0X"); 
                            if ( -1 != hstart) {
                                Dumpviewer.doDefaultDoubleClick(wseld.substring(hstart + 2));
                            } 
                        }
                        else {
                            DvUtils.writetoTrace("Will launch new window for "+wseld);
                            JInternalFrame wsi = null;
                            // Details window 400 high and 420 wide at (250, 150), filled by
                            // DvClassDetailsDisplay.
                            wsi = Dumpviewer.theIFM.createNewFrame(wseld+" details", 
                                                                   Dumpviewer.theIFM.getDefaultProperties(), 
                                                                   6);
                            Dumpviewer.addIFrameToDesktop(wsi, 
                                                          400, 
                                                          420, 
                                                          250, 
                                                          150);
                            DvUtils.setTheIFM(Dumpviewer.theIFM);
                            DvClassDetailsDisplay cd = new DvClassDetailsDisplay(wsi,
                                                                                 Dumpviewer.dvConsole,
                                                                                 wseld, null);
                        }       
                    }
                }else {
                    DvUtils.writetoTrace(" .... just a single click");
                }
            } else {
                /* we are not interested unless we have right click */
                DvUtils.writetoTrace(" .... its the left mouse button");
            }
        }

	/*
	 * Some extra methods to make this a real mouse listener
	 *
	 */
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
    };

    /**
     * Asks whether to traverse the heaps; on yes with bJustWork it starts a worker that opens a
     * "Heap Traversal" frame and fills it with the object summary. Returns true whenever the user
     * agreed.
     */
    public static boolean heapsTraversedQuery(boolean bJustWork) {
        boolean retval = false;
        // 0 is the result for YES in a YES_NO_OPTION dialog.
        if ( JOptionPane.showConfirmDialog(selfRef, heapTraverseQuestion, "Dumpviewer", JOptionPane.YES_NO_OPTION) == 0) {
            if ( true == bJustWork ) {
                final SwingWorker worker = new SwingWorker() {
                        Vector response = new Vector();
                        JTextArea jText = new JTextArea("", 8, 25);
                        public Object construct() {
                            Object ottt = null;
                            // The objects plugin is given a response built on this worker's vector
                            // before the summary runs.
                            DvObjectsCommands.that.cpr = new CommandPluginResponse(response);
                            JInternalFrame wsi = theIFM.createNewFrame("Heap Traversal",
                                                                       theIFM.getDefaultProperties(), 
                                                                       0);
                            addIFrameToDesktop(wsi, 
                                               430, 
                                               450, 
                                               5, 
                                               (selfRef.getHeight() - 530) );
                            jText.setEditable(false);
                            theIFM.addContentToFrame(wsi, jText);

                            // Fills objectStats and writes progress to the frame's text area.
                            DvObjectsCommands.displayObjectSummary(objectStats, jText ) ;
                            ottt = null;
                            return ottt;
                        }

                        public void finished() {
                            // After construct, the collected objectStats are converted to text and
                            // appended to the same text area.
                            String Out = DvUtils.convertResponse(objectStats, false );   
                            jText.append(Out);
                        }
                    };
                worker.start(); 
            }
            retval = true;
        }
        return retval;
    }

    /**
     * Shown when a heap-dependent command is chosen while traversal is still running.
     */
    public static void heapTraversalOngoing() {
        JOptionPane.showMessageDialog(selfRef, "Unable to execute this command until heap traversal finishes", 
                                      "Dumpviewer", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void genericInfoMessage(String p) {
        JOptionPane.showMessageDialog(selfRef, p, "Dumpviewer", JOptionPane.INFORMATION_MESSAGE);
        return;
    }

    /**
     * doDefaultDoubleClick - present the user with some options when they
     * double click within an object. Choosing the "Format" option
     * opens a "Format As input" window for the address.
     */
    public static void doDefaultDoubleClick(String objaddrStr) {
            /*
             * Start by displaying an option window on the desktop
             */
        Vector twa = new Vector();
        // Runs an "is" command on the address to describe it, then offers three actions. The
        // address must parse as hex before anything more happens, and only the "Format" choice
        // (the one starting with "F") opens a "Format As input" window. A cancelled dialog returns
        // null and does nothing.
        savedDvbc.verbModifier = objaddrStr;
        savedDvbc.whatIs(twa);     // do an "is" command
        String Out = DvUtils.convertResponse(twa, false );  
        try {
            Object selectableThings[] = {"Memory @ 0x"+objaddrStr,
                                         "Format 0x"+objaddrStr,
                                         "Display object"};
            Object selectedValue = JOptionPane.showInputDialog(null,
                                                              Out+"\n\nChoose one",
                                                              "Input",
                                                              JOptionPane.INFORMATION_MESSAGE,
                                                              null,
                                                              selectableThings,
                                                              selectableThings[0]);
            // A string that does not parse as hex throws here and is ignored after the dialog;
            // this includes 16-digit values of 8000000000000000 or more, which exceed the long
            // range.
            Long.parseLong(objaddrStr,16);   // only valid hex addresses go on
            
            if ( null != selectedValue && true == ((String)selectedValue).startsWith("F")) {
                JInternalFrame wsi = 
                    theIFM.createNewFrame("Format As input",
                                          theIFM.getDefaultProperties(), 
                                          6);
                // Format window 270 high and 320 wide at (350, 200).
                addIFrameToDesktop(wsi, 
                                   270, 
                                   320, 
                                   350, 
                                   200);
                DvFormatAs fa = new DvFormatAs(wsi, dvConsole, objaddrStr);
            }
        }
        catch(java.lang.NumberFormatException ex) {
        }
    }

    /**
     *    doDefaultDoubleClick(MouseEvent)
     *    - look at the mouse event and try to determine what string to 
     *      pass to the "option" processor for a double/shift click.
     *    - only a JTextArea text selection is handled: the text after
     *      the first "0x" in it is passed on.
     */
    public static void doDefaultDoubleClick(MouseEvent me) {
        
        // Only a JTextArea source is handled; it must have a selection, and the text after the
        // first "0x" in it, matched without case, is passed on.
        Object whatClass = me.getSource();
        if ( whatClass instanceof  String ) {
        }
        if ( whatClass instanceof  JTree ) {
        }
        if ( whatClass instanceof  JTable ) {
        }
        if ( whatClass instanceof  JTextArea ) {
            int hstart = 0;
            String s = ((JTextArea)whatClass).getSelectedText();
            hstart = s.toUpperCase().indexOf("0X"); 
            if ( -1 != hstart) {
                Dumpviewer.doDefaultDoubleClick(s.substring(hstart + 2));
            } 
        }

    }



    /**
     * chooseAValue - used by other modules in a general 
     * manner to ask the user to choose a value from a list.
     */
    public static int chooseAValue(String choices[], String headerText) {
        // Returns the index of the chosen string, or -1 when the dialog is cancelled. choices must
        // be non-empty because its first entry is the default, and with duplicate strings the
        // first index wins.
        int retval = -1;
        Object selectableThings[] = choices;
        Object selectedValue = JOptionPane.showInputDialog(null,
                                                           headerText,
                                                           "Input",
                                                           JOptionPane.INFORMATION_MESSAGE,
                                                           null,
                                                           selectableThings,
                                                           selectableThings[0]);
        if ( null != selectedValue ) {
            for (int i = 0; i < choices.length; i++ ) {
                if ( ((String)selectedValue).equals(choices[i]) ) {
                    retval = i;
                    i = choices.length;
                }
            }
        }
        return retval;
    }

    /**
     * Fixed menus: File, System and Windows go before any plugin menus, and Help goes after them.
     */
    private static DvMenu
    left_menus[] = {

            new DvMenu("File",       KeyEvent.VK_F, true),
            new DvMenu("System",     KeyEvent.VK_E, false),
            new DvMenu("Windows",    KeyEvent.VK_W, true)
                    
            },

            right_menus[] = {
                    new DvMenu("Help",    KeyEvent.VK_H, true)
            };

    /**
     * Built by setupMenuBar; both arrays are read by the listeners and the lookup helpers.
     */
    private static DvMenuItem        fullMenuItems[];
    private static DvMenu            fullMenu[];


    /**
     * Class name used for reflection on this class's static command methods; it must match the
     * class if the class is moved or renamed.
     */
    private static String thisName = 
            "com.ibm.jvm.dump.format.Dumpviewer";

    /**
     * Built-in items. Each one either has its own listener (check boxes, Quit) or names a static
     * method of thisName, such as doPrintFrame, that takes the command text.
     */
    private static DvMenuItem 
    left_menuItems[] = {
            new DvMenuItem("File",      "System.err Trace", -1,  new CheckBoxListener(), true, null, thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "Tick this to start tracing"),
                    
            new DvMenuItem("File",      "Print Current Frame", KeyEvent.VK_P, null, false, "doPrintFrame", thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "Starts print dialog for currently active frame"),
                    
            new DvMenuItem("File",      "Quit", KeyEvent.VK_Q, 
                           new ActionListener() { 
                                 // Every exit from the Quit item goes through exitListener, which
                                 // must be set before the item is used.
                                 public void actionPerformed(ActionEvent e) 
                                 {
                                     exitListener.doTerminationCode();        // All exit should be here...
                                 }
                           },
                           false, null, thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "Bye Bye Dumpviewer..."),
 
            new DvMenuItem("Windows",           "Window Manager", -1,  new CheckBoxListener(), true, null, thisName),
              
            new DvMenuItem("Windows",           "Iconify All", -1,  null, false, "actionAllWindows", thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "Helps unclutter your screen"),
                    
            new DvMenuItem("Windows",           "DeIconify All", -1,  null, false, "actionAllWindows", thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "All iconified windows will reapear"),
                    
            new DvMenuItem("Windows",           "Close All", -1,  null, false, "actionAllWindows", thisName,
                           null,
                           null,
                           null,
                           null,
                           false,
                           "Close all closeable windows"),
                    
    },

            right_menuItems[] = {

                    new DvMenuItem("Help",      "Help for Dumpviewer", -1,  null, false, "initHelp", thisName,
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   "This depends on JavaHelp being available!"),
                    
                    new DvMenuItem("Help",      "About...", -1,  null, false, "displayAbout", thisName,
                                   null,
                                   null,
                                   null,
                                   null,
                                   false,
                                   "What build level am I?"),
                    
            };

    /**
     * Shared by the three Windows items; the command text passed in decides the action by its
     * prefix: "Icon", "DeIcon" or "Close".
     */
    public static void actionAllWindows(String perform) {
        DvUtils.writetoTrace(" actionAllWindows entry: "+perform);
        if ( perform.startsWith( "Icon") ) {
            Dvifm.iconifyAll(true);
        }
        if ( perform.startsWith( "DeIcon") ) {
            Dvifm.iconifyAll(false);
        }
        if ( perform.startsWith( "Close") ) {
            Dvifm.closeAll();
        }
        DvUtils.writetoTrace(" actionAllWindows exit");
    }


    /**
     * Created and installed by setupMenuBar.
     */
    public static JMenuBar mainmenubar;
 
    /*
     * Class lookup used for the reflection calls above
     */
    static Class classForName(String name) {
        // Turns ClassNotFoundException into NoClassDefFoundError, an Error, so catch blocks
        // written for Exception do not catch it.
        try {
            Class cls = Class.forName(name);
            return cls;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
