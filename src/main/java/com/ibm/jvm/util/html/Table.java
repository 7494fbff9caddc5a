/*
 * Collects an optional header row and a list of body rows into a table, then renders it either as
 * an HTML table element or as plain text. Each row added through addRow is linked back to this
 * table, and its cells are also filed into per-column lists by position; header cells are never
 * filed into columns. The HTML form writes the table tag with its attributes, then the header,
 * then every row in insertion order, and the text form concatenates the same parts' text.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

public class Table extends Element
{
   protected Row           headerRow;
   protected ArrayList     rows = new ArrayList();
   protected ArrayList     columns = new ArrayList();
   protected int           columnGap = 3;
   /**
    * -1 means no cellspacing attribute is written; width uses the same convention.
    */
   protected int           cellspacing = -1;
   protected int           cellpadding = 4;
   protected int           border = 1;
   protected int           width = -1;
   protected boolean       usePercent;
   protected String        bgcolor;
   protected boolean       suppressEmptyColumns;
   
   /**
    * Leaves the field defaults: border 1, cellpadding 4, and no spacing, width, background or
    * header row.
    */
   public Table()
   {
   }   
   
   /**
    * Each string becomes one header cell, in array order.
    */
   public Table(String[] hy )
   {
      createHeaderRow();
      for ( int i = 0; i < hy.length; i++ )
      {
         Cell cc = new Cell( hy[i] );
         headerRow.addCell( cc );
      }
   }
   
   public Table(String hy1,String hy2 )
   {
      this(new String[] {hy1,hy2});
   }
 
   public Table(String hy1,String hy2,String hy3 )
   {
      this(new String[] {hy1,hy2,hy3});
   }
   
   public Table( int border, int cellSpacing, int cellPadding )
   {
      this.border = border;
      cellspacing = cellSpacing;
      cellpadding = cellPadding;
   }
   
   public Table( int border, int cellSpacing, int cellPadding, String bgcolor )
   {
      this( border, cellSpacing, cellPadding );
      this.bgcolor = bgcolor;
   }
   
   /**
    * The width is written with a percent sign, so (50, 0, 2, 4, "white") renders border="0"
    * cellpadding="4" cellspacing="2" bgcolor="white" width="50%".
    */
   public Table( int pcntWidth, int border, int cellSpacing, int cellPadding, String bgcolor )
   {
      this( border, cellSpacing, cellPadding, bgcolor );
      width = pcntWidth;
      usePercent = true;
   }
   
   public void suppressEmptyColumns( boolean suppress )
   {
      suppressEmptyColumns = suppress;
   }
   
   public void setCellSpacing( int width )
   {
      this.cellspacing = width;
   }
   
   public void setCellPadding( int width )
   {
      this.cellpadding = width;
   }
   
   public void setBorder( int width )
   {
      this.border = width;
   }
   
   public void setColumnGap( int width )
   {
      columnGap = width;
   }
   public int columnGap()
   {
      return columnGap;
   }
   private void createHeaderRow()
   {
      headerRow = new Row(true);
      headerRow.setTable( this );
   }
   /**
    * Creates the header row on first use, so header cells can be added to a table built without
    * header strings; later calls append to the same row.
    */
   public void addHeaderCell( String hy )
   {
      if ( headerRow == null ) createHeaderRow();
      Cell cc = new Cell( hy );
      headerRow.addCell( cc );
   }
   
   /**
    * cix must be an existing column index or exactly columns.size(), which appends a new column;
    * any larger index makes columns.get throw. addRow passes 0, 1, 2 and so on in order, so a
    * first 3-cell row creates columns 0 to 2 and a later 4-cell row adds only column 3.
    */
   public void addCellToColumn( Cell cell, int cix )
   {
      Column column;

      if ( cix == columns.size() )
      {
         column = new Column();
         addColumn( column );
      }
      else
      {
         column = (Column)columns.get( cix );
      }
      column.addCell( cell );
   }
   
   public void addColumn( Column col )
   {
      columns.add( col );
   }
   
   public void addRow( Row row )
   {
      rows.add( row );
      row.setTable( this );
      for ( int i = 0; i < row.size(); i++ )
      {
         addCellToColumn( row.cellAt( i ), i );
      }
   }
   
   public void addRow(String[] values)
   {
      addRow(new Row(values));
   }
 
   public void addRow(String col1, String col2)
   {
      addRow(new String[] {col1,col2});
   }
	
   public void addRow(String col1, String col2, String col3)
   {
      addRow(new String[] {col1,col2,col3});
   }
 
   protected String toHtmlString()
   {
      String string;

      // Border and cellpadding are always written; spacing, background and width only when they
      // differ from their unset values.
      string = "<table border=\"" + border + "\" cellpadding=\"" + cellpadding + "\"";
      if ( cellspacing != -1 ) string += " cellspacing=\"" + cellspacing + "\"";
      if ( bgcolor != null )   string += " bgcolor=\"" + bgcolor +"\"";
      if ( width != -1 )
      {
         string += " width=\"" + width;
         if ( usePercent ) string += "%";
         string += "\"";
      }
      string = beautify( string + ">" );
      if ( headerRow != null ) string += headerRow.toHtmlString();
      for ( Iterator iter = rows.iterator(); iter.hasNext(); )
      {
         Row row = ( Row )iter.next();
         string += row.toHtmlString();
      }

      return beautify( string + "</table>" );
   }
   
   protected String toTextString()
   {
      StringBuffer string = new StringBuffer();
      if ( headerRow != null ) string.append(headerRow.toTextString());
      int cix = 0;
      for ( Iterator iter = rows.iterator(); iter.hasNext(); )
      {
         Row row = ( Row )iter.next();
         string.append(row.toTextString());
      }

      return string.toString();
   }     
}
