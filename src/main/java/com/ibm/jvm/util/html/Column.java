package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The cells of one column of a table body, used to size the column in text output
 * and to find columns that hold nothing.
 */
public class Column
{
   protected ArrayList cells = new ArrayList();

   public void addCell( Cell cell )
   {
      cells.add( cell );
   }

   /**
    * The longest cell text, or 0 when there are no cells.
    */
   public int width()
   {
      int width = 0;
      for ( Iterator iter = cells.iterator(); iter.hasNext(); )
      {
         width = Math.max( width, ( ( Cell )iter.next() ).getText().length() );
      }
      return width;
   }

   /**
    * Also true with no cells, or when every cell's text is empty.
    */
   public boolean isEmpty()
   {
      return width() == 0;
   }
}
