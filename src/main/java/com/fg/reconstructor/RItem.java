/*
 * Abstract node of the item tree, carrying minimum and maximum occurrence bounds. Each subclass's
 * sweep takes one TrailsOption, matches one occurrence of itself against the elements and returns
 * the options that follow, or null or an empty list when nothing matches.
 */
package com.fg.reconstructor;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------
public abstract class RItem
{
   int minOccurs;
   int maxOccurs;

   public int getMinOccurs()
   {
      return minOccurs;
   }

   public int getMaxOccurs()
   {
      return maxOccurs;
   }

   public abstract String asText( String indent );

   public String toString()
   {
      return asText( "" );
   }

   public abstract OptionList sweep( TrailsOption to, 
                                     TrailItem ti,
                                     int index, 
                                     int occurrence, 
                                     Element[] elements, 
                                     int maxOptionDepth );
}
