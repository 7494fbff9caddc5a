package com.ibm.jvm.dump.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.dump.plugins.DvBaseCommands;
import com.ibm.jvm.svcdump.SvcDumpMaker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's screen on a made SVC dump (needs a display; .ci/run starts Xvfb): the dump given
 * to the constructor opens, Memory > Map lists its ranges, and the Memory Scroller shows memory.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class DumpviewerTest {

    @TempDir
    static Path dir;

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

    @Test
    void opensADumpAndShowsItsMemory() throws Exception {
        String dump = dir.resolve("made.dmp").toString();
        SvcDumpMaker.main(new String[] { dump });
        // the console must not read the test runner's input
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        // JavaHelp is missing: the modal "Help initialization failed" message is closed when it shows
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) SwingUtilities.invokeLater(w::dispose);
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        closer.setDaemon(true);
        closer.start();
        Dumpviewer v = new Dumpviewer(false, dump);
        try {
            assertNotNull(DvConsole.theDump);
            assertNotNull(Dvifm.findDvifmFrame("Asid-Process-Threads"));
            String status = Dumpviewer.status.getText();
            assertTrue(status.startsWith("arch= big endian 32 bit    dump=" + dump + "   jvm=0x"), status);
            assertTrue(status.endsWith("  thread=8f2000  as=2a  proc=2a"), status);

            SwingUtilities.invokeAndWait(() -> ((JMenuItem) Dumpviewer.findDvMenuItem("Map").theItem).doClick());
            JTable map = (JTable) find(Dvifm.findDvifmFrame("Memory Mapping").iframe.getContentPane(), k -> k instanceof JTable);
            assertEquals(9, map.getRowCount());
            assertEquals("01c00000", map.getValueAt(7, 0));
            assertEquals("01c03000", map.getValueAt(7, 1));
            assertEquals("02000000", map.getValueAt(8, 0));

            SwingUtilities.invokeAndWait(() -> DvBaseCommands.displayMemory(new DvAddress(0x1c01000), 256));
            DvifmFrame scroller = Dvifm.findDvifmFrame("Memory Scroller 01c01000");
            String text = scroller.jtext.getText();
            assertTrue(text.startsWith("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | ././.%/>..|....."), text);
            // EBCDIC is shown, so A (ASCII) is the button that can be pressed
            JButton ascii = button(scroller.iframe.getContentPane(), "A");
            assertTrue(ascii.isEnabled() && !button(scroller.iframe.getContentPane(), "E").isEnabled());
            SwingUtilities.invokeAndWait(ascii::doClick);
            text = scroller.jtext.getText();
            assertTrue(text.startsWith("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | java/lang/Object"), text);
        } finally {
            closer.interrupt();
            v.dispose();
            System.setIn(in);
        }
    }
}
