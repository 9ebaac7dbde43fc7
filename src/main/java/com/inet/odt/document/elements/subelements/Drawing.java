/*
 * Collects everything the view needs to paint one graphic object: its kind, its geometry in twips,
 * stroke and fill, shadow, anchoring, wrapping, and nested content for text boxes and groups.
 * Setters for the enum fields ignore null, so the getters marked non-null keep their defaults.
 * Setters for margins, padding, minimum height and corner radius clamp negative values to zero.
 * The dash pattern is copied on the way in and out, while the list getters return the live lists
 * that callers fill directly.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.paragraph.TextRun;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A graphic element found in an ODT document: an embedded image, a vector shape, a chart, a line or a group.
 * Positions, sizes and stroke / fill colors are retained so that the view can paint the drawing. Text boxes
 * additionally carry their text paragraphs.
 */
public class Drawing extends DocumentElement {

  public enum Type {
    PICTURE, RECTANGLE, ELLIPSE, TRIANGLE, OTHER,
    CHART,
    /** {@code draw:line} */
    LINE,
    /** {@code draw:g} — a group container holding child drawings. */
    GROUP
  }

  /**
   * How neighbouring text reacts to this drawing, mirroring the ODT {@code style:wrap} values.
   */
  public enum WrapMode {
    /**
     * Only PARALLEL, DYNAMIC, LEFT and RIGHT count as floating in isFloatingWrap.
     */
    NONE, RUN_THROUGH, PARALLEL, DYNAMIC, LEFT, RIGHT
  }

  /**
   * Starts as OTHER and stays non-null, because setType ignores null.
   */
  private Type type = Type.OTHER;

  /**
   * Null until setImage is called; this class does not tie it to type, so a PICTURE drawing can
   * still return null here.
   */
  private BufferedImage image;

  /**
   * True when an embedded image exists but cannot be decoded.
   */
  private boolean unsupportedImage;

  /**
   * Coordinates and sizes are whole twips, a twentieth of a point, so 1440 twips make one inch and
   * 720 make half an inch.
   */
  private int xTwips;

  private int yTwips;

  private int widthTwips;

  private int heightTwips;

  /** Z-order from {@code style:z-index}. */
  private int zIndex;

  /**
   * Null by default, unlike strokeColor, which starts as black; both setters accept null.
   */
  private @Nullable Color fillColor;

  private @Nullable Color strokeColor = Color.BLACK;

  /**
   * Zero by default and not clamped, unlike the margin and padding setters.
   */
  private int strokeWidthTwips;

  /**
   * The three stroke enums start as SOLID, BUTT and MITER, and their setters ignore null, so the
   * getters never return null.
   */
  private @Nonnull GraphicStyle.StrokePattern strokePattern = GraphicStyle.StrokePattern.SOLID;

  private @Nonnull GraphicStyle.StrokeLineCap strokeLineCap = GraphicStyle.StrokeLineCap.BUTT;

  private @Nonnull GraphicStyle.StrokeLineJoin strokeLineJoin = GraphicStyle.StrokeLineJoin.MITER;

  /**
   * Null when no dash pattern is set; setStrokeDashPattern and getStrokeDashPattern always clone
   * the array, so no caller holds the stored one.
   */
  private float[] strokeDashPattern;

  private boolean strokeDashPatternRelative;

  private boolean strokeDashPatternRect;

  private @Nullable CellBorder frameBorder;

  private @Nullable String href;

  /**
   * Stored exactly as given, with no normalisation, so values outside zero to two pi are kept
   * unchanged.
   */
  private double rotationRadians;

  /**
   * Anchor semantics from {@code text:anchor-type}, for example {@code paragraph}, {@code as-char},
   * {@code to-page}.
   */
  private @Nullable String anchorType;

  /**
   * {@code text:anchor-page-number} for page-bound anchors.
   */
  private int anchorPageNumber;

  /**
   * The horizontal and vertical relations are kept as raw strings and stay null until set.
   */
  private @Nullable String horizontalRel;

  private @Nullable String verticalRel;

  /**
   * Null by default; the shadow offsets below are not clamped, so negative values are kept.
   */
  private @Nullable Color shadowColor;

  private int shadowOffsetXTwips;

  private int shadowOffsetYTwips;

  /**
   * Clamped to zero or more by setCornerRadiusTwips.
   */
  private int cornerRadiusTwips;

  /**
   * Effective wrap mode of this drawing.
   */
  private @Nonnull WrapMode wrapMode = WrapMode.NONE;

  /**
   * True when the drawing must be painted behind the text.
   */
  private boolean backgroundRunThrough;

  /** Text paragraphs found inside the frame, used for text boxes. */
  private final List<String> textBoxParagraphs = new ArrayList<String>();

