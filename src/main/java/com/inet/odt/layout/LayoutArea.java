package com.inet.odt.layout;

/**
 * Writing / paint area inside an anchor or page content rect.
 * {@link #getPageMarginLeftTwips()} / {@link #getPageMarginTopTwips()} carry the page margin insets
 * of the area; both are zero when not given.
 */
public class LayoutArea
{

  /**
   * All six values are fixed at construction. Nothing is clamped, so zero or negative width and
   * height pass through unchanged.
   */
  private final int x;

  private final int y;

  private final int width;

  private final int height;

  /**
   * Insets are stored beside x and y and are never subtracted from position, width or height here.
   */
  private final int pageMarginLeftTwips;

  private final int pageMarginTopTwips;

  /**
   * @param x      left offset in twips
   * @param y      top offset in twips
   * @param width  available width
   * @param height available height
   */
  public LayoutArea( int x, int y, int width, int height )
  {
    // Delegates with both page margin insets set to zero.
    this( x, y, width, height, 0, 0 );
  }

  /**
   * @param x                   left offset in twips
   * @param y                   top offset in twips
   * @param width               available width
   * @param height              available height
   * @param pageMarginLeftTwips page margin left inset in twips
   * @param pageMarginTopTwips  page margin top inset in twips
   */
  public LayoutArea( int x, int y, int width, int height, int pageMarginLeftTwips, int pageMarginTopTwips )
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.pageMarginLeftTwips = pageMarginLeftTwips;
    this.pageMarginTopTwips = pageMarginTopTwips;
  }

  /**
   * Left offset in twips.
   *
   * @return x offset
   */
  public int getxTwips()
  {
    return x;
  }

  /**
   * Top offset in twips.
   *
   * @return y offset
   */
  public int getyTwips()
  {
    return y;
  }

  /**
   * Available width in twips.
   *
   * @return width
   */
  public int getWidthTwips()
  {
    return width;
  }

  /**
   * Available height in twips.
   *
   * @return height
   */
  public int getHeightTwips()
  {
    return height;
  }

  /**
   * Page-margin left inset for this area; {@code 0} when not given.
   *
   * @return page-margin left twips or zero
   */
  public int getPageMarginLeftTwips()
  {
    return pageMarginLeftTwips;
  }

  /**
   * Page-margin top inset for this area; {@code 0} when not given.
   *
   * @return page-margin top twips or zero
   */
  public int getPageMarginTopTwips()
  {
    return pageMarginTopTwips;
  }
}
