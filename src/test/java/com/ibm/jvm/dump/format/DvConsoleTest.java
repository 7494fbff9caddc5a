package com.ibm.jvm.dump.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.svcdump.SvcDumpMaker;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's console commands on a dump made by SvcDumpMaker, through DvConsole's
 * dispatch over the plugins' command tables.
 */
class DvConsoleTest {

    /**
     * Static, so the one directory serves the whole class.
     */
    @TempDir
    static Path dir;

    /**
     * Joins the command's output lines with \n, which the expected strings below use.
     */
    static String run(String command) {
        return String.join("\n", DvConsole.execValidCmdToArray(command));
    }

    @Test
    void commandsOnAMadeSvcDump() throws Exception {
        String dump = dir.resolve("made.dmp").toString();
        SvcDumpMaker.main(new String[] { dump });

        // commands that need a dump refuse before one is open; the others run
        DvConsole.theDump = null;
        assertEquals(" No dump is open: SET DUMP=<file> first", run("DIS AS"));
        // Lower-case command names are accepted as well.
        assertTrue(run("help").contains("WHATIS (W) addr"), run("HELP"));
        assertTrue(run("HELP FIND").startsWith("FIND pattern[,start"));
        assertEquals(" Unknown command: BOGUS X (HELP lists the commands)", run("BOGUS X"));

        String s = run("SET DUMP=" + dump);
        assertTrue(s.contains("Dump successfully opened") && s.contains("ASID=2a PID=2a THREAD=8f2000"), s);

        s = run("dis as");
        assertTrue(s.contains("Address Space: 2a\n Process: 2a\n  Thread (java): id=8f2000 ee=0x1a00200"), s);
        assertTrue(s.contains("  Thread: 8f2400 (non-java)"), s);
        s = run("DISPLAY MMAP");
        // 8192 is two 4096-byte pages at 00100000.
        assertTrue(s.contains(" AddressSpace: 2a\n\nAddress:00100000   Length :8192\n"), s);
        // the last run of pages has its range too, a single page as well
        assertTrue(s.contains("Address:01c00000   Length :12288\nAddress:02000000   Length :4096\n\n AddressSpace: 1\n\n"
            + "Address:00000000   Length :4096\nAddress:00fd3000   Length :4096"), s);
        assertTrue(run("DIS SYS").contains("  32 bit big endian\n  Number of Address Spaces: 2"));

        // memory: EBCDIC on a z/OS dump, ASCII once FORMATAS=A; DIS alone goes on from the last DIS MEM
        assertTrue(run("DIS MEM 1c01000,16").contains("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | ././.%/>..|....."));
        // After 16 bytes at 1c01000, the next DIS starts at 1c01010.
        assertTrue(run("DIS").contains("01c01010: 00000000"));
        run("SET FORMATAS=A");
        assertTrue(run("DIS MEM 1c01020,16").contains("01c01020: 636F6D2F 6578616D 706C652F 4E6F6465 | com/example/Node"));
        // a length that is not a multiple of the line width shows its last partial line
        assertTrue(run("DIS MEM 1c01000,20").contains("01c01010: 00000000 | ...."));
        assertTrue(run("DIS MEM 7000000").startsWith("Not a viewable address"));

        // FIND: text, then hex on 4-byte boundaries from 100000 to 110000, five hits; FN goes on
        assertTrue(run("FIND \"java/lang\"").contains("01c01000: 6A617661 2F6C616E 672F4F62 6A656374 | java/lang/Object"));
        // The hits are 0x200 apart, and the fifth stops the search before 110000.
        s = run("FIND 0x47F0F014,100000,110000,4,16,5");
        assertTrue(s.contains("#0: 00100000\n#1: 00100200\n#2: 00100400\n#3: 00100600\n#4: 00100800"), s);
        // FN shows the hit after the first one, at 00100200.
        assertTrue(run("FN").contains("00100200: 47F0F014"));
        assertTrue(run("FIND 0x47F0F014,110000,100000").contains("End address:100000 is lower than start address:110000"));

        assertEquals(" Its an address\n Its a known execenv in Process 2a\n Address \"1a00200\" is present in this dump",
            run("W 1a00200"));
        assertTrue(run("WHATIS 7000000").contains("is not an address present in this dump"));

        // z/Architecture code is disassembled
        s = run("DIS INS 100014,10001e");
        // STM and L are 4 bytes and LR is 2, so the addresses run 100014, 100018, 10001a.
        assertTrue(s.contains("00100014   90ECD00C   STM   14,12,X'C'(13)\n00100018   18CF       LR    12,15\n"
            + "0010001a   58F0C2F0   L     15,X'2F0'(,12)"), s);

        // the heap walk: the count of each class, a class's objects, an object; an address that is no object
        s = run("DIS OS");
        assertTrue(s.startsWith(" Walking the heap of JVM 0x1b00000 in address space 2a\n Names index "), s);
        assertTrue(s.contains("made.dmp.nidx written\n 7 objects in the heaps of 1 JVMs\n   count  class\n"
            + "       3  java/lang/Class\n       2  com/example/Node\n"), s);
        assertTrue(s.contains("       1  array of com/example/Node"), s);
        assertEquals(" com/example/Node: 2 objects\n  0x2000004 0x200001c", run("DIS OS com/example/Node"));
        assertEquals("Object 0x1c00100: java/lang/Class, 256 bytes\nclass com/example/Node\nreferences: 0x2000004",
            run("DIS OS 0x1c00100"));
        // The first address is in the dump but starts no object; the second is outside the dump.
        assertEquals("0x1c01000 is no object of the heaps", run("DIS OS 0x1c01000"));
        assertEquals("0x7000000 is no object of the heaps: it is not in the dump", run("DIS OS 0x7000000"));

        // SET: a setting, the settings, a thread that is not a Java thread, an address space
        s = run("SET");
        assertTrue(s.contains("\nFORMATAS = A\n") && s.contains("\nTHREAD = 8f2000"), s);
        // 8f2400 is the non-java thread that DIS AS lists.
        assertTrue(run("SET THREAD=8f2400").contains("\"8f2400\" is not a Java thread - request ignored"));
        assertTrue(run("SET ASID=1").contains("Changed address space id to \"1\""));
        // DIS PROC follows the address space that SET ASID chose.
        assertTrue(run("DIS PROC").contains("AddressSpace: 1   Process: 1"));
    }

