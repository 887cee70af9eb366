/*
 * Leaf item that matches one input element by local name and namespace, consuming the next unread
 * element of a TrailsOption and recording where in the item tree the match happened.
 */
package com.fg.reconstructor;

import org.w3c.dom.Element;

//-----------------------------------------------------------------------
public class RElement extends RItem
{
   String name;
   String ns; //namespace

   public RElement( String name, String ns, int minOccurs, int maxOccurs )
   {
      this.name      = name;
      this.ns        = ns;
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
   }

   public String getName()
   {
      return name;
   }

   public String getNamespace()
   {
      return ns;
   }

   public String asText( String indent )
   {
      String text = indent + name 
                           + " (" + getMinOccurs()
                           +   ".." + getMaxOccurs() + ")\n";
      return text;
   }

   /**
    * With a namespace set, both namespace and name must be equal; without one, only elements that
    * have a null namespace and an equal name match.
    */
   boolean match( String elementName, String elementNS )
   {
      if ( ns != null )
      {
         if ( ns.equals( elementNS ) && name.equals( elementName ) )
            return true;
         else
            return false;
      }

      if ( elementNS == null )
         if ( name.equals( elementName ) )
            return true;
         else
            return false;

      return false;
   }


   public OptionList sweep( TrailsOption to, 
                            TrailItem ti,
                            int index, 
                            int occur, 
                            Element[] elements,
                            int maxOptionDepth )
   {
     // trailCount doubles as the index of the next unconsumed element, so once it reaches
     // elements.length nothing is left to match.
     if ( to.trailCount >= elements.length ) return null;

     Element element = elements[ to.trailCount ];
     if ( match( element.getLocalName(), element.getNamespaceURI() ) )
     {
        // The clone leaves the caller's option untouched for other branches; the new Trail is
        // pushed onto the clone's stack, sharing earlier trails, and trailCount goes up by one.
        to = to.getClone();
        TrailItem _ti = new TrailItem( index, occur, ti );
        Trail t = new Trail();
        t.head = _ti;
        t.next = to.head;
        to.head = t;
        to.trailCount++;
        return new OptionList( to );
     }
     return null;
   }

}
