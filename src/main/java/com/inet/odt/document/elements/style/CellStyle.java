/*
 * Mutable style of a cell: border, background, vertical alignment, padding and text wrapping, with
 * wrapping on by default. Padding is kept both per side and as one summary value, and every
 * padding setter turns negative input into 0.
 */
package com.inet.odt.document.elements.style;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CellStyle {
    
    public enum VerticalAlignment {
        TOP, MIDDLE, BOTTOM
    }
    
    private CellBorder border = new CellBorder();
    
    /**
     * Null until set, and setBackground accepts null again.
     */
    private Color background;
    
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
    
    /**
     * Always equals the largest of the four side paddings: setPaddingTwips gives all sides the
     * same value, and each side setter recomputes it.
     */
    private int paddingTwips;

    private int paddingTopTwips;

    private int paddingRightTwips;

    private int paddingBottomTwips;

    private int paddingLeftTwips;
    
    private boolean wrapEnabled = true;

    public @Nonnull CellBorder getBorder() {

        return border;
    }

    public @Nullable Color getBackground() {

        return background;
    }

    public void setBackground(@Nullable Color background) {

        this.background = background;
    }

    public @Nonnull VerticalAlignment getVerticalAlignment() {

        return verticalAlignment;
    }

    /**
     * Null is ignored, keeping TOP or the last value set.
     */
    public void setVerticalAlignment(@Nullable VerticalAlignment verticalAlignment) {

        if (verticalAlignment != null) {
            this.verticalAlignment = verticalAlignment;
        }
    }

    public int getPaddingTwips() {

        return paddingTwips;
    }

    public void setPaddingTwips(int paddingTwips) {

        // Negative input becomes 0, so -20 sets the summary and all four sides to 0.
        this.paddingTwips = Math.max(0, paddingTwips);
        this.paddingTopTwips = this.paddingTwips;
        this.paddingRightTwips = this.paddingTwips;
        this.paddingBottomTwips = this.paddingTwips;
        this.paddingLeftTwips = this.paddingTwips;
    }

    public int getPaddingTopTwips() {

        return paddingTopTwips;
    }

    public void setPaddingTopTwips(int paddingTopTwips) {

        this.paddingTopTwips = Math.max(0, paddingTopTwips);
        // Example: after setPaddingTwips(100), setPaddingTopTwips(300) makes the summary 300, and
        // a later setPaddingTopTwips(50) brings it back to max(50, 100, 100, 100) = 100.
        this.paddingTwips = Math.max(Math.max(this.paddingTopTwips, this.paddingRightTwips),
                Math.max(this.paddingBottomTwips, this.paddingLeftTwips));
    }

    public int getPaddingRightTwips() {

        return paddingRightTwips;
    }

    public void setPaddingRightTwips(int paddingRightTwips) {

        this.paddingRightTwips = Math.max(0, paddingRightTwips);
        this.paddingTwips = Math.max(Math.max(this.paddingTopTwips, this.paddingRightTwips),
                Math.max(this.paddingBottomTwips, this.paddingLeftTwips));
    }

    public int getPaddingBottomTwips() {

        return paddingBottomTwips;
    }

    public void setPaddingBottomTwips(int paddingBottomTwips) {

        this.paddingBottomTwips = Math.max(0, paddingBottomTwips);
        this.paddingTwips = Math.max(Math.max(this.paddingTopTwips, this.paddingRightTwips),
                Math.max(this.paddingBottomTwips, this.paddingLeftTwips));
    }

    public int getPaddingLeftTwips() {

        return paddingLeftTwips;
    }

    public void setPaddingLeftTwips(int paddingLeftTwips) {

        this.paddingLeftTwips = Math.max(0, paddingLeftTwips);
        this.paddingTwips = Math.max(Math.max(this.paddingTopTwips, this.paddingRightTwips),
                Math.max(this.paddingBottomTwips, this.paddingLeftTwips));
    }

    public boolean isWrapEnabled() {

        return wrapEnabled;
    }

    public void setWrapEnabled(boolean wrapEnabled) {

        this.wrapEnabled = wrapEnabled;
    }
}
