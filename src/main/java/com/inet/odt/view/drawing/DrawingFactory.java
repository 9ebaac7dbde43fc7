package com.inet.odt.view.drawing;

import javax.annotation.Nonnull;

/**
 * A factory for creating {@link DrawingElement} objects.
 */
public final class DrawingFactory {

  /**
   * No instances.
   */
  private DrawingFactory() {
  }

  /**
   * Creates a default instance of a {@link DrawingElement}
   * @return The new drawing element.
   */
  @Nonnull
  public static DrawingElement createDefault() {
    // Each call returns a new instance; nothing is shared or cached.
    return new DrawingElement();
  }

}
