/*
 * Holds a section's column layout (count, gap, balance flag and per-column styles) with clamped
 * values, and pushes count, gap and column styles onto a PageProperties through applyTo. copy
 * yields an independent duplicate.
 */
package com.inet.odt.document.elements.style;

import com.inet.odt.view.PageProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A resolved ODT section formatting object.
 */
public final class SectionStyle {

  /**
   * Kept at one or more: setColumnCount turns 0 or -3 into 1.
   */
  private int columnCount = 1;
  private int columnGapTwips;
  private boolean balanceColumns = true;
  private final List<PageColumnStyle> columnStyles = new ArrayList<>();

  public int getColumnCount() {
    return columnCount;
  }

  public void setColumnCount( int columnCount ) {
    this.columnCount = Math.max( 1, columnCount );
  }

  public int getColumnGapTwips() {
    return columnGapTwips;
  }

  public void setColumnGapTwips( int columnGapTwips ) {
    this.columnGapTwips = Math.max( 0, columnGapTwips );
  }

  public boolean isBalanceColumns() {
    return balanceColumns;
  }

  public void setBalanceColumns( boolean balanceColumns ) {
    this.balanceColumns = balanceColumns;
  }

  public @Nonnull List<PageColumnStyle> getColumnStyles() {
    return Collections.unmodifiableList( columnStyles );
  }

  /**
   * Replaces all current styles: null clears the list, null entries are skipped, and each kept
   * style is stored as its own copy.
   */
  public void setColumnStyles( List<PageColumnStyle> styles ) {
    columnStyles.clear();
    if( styles == null ) {
      return;
    }
    for( PageColumnStyle style : styles ) {
      if( style != null ) {
        columnStyles.add( style.copy() );
      }
    }
  }

  /**
   * Only count, gap and column styles reach the target; the balance flag stays on this object.
   */
  public void applyTo( @Nonnull PageProperties target ) {
    target.setColumnCount( columnCount );
    target.setColumnGapTwips( columnGapTwips );
    target.setColumnStyles( columnStyles );
  }

  public SectionStyle copy() {
    SectionStyle copy = new SectionStyle();
    copy.setColumnCount( columnCount );
    copy.setColumnGapTwips( columnGapTwips );
    copy.setBalanceColumns( balanceColumns );
    // Going through setColumnStyles gives the duplicate its own column style copies instead of
    // shared ones.
    copy.setColumnStyles( columnStyles );
    return copy;
  }
}
