/*
 * Represents an ordered sequence of child items; its sweep matches each child in turn and feeds
 * each child's repetitions the full set of options left by the child before it.
 */
package com.fg.reconstructor;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------
public class RSequence extends RGroup
{
   public RSequence( int minOccurs, int maxOccurs )
   {
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
   }

   //----------------------------------------------------------------------
   public String asText( String indent )
   {
      String text = indent + "Sequence (" 
                           + getMinOccurs() 
                           + ".." + getMaxOccurs() + ")\n";

      for( int i=0; i<getItemCount(); i++ )
         text += getItemAt(i).asText( indent + "  " );

      return text;
   }

   public OptionList sweep( TrailsOption to, 
                            TrailItem ti,
                            int index, 
                            int occur, 
                            Element[] elements,
                            int maxOptionDepth )
   {
      // The clone detaches the starting option from the caller's list, so sweepChildOccurs can
      // relink it.
      OptionList ol = new OptionList( to.getClone() );
      ti = new TrailItem( index, occur, ti );

      //Sweep all children occurrences
      int itemCount = getItemCount();
      for ( int i=0; i<itemCount; i++ )
      {
         ol = sweepChildOccurs( ol, ti, i, elements, maxOptionDepth );
         // If any child leaves no option, the whole sequence fails and returns null instead of an
         // empty list.
         if ( ol == null || ol.count == 0 ) return null;
      }


      return ol;
   }
}
