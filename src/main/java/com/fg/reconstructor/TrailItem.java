/*
 * One step of a trail: index is the item's position within its parent group, occur its zero-based
 * repetition there, and next the step for the enclosing group, ending at the root.
 */
package com.fg.reconstructor;

//-----------------------------------------------------------------------
public class TrailItem
{
   int   index;
   int   occur;
   TrailItem next;

   //-----------------------------------------------------------------------
   public TrailItem( int index, int occur, TrailItem next )
   {
      this.index = index;
      this.occur = occur;
      this.next  = next;
   }

   //----------------------------------------------------------------------
   //Get index. 
   //----------------------------------------------------------------------
   public int getIndex()
   {
      return index;
   }

   //----------------------------------------------------------------------
   //Get occur. 
   //----------------------------------------------------------------------
   public int getOccur()
   {
      return occur;
   }
}
