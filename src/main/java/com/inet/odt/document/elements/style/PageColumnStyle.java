/*
 * Stores one page column's relative width and its start and end indents, with setters that clamp
 * the width to at least 1 and the indents to 0 or more. copy builds an independent instance
 * through those same setters.
 */
package com.inet.odt.document.elements.style;

/**
 * Snapshot of one page column.
 */
public final class PageColumnStyle {

    /**
     * Relative weight rather than a length: default 1, and 0 or negative input stores 1.
     */
    private int relativeWidth = 1;
    private int startIndentTwips;
    private int endIndentTwips;

    public int getRelativeWidth() {
        return relativeWidth;
    }

    public void setRelativeWidth( int relativeWidth ) {
        this.relativeWidth = Math.max( 1, relativeWidth );
    }

    public int getStartIndentTwips() {
        return startIndentTwips;
    }

    public void setStartIndentTwips( int startIndentTwips ) {
        this.startIndentTwips = Math.max( 0, startIndentTwips );
    }

    public int getEndIndentTwips() {
        return endIndentTwips;
    }

    public void setEndIndentTwips( int endIndentTwips ) {
        this.endIndentTwips = Math.max( 0, endIndentTwips );
    }

    public PageColumnStyle copy() {
        PageColumnStyle copy = new PageColumnStyle();
        copy.setRelativeWidth( relativeWidth );
        copy.setStartIndentTwips( startIndentTwips );
        copy.setEndIndentTwips( endIndentTwips );
        return copy;
    }
}
