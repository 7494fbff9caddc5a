/*
 * Runs the Ktab and Klist command classes in child JVMs against a krb5.conf, key table and
 * credential cache that input writes once into a temporary directory, and checks the lines they
 * print. run builds each java command line, exports the JDK's Kerberos packages to the class path,
 * and names the cache through KRB5CCNAME. The last test calls EncryptedData directly in this JVM.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.krb5.EncryptedData;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.HostAddresses;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.TicketFlags;
import sun.security.krb5.internal.ccache.Credentials;
import sun.security.krb5.internal.ccache.CredentialsCache;
import sun.security.krb5.internal.ktab.KeyTabConstants;
import sun.security.krb5.internal.ktab.KeyTabEntry;
import sun.security.krb5.internal.ktab.KeyTabOutputStream;

/**
 * Ktab and Klist as commands, in their own JVM: they exit, and read the default key table and credential cache,
 * which the JDK looks up once a JVM. The key table and the cache are written with the JDK's own Kerberos classes.
 */
class KerberosToolsTest {

    /**
     * Static, so all tests share one directory, created before input runs.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void input() throws Exception {
        // default_keytab_name points at the key table written below, so Ktab -l finds it with no
        // path argument.
        Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n  default_realm = EXAMPLE.COM\n"
            + "  default_keytab_name = FILE:" + dir.resolve("krb5.keytab") + "\n");

        try (KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(dir.resolve("krb5.keytab").toFile()))) {
            out.writeVersion(KeyTabConstants.KRB5_KT_VNO);
            for (String name : new String[] {"alice@EXAMPLE.COM", "HTTP/www.example.com@EXAMPLE.COM"}) {
                PrincipalName principal = new PrincipalName(name);
                // Version numbers 2 for alice and 5 for the service, which
                // ktabListsTheDefaultKeyTab expects at the start of each entry's line.
                out.writeEntry(new KeyTabEntry(principal, principal.getRealm(), new KerberosTime(1700000000000L), name.startsWith("alice") ? 2 : 5, 17, new byte[16]));
            }
        }

        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName tgs = PrincipalName.tgsService("EXAMPLE.COM", "EXAMPLE.COM");
        CredentialsCache cache = CredentialsCache.create(alice, dir.resolve("krb5cc").toString());
        KerberosTime start = new KerberosTime(1700000000000L);
        // The ticket runs from 1700000000000 to 1700036000000 ms, 36000000 ms or ten hours.
        cache.update(new Credentials(alice, tgs, new EncryptionKey(new byte[16], 17, null), start, start,
            new KerberosTime(1700036000000L), null, false, new TicketFlags(), new HostAddresses(new InetAddress[] {InetAddress.getLoopbackAddress()}),
            null, new Ticket(tgs, new EncryptedData(17, 1, new byte[32])), null));
        // save writes the file that run's KRB5CCNAME names.
        cache.save();
    }

    static List<String> run(String tool, String... args) throws Exception {
        // The child uses this JVM's java executable and class path, with the config passed through
        // java.security.krb5.conf.
        List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.security.krb5.conf=" + dir.resolve("krb5.conf"), "-cp", System.getProperty("java.class.path")));
        // Each of the five sun.security.krb5 packages is exported to the unnamed module, where the
        // class-path tool classes live.
        for (String p : new String[] {"", ".internal", ".internal.ccache", ".internal.ktab", ".internal.crypto"})
            command.addAll(Arrays.asList("--add-exports", "java.security.jgss/sun.security.krb5" + p + "=ALL-UNNAMED"));
        command.add("com.ibm.security.krb5.internal.tools." + tool);
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("KRB5CCNAME", "FILE:" + dir.resolve("krb5cc"));
        Process p = pb.start();
        // The child's stdout and stderr come merged through redirectErrorStream; reading
        // everything before waitFor keeps a full pipe from stalling the child, and the output is
        // split on newlines.
        List<String> out = Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n"));
        p.waitFor();
        return out;
    }

    @Test
    void ktabListsTheDefaultKeyTab() throws Exception {
        // the message keys are hidden: each line is the message's arguments
        assertEquals(List.of("2 " + dir.resolve("krb5.keytab"), "2 alice@EXAMPLE.COM", "5 HTTP/www.example.com@EXAMPLE.COM"), run("Ktab", "-l"));
    }

    @Test
    void klistReadsTheKeyTabAndTheCacheUpToItsFirstHiddenMessage() throws Exception {
        // The -k output must show an ArrayIndexOutOfBoundsException raised inside listKeyTab.
        String keyTab = String.join("\n", run("Klist", "-k"));
        assertTrue(keyTab.contains("ArrayIndexOutOfBoundsException") && keyTab.contains("Klist.listKeyTab("), keyTab);

        // With no arguments Klist reads the KRB5CCNAME cache, and the output must show the
        // exception inside listCache.
        String cache = String.join("\n", run("Klist"));
        assertTrue(cache.contains("ArrayIndexOutOfBoundsException") && cache.contains("Klist.listCache("), cache);
    }

    @Test
    void encryptedDataWithAFixedConfounderEncryptsTheMessage() throws Exception {
        // A JDK key of etype 17 wrapped in this package's EncryptionKey.
        com.ibm.security.krb5.EncryptionKey key = new com.ibm.security.krb5.EncryptionKey(new EncryptionKey(new byte[16], 17, null));
        byte[] conf = new byte[16];
        // The same 16-byte confounder goes to encryption and decryption, and "hello" must come
        // back.
        assertEquals("hello", new String(new com.ibm.security.krb5.EncryptedData(key, "hello".getBytes(), conf).decrypt(key, conf)));
    }
}
