/*
 * Mutable header or footer style: size, margins, padding, top border, a spacing flag and a
 * background image held both as a reference string and as a loaded image. Every size, margin and
 * padding setter clamps negative input to 0, so those getters never return a negative value.
 * copy() builds a new instance through the same setters and fills the new style's own top border
 * from this one.
 */
package com.inet.odt.document.elements.style;

import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Styling for headers and footers.
 */
public class HeaderFooterStyle {

  /**
   * All ten twip fields start at 0; the setters below turn -40 into 0 and keep 240 as 240.
   */
  private int minHeightTwips;

  private int heightTwips;

  private int marginLeftTwips;

  private int marginRightTwips;

  private int marginTopTwips;

  private int marginBottomTwips;

  private int paddingLeftTwips;

  private int paddingRightTwips;

  private int paddingTopTwips;

  private int paddingBottomTwips;

  /**
   * Final and created eagerly, so it is never null and changes only by mutating the returned
   * object.
   */
  private final BorderLines borderTop = new BorderLines();

  private boolean dynamicSpacing = true;

  /**
   * The reference string and the decoded image are held independently; setting one does not update
   * the other.
   */
  private String backgroundImageHref;

  private BufferedImage backgroundImage;

  public int getMinHeightTwips() {

    return minHeightTwips;
  }

  public void setMinHeightTwips(int minHeightTwips) {

    this.minHeightTwips = Math.max(0, minHeightTwips);
  }

  public int getHeightTwips() {

    return heightTwips;
  }

  public void setHeightTwips(int heightTwips) {

    this.heightTwips = Math.max(0, heightTwips);
  }

  public int getMarginLeftTwips() {

    return marginLeftTwips;
  }

  public void setMarginLeftTwips(int marginLeftTwips) {

    this.marginLeftTwips = Math.max(0, marginLeftTwips);
  }

  public int getMarginRightTwips() {

    return marginRightTwips;
  }

  public void setMarginRightTwips(int marginRightTwips) {

    this.marginRightTwips = Math.max(0, marginRightTwips);
  }

  public int getMarginTopTwips() {

    return marginTopTwips;
  }

  public void setMarginTopTwips(int marginTopTwips) {

    this.marginTopTwips = Math.max(0, marginTopTwips);
  }

  public int getMarginBottomTwips() {

    return marginBottomTwips;
  }

  public void setMarginBottomTwips(int marginBottomTwips) {

    this.marginBottomTwips = Math.max(0, marginBottomTwips);
  }

  public int getPaddingLeftTwips() {

    return paddingLeftTwips;
  }

  public void setPaddingLeftTwips(int paddingLeftTwips) {

    this.paddingLeftTwips = Math.max(0, paddingLeftTwips);
  }

  public int getPaddingRightTwips() {

    return paddingRightTwips;
  }

  public void setPaddingRightTwips(int paddingRightTwips) {

    this.paddingRightTwips = Math.max(0, paddingRightTwips);
  }

  public int getPaddingTopTwips() {

    return paddingTopTwips;
  }

  public void setPaddingTopTwips(int paddingTopTwips) {

    this.paddingTopTwips = Math.max(0, paddingTopTwips);
  }

  public int getPaddingBottomTwips() {

    return paddingBottomTwips;
  }

  public void setPaddingBottomTwips(int paddingBottomTwips) {

    this.paddingBottomTwips = Math.max(0, paddingBottomTwips);
  }

  public @Nonnull BorderLines getBorderTop() {

    return borderTop;
  }

  public boolean isDynamicSpacing() {

    return dynamicSpacing;
  }

  public void setDynamicSpacing(boolean dynamicSpacing) {

    this.dynamicSpacing = dynamicSpacing;
  }

  public @Nullable String getBackgroundImageHref() {

    return backgroundImageHref;
  }

  public void setBackgroundImageHref(@Nullable String backgroundImageHref) {

    this.backgroundImageHref = backgroundImageHref;
  }

  public @Nullable BufferedImage getBackgroundImage() {

    return backgroundImage;
  }

  public void setBackgroundImage(@Nullable BufferedImage backgroundImage) {

    this.backgroundImage = backgroundImage;
  }

  /**
   * @return a copy of this style; the top border is copied, the background image is shared
   */
  public @Nonnull HeaderFooterStyle copy() {

    // Every field goes through its setter; the values are already non-negative, so clamping leaves
    // them as they are.
    HeaderFooterStyle copy = new HeaderFooterStyle();
    copy.setMinHeightTwips(minHeightTwips);
    copy.setHeightTwips(heightTwips);
    copy.setMarginLeftTwips(marginLeftTwips);
    copy.setMarginRightTwips(marginRightTwips);
    copy.setMarginTopTwips(marginTopTwips);
    copy.setMarginBottomTwips(marginBottomTwips);
    copy.setPaddingLeftTwips(paddingLeftTwips);
    copy.setPaddingRightTwips(paddingRightTwips);
    copy.setPaddingTopTwips(paddingTopTwips);
    copy.setPaddingBottomTwips(paddingBottomTwips);
    // The copy's borderTop is final and already exists, so width, color and pattern are
    // transferred one by one instead of sharing this border. Color and pattern are never null, so
    // their setters' null checks drop nothing.
    copy.getBorderTop().setWidth(borderTop.getWidth());
    copy.getBorderTop().setColor(borderTop.getColor());
    copy.getBorderTop().setStrokePattern(borderTop.getStrokePattern());
    copy.setDynamicSpacing(dynamicSpacing);
    copy.setBackgroundImageHref(backgroundImageHref);
    copy.setBackgroundImage(backgroundImage);
    return copy;
  }
}
