/*
 * Represents a choice among child items: its sweep tries every alternative from the same starting
 * option and merges all the results into one list capped at maxOptionDepth.
 */
package com.fg.reconstructor;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------
public class RChoice extends RGroup
{
   public RChoice( int minOccurs, int maxOccurs )
   {
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
   }

   //----------------------------------------------------------------------
   public String asText( String indent )
   {
      String text = indent + "Choice (" 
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
      // Records this choice's position and occurrence, so the TrailItem chain of each matched
      // child points back through it.
      ti = new TrailItem( index, occur, ti );

      OptionList result = new OptionList();

      int itemCount = getItemCount();
      for( int i=0; i<itemCount; i++ )
      {
         // Each alternative gets its own clone, so the lists built for different children never
         // share or relink one node; a failed alternative adds nothing, so an empty list rather
         // than null means no match.
         OptionList _ol = sweepChildOccurs( new OptionList( to.getClone() ),
                                            ti, 
                                            i,
                                            elements,
                                            maxOptionDepth );
         result.add( _ol, maxOptionDepth );
      }

      return result;
   }

}
