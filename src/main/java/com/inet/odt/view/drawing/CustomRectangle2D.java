package com.inet.odt.view.drawing;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle with double precision coordinates.
 */
public class CustomRectangle2D extends Rectangle2D.Double {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

}
