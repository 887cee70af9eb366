/*
 * Makes washed-out copies of images by pulling each colour channel toward a light grey while
 * keeping alpha.
 */
package com.fg.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.ImageIcon;

/*
==============================================================================
 FadingFilter 

    Create faded image.
==============================================================================
*/
//-----------------------------------------------------------------------
public class FadingFilter extends RGBImageFilter
{
   protected FadingFilter()
   {
      // The result does not depend on pixel position, so the filter may work on colour-map entries
      // instead of on each pixel.
      canFilterIndexColorModel = true;
   }

   int transform( int rgb )
   {
      int a = rgb & 0xff000000;
      // Each channel becomes (c + 384) / 3 at its own bit position, and the mask drops the
      // fraction: 0 maps to 128 and 255 to 213.
      int r = ((rgb & 0x00ff0000) + 0x01800000) / 3 & 0x00ff0000;
      int g = ((rgb & 0x0000ff00) + 0x00018000) / 3 & 0x0000ff00;
      int b = ((rgb & 0x000000ff) + 0x00000180) / 3 & 0x000000ff;

      return a | r | g | b;
   }

   public int filterRGB( int x, int y, int rgb )
   {
      // Applying it twice narrows the range further, so 0 gives 170 and 255 gives 199.
      return transform( transform( rgb ) );
   }

   //--------------------------------------------------------------------

   private static ImageIcon _fade( Image image )
   {
      FadingFilter filter = new FadingFilter();
      ImageProducer prod = new FilteredImageSource(
         image.getSource(), filter );

      return new ImageIcon(
         Toolkit.getDefaultToolkit().createImage( prod ) );
   }

   public static Image fade( Image image )
   {  return _fade( image ).getImage();  }

   public static ImageIcon fade( ImageIcon icon )
   {  return _fade( icon.getImage() );  }
}
