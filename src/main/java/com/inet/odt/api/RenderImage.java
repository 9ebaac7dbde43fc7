/*
 * Draws a bitmap into its twip-based box on a page. The box is converted to pixels, and the
 * graphics transform is then briefly translated and scaled so that the image exactly fills the
 * box.
 */
package com.inet.odt.api;

import com.inet.annotations.InternalApi;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * ODT image.
 */
@InternalApi
public class RenderImage extends RenderBaseObject
{

    private BufferedImage image;

    public RenderImage( @Nonnull BufferedImage image )
    {
        this.image = image;
    }

    public @Nonnull BufferedImage getImage()
    {
        return image;
    }

    @Override
    public void render( @Nonnull Graphics2D g )
    {
        if( image == null )
        {
            return;
        }
        AffineTransform old = g.getTransform();
        try
        {
            double dx = UnitUtils.twipsToPixels( xTwips );
            double dy = UnitUtils.twipsToPixels( yTwips );
            double dw = UnitUtils.twipsToPixels( widthTwips );
            double dh = UnitUtils.twipsToPixels( heightTwips );
            g.translate( dx, dy );
            // The scale factors map image pixels onto the box. For example, a 200x100 image in a
            // 400x50 pixel box scales by 2 and 0.5, so drawing at 0,0 fills the box and may
            // stretch the image.
            g.scale( dw / image.getWidth(), dh / image.getHeight() );
            g.drawImage( image, 0, 0, null );
        }
        finally
        {
            // Restoring the saved transform in finally keeps the translate and scale from leaking
            // into later drawing, even if drawImage throws.
            g.setTransform( old );
        }
    }

}
