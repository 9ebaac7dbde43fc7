/*
 * Mutable description of one border line: width, color and stroke pattern, defaulting to width 0,
 * black and solid.
 */
package com.inet.odt.document.elements.style;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BorderLines {
    
    private int width;
    
    private Color color = Color.BLACK;

    private GraphicStyle.StrokePattern strokePattern = GraphicStyle.StrokePattern.SOLID;

    public int getWidth() {

        return width;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public @Nonnull Color getColor() {

        return color;
    }

    /**
     * A null color is ignored, so getColor never returns null.
     */
    public void setColor(@Nullable Color color) {

        if (color != null) {
            this.color = color;
        }
    }

    public GraphicStyle.StrokePattern getStrokePattern() {

        return strokePattern;
    }

    /**
     * Null is likewise ignored and the current pattern is kept, so getStrokePattern never returns
     * null.
     */
    public void setStrokePattern(GraphicStyle.StrokePattern strokePattern) {
        if (strokePattern != null) {
            this.strokePattern = strokePattern;
        }
    }
}
