/*
 * The path of one matched element through the item tree, with next linking to the trail of the
 * element matched just before it.
 */
package com.fg.reconstructor;

//-----------------------------------------------------------------------
public class Trail
{
   TrailItem head;
   /** Next Trail */
   Trail next;


   //Recursively obtain TrailItems
   TrailItem[] getTrailItems( int i, TrailItem ti )
   {
      TrailItem[] trailItems;
      // Depth is counted on the way down and the array filled on the way back, so a chain A, B, C
      // from head gives C, B, A; head must not be null.
      i++;
      if ( ti.next == null )
         trailItems = new TrailItem[i];
      else
         trailItems = getTrailItems( i, ti.next );

      trailItems[ trailItems.length-i ] = ti;
      return trailItems;
   }

   //----------------------------------------------------------------------
   //Get TrailItems of this Trail
   //----------------------------------------------------------------------
   public TrailItem[] getTrailItems()
   {
      return getTrailItems( 0, head );
   }

}
