/*
 * Maps an ODF text-align value to an alignment, with a caller-given fallback for null or unknown
 * values.
 */
package com.inet.odt.document.elements.style;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Horizontal paragraph alignment mapped from ODF fo:text-align.
 */
public enum Alignment {

  LEFT,
  CENTER,
  RIGHT,
  JUSTIFY;

  public static @Nonnull Alignment fromOdf(
      @Nullable String value, @Nonnull Alignment fallback) {
    if (value == null) {
      return fallback;
    }
    // Trimmed and lower-cased first, so " Start " gives LEFT and "END" gives RIGHT, while anything
    // else, such as "inherit", gives the fallback.
    switch (value.trim().toLowerCase()) {
      case "start":
      case "left":
        return LEFT;
      case "center":
        return CENTER;
      case "end":
      case "right":
        return RIGHT;
      case "justify":
        return JUSTIFY;
      default:
        return fallback;
    }
  }
}