  /** Resolved paragraph styles parallel to {@link #textBoxParagraphs}. */
  private final List<ParagraphAndRunStyle> textBoxParagraphStyles = new ArrayList<ParagraphAndRunStyle>();

  /** Nested frames found inside the text box itself. */
  private final List<Drawing> textBoxDrawings = new ArrayList<Drawing>();

  /** Child drawings of a {@code draw:g} group. */
  private final List<Drawing> groupDrawings = new ArrayList<Drawing>();

  /**
   * Tables found inside a text box, kept in their own list rather than in the paragraph lists.
   */
  private final List<TablePanel> textBoxTables = new ArrayList<TablePanel>();

  /** Rich run content parallel to {@link #textBoxParagraphs}. */
  private final List<List<TextRun>> textBoxParagraphRuns = new ArrayList<List<TextRun>>();

  /** Optional paragraph styles parallel to {@link #textBoxParagraphs}. */
  private final List<ParagraphAndRunStyle> textBoxParagraphLevelStyles = new ArrayList<ParagraphAndRunStyle>();

  private boolean absolutePosition;

  /**
   * Drawings start visible; only setVisible(false) hides one.
   */
  private boolean visible = true;

  /** Vertical text-area alignment inside the frame, for example {@code middle}. */
  private @Nullable String textAreaVerticalAlign;

  /** Extra space kept clear around a floating drawing ({@code fo:margin-left/right/top/bottom}). */
  private int wrapMarginLeftTwips;
  private int wrapMarginRightTwips;
  private int wrapMarginTopTwips;
  private int wrapMarginBottomTwips;

  /** Inset of the text area from the frame box ({@code fo:padding*}). */
  private int paddingLeftTwips;
  private int paddingRightTwips;
  private int paddingTopTwips;
  private int paddingBottomTwips;

  /** Minimum frame height ({@code svg:min-height}). */
  private int minHeightTwips;

  public @Nonnull Type getType() {
    return type;
  }

  /**
   * Null is ignored and the previous type is kept.
   */
  public void setType( @Nullable Type type ) {
    if( type != null ) {
      this.type = type;
    }
  }

  public @Nullable BufferedImage getImage() {
    return image;
  }

  /**
   * The image and the unsupportedImage flag are independent: setting one does not change the
   * other.
   */
  public void setImage( @Nonnull BufferedImage image ) {
    this.image = image;
  }

  public boolean isUnsupportedImage() {
    return unsupportedImage;
  }

  public void setUnsupportedImage( boolean unsupportedImage ) {
    this.unsupportedImage = unsupportedImage;
  }

  public int getxTwips() {
    return xTwips;
  }

  public void setxTwips( int xTwips ) {
    this.xTwips = xTwips;
  }

  public int getyTwips() {
    return yTwips;
  }

  public void setyTwips( int yTwips ) {
    this.yTwips = yTwips;
  }

  public int getWidthTwips() {
    return widthTwips;
  }

  public void setWidthTwips( int widthTwips ) {
    this.widthTwips = widthTwips;
  }

  public int getHeightTwips() {
    return heightTwips;
  }

  public void setHeightTwips( int heightTwips ) {
    this.heightTwips = heightTwips;
  }

  /**
   * A plain int with no clamping, so negative z-index values are kept as given.
   */
  public int getZIndex() {
    return zIndex;
  }

  public void setZIndex( int zIndex ) {
    this.zIndex = zIndex;
  }

  public @Nullable Color getFillColor() {
    return fillColor;
  }

  public void setFillColor( @Nullable Color fillColor ) {
    this.fillColor = fillColor;
  }

  public @Nullable Color getStrokeColor() {
    return strokeColor;
  }

  /**
   * Accepts null, replacing the black default with no stroke color.
   */
  public void setStrokeColor( @Nullable Color strokeColor ) {
    this.strokeColor = strokeColor;
  }

  public int getStrokeWidthTwips() {
    return strokeWidthTwips;
  }

  public void setStrokeWidthTwips( int strokeWidthTwips ) {
    this.strokeWidthTwips = strokeWidthTwips;
  }

  public @Nonnull GraphicStyle.StrokePattern getStrokePattern() {
    return strokePattern;
  }

  public void setStrokePattern( @Nullable GraphicStyle.StrokePattern strokePattern ) {
    if( strokePattern != null ) {
      this.strokePattern = strokePattern;
    }
  }

  public @Nonnull GraphicStyle.StrokeLineCap getStrokeLineCap() {
    return strokeLineCap;
  }

  public void setStrokeLineCap( @Nullable GraphicStyle.StrokeLineCap strokeLineCap ) {
    if( strokeLineCap != null ) {
      this.strokeLineCap = strokeLineCap;
    }
  }

