package com.inet.odt.layout;

import com.inet.odt.document.elements.subelements.Drawing;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Layout-time float region (Anchor box + margins) for exclusion bands.
 * Not tied to render containers.
 */
public final class FloatingObstacle
{

  /**
   * Edges are absolute twips with wrap margins already included; bottom and right act as exclusive
   * bounds.
   */
  private final int leftTwips;

  private final int topTwips;

  private final int rightTwips;

  private final int bottomTwips;

  private final Drawing.WrapMode wrapMode;

  /**
   * @param leftTwips   absolute left edge including left wrap margin
   * @param topTwips    absolute top edge including top wrap margin
   * @param rightTwips  absolute right edge including right wrap margin
   * @param bottomTwips absolute bottom edge including bottom wrap margin
   * @param wrapMode    wrap mode
   */
  public FloatingObstacle( int leftTwips, int topTwips, int rightTwips, int bottomTwips,
                           Drawing.WrapMode wrapMode ) {
    this.leftTwips = leftTwips;
    this.topTwips = topTwips;
    this.rightTwips = rightTwips;
    this.bottomTwips = bottomTwips;
    this.wrapMode = wrapMode;
  }

  /**
   * Builds an obstacle from an anchored drawing bounding box and its wrap margins (twips).
   *
   * @param absLeftTwips absolute left of the anchor origin in body coordinates
   * @param absTopTwips  absolute top of the anchor origin in body coordinates
   * @param drawing      drawing with wrap margins and size
   * @return obstacle including margin
   */
  public static @Nonnull FloatingObstacle fromDrawing( int absLeftTwips, int absTopTwips,
                                                         @Nonnull Drawing drawing ) {
    // Negative margins and sizes are clamped to zero, so the box can only grow outward from the
    // drawing.
    int ml = Math.max( 0, drawing.getWrapMarginLeftTwips() );
    int mr = Math.max( 0, drawing.getWrapMarginRightTwips() );
    int mt = Math.max( 0, drawing.getWrapMarginTopTwips() );
    int mb = Math.max( 0, drawing.getWrapMarginBottomTwips() );
    int w = Math.max( 0, drawing.getWidthTwips() );
    int h = Math.max( 0, drawing.getHeightTwips() );
    // Example: origin (1000, 2000), size 500x300, margins left 100, top 20, right 50, bottom 40
    // give left 900, top 1980, right 1550, bottom 2340.
    int left = absLeftTwips - ml;
    int top = absTopTwips - mt;
    int right = absLeftTwips + w + mr;
    int bottom = absTopTwips + h + mb;
    return new FloatingObstacle( left, top, right, bottom, drawing.getWrapMode() );
  }

  /**
   * @param lineTopTwips    top of current line band
   * @param lineBottomTwips bottom of current line band
   * @return true if the band intersects the obstacle vertically
   */
  public boolean overlapsVertically( int lineTopTwips, int lineBottomTwips ) {
    // Half-open test: a line whose bottom equals the obstacle top, or whose top equals its bottom,
    // does not overlap.
    return lineBottomTwips > topTwips && lineTopTwips < bottomTwips;
  }

  /**
   * Absolute left edge of the exclusion including margins.
   *
   * @return left in twips
   */
  public int getLeftTwips() {
    return leftTwips;
  }

  /**
   * Absolute top edge of the exclusion including margins.
   *
   * @return top in twips
   */
  public int getTopTwips() {
    return topTwips;
  }

  /**
   * Absolute right edge of the exclusion including margins.
   *
   * @return right in twips
   */
  public int getRightTwips() {
    return rightTwips;
  }

  /**
   * Absolute bottom edge of the exclusion including margins.
   *
   * @return bottom in twips
   */
  public int getBottomTwips() {
    return bottomTwips;
  }

  /**
   * Wrap mode for band selection.
   *
   * @return wrap mode
   */
  public Drawing.WrapMode getWrapMode() {
    return wrapMode;
  }

