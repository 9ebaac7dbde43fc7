package com.inet.odt.document.elements.subelements;

import javax.annotation.Nonnull;

/**
 * Information about a list item: its nesting level and its marker text.
 */
public class NumberingInfo {

  /**
   * The nesting level of the list item.
   */
  private int level;

  /**
   * The resolved marker of the list item.
   */
  private String marker;

  public int getLevel() {
    return level;
  }

  /**
   * No range check; any int is stored.
   */
  public void setLevel( int level ) {
    this.level = level;
  }

  public @Nonnull String getMarker() {
    return marker;
  }

  /**
   * Stored as passed; the marker field is unset until this is called.
   */
  public void setMarker( @Nonnull String marker ) {
    this.marker = marker;
  }
}
