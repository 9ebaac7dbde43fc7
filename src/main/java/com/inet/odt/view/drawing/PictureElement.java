/*
 * Draws a stored image stretched to fill the element's box, converting the inherited twip position
 * and size to pixels at render time.
 */
package com.inet.odt.view.drawing;

import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

/**
 * A picture element simple representation.
 */
public class PictureElement extends AbstractDrawingElement {

  private final BufferedImage image;

  /**
   * Creates an instance.
   *
   * @param image The image.
   */
  public PictureElement(@Nonnull BufferedImage image) {
    this.image = image;
  }

  @Override
  public void render(@Nonnull Graphics2D g) {
    if (image != null) {
      // Each twip value is converted to pixels, then the int cast truncates it toward zero, so
      // fractional pixels of position and size are dropped.
      g.drawImage(image, (int)UnitUtils.twipsToPixels(xTwips), (int)UnitUtils.twipsToPixels(yTwips), (int)UnitUtils.twipsToPixels(widthTwips),
              (int)UnitUtils.twipsToPixels(heightTwips), null);
    }
  }


}
