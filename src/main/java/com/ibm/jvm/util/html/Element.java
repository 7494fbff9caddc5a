package com.ibm.jvm.util.html;

/**
 * Something a Document can hold, written either as HTML or as plain text.
 */
public abstract class Element
{
   protected abstract String toHtmlString();

   protected abstract String toTextString();

   /**
    * Ends a piece of HTML with a line break so that the page source stays readable.
    */
   protected String beautify( String html )
   {
      // A newline is added only when missing, so line breaks are never doubled.
      return html.endsWith( "\n" ) ? html : html + "\n";
   }
}
