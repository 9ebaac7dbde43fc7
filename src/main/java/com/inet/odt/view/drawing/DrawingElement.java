package com.inet.odt.view.drawing;

import java.awt.Graphics2D;

import javax.annotation.Nonnull;

/**
 * A drawing element simple representation.
 */
public class DrawingElement extends AbstractDrawingElement {

  /**
   * Draws nothing, so adding it to a container leaves the output unchanged.
   */
  @Override
  public void render(@Nonnull Graphics2D g) {
    // nothing to render
  }

}
