/*
 * Holds one tab stop position in twips, fixed since no setter exists.
 */
package com.inet.odt.document.elements.subelements;

public class Tab {

    private int positionTwips;

    public Tab( int positionTwips ) {
        this.positionTwips = positionTwips;
    }

    public int getPositionTwips() {
        return positionTwips;
    }
}
