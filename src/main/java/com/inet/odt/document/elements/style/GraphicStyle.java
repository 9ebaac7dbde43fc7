/*
 * Mutable set of style properties for drawings and frames: fill and stroke, dash pattern, frame
 * border, anchoring references, shadow, text wrap, padding and minimum height. Callers fill it
 * through setters and read it back through getters. No value depends on another, so the setters
 * may be called in any order. Several setters normalise their input instead of storing it raw, as
 * noted at each one.
 */
package com.inet.odt.document.elements.style;

import com.inet.odt.document.elements.subelements.Drawing;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphicStyle {
    public enum StrokePattern {
        SOLID, DASHED, DOTTED, DOUBLE
    }
    
    public enum StrokeLineCap {
        BUTT, ROUND, SQUARE
    }
    
    public enum StrokeLineJoin {
        MITER, ROUND, BEVEL
    }

    /** Shape fill; null when unset. */
    private Color fillColor;

    /**
     * Defaults to black, but unlike the enum-valued stroke properties it can be set back to null.
     */
    private Color strokeColor = Color.BLACK;

    private int strokeWidthTwips;

    private StrokePattern strokePattern = StrokePattern.SOLID;

    private StrokeLineCap strokeLineCap = StrokeLineCap.BUTT;

    private StrokeLineJoin strokeLineJoin = StrokeLineJoin.MITER;

    /**
     * Null when no dash pattern is set; the array is a private copy, so no caller shares it.
     */
    private float[] strokeDashPattern;

    private boolean strokeDashPatternRelative;

    private boolean strokeDashPatternRect;

    /**
     * Null until set; unlike CellStyle, no empty border is created by default.
     */
    private CellBorder frameBorder;

    /**
     * Stored as a free-form string without parsing; null until set.
     */
    private String horizontalRel;

    private String verticalRel;

    private Color shadowColor;

    private int shadowOffsetXTwips;

    private int shadowOffsetYTwips;

    private Drawing.WrapMode wrapMode = Drawing.WrapMode.NONE;

    private int wrapMarginLeftTwips;

    private int wrapMarginRightTwips;

    private int wrapMarginTopTwips;

    private int wrapMarginBottomTwips;

    private int paddingLeftTwips;

    private int paddingRightTwips;

    private int paddingTopTwips;

    private int paddingBottomTwips;

    private int minHeightTwips;

    /**
     * Stored as an unparsed string; null until set.
     */
    private String textAreaVerticalAlign;

    private boolean backgroundRunThrough;

    public @Nullable String getHorizontalRel() {

        return horizontalRel;
    }

    public void setHorizontalRel(@Nullable String horizontalRel) {

        this.horizontalRel = horizontalRel;
    }

    public @Nullable String getVerticalRel() {

        return verticalRel;
    }

    public void setVerticalRel(@Nullable String verticalRel) {

        this.verticalRel = verticalRel;
    }

    public @Nullable Color getShadowColor() {

        return shadowColor;
    }

    public void setShadowColor(@Nullable Color shadowColor) {

        this.shadowColor = shadowColor;
    }

    public int getShadowOffsetXTwips() {

        return shadowOffsetXTwips;
    }

    public void setShadowOffsetXTwips(int shadowOffsetXTwips) {

        // Signed and not clamped, so negative shadow offsets are kept.
        this.shadowOffsetXTwips = shadowOffsetXTwips;
    }

    public int getShadowOffsetYTwips() {

        return shadowOffsetYTwips;
    }

    public void setShadowOffsetYTwips(int shadowOffsetYTwips) {

        this.shadowOffsetYTwips = shadowOffsetYTwips;
    }

    public @Nullable Color getFillColor() {

        return fillColor;
    }

    /**
     * Annotated non-null, yet the field starts null, so getFillColor returns null until this is
     * first called.
     */
    public void setFillColor(@Nonnull Color fillColor) {

        this.fillColor = fillColor;
    }

    public @Nullable CellBorder getFrameBorder() {

        return frameBorder;
    }

    /**
     * Stored by reference, so later changes to the passed CellBorder show through this style.
     */
    public void setFrameBorder(@Nullable CellBorder frameBorder) {

        this.frameBorder = frameBorder;
    }

    public @Nullable Color getStrokeColor() {

        return strokeColor;
    }

    public void setStrokeColor(@Nullable Color strokeColor) {

        this.strokeColor = strokeColor;
    }

    public int getStrokeWidthTwips() {

        return strokeWidthTwips;
    }

    public void setStrokeWidthTwips(int strokeWidthTwips) {

        // Stored as given with no clamp, unlike the wrap margins and paddings below, so a negative
        // width is kept.
        this.strokeWidthTwips = strokeWidthTwips;
    }

    public StrokePattern getStrokePattern()
    {
        return strokePattern;
    }

    /**
     * Null keeps the current pattern, SOLID by default, so the getter never returns null.
     */
    public void setStrokePattern(@Nullable StrokePattern strokePattern)
    {
        if (strokePattern != null) {
            this.strokePattern = strokePattern;
        }
    }

    public @Nonnull StrokeLineCap getStrokeLineCap() {

        return strokeLineCap;
    }

    public void setStrokeLineCap(@Nullable StrokeLineCap strokeLineCap) {

        // Same null rule as the stroke pattern; BUTT until set.
        if (strokeLineCap != null) {
            this.strokeLineCap = strokeLineCap;
        }
    }

    public @Nonnull StrokeLineJoin getStrokeLineJoin() {

        return strokeLineJoin;
    }

    public void setStrokeLineJoin(@Nullable StrokeLineJoin strokeLineJoin) {

        // Same null rule; MITER until set.
        if (strokeLineJoin != null) {
            this.strokeLineJoin = strokeLineJoin;
        }
    }

    public float[] getStrokeDashPattern() {

        // Returns a fresh clone, so editing the result does not change this style; null stays
        // null.
        return strokeDashPattern == null ? null : strokeDashPattern.clone();
    }

    public void setStrokeDashPattern(float[] strokeDashPattern) {

        // Cloned on the way in as well, so changing element 0 of the passed array afterwards
        // leaves the stored pattern untouched.
        this.strokeDashPattern = strokeDashPattern == null ? null : strokeDashPattern.clone();
    }

    public boolean isStrokeDashPatternRelative() {

        return strokeDashPatternRelative;
    }

    public void setStrokeDashPatternRelative(boolean strokeDashPatternRelative) {

        this.strokeDashPatternRelative = strokeDashPatternRelative;
    }

    public boolean isStrokeDashPatternRect() {

        return strokeDashPatternRect;
    }

    public void setStrokeDashPatternRect(boolean strokeDashPatternRect) {

        this.strokeDashPatternRect = strokeDashPatternRect;
    }

    public @Nonnull Drawing.WrapMode getWrapMode() {

        return wrapMode;
    }

    public void setWrapMode(@Nullable Drawing.WrapMode wrapMode) {

        // Null keeps the current mode, NONE by default.
        if (wrapMode != null) {
            this.wrapMode = wrapMode;
        }
    }

    public boolean isBackgroundRunThrough() {

        return backgroundRunThrough;
    }

    public void setBackgroundRunThrough(boolean backgroundRunThrough) {

        this.backgroundRunThrough = backgroundRunThrough;
    }

    public int getWrapMarginLeftTwips() {

        return wrapMarginLeftTwips;
    }

    public void setWrapMarginLeftTwips(int wrapMarginLeftTwips) {

        // Example: -15 is stored as 0 and 120 as 120; the other three margins and the four
        // paddings clamp the same way.
        this.wrapMarginLeftTwips = Math.max(0, wrapMarginLeftTwips);
    }

    public int getWrapMarginRightTwips() {

        return wrapMarginRightTwips;
    }

    public void setWrapMarginRightTwips(int wrapMarginRightTwips) {

        this.wrapMarginRightTwips = Math.max(0, wrapMarginRightTwips);
    }

    public int getWrapMarginTopTwips() {

        return wrapMarginTopTwips;
    }

    public void setWrapMarginTopTwips(int wrapMarginTopTwips) {

        this.wrapMarginTopTwips = Math.max(0, wrapMarginTopTwips);
    }

    public int getWrapMarginBottomTwips() {

        return wrapMarginBottomTwips;
    }

    public void setWrapMarginBottomTwips(int wrapMarginBottomTwips) {

        this.wrapMarginBottomTwips = Math.max(0, wrapMarginBottomTwips);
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

    public int getMinHeightTwips() {

        return minHeightTwips;
    }

    public void setMinHeightTwips(int minHeightTwips) {

        // Clamped like the margins, so 0 is the smallest minimum height.
        this.minHeightTwips = Math.max(0, minHeightTwips);
    }

    public @Nullable String getTextAreaVerticalAlign() {

        return textAreaVerticalAlign;
    }

    public void setTextAreaVerticalAlign(@Nullable String textAreaVerticalAlign) {

        this.textAreaVerticalAlign = textAreaVerticalAlign;
    }
}
