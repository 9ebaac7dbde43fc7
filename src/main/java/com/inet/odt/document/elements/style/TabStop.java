/*
 * Describes one tab stop as a position, an alignment type and optional leader text. The setters
 * keep the type non-null and store empty leader text as null.
 */
package com.inet.odt.document.elements.style;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single tabulator stop inside a paragraph style.
 */
public class TabStop {

  public enum Type {
    LEFT, RIGHT, CENTER, DECIMAL
  }

  private int position;

  /**
   * Starts as LEFT, and setType ignores null, so getType never returns null.
   */
  private Type type = Type.LEFT;

  private String leaderText;

  public TabStop() {
  }

  public TabStop( int position ) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition( int position ) {
    this.position = position;
  }

  public @Nonnull Type getType() {
    return type;
  }

  public void setType( @Nullable Type type ) {
    if( type != null ) {
      this.type = type;
    }
  }

  public @Nullable String getLeaderText() {
    return leaderText;
  }

  public void setLeaderText( @Nullable String leaderText ) {
    // An empty string is stored as null, so a null check alone tells whether a leader is set.
    this.leaderText = leaderText == null || leaderText.isEmpty() ? null : leaderText;
  }
}
