/*
 * Supplies position, size and stacking order for render objects as plain mutable fields, leaving
 * rendering itself to subclasses; RenderContainer reads the z-index to decide painting order.
 */
package com.inet.odt.view.render;

public abstract class RenderBaseObject implements RenderObject {
    /**
     * Position and size are measured in twips; RenderUtil.toPixel converts a twip value to pixels.
     */
    protected int xTwips;
    protected int yTwips;
    protected int widthTwips;
    protected int heightTwips;
    /**
     * Stacking order: RenderContainer paints lower values first, so higher values appear on top.
     */
    protected int zIndex;

    public int getxTwips() {
        return xTwips;
    }

    public void setxTwips(int xTwips) {
        this.xTwips = xTwips;
    }

    public int getyTwips() {
        return yTwips;
    }

    public void setyTwips(int yTwips) {
        this.yTwips = yTwips;
    }

    public int getWidthTwips() {
        return widthTwips;
    }

    public void setWidthTwips(int widthTwips) {
        this.widthTwips = widthTwips;
    }

    public int getHeightTwips() {
        return heightTwips;
    }

    public void setHeightTwips(int heightTwips) {
        this.heightTwips = heightTwips;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
