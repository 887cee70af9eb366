/*
 * One candidate match: a stack of Trails, newest first through Trail.next, where trailCount is the
 * number of elements consumed so far and next links the option into an OptionList.
 */
package com.fg.reconstructor;

//-----------------------------------------------------------------------
public class TrailsOption
{
   Trail head = null;
   TrailsOption next = null;
   int trailCount = 0;
  
   public TrailsOption( Trail head )
   {
      this.head = head;
   }

   //----------------------------------------------------------------------
   //Return a shallow copy sharing the head Trail; next is not copied.
   //----------------------------------------------------------------------
   public TrailsOption getClone()
   {
      // With next left null, the clone can be spliced into a new list without dragging the old
      // chain along; sharing head is enough because a match pushes a new Trail onto the clone.
      TrailsOption to = new TrailsOption( head );
      to.trailCount = trailCount;

      return to;
   }


   //----------------------------------------------------------------------
   //Get next TrailsOption in list.
   //----------------------------------------------------------------------
   public TrailsOption getNext()
   {
      return next;
   }

   //----------------------------------------------------------------------
   //Get head Trail.
   //----------------------------------------------------------------------
   public Trail getHeadTrail()
   {
      return head;
   }

   //----------------------------------------------------------------------
   //Get trailCount. 
   //----------------------------------------------------------------------
   public int getTrailCount()
   {
      return trailCount;
   }

   //----------------------------------------------------------------------
   //Get this TrailsOption's Trails. 
   //----------------------------------------------------------------------
   public Trail[] getTrails()
   {
      Trail[] trails = new Trail[trailCount];
      int i;

      Trail curr = head;
      // Filling from the end reverses the newest-first chain, so the first matched element lands
      // at index 0; three trails fill indices 2, 1, 0, which relies on the chain length equalling
      // trailCount.
      i = trailCount;
      while( curr != null )
      {
         i--;
         trails[i] = curr;
         curr = curr.next;
      }

      return trails;
   }
}