  public @Nonnull GraphicStyle.StrokeLineJoin getStrokeLineJoin() {
    return strokeLineJoin;
  }

  public void setStrokeLineJoin( @Nullable GraphicStyle.StrokeLineJoin strokeLineJoin ) {
    if( strokeLineJoin != null ) {
      this.strokeLineJoin = strokeLineJoin;
    }
  }

  /**
   * Returns a fresh copy on each call, or null; changing the returned array has no effect on this
   * drawing.
   */
  public float[] getStrokeDashPattern() {
    return strokeDashPattern == null ? null : strokeDashPattern.clone();
  }

  public void setStrokeDashPattern( float[] strokeDashPattern ) {
    // Stores a copy, so the caller may reuse or change its own array afterwards; null clears the
    // pattern.
    this.strokeDashPattern = strokeDashPattern == null ? null : strokeDashPattern.clone();
  }

  public boolean isStrokeDashPatternRelative() {
    return strokeDashPatternRelative;
  }

  /**
   * Only a flag; this class does not scale or change the dash pattern itself.
   */
  public void setStrokeDashPatternRelative( boolean strokeDashPatternRelative ) {
    this.strokeDashPatternRelative = strokeDashPatternRelative;
  }

  public boolean isStrokeDashPatternRect() {
    return strokeDashPatternRect;
  }

  public void setStrokeDashPatternRect( boolean strokeDashPatternRect ) {
    this.strokeDashPatternRect = strokeDashPatternRect;
  }

  public @Nullable CellBorder getFrameBorder() {
    return frameBorder;
  }

  public void setFrameBorder( @Nullable CellBorder frameBorder ) {
    this.frameBorder = frameBorder;
  }

  public @Nullable String getHref() {
    return href;
  }

  public void setHref( @Nullable String href ) {
    this.href = href;
  }

  public double getRotationRadians() {
    return rotationRadians;
  }

  public void setRotationRadians( double rotationRadians ) {
    this.rotationRadians = rotationRadians;
  }

  public @Nullable String getAnchorType() {
    return anchorType;
  }

  /**
   * Annotated non-null, yet the field and getter allow null, because the anchor type stays null
   * until this is called.
   */
  public void setAnchorType( @Nonnull String anchorType ) {
    this.anchorType = anchorType;
  }

  public @Nullable String getHorizontalRel() {
    return horizontalRel;
  }

  public void setHorizontalRel( @Nullable String horizontalRel ) {
    this.horizontalRel = horizontalRel;
  }

  public @Nullable String getVerticalRel() {
    return verticalRel;
  }

  public void setVerticalRel( @Nullable String verticalRel ) {
    this.verticalRel = verticalRel;
  }

  public @Nullable Color getShadowColor() {
    return shadowColor;
  }

  public void setShadowColor( @Nullable Color shadowColor ) {
    this.shadowColor = shadowColor;
  }

  public int getShadowOffsetXTwips() {
    return shadowOffsetXTwips;
  }

  public void setShadowOffsetXTwips( int shadowOffsetXTwips ) {
    this.shadowOffsetXTwips = shadowOffsetXTwips;
  }

  public int getShadowOffsetYTwips() {
    return shadowOffsetYTwips;
  }

  public void setShadowOffsetYTwips( int shadowOffsetYTwips ) {
    this.shadowOffsetYTwips = shadowOffsetYTwips;
  }

  /**
   * Zero until set; there is no range check, so any int is kept.
   */
  public int getAnchorPageNumber() {
    return anchorPageNumber;
  }

  public void setAnchorPageNumber( int anchorPageNumber ) {
    this.anchorPageNumber = anchorPageNumber;
  }

  public @Nonnull WrapMode getWrapMode() {
    return wrapMode;
  }

  /**
   * Null is ignored, so the mode stays NONE unless a real value is given.
   */
  public void setWrapMode( @Nullable WrapMode wrapMode ) {
    if( wrapMode != null ) {
      this.wrapMode = wrapMode;
    }
  }

  public boolean isBackgroundRunThrough() {
    return backgroundRunThrough;
  }

  /**
   * Independent of wrapMode: setting it changes neither the wrap mode nor the result of
   * isFloatingWrap.
   */
  public void setBackgroundRunThrough( boolean backgroundRunThrough ) {
    this.backgroundRunThrough = backgroundRunThrough;
  }

  /**
   * Returns the live list, not a copy; callers append to it, and the style, run and level-style
   * lists documented as parallel share its indexes.
   */
  public @Nonnull List<String> getTextBoxParagraphs() {
    return textBoxParagraphs;
  }

