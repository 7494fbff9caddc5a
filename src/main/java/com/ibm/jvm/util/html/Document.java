/*
 * Writes a report to a PrintStream as calls arrive, escaping text in HTML mode; the first output
 * call opens the page, and close ends it and flushes.
 */
package com.ibm.jvm.util.html;

import java.io.PrintStream;

/**
 * A report written to System.out as it is built, either as plain text or as
 * an HTML page.
 */
public class Document
{
   protected PrintStream out = System.out;
   protected boolean     plainText = true;
   protected boolean     started;

   /**
    * Call this before any output: start writes the HTML opening tags at most once, at the first
    * output.
    */
   public void setPlainText( boolean plainText )
   {
      this.plainText = plainText;
   }

   void start()
   {
      // The started flag keeps the opening tags from being written more than once.
      if ( started ) return;
      started = true;
      if ( !plainText ) out.print( "<html>\n<body>\n" );
   }

   public void print( String s )
   {
      start();
      out.print( plainText ? s : escape( s ) );
   }

   public void println( String s )
   {
      start();
      out.print( plainText ? s + "\n" : escape( s ) + "<br>\n" );
   }

   public void printHeader( String s )
   {
      start();
      out.print( plainText ? s + "\n" : "<h3>" + escape( s ) + "</h3>\n" );
   }

   public void addElement( Element element )
   {
      start();
      out.print( plainText ? element.toTextString() : element.toHtmlString() );
   }

   public void close()
   {
      // With no output ever made, nothing is written in either mode, so an unused HTML document
      // has no tags.
      if ( started && !plainText ) out.print( "</body>\n</html>\n" );
      out.flush();
   }

   /**
    * Only <, > and & are replaced; for example "a<b" becomes "a&lt;b".
    */
   static String escape( String s )
   {
      StringBuffer sb = new StringBuffer();
      for ( int i = 0; i < s.length(); i++ )
      {
         char c = s.charAt( i );
         if ( c == '<' ) sb.append( "&lt;" );
         else if ( c == '>' ) sb.append( "&gt;" );
         else if ( c == '&' ) sb.append( "&amp;" );
         else sb.append( c );
      }
      return sb.toString();
   }
}
