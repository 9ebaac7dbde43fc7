/*
 * Mutable holder of an object's position and size, all in twips.
 */
package com.inet.odt.view;

public class ObjectSizeAndPosition {

    public int xTwips;
    public int yTwips;
    public int widthTwips;
    public int heightTwips;

}
