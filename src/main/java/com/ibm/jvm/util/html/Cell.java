/*
 * Holds one table cell's text and writes it as an HTML th or td element with its text escaped.
 */
package com.ibm.jvm.util.html;

/**
 * One cell of a table row.
 */
public class Cell
{
   protected String text;

   public Cell( String text )
   {
      // Null is stored as empty so callers can always measure its length.
      this.text = text == null ? "" : text;
   }

   public String getText()
   {
      return text;
   }

   protected String toHtmlString( boolean header )
   {
      String tag = header ? "th" : "td";
      return "<" + tag + ">" + Document.escape( text ) + "</" + tag + ">";
   }
}
