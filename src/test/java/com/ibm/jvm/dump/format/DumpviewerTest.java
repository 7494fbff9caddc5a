/*
 * Drives the dump viewer's Swing screens end to end on a dump that SvcDumpMaker writes into a
 * temporary directory. A background thread answers or closes any modal dialog, so the test never
 * blocks. Polling with waitFor lets the asynchronous windows appear before they are checked. The
 * helpers find components by walking the container tree, and simulate double clicks by dispatching
 * mouse events on the event thread. System.in is swapped for a FORMATFILE setting and put back in
 * finally, together with the closer thread and the viewer window.
 */
package com.ibm.jvm.dump.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.dump.plugins.DvBaseCommands;
import com.ibm.jvm.svcdump.SvcDumpMaker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's screen on a made SVC dump (needs a display; .ci/run starts Xvfb): the dump given
 * to the constructor opens, Memory > Map lists its ranges, the Memory Scroller shows memory, and
 * the heap walk's windows show the objects.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class DumpviewerTest {

    /**
     * Static, so JUnit makes one directory for the class; it holds both the dump and the types
     * file.
     */
    @TempDir
    static Path dir;

    /**
     * Depth-first search in component order, returning the first match or null. When a child's
     * subtree holds a match, that subtree is searched a second time to return it.
     */
    static Component find(Container c, Predicate<Component> p) {
        for (Component k : c.getComponents()) {
            if (p.test(k)) return k;
            if (k instanceof Container && null != find((Container) k, p)) return find((Container) k, p);
        }
        return null;
    }

    static JButton button(Container c, String text) {
        return (JButton) find(c, k -> k instanceof JButton && ((JButton) k).getText().equals(text));
    }

    /** Answers Yes where a dialog asks (the heap traversal), else closes it (JavaHelp is missing: "Help initialization failed"). */
    static Thread closer() {
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, and stops early when
        // interrupted.
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        JButton yes = button((JDialog) w, "Yes");
                        // The click or dispose runs on the event thread; a dialog without a Yes
                        // button is simply closed.
                        SwingUtilities.invokeLater(null == yes ? w::dispose : yes::doClick);
                    }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // As a daemon it can't keep the JVM alive if the interrupt in finally is never reached.
        closer.setDaemon(true);
        closer.start();
        return closer;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 100 × 100 ms, about 10 seconds, and returns quietly on timeout; the
        // assertions that follow then report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
    }

    static void doubleClick(Component c, java.awt.Point p) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Two press, release and click sequences with click counts 1 and then 2, so a listener
            // that checks getClickCount() == 2 sees a double click.
            for (int n = 1; n <= 2; n++)
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                    c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, n, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void opensADumpAndShowsItsMemory() throws Exception {
        String dump = dir.resolve("made.dmp").toString();
        SvcDumpMaker.main(new String[] { dump });
        // the console reads a FormatFile setting, not the test runner's input; it keeps the setting, being read
        // once the desktop's set-up has set FORMATFILE from the history
        Path types = dir.resolve("made.types");
        // The types file holds one struct definition and becomes the FORMATFILE setting that the
        // console reads.
        Files.write(types, "struct Slot 4\n0 4 dataP *void\n".getBytes());
        InputStream in = System.in;
        // The console reads its input from here; the original stream is kept in in and restored in
        // finally.
        System.setIn(new ByteArrayInputStream(("SET FORMATFILE=" + types + "\n").getBytes()));
        Thread closer = closer();
        Dumpviewer v = new Dumpviewer(false, dump);
        SwingUtilities.invokeAndWait(() -> v.setVisible(true));
        try {
            // The setting is only read once the desktop has set itself up, so the test waits until
            // the setting holds the types path.
            waitFor(() -> types.toString().equals(DvUtils.getValue("FORMATFILE")));
            assertEquals(types.toString(), DvUtils.getValue("FORMATFILE"));
            assertNotNull(DvConsole.theDump);
            assertNotNull(Dvifm.findDvifmFrame("Asid-Process-Threads"));
            String status = Dumpviewer.status.getText();
            assertTrue(status.startsWith("arch= big endian 32 bit    dump=" + dump + "   jvm=0x"), status);
            assertTrue(status.endsWith("  thread=8f2000  as=2a  proc=2a"), status);

            SwingUtilities.invokeAndWait(() -> ((JMenuItem) Dumpviewer.findDvMenuItem("Map").theItem).doClick());
            // The Map menu item opens the Memory Mapping frame; its JTable lists one row per
            // range.
            JTable map = (JTable) find(Dvifm.findDvifmFrame("Memory Mapping").iframe.getContentPane(), k -> k instanceof JTable);
            assertEquals(9, map.getRowCount());
            assertEquals("01c00000", map.getValueAt(7, 0));
            assertEquals("01c03000", map.getValueAt(7, 1));
            assertEquals("02000000", map.getValueAt(8, 0));

            // Shows 256 bytes starting at 0x1c01000; the scroller frame's title carries the
            // address as eight hex digits.
            SwingUtilities.invokeAndWait(() -> DvBaseCommands.displayMemory(new DvAddress(0x1c01000), 256));
            DvifmFrame scroller = Dvifm.findDvifmFrame("Memory Scroller 01c01000");
            String text = scroller.jtext.getText();
            assertTrue(text.startsWith("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | ././.%/>..|....."), text);
            // EBCDIC is shown, so A (ASCII) is the button that can be pressed
            JButton ascii = button(scroller.iframe.getContentPane(), "A");
            assertTrue(ascii.isEnabled() && !button(scroller.iframe.getContentPane(), "E").isEnabled());
            // The hex stays the same after the click; only the text column changes to ASCII.
            SwingUtilities.invokeAndWait(ascii::doClick);
            text = scroller.jtext.getText();
            assertTrue(text.startsWith("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | java/lang/Object"), text);

            // Classes > Class Summary (tree) first has the heaps walked (Yes); the Heap Traversal window counts the
            // objects, and a double click on a class's line opens its objects, 40 a page
            SwingUtilities.invokeAndWait(() -> ((JMenuItem) Dumpviewer.findDvMenuItem("Class Summary (tree)").theItem).doClick());
            // The traversal runs asynchronously, so the test waits for the frame to show and for
            // its text to reach the "array of char" line before reading the counts.
            waitFor(() -> null != Dvifm.findDvifmFrame("Heap Traversal")
                && Dvifm.findDvifmFrame("Heap Traversal").iframe.isShowing()
                && ((JTextArea) find(Dvifm.findDvifmFrame("Heap Traversal").iframe, k -> k instanceof JTextArea)).getText().contains("array of char"));
            JTextArea heap = (JTextArea) find(Dvifm.findDvifmFrame("Heap Traversal").iframe, k -> k instanceof JTextArea);
            text = heap.getText();
            assertTrue(text.contains(" 7 objects in the heaps of 1 JVMs\n   count  class\n       3  java/lang/Class\n"
                + "       2  com/example/Node\n"), text);
            int at = text.indexOf("com/example/Node");
            // modelToView gives null until the text area has been laid out, and an exception is
            // treated as not ready yet.
            waitFor(() -> { try { return null != heap.modelToView(at); } catch (Exception e) { return false; } });
            // Double-clicking on the class name opens a frame named after the class, with a table
            // of its objects.
            doubleClick(heap, heap.modelToView(at).getLocation());
            JTable objects = (JTable) find(Dvifm.findDvifmFrame("com/example/Node").iframe, k -> k instanceof JTable);
            assertEquals("0x02000004", objects.getValueAt(0, 0));
            assertEquals("0x0200001c", objects.getValueAt(0, 1));
            assertEquals(" ", objects.getValueAt(0, 2));
            // The cell is selected first, so that the double click acts on the object in column 1.
            SwingUtilities.invokeAndWait(() -> objects.changeSelection(0, 1, false, false));
            doubleClick(objects, objects.getCellRect(0, 1, true).getLocation());
            // The details frame's title writes the address with no leading zeros.
            JTextArea details = (JTextArea) find(Dvifm.findDvifmFrame("com/example/Node@ 0x200001c").iframe, k -> k instanceof JTextArea);
            assertEquals("Object 0x200001c: com/example/Node, 20 bytes\nreferences: 0x2000004", details.getText());
        } finally {
            // Runs even when an assertion fails, so the closer stops, the viewer closes and later
            // tests get the real System.in back.
            closer.interrupt();
            v.dispose();
            System.setIn(in);
        }
    }
}