  /**
   * Picks the widest horizontal segment still available for text on the current line.
   *
   * @param contentLeft     inclusive left of text column (absolute twips)
   * @param contentRight    exclusive right of text column (absolute twips)
   * @param lineTopTwips    top of reserved line band (absolute twips)
   * @param lineBottomTwips bottom of reserved line band (absolute twips)
   * @return band with left edge and width in twips; if the obstacle does not apply, band covers the full content span
   */
  public @Nonnull HorizontalBand pickBand( int contentLeft, int contentRight, int lineTopTwips,
                                             int lineBottomTwips ) {
    // Swapped column edges are normalized, so argument order does not matter.
    int innerLeft = Math.min( contentLeft, contentRight );
    int innerRight = Math.max( contentLeft, contentRight );
    // An empty column or a line outside the obstacle gets the whole column, widened to at least 1
    // twip.
    if( innerRight <= innerLeft || !overlapsVertically( lineTopTwips, lineBottomTwips ) ) {
      return new HorizontalBand( innerLeft, Math.max( 1, innerRight - innerLeft ) );
    }
    // Free width before and after the obstacle; zero when the obstacle reaches past that column
    // edge. The obstacle's edges are clamped to the column, so a float beside it leaves it whole.
    int obstacleLeft = Math.min( Math.max( leftTwips, innerLeft ), innerRight );
    int obstacleRight = Math.max( Math.min( rightTwips, innerRight ), innerLeft );
    int leftBandW = Math.max( 0, obstacleLeft - innerLeft );
    int rightBandW = Math.max( 0, innerRight - obstacleRight );
    switch( wrapMode ) {
      case PARALLEL:
      case DYNAMIC:
        // Only PARALLEL and DYNAMIC split the line. The wider side wins and a tie goes to the
        // right. Example: column 0..10000 and obstacle 3000..5000 give left 3000 and right 5000,
        // so the band starts at 5000 with width 5000. If the obstacle spans the whole column, both
        // sides are zero and the full column is returned.
        if( rightBandW >= leftBandW && rightBandW > 0 ) {
          return new HorizontalBand( obstacleRight, Math.max( 1, rightBandW ) );
        }
        if( leftBandW > 0 ) {
          return new HorizontalBand( innerLeft, Math.max( 1, leftBandW ) );
        }
        if( rightBandW > 0 ) {
          return new HorizontalBand( obstacleRight, Math.max( 1, rightBandW ) );
        }
        return new HorizontalBand( innerLeft, Math.max( 1, innerRight - innerLeft ) );
      // Any other wrap mode leaves the line at full column width.
      default:
        return new HorizontalBand( innerLeft, Math.max( 1, innerRight - innerLeft ) );
    }
  }

  /**
   * One horizontal interval available for text after subtracting obstacles.
   */
  public static final class HorizontalBand
  {

    private final int leftTwips;

    private final int widthTwips;

    /**
     * @param leftTwips  left edge in twips
     * @param widthTwips width in twips
     */
    public HorizontalBand( int leftTwips, int widthTwips ) {
      this.leftTwips = leftTwips;
      // Width is never below 1, even when 0 or a negative value is passed.
      this.widthTwips = Math.max( 1, widthTwips );
    }

    /**
     * Band left in twips (same coordinate space as {@link #pickBand}).
     *
     * @return left edge
     */
    public int getLeftTwips() {
      return leftTwips;
    }

    /**
     * Band width in twips.
     *
     * @return width
     */
    public int getWidthTwips() {
      return widthTwips;
    }

  }

  /**
   * Picks a band for every float that overlaps the vertical strip, each inside the band that the
   * floats before it left, so the returned band keeps clear of all of them.
   *
   * @param obstacles       all floats to consider
   * @param contentLeft     inclusive left of text body
   * @param contentRight    exclusive right of text body
   * @param lineTopTwips    top of the line strip
   * @param lineBottomTwips bottom of the line strip
   * @return non-null band (possibly full width if no obstacle applies)
   */
  public static @Nonnull HorizontalBand pickBandMerged( @Nonnull List<FloatingObstacle> obstacles,
                                                         int contentLeft, int contentRight,
                                                         int lineTopTwips, int lineBottomTwips ) {
    // Null entries are skipped. With no overlapping obstacle, including an empty list, the full
    // column is returned.
    int innerLeft = Math.min( contentLeft, contentRight );
    int innerRight = Math.max( contentLeft, contentRight );
    FloatingObstacle primary = null;
    for( FloatingObstacle o : obstacles ) {
      if( o != null && o.overlapsVertically( lineTopTwips, lineBottomTwips ) ) {
        primary = o;
        break;
      }
    }
    if( primary == null ) {
      return new HorizontalBand( innerLeft, Math.max( 1, innerRight - innerLeft ) );
    }
    // The first overlapping obstacle seeds the result, and each later one picks its band inside
    // it, so the result keeps clear of all of them.
    HorizontalBand band = primary.pickBand( innerLeft, innerRight, lineTopTwips, lineBottomTwips );
    for( FloatingObstacle o : obstacles ) {
      if( o != null && o != primary && o.overlapsVertically( lineTopTwips, lineBottomTwips ) ) {
        HorizontalBand other = o.pickBand( band.getLeftTwips(), band.getLeftTwips() + band.getWidthTwips(), lineTopTwips, lineBottomTwips );
        // A band inside the current one is never wider; an equal width is the same band.
        if( other.getWidthTwips() < band.getWidthTwips() ) {
          band = other;
        }
      }
    }
    return band;
  }
}
