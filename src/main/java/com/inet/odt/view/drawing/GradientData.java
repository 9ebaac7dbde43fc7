package com.inet.odt.view.drawing;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * The container for all gradient relevant data.
 */
public class GradientData {
  /**
   * Fields start as white and black, so the getters never return null.
   */
  private Color start = Color.WHITE;
  private Color end = Color.BLACK;

  /**
   * Return the start color.
   *
   * @return The color.
   */
  @Nonnull
  public Color getStart() {
    return start;
  }


  /**
   * Return the end color.
   *
   * @return The color.
   */
  @Nonnull
  public Color getEnd() {
    return end;
  }
}