  public @Nonnull List<ParagraphAndRunStyle> getTextBoxParagraphStyles() {
    return textBoxParagraphStyles;
  }

  public @Nonnull List<Drawing> getTextBoxDrawings() {
    return textBoxDrawings;
  }

  /**
   * The live list of children for a GROUP; the children are Drawing objects themselves, so groups
   * can nest.
   */
  public @Nonnull List<Drawing> getGroupDrawings() {
    return groupDrawings;
  }

  public @Nonnull List<TablePanel> getTextBoxTables() {
    return textBoxTables;
  }

  public @Nonnull List<List<TextRun>> getTextBoxParagraphRuns() {
    return textBoxParagraphRuns;
  }

  public @Nonnull List<ParagraphAndRunStyle> getTextBoxParagraphLevelStyles() {
    return textBoxParagraphLevelStyles;
  }

  public boolean isAbsolutePosition() {
    return absolutePosition;
  }

  public void setAbsolutePosition( boolean absolutePosition ) {
    this.absolutePosition = absolutePosition;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible( boolean visible ) {
    this.visible = visible;
  }

  public @Nullable String getTextAreaVerticalAlign() {
    return textAreaVerticalAlign;
  }

  public void setTextAreaVerticalAlign( @Nullable String textAreaVerticalAlign ) {
    this.textAreaVerticalAlign = textAreaVerticalAlign;
  }

  /**
   * Looks only at wrapMode; backgroundRunThrough and anchorType play no part in the result.
   */
  public boolean isFloatingWrap() {
    // PARALLEL, DYNAMIC, LEFT and RIGHT let the text flow around the frame; NONE and RUN_THROUGH do not
    return wrapMode == WrapMode.PARALLEL || wrapMode == WrapMode.DYNAMIC || wrapMode == WrapMode.LEFT
        || wrapMode == WrapMode.RIGHT;
  }

  public int getWrapMarginLeftTwips() {
    return wrapMarginLeftTwips;
  }

  public void setWrapMarginLeftTwips( int wrapMarginLeftTwips ) {
    // Negative margins become zero: -50 is stored as 0, while 120 is kept; the right, top and
    // bottom setters below behave the same way.
    this.wrapMarginLeftTwips = Math.max( 0, wrapMarginLeftTwips );
  }

  public int getWrapMarginRightTwips() {
    return wrapMarginRightTwips;
  }

  public void setWrapMarginRightTwips( int wrapMarginRightTwips ) {
    this.wrapMarginRightTwips = Math.max( 0, wrapMarginRightTwips );
  }

  public int getWrapMarginTopTwips() {
    return wrapMarginTopTwips;
  }

  public void setWrapMarginTopTwips( int wrapMarginTopTwips ) {
    this.wrapMarginTopTwips = Math.max( 0, wrapMarginTopTwips );
  }

  public int getWrapMarginBottomTwips() {
    return wrapMarginBottomTwips;
  }

  public void setWrapMarginBottomTwips( int wrapMarginBottomTwips ) {
    this.wrapMarginBottomTwips = Math.max( 0, wrapMarginBottomTwips );
  }

  public int getPaddingLeftTwips() {
    return paddingLeftTwips;
  }

  public void setPaddingLeftTwips( int paddingLeftTwips ) {
    // Padding is clamped the same way as the wrap margins, so -1 is stored as 0.
    this.paddingLeftTwips = Math.max( 0, paddingLeftTwips );
  }

  public int getPaddingRightTwips() {
    return paddingRightTwips;
  }

  public void setPaddingRightTwips( int paddingRightTwips ) {
    this.paddingRightTwips = Math.max( 0, paddingRightTwips );
  }

  public int getPaddingTopTwips() {
    return paddingTopTwips;
  }

  public void setPaddingTopTwips( int paddingTopTwips ) {
    this.paddingTopTwips = Math.max( 0, paddingTopTwips );
  }

  public int getPaddingBottomTwips() {
    return paddingBottomTwips;
  }

  public void setPaddingBottomTwips( int paddingBottomTwips ) {
    this.paddingBottomTwips = Math.max( 0, paddingBottomTwips );
  }

  public int getMinHeightTwips() {
    return minHeightTwips;
  }

  public void setMinHeightTwips( int minHeightTwips ) {
    // Clamped to zero or more, like the padding and margins.
    this.minHeightTwips = Math.max( 0, minHeightTwips );
  }

  public int getCornerRadiusTwips() {
    return cornerRadiusTwips;
  }

  public void setCornerRadiusTwips( int cornerRadiusTwips ) {
    // A negative radius becomes 0, the same value a drawing has before this setter is called.
    this.cornerRadiusTwips = Math.max( 0, cornerRadiusTwips );
  }
}
