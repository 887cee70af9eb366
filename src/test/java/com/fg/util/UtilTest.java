/*
 * Tests that FLoader finds images in the package of the object passed to it, and that FadingFilter
 * keeps each pixel's alpha.
 */
package com.fg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fg.xmleditor.Validator;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

import org.junit.Test;

public class UtilTest {

    @Test
    public void iconsComeFromTheCallersPackage() {
        Validator caller = new Validator();
        // Validator lives in com.fg.xmleditor, where the images are found. UtilTest's own package
        // yields null, and so does a missing file.
        assertEquals(16, FLoader.getIcon(caller, "Array.gif").getIconWidth());
        assertNotNull(FLoader.getImage(caller, "Attribute.gif"));
        assertNull(FLoader.getIcon(this, "Array.gif"));
        assertNull(FLoader.getImage(caller, "Missing.gif"));
    }

    @Test
    public void fadingKeepsAlphaAndPalesColours() throws Exception {
        BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0x80000000);
        image.setRGB(1, 0, 0xffffffff);
        image.setRGB(2, 0, 0xff0080ff);
        ImageIcon faded = FadingFilter.fade(new ImageIcon(image));
        int[] pixels = new int[3];
        new PixelGrabber(faded.getImage(), 0, 0, 3, 1, pixels, 0, 3).grabPixels();
        // The alpha bytes 0x80 and 0xff survive the fade, and the exact faded ARGB values are
        // pinned.
        assertEquals(0x80aaaaaa, pixels[0]);
        assertEquals(0xffc7c7c7, pixels[1]);
        assertEquals(0xffaab8c7, pixels[2]);
    }
}
