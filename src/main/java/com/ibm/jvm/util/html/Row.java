/*
 * Holds the cells of one table row and renders them either as an HTML tr or as one padded line of
 * text. When the row is attached to a Table, it uses the table's columns, header row and column
 * gap to size columns and to drop empty ones.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;

/**
 * A row of a table. In text output each cell is padded to the width of its
 * column and columns are separated by the table's column gap.
 */
public class Row
{
   protected ArrayList cells = new ArrayList();
   protected boolean   header;
   protected Table     table;

   public Row()
   {
   }

   public Row( boolean header )
   {
      this.header = header;
   }

   /**
    * Cells are added in array order, and the row is not a header row.
    */
   public Row( String[] values )
   {
      for ( int i = 0; i < values.length; i++ )
      {
         addCell( values[i] );
      }
   }

   public void addCell( Cell cell )
   {
      cells.add( cell );
   }

   public void addCell( String text )
   {
      addCell( new Cell( text ) );
   }

   public void setTable( Table table )
   {
      this.table = table;
   }

   public int size()
   {
      return cells.size();
   }

   public Cell cellAt( int i )
   {
      return ( Cell )cells.get( i );
   }

   /**
    * A column is left out when the table suppresses empty columns and no body row has
    * text in it.
    */
   boolean suppressed( int i )
   {
      // A row without a table never suppresses a column, and neither does an index past the
      // table's column list.
      return table != null && table.suppressEmptyColumns && i < table.columns.size()
         && ( ( Column )table.columns.get( i ) ).isEmpty();
   }

   int width( int i )
   {
      int width = cellAt( i ).getText().length();
      if ( table == null ) return width;
      // The width is the longest of this cell, the column's cells and the header cell at i; for
      // example, 3, 7 and 5 give 7.
      if ( i < table.columns.size() ) width = Math.max( width, ( ( Column )table.columns.get( i ) ).width() );
      if ( table.headerRow != null && i < table.headerRow.size() )
         width = Math.max( width, table.headerRow.cellAt( i ).getText().length() );
      return width;
   }

   public String toHtmlString()
   {
      StringBuffer html = new StringBuffer( "<tr>" );
      for ( int i = 0; i < size(); i++ )
      {
         // Suppressed columns are left out of HTML output as well as text output.
         if ( !suppressed( i ) ) html.append( cellAt( i ).toHtmlString( header ) );
      }
      return html.append( "</tr>\n" ).toString();
   }

   public String toTextString()
   {
      StringBuffer text = new StringBuffer();
      // A row that is not in a table uses a gap of one space.
      int gap = table == null ? 1 : table.columnGap();
      for ( int i = 0; i < size(); i++ )
      {
         if ( suppressed( i ) ) continue;
         // The gap goes only between cells that are written, so a suppressed first column leaves
         // no leading spaces.
         if ( text.length() > 0 ) for ( int j = 0; j < gap; j++ ) text.append( ' ' );
         String s = cellAt( i ).getText();
         text.append( s );
         // Padding each cell to its column width lines up the next column across rows.
         for ( int j = s.length(); j < width( i ); j++ ) text.append( ' ' );
      }
      // Trailing padding is trimmed so the line ends with no spaces before the newline.
      int end = text.length();
      while ( end > 0 && text.charAt( end - 1 ) == ' ' ) end--;
      text.setLength( end );
      return text.append( '\n' ).toString();
   }
}
