/*
 * Holds candidate matches as a singly linked chain of TrailsOption nodes, with head, tail and
 * count kept so appending takes constant time. add splices another list's nodes onto the tail
 * without copying them and then trims from the head. remove drops options that did not get past a
 * given element count. getTrails returns the trails of the option that matched the most elements.
 */
package com.fg.reconstructor;

//-----------------------------------------------------------------------
public class OptionList
{
   TrailsOption head = null;
   TrailsOption tail = null;
   int count = 0;


   public OptionList() {}
   /**
    * Adopts an existing chain that starts at to, walking its next links to find the tail and the
    * count; a null argument leaves the list empty.
    */
   public OptionList( TrailsOption to ) 
   {
      if ( to == null ) return;

      head = to;
      tail = to;
      count = 1;

      while( tail.next != null ) 
      {
         count++;
         tail = tail.next;
      }
   }

   //----------------------------------------------------------------------
   public void add( OptionList ol, int maxOptionDepth )
   {
      if ( ol == null ) return;
      if ( ol.count == 0 ) return;
      if ( count == 0 ) 
      {
         head = ol.head;
         tail = ol.tail;
         count = ol.count;
      }
      else
      {
         tail.next = ol.head;
         tail = ol.tail;
         count += ol.count;
      }

      if ( count > maxOptionDepth )
      {
         // Trimming from the head throws away the oldest options and keeps the last maxOptionDepth
         // that were appended.
         while ( count > maxOptionDepth )
         {
            head = head.next;
            count--;
         }
      }
   }

   //----------------------------------------------------------------------
   //Remove options whose trailCount is <= the given trailCount
   //----------------------------------------------------------------------
   OptionList remove( int trailCount )
   {
      while( head != null && head.trailCount <= trailCount ) 
      {
         head = head.next;
         count--;
      }

      // Once the leading run is gone, tail steps through the rest, unlinking each low node in
      // place, and ends on the last node kept.
      tail = head;
      if ( tail == null ) return this;
      while( tail.next != null )
      {
         if ( tail.next.trailCount <= trailCount )
         {
            tail.next = tail.next.next;
            count--;
         }
         else
            tail = tail.next;
      }
      return this;
   }

   //----------------------------------------------------------------------
   //Get trails of the TrailsOption with the highest trailCount.
   //----------------------------------------------------------------------
   public Trail[] getTrails()
   {
      if ( head == null ) return new Trail[0];

      TrailsOption to = head;
      TrailsOption curr;
      curr = head.next;

      while ( curr != null )
      {
         // Strict comparison keeps the earliest option on a tie, so counts 2, 3, 3 return the
         // first option with 3.
         if ( curr.trailCount > to.trailCount ) to = curr;
         curr = curr.next;
      }

      return to.getTrails();
   }
}
