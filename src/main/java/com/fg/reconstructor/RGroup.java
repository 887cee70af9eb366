/*
 * Base for items that hold an ordered list of child RItems. sweepChildOccurs repeats one child
 * between its minimum and maximum occurrence counts and collects every option set reached at an
 * allowed count. getTrails sweeps this group as the root, starting from an option with no trails,
 * and returns the trails of the best match.
 */
package com.fg.reconstructor;

import java.util.ArrayList;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------
public abstract class RGroup extends RItem
{
   ArrayList items = new ArrayList();

   public RGroup() {}

   public RGroup add( RItem item )
   {
      items.add( item );
      return this;
   }

   public int getItemCount()
   {
      return items.size();
   }

   public RItem getItemAt( int index )
   {
      return (RItem)items.get( index );
   }

   //----------------------------------------------------------------------
   //Sweep a Group's child occurrences
   //-----------------------------------------------------------------------
   public OptionList sweepChildOccurs( OptionList ol, 
                                       TrailItem ti,
                                       int index, 
                                       Element[] elements,
                                       int maxOptionDepth )
   {
      OptionList result = new OptionList();
      RItem rItem = getItemAt( index );
      OptionList _ol, _to;
      TrailsOption to;
      int trailCount, i;

      i = 0;

      // For minOccurs 1 and maxOccurs 2: at i=0 nothing is collected and the first occurrence is
      // swept; at i=1 the one-occurrence options are added and the second is swept; at i=2 those
      // are added and the method returns.
      while(true)
      {
         // If occurrence count has reached minOccurs, add all OptionList.
         if ( i >= rItem.getMinOccurs() ) result.add( ol, maxOptionDepth );
   
         // If occurrence count has reached maxOccurs, quit looping
         if ( i >= rItem.getMaxOccurs() ) return result;
   
         // Sweep Item at this occurrence.  The result is next OptionList.
         _ol = new OptionList();
         to = ol.head;
         while( to != null )
         {
            trailCount = to.trailCount;
            _to = rItem.sweep( to, ti, index, i, elements, 
                               maxOptionDepth );
   
            // remove(trailCount) keeps only results that consumed at least one more element than
            // their source option, so an occurrence that matches nothing is dropped and the loop
            // stops within elements.length rounds.
            if ( _to != null )
               _ol.add( _to.remove( trailCount ), maxOptionDepth );

            to = to.next;
         }
   
         if ( _ol.count == 0 ) return result;
         i++;
         ol = _ol;
      }
   }


   //-----------------------------------------------------------------------
   //  Input:
   //     elements        Input elements
   //     maxOptionDepth  Maximum number of options kept
   //-----------------------------------------------------------------------
   public Trail[] getTrails( Element[] elements, int maxOptionDepth )
   {
      OptionList ol = sweep( new TrailsOption(null), null, 0, 0, elements,
                             maxOptionDepth );

      // A null result, as from a sequence that failed, gives an empty array.
      return ( ol != null ) ? ol.getTrails() : new Trail[0];
   }
}
