/*
 * Lists the entries of a Kerberos credentials cache or keytab on standard output. main builds one
 * instance and lets parseArgs fill in the mode, the detail flags and an optional file name. It
 * then opens the matching store, using the default location when no name was given, and hands off
 * to listCache or listKeyTab. Those methods read the same flags array to decide which extra lines
 * to print for each entry. printWithName reports a store that could not be opened, and printUsage
 * reports bad arguments. All visible text is produced through MessageCatalog message keys and
 * format arguments.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.Credentials;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.net.InetAddress;
import java.util.Date;

public class Klist
{
        /**
         * With no arguments the tool behaves as if the cache mode had been chosen. Otherwise
         * parseArgs may print usage and exit the JVM before the switch is reached.
         */
        public static void main(String[] options) {
                Klist me = new Klist();
                if (options == null || options.length == 0)
                        me.mode = 'c';
                else
                        me.parseArgs(options);
                // mode is 'c' or 'k' when that option was given, or the char default '\0' when
                // only detail flags were passed, which sends control to the default branch.
                switch (me.mode) {
                        case 'c':
                                String path = me.fileName;
                                if (path == null) {
                                        // fileName is replaced with the default cache name so that
                                        // the header printed by listCache, or the failure message,
                                        // names the file actually used.
                                        me.store = CredentialsCache.getInstance();
                                        me.fileName = CredentialsCache.cacheName();
                                } else
                                        me.store = CredentialsCache
                                                        .getInstance(path);
                                // A null store means the cache could not be obtained, so a message
                                // naming the file is printed instead of a listing.
                                if (me.store != null) {
                                        me.listCache();
                                        return;
                                } else
                                me.printWithName((unscramble("")));
                                break;

                        case 'k':
                                path = me.fileName;
                                if (path == null) {
                                        // Mirrors the cache branch: with no file name the default
                                        // keytab is opened, and its name is recorded for the
                                        // header line.
                                        me.store = KeyTab.getInstance();
                                        me.fileName = KeyTab
                                                        .tabName();
                                } else
                                        me.store = KeyTab.getInstance(me.fileName);
                                // listKeyTab casts store to KeyTab, so it may only be called after
                                // this branch has stored a KeyTab.
                                if (me.store != null) {
                                        me.listKeyTab();
                                        return;
                                } else
                                me.printWithName((unscramble("")));
                                break;

                        default:
                                Object obj = me.fileName;
                                // A file name given without -c or -k is rejected with the usage
                                // text, because it is not clear which kind of store it names.
                                if (obj != null) {
                                        me.printUsage();
                                        return;
                                }
                                // With neither mode option nor file name, the default credentials
                                // cache is listed, exactly as in the no-argument case.
                                me.store = CredentialsCache.getInstance();
                                me.fileName = CredentialsCache.cacheName();
                                if (me.store != null) {
                                        me.listCache();
                                        return;
                                } else
                                me.printWithName((unscramble("")));
                }
        }
        /**
         * Selects which listing main runs; it stays '\0' unless an option sets it.
         */
        char mode;
        /**
         * Slot 0 holds 'e', slot 2 holds 't', and slot 1 holds either 'f' (cache ticket flags) or
         * 'K' (keytab key). Because -f and -K share slot 1, the later one wins: "-f -K" leaves
         * 'K', so listCache prints no ticket flags.
         */
        char[] flags = new char[3];
        /**
         * Set from the command line or, when absent, by main to the default store name before
         * listing.
         */
        String fileName;
        /**
         * Holds a CredentialsCache in cache mode or a KeyTab in keytab mode. The list methods cast
         * it without checking, so each must be paired with the matching mode.
         */
        Object store;

        /**
         * Set by -a; only listCache reads it, so it has no effect on keytab listings.
         */
        private boolean showAddresses = false;

        
        public Klist()
        {
        }

        
        /**
         * Walks the arguments left to right and records each choice in the fields that main and
         * the list methods read later. A repeated option simply sets the same field again.
         */
        void parseArgs(String args[])
        {
                int i = 0;
                Character optChar;
                while(i < args.length)
                {
                                if(args[i].length() >= 2 && args[i].startsWith(""))
                                {
                                        // Only the second character of the token is examined, so
                                        // any further characters in it are ignored.
                                        optChar = new Character(args[i].charAt(1));
                                        switch(optChar.charValue())
                                        {
                                                case 107: // 'k'
                                                        mode = 'k';
                                                        break;

                                                case 99: // 'c'
                                                        mode = 'c';
                                                        break;

                                                case 102: // 'f'
                                                        flags[1] = 'f';
                                                        break;

                                                case 101: // 'e'
                                                        flags[0] = 'e';
                                                        break;

                                                case 116: // 't'
                                                        flags[2] = 't';
                                                        break;

                                                case 97: // 'a'
                                                        showAddresses = true;
                                                        break;

                                                case 75: // 'K'
                                                        flags[1] = 'K';
                                                        break;

                                                // An unknown option letter prints the usage text and
                                                // ends the process with status 0, so main never runs
                                                // a listing.
                                                default:
                                                        printUsage();
                                                        System.exit(0);
                                                        break;
                                        }
                                } else
                                if(args[i].startsWith(""))
                                {
                                        printUsage();
                                        System.exit(0);
                                        break;
                                } else
                                if(i == args.length - 1)
                                        fileName = args[i];
                                else
                                {
                                        printUsage();
                                        System.exit(0);
                                }
                                i++;
                }
        }

       
        void listKeyTab()
        {
                // The header is printed even for an empty keytab; the loop below then prints
                // nothing more.
                KeyTabEntry ktabEntries[] = ((KeyTab)store).getEntries();
                MessageCatalog catalog = MessageCatalog.getInstance();
                // The format arguments are the file name and the entry count.
                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {fileName, new Integer(ktabEntries.length)}));
                if(ktabEntries.length != 0)
                {
                        for(int i = 0; i < ktabEntries.length; i++)
                        {
                      // Entries are numbered from 1, followed by the service principal and the key
                      // version number.
                      System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {new Integer(i + 1), ktabEntries[i].getService().toString(), new Integer(ktabEntries[i].getKeyVersion())}));
                                if(flags[0] == 'e')
                                {
                                        System.out.println(catalog.getFormattedString((unscramble("")), new Integer[] {new Integer(ktabEntries[i].getKeyType())}));
                                }
                                // 'K' and 'f' share flags[1], so the key is shown only if -K was
                                // the last of the two given.
                                if(flags[1] == 'K')
                                {
                                        System.out.println(catalog.getFormattedString((unscramble("")), new String[] { ktabEntries[i].getKeyString()}));
                                }
                                if(flags[2] == 't')
                                {
                                        // The entry timestamp is converted to java.util.Date, so
                                        // its rendering is left to the catalog's message format.
                                        System.out.println(catalog.getFormattedString((unscramble("")), new Date[] {
                                                ktabEntries[i].getTimeStamp().toDate()
                                        }));
                                }
                        }

                }
        }

       
        void listCache()
        {
                int i = 0;
                CredentialsCache credCache = (CredentialsCache)store;
                // A null result is treated as zero credentials through the count set below, rather
                // than being dereferenced.
                Credentials creds[] = credCache.getCredentials();
                String s = credCache.getPrimaryPrincipal().toString();
                if(creds != null)
                        i = creds.length;
                MessageCatalog catalog = MessageCatalog.getInstance();
                // The header carries the cache file name, the primary principal and the credential
                // count, and it is printed before the zero-count return.
                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {fileName, s, new Integer(i)}));
                if(i == 0)
                        return;
                String clientName = null;
                Date startTime = null;
                Date endTime = null;
                for(int j = 0; j < i; j++)
                {
                        // Start and end times are read before the principal. A credential whose
                        // principal raises RealmException is skipped entirely, flags and addresses
                        // included, but the numbering still uses j + 1, so the printed numbers can
                        // have gaps.
                        startTime = creds[j].getStartTime().toDate();
                        endTime = creds[j].getEndTime().toDate();
                        try
                        {
                                clientName = creds[j].getPrincipal().toString();
                        }
                        catch(RealmException e)
                        {
                                continue;
                        }
                        // Each line shows the 1-based position, the client principal and the start
                        // and end times as Date objects.
                        System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {new Integer(j + 1), clientName, startTime, endTime}));

                        if(flags[0] == 'e')
                        {
                                // The -e detail passes the credential's key type through
                                // getErrorMessage, which turns the numeric code into display text.
                                String errorMessage = getErrorMessage(creds[j].getKeyType());
                                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {errorMessage}));
                        }
                        if(flags[1] == 'f')
                        {
                                String ticketFlag = creds[j].getTicketFlags().toString();
                                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {ticketFlag}));
                        }
                        // With -a, a count line is printed first, and then one line for each
                        // address in the ticket. A ticket with no address list prints a count of 0
                        // and nothing more.
                        if(showAddresses)
                        {
                                String serverName = null;
                                InetAddress ip[] = null;
                                int noLocalAddr = 0;
                                HostAddresses localAddresses = creds[j].getAddresses();
                                if(localAddresses != null)
                                        ip = localAddresses.getInetAddresses();
                                if(ip != null)
                                        noLocalAddr = ip.length;
                                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {new Integer(noLocalAddr)}));
                                if(noLocalAddr != 0)
                                        for(int k = 0; k < noLocalAddr; k++)
                                {
                                                // Any exception from the reverse lookup is
                                                // swallowed, so one unresolvable address does not
                                                // stop the listing.
                                                try
                                                {
                                                        serverName = ip[k].getHostName();
                                                }
                                                catch(Exception e) { }
                                                // When no host name is available, the address's own
                                                // toString form is printed instead.
                                                if(serverName == null)
                                                        serverName = ip[k].toString();
                                                System.out.println(catalog.getFormattedString((unscramble("")), new Object[] {serverName}));
                                        }
                        }
                }

        }

        
        /**
         * key is a catalog message key whose single argument is the store file name, or a catalog
         * default text when no name is known.
         */
        void printWithName(String key)
        {
                MessageCatalog catalog = MessageCatalog.getInstance();
                String arg;
                if(fileName == null)
                        arg = catalog.getString((unscramble("")));
                else
                        arg = fileName;
                System.out.println(catalog.getFormattedString(key, new String[] {arg}));
        }

        
        /**
         * Expects the layout of java.util.Date.toString(). It takes characters 4–6 for the month,
         * 8–9 for the day, 24 onward for the year (which holds only when the zone name is three
         * characters long) and 11–15 for hours and minutes. It then rearranges them as month, day,
         * separator, year and time.
         */
        String formatDate(String date)
        {
                StringBuffer strbuf = new StringBuffer();
                strbuf.append(date.substring(4, 7));
                strbuf.append(" ");
                strbuf.append(date.substring(8, 10));
                strbuf.append((unscramble("")));
                strbuf.append(date.substring(24));
                strbuf.append(" ");
                strbuf.append(date.substring(11, 16));
                return strbuf.toString();
        }

        
        /**
         * Both catalog messages are built into one buffer, so the whole usage text is printed with
         * a single println.
         */
        void printUsage()
        {
          MessageCatalog catalog = MessageCatalog.getInstance();
                StringBuffer strbuf = new StringBuffer();
                strbuf.append(catalog.getFormattedString((unscramble("")), new String[] {
                        (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble(""))
                }));
                strbuf.append(catalog.getFormattedString((unscramble("")), new String[] {
                        "", (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble("")), (unscramble(""))
                }));

                System.out.println(strbuf.toString());
        }

        
        /**
         * Maps a numeric key type code to display text. Codes 8, 17 to 22 and any unlisted value
         * all fall through to a single catalog message.
         */
        String getErrorMessage(int errorCode)
        {
                String errorMsg = null;
                switch(errorCode)
                {
                        case 0: // '\0'
                                errorMsg = (unscramble(""));
                                break;

                        case 1: // '\001'
                                errorMsg = (unscramble(""));
                                break;

                        case 2: // '\002'
                                errorMsg = (unscramble(""));
                                break;

                        case 3: // '\003'
                                errorMsg = (unscramble(""));
                                break;

                        case 4: // '\004'
                                errorMsg = "";
                                break;

                        case 5: // '\005'
                                errorMsg = (unscramble(""));
                                break;

                        case 6: // '\006'
                                errorMsg = "";
                                break;

                        case 7: // '\007'
                                errorMsg = (unscramble(""));
                                break;

                        case 9: // '\t'
                                errorMsg = (unscramble(""));
                                break;

                        case 10: // '\n'
                                errorMsg = (unscramble(""));
                                break;

                        case 11: // '\013'
                                errorMsg = (unscramble(""));
                                break;

                        case 12: // '\f'
                                errorMsg = (unscramble(""));
                                break;

                        case 13: // '\r'
                                errorMsg = (unscramble(""));
                                break;

                        case 14: // '\016'
                                errorMsg = (unscramble(""));
                                break;

                        case 15: // '\017'
                                errorMsg = (unscramble(""));
                                break;

                        case 16: // '\020'
                                errorMsg = (unscramble(""));
                                break;

                        case 23: // '\027'
                                errorMsg = (unscramble(""));
                                break;

                        case 24: // '\030'
                                errorMsg = (unscramble(""));
                                break;

                        case 8: // '\b'
                        case 17: // '\021'
                        case 18: // '\022'
                        case 19: // '\023'
                        case 20: // '\024'
                        case 21: // '\025'
                        case 22: // '\026'
                        default:
                                MessageCatalog catalog = MessageCatalog.getInstance();
                                errorMsg = catalog.getString((unscramble("")));
                                break;
                }
                return errorMsg;
        }

        // Decodes a string XOR-scrambled with a repeating five-value key.
        private static String unscramble(String str) {
          // The transformation is its own inverse, because applying the same XOR key twice
          // restores each character.
          char[] tchar = str.toCharArray();
          int i = 0;
          int len = tchar.length;
          while (true) {
            int key;
            // The key cycles every five characters. For a three-character input the keys are 99,
            // 68 and 75, and index 7 uses key 75 again because 7 % 5 is 2.
            switch (i % 5) {
              case 0:
                key = 99;
                break;
              case 1:
                key = 68;
                break;
              case 2:
                key = 75;
                break;
              case 3:
                key = 53;
                break;
              default:
                key = 112;
                break;
            }

            tchar[i] = ((char) (tchar[i] ^ key));

            // The index is advanced and tested after each character is converted, so the loop
            // returns once the last character has been processed.
            if (++i >= len) return new String(tchar);
          }
        }
}
