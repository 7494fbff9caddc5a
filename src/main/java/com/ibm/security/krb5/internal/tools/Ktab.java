/*
 * A command-line tool that lists, adds or deletes entries in a Kerberos key table. main first lets
 * parseArgs fill the shared fields (mode, principal, password, keyTabPath), then opens or creates
 * the KeyTab in keyTab, and only then dispatches to listEntries, addPrincipal or deleteEntry,
 * which read those fields. Every user-facing text comes from i18nMessage, with its key built by
 * unscrambleString. Errors end the process through System.exit rather than being thrown: status 1
 * for I/O, realm, crypto or principal failures, and status 0 for usage problems, a missing table
 * or a declined confirmation.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.i18nMessage;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class can be used to manupulate a local key table file.
 */
public class Ktab {

    char mode;
    KeyTab keyTab;
    String keyTabPath;
    /**
     * Set only by parseArgs for the add and delete options. A null password makes addPrincipal
     * prompt for one on standard input.
     */
    String principal;
    String password;

    /**
     * The main program which can be called from command line.
     */
    public static void main(String[] args) {
		Ktab tab;
		tab = new Ktab();
		i18nMessage messages;


		// With no arguments the tool lists the default key table.
		if(args != null && args.length != 0)
		    tab.parseArgs(args);
	        else 
		    tab.mode = 'l';

	     messages = i18nMessage.getInstance();
	    try{
		// Without a path the default table is used. If it cannot be loaded, only add mode creates
		// a new one; the other modes print a message and exit with status 0.
		if(tab.keyTabPath == null) {
		    tab.keyTab = KeyTab.getInstance();
		    if(tab.keyTab == null){
			if(tab.mode == 'a') {
			    tab.keyTab = KeyTab.create();
			}else{
			  System.out.println( messages.getString(unscrambleString("")));
			  System.exit(0);
			}
	    	    }
		} else {
		    // With a path, list and delete require the file to exist. Add mode opens the path
		    // whether or not the file exists and falls through to create the table below when
		    // getInstance returns null.
		    if(tab.mode != 'a')
			if(new File(tab.keyTabPath).exists())
			    tab.keyTab = KeyTab.getInstance(tab.keyTabPath);
			else {
			    System.out.println(messages.getFormattedString(unscrambleString(""), new String[]{tab.keyTabPath}));
		            System.exit(0);
			}
		    else {
			tab.keyTab = KeyTab.getInstance(tab.keyTabPath);
	
		    }
		    if(tab.keyTab == null) tab.keyTab = KeyTab.create(tab.keyTabPath);
		}
	   }catch(RealmException rl){
		System.out.println(messages.getFormattedString(unscrambleString(""), new String[]{rl.toString()}));
		System.exit(1);
	   }catch(IOException ioe){
		System.out.println(messages.getFormattedString(unscrambleString(""),new String[]{ioe.toString()}));
		System.exit(1);
	   }

           // A mode other than 'l', 'a' or 'd' (including the unset default) prints usage and
           // exits.
           switch(tab.mode){
               case 'l':
                   tab.listEntries();
                   break;
               case 'a':
                   tab.addPrincipal();
                   break;
               case 'd':
                   tab.deleteEntry();
                   break;
              default:
                   tab.printUsage();
                   System.exit(0);
     }

    }
    /**
     * Parses the command line arguments.
     *
     * @param args the command line arguments.
     */
    void parseArgs(String[] args){

	 Character point;
	 i18nMessage message;
	message = i18nMessage.getInstance();

	// Only two-character arguments that pass the prefix check give an option letter, taken from
	// index 1; any other argument is skipped. Later options overwrite fields set by earlier ones.
	for(int i = 0; i < args.length; i++ ) {

	     if( args[i].length() == 2 &&
		 args[i].startsWith("")) {
		point = new Character(args[i].charAt(1));
	     }else
		point = null; 


	if(point == null) {
	    continue;
	}

	switch(point.charValue()){
	  case 'a':
	  case 'A':
	    mode = 'a';
	    // Moves to the principal argument. A missing principal, or one that passes the
	    // option-prefix check, prints a message and usage and exits with status 0.
	    i++;
	    if(i < args.length && args[i].startsWith("")){
		System.out.println(message.getString(unscrambleString("")));	
		printUsage();
		System.exit(0);
	    } else if  (i >= args.length) {
                System.out.println(message.getString(unscrambleString("")));
                printUsage();
                System.exit(0);
            }else principal = args[i];

	    // The password is optional and is taken only from the next argument. Consuming it advances
	    // i, so the loop does not read it as an option. Example: for "-a", "p", "pw", i goes from
	    // 0 to 1 (principal) and then to 2 (password), and the loop increment ends the scan at 3.
	    if(i + 1 >= args.length || args[i+1].startsWith("")){
		password = null;
	    }
	    else {
		password = args[i + 1];
		i++;
	    }
		break;  
	   case 'd':
	   case 'D':
	    mode = 'd';
	    i++;
	    if(i < args.length && args[i].startsWith("")){
		System.out.println(message.getString(unscrambleString("")));
		printUsage();
		System.exit(0);
	    }else  if  (i >= args.length) {
                System.out.println(message.getString(unscrambleString("")));
                printUsage();
                System.exit(0);
            }else  principal = args[i];
	    break;
	   case 'k':
	   case 'K':
	    i++;
	    if( i < args.length && args[i].startsWith(""))  {
		System.out.println(message.getString(unscrambleString("")));
		printUsage();
		System.exit(0);
	    }else  if  (i >= args.length) {
                System.out.println(message.getString(unscrambleString("")));
                printUsage();
                System.exit(0);
            }else if (args[i].length() >= 5 && args[i].substring(0,5).equalsIgnoreCase(unscrambleString(""))) keyTabPath = args[i].substring(5);
	    else keyTabPath = args[i];
	    break;
           case 'l':
           case 'L':
            mode = 'l';
            break;
          default:
            printUsage();
            System.exit(0);
}
}

}
    /**
     * Adds an entry to a local key table file.
     */
    void addPrincipal() {
	
	BufferedReader in;
	PrincipalName pName = null;
	i18nMessage message;

	message = i18nMessage.getInstance();
	try{
	    // A principal without a realm takes the default realm from Config. A parse failure exits
	    // with status 1.
	    pName = new PrincipalName(principal);
	    if(pName.getRealm() == null)
	      pName.setRealm(Config.getInstance().getDefaultRealm());
	}catch(KrbException ke){
	    System.out.println(message.getFormattedString(unscrambleString(""), new String[]{principal}));
	    System.exit(1);
	}

	if(password == null){

	try{
	   in = new BufferedReader(new InputStreamReader(System.in));

	   System.out.println(message.getFormattedString(unscrambleString(""), new String[]{pName.toString()}));
	   System.out.flush();

	  
	   password = in.readLine();
	}catch(IOException ex){
	    System.out.println(message.getString(unscrambleString("")));;
	    System.exit(1);
	}

      }

	 
	try{ 
	    // The entry is added in memory, and save then writes the table. A crypto or I/O failure
	    // exits with status 1 before any success message is printed.
	    keyTab.addEntry(pName, password);
	    keyTab.save();
	}catch(KrbCryptoException kce){
	   System.out.println(message.getFormattedString(unscrambleString(""), new String[]{principal}));
	   System.exit(1);
	}catch(IOException ioe){
	   System.out.println(message.getFormattedString(unscrambleString(""), new String[]{principal}));
	   System.exit(1);
	}

        System.out.println(message.getString(unscrambleString("")));
        System.out.println(message.getFormattedString(unscrambleString(""), new String[]{principal}));
    }	
    /**
     * Lists all entries in a local key table file.
     */
    void listEntries(){
	int i;
	int vno;
	String princ;

	i18nMessage message;
	message = i18nMessage.getInstance();
	KeyTabEntry[] entries = null; 
	// A null entry array and an empty one both print the same kind of message naming the table,
	// and then return.
	if((entries = keyTab.getEntries()) == null) {
	   System.out.println(message.getFormattedString(unscrambleString(""), new String[]{KeyTab.tabName()}));
	   return;
	}

       if(entries.length <= 0) {
	   System.out.println(message.getFormattedString(unscrambleString(""), new String[]{KeyTab.tabName()}));
	   return;
	}


       // Prints a header with the entry count and table name, followed by one line per entry
       // giving its key version number and service principal.
       System.out.println(message.getFormattedString(unscrambleString(""), new Object[]{new Integer(entries.length), KeyTab.tabName()}));
       for(i = 0; i < entries.length; i++) {
	   vno = entries[i].getKey().getKeyVersionNumber(); 
	   princ = entries[i].getService().toString();
	   System.out.println(message.getFormattedString(unscrambleString(""), new Object[]{new Integer(vno) , princ}));
       }	
    }
    /**
     * Deletes an entry in a local key table file.
     */
    void deleteEntry(){
	PrincipalName princ = null;
	BufferedReader in;
	String answer;

	i18nMessage message;
	message = i18nMessage.getInstance();

	// Deletion needs confirmation. The principal is parsed and given a default realm, the prompt
	// names it and the table, and any answer that matches neither accepted value exits with status
	// 0, leaving the table untouched.
	try{
	    princ = new PrincipalName(principal);
	    if(princ.getRealm() == null)
	      princ.setRealm(Config.getInstance().getDefaultRealm());
       	    in = new BufferedReader(new InputStreamReader(System.in));

	    System.out.println(message.getFormattedString(unscrambleString(""), new String[]{princ.toString(),
				KeyTab.tabName(), unscrambleString("") }));
	    System.out.flush();

	    answer = in.readLine();

	    if(!(answer.equalsIgnoreCase("") || answer.equalsIgnoreCase(unscrambleString("")))) 
		System.exit(0);
	}catch(KrbException ke){
	    System.out.println(message.getFormattedString(unscrambleString(""), new String[]{ke.toString()}));
	    System.exit(1);
	}catch(IOException ioe){
	    System.out.println(message.getFormattedString(unscrambleString(""), new String[]{ioe.toString()}));
	    System.exit(1);
	} 

	// Removes the entry in memory. Only the following save makes the change persist, and a save
	// failure exits with status 1.
	keyTab.deleteEntry(princ);
	try{
	    keyTab.save();
	}catch(IOException ioex){
	    System.out.println(message.getFormattedString(unscrambleString(""), new String[]{ioex.toString()}));
	    System.exit(1);
	}	
	System.out.println(message.getString(unscrambleString("")));
    }
    /**
     * Prints the usage for this program
     */
    void printUsage() {
	i18nMessage message = i18nMessage.getInstance();
	String usage;
	// Six strings are passed together as the format arguments of a single usage message.
	String option[] = new String[6];
      	option[0] = usage = unscrambleString("");
      	option[1] = unscrambleString("");
        option[2] = unscrambleString("");
        option[3] = unscrambleString("");
        option[4] = unscrambleString("");
        option[5] = unscrambleString("");

        System.out.println(message.getFormattedString(unscrambleString(""), (String [])option));
    }

	// Each character is XORed with a repeating five-value key.
	private static String unscrambleString( String s)
	{
		// For each index i, the key is chosen by i % 5, so index 7 uses the key at position 2,
		// which is 70. The output has the same length as the input, and an empty input gives an
		// empty result. Because XOR is its own inverse, applying the method twice returns the
		// original string.
		char c[] = s.toCharArray();

		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 88;
				break;
			}
			c[i] = (char)(c[i] ^ key);
		}

		return new String(c);
	}

}
