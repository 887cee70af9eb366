/*
 * Loads an image resource that sits in the same package as a given object's class, using that
 * class's loader.
 */
package com.fg.util;

import java.awt.Image;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/*
==============================================================================
 FLoader 

    Icon / Image Loader.
==============================================================================
*/
//-----------------------------------------------------------------------
public class FLoader
{
   public static ImageIcon getIcon( Object obj, String resource )
   {
      Class c = obj.getClass();
      String className = c.getName();
      String path = "";

      // Each dotted token except the last becomes a folder, so class com.fg.util.FLoader with
      // resource x.gif gives the path com/fg/util/x.gif.
      StringTokenizer st = new StringTokenizer( className, "." );
      while ( st.hasMoreTokens() )
      {
         String token = st.nextToken();
         if ( st.hasMoreTokens() ) path += token + "/";
      }
      path += resource;
      ClassLoader loader = c.getClassLoader();

      try
      {
         return new ImageIcon( loader.getResource( path ) ); 
      }
      catch ( Exception ex )
      {
         // Any exception while resolving the resource or building the icon makes this method
         // return null, which getImage passes on.
         return null;
      }
   }

   public static Image getImage( Object obj, String resource )
   {
      ImageIcon imgIcon;
      imgIcon = getIcon( obj, resource );
      if ( imgIcon != null ) return imgIcon.getImage();

      return null;
   }
}