    @Test
    void formatFileTypesGiveEachThreadItsJvm() throws Exception {
        String s;
        String dump = dir.resolve("typed.dmp").toString();
        SvcDumpMaker.main(new String[] { dump });
        Path bad = dir.resolve("bad.types"), types = dir.resolve("made.types");
        Files.write(bad, "struct execenv 512\njvmP 0x1c4\n".getBytes());
        // Four structs are declared, hence "4 types read".
        Files.write(types, ("# the ee's JVM pointer, and the JVM's facades (null in the made dump)\nstruct execenv 512\n"
            + "0x1c4 4 jvmP *Jvm\nstruct Jvm 0x1000\n0x100 12 facade Facade\nstruct Facade 12\n0 4 dg Slot\n4 4 xe Slot\n"
            + "8 4 st Slot\nstruct Slot 4\n0 4 dataP *void\n").getBytes());

        assertEquals(" Cannot read FormatFile " + bad + ": line 2 is not \"struct name size\" or \"offset size field type\"",
            run("SET FORMATFILE=" + bad));
        assertEquals(" 4 types read from " + types, run("SET FORMATFILE=" + types));
        // The one JVM is found through jvmP at offset 0x1c4 of the execenv.
        assertTrue(run("SET DUMP=" + dump).contains(" 2 address spaces, 1 JVMs"));
        assertTrue(run("DIS AS").contains("Thread (java): id=8f2000 ee=0x1a00200 jvm=0x1b00000"));
        assertTrue(run("DIS T").contains("  ExecEnv: 01a00200\n  jvmP   : 0x1b00000"));
        assertEquals(" Thread 8f2000 of address space 2a: ee 01a00200, JVM 1b00000", run("SANCHK"));
        // the frames of the Java thread: its LE save areas, and its Java frames from the ee through the types
        Path frames = dir.resolve("frames.types");
        // Builds on everything after "jvmP *Jvm\n" in made.types. Jvm grows to 0x2000 to hold
        // loadedsystemclasses at 0x1088.
        Files.write(frames, ("struct execenv 512\n8 4 current_frame *JavaFrame\n0x1c4 4 jvmP *Jvm\nstruct JavaFrame 0x20\n"
            + "0 4 prev *JavaFrame\n4 4 current_method *methodblock\n8 4 lastpc *void\n12 4 vars *void\n"
            + "struct methodblock 0x64\n0 12 member fieldblock\n0x44 2 nlocals short\n0x46 2 args_size short\n"
            + "struct fieldblock 12\n0 4 clazz *Hjava_lang_Class\n"
            + "4 4 signature *char\n8 4 name *char\nstruct Hjava_lang_Class 0xc4\n8 0xbc obj Classjava_lang_Class\n"
            + "struct Classjava_lang_Class 0xbc\n0x10 4 shared_class_id int\n0x38 4 name *char\n0x3c 4 super_name *char\n"
            + "0x44 4 superclass *Hjava_lang_Class\n0x5c 4 methods *methodblock\n0x60 4 fields *fieldblock\n"
            + "0x8a 2 methods_count short\n0x8c 2 fields_count short\n0x8e 2 static_variable_count short\n"
            + "0x90 2 instance_size short\n0x94 4 major_version int\nstruct MirroredClassData 0x20\n"
            + "4 4 loader *Hjava_lang_ClassLoader\n0x14 4 static_variable_values *void\n0x18 4 memory_table *Hjava_lang_Class\n"
            + new String(Files.readAllBytes(types)).split("jvmP \\*Jvm\n")[1]
                .replace("0x1000\n0x100 12 facade Facade\n", "0x2000\n0x100 12 facade Facade\n0x1088 4 loadedsystemclasses *Hjava_lang_Class\n"))
            .getBytes());
        run("SET FORMATFILE=" + frames);
        s = run("FR JAVA");
        assertTrue(s.contains("\tat com/example/Node.run()V\n\tat com/example/Node.main([Ljava/lang/String;)V\n"), s);
        s = run("FR NATIVE");
        assertTrue(s.contains("\tat 0x10001e in CEEOPCT    (pthread_cond_timedwait)+0x1e LIBJVM\n"
            + "\tat 0x10021e in sysMonitorWait+0x1e LIBJVM\n\tat 0x10041e in mmipExecuteJava+0x1e LIBJVM\n"), s);
        // This context's fourth value, 200700, starts the chain at sysMonitorWait, so CEEOPCT is
        // skipped.
        s = run("FR NATIVE context=0,0,0,200700,0");
        assertTrue(s.contains("\tat 0x10021e in sysMonitorWait+0x1e") && !s.contains("CEEOPCT"), s);
        // the TCB without an ee: its own save-area chain, as the dump's context gives its top save area
        s = run("FR NATIVE 8f2400");
        assertTrue(s.contains("\tat 0x100a22 in CEEOPML2    (pthread_mutex_lock)+0x22 LIBJVM\n"
            + "\tat 0x10021e in sysMonitorWait+0x1e LIBJVM\n\tat 0x10061e in JavaMain+0x1e LIBJVM\n"), s);
        // the other TCB runs no Java: no frames
        String none = "\n Java stack for thread 8f2400 - <name unknown>\n ==========================\n";
        // The heading appears twice with nothing between the two.
        assertEquals(none + "\n" + none, run("FR JAVA 8f2400"));
        s = run("FR JAVA -detail");
        assertTrue(s.contains("\tat com/example/Node.run()V\n\t\tMethod signature: ()V\n"), s);
        // run's argument (this) and then its local, which starts where the arguments end
        assertTrue(s.contains("\t\tArguments = 0x2000004 \n\t\tlocals    @ 0x1a00124\n\t\tLocals    = 0x2000034 \n"), s);

        // with the JVM found, JAVACORE comes to its refusal of SVC dumps
        s = run("JAVACORE");
        // SVC dumps are refused after the JVM is found.
        assertTrue(s.contains("*** dgData is NULL ***") && s.contains("*** SVC DUMP DETECTED ***"), s);
        // CURRJVM takes the 0x-prefixed address and shows it without the prefix.
        run("SET CURRJVM=0x1b00000");
        assertTrue(run("SET").contains("\nCURRJVM = 1b00000\n"));
        // the JVM's system classes, through the class types
        s = run("DIS CLS");
        assertTrue(s.contains("loadedSystemClasses = 3\n 0x1c00000 java/lang/Object\n 0x1c00100 com/example/Node\n"), s);
    }
}
