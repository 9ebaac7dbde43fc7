package com.inet.odt.view.drawing;

import com.inet.report.util.UnitUtils;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * A simple shape, drawn as the outline of its bounding rectangle.
 */
public class SimpleShape extends AbstractDrawingElement {

  @Override
  public void render(@Nonnull Graphics2D graphics) {
    // Draws only the outline, using the current stroke and color, and keeps double precision with
    // no rounding.
    graphics.draw(new Rectangle2D.Double(UnitUtils.twipsToPixels(xTwips), UnitUtils.twipsToPixels(yTwips),
            UnitUtils.twipsToPixels(widthTwips), UnitUtils.twipsToPixels(heightTwips)));

  }
}
