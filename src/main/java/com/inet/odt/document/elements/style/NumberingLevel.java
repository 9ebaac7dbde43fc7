/*
 * Plain holder that pairs a numbering level number with a bullet string; both start unset (0 and
 * null), and the setters store values unchanged.
 */
package com.inet.odt.document.elements.style;

import javax.annotation.Nonnull;

public class NumberingLevel {

    private int level;
    private String bullet;

    public int getLevel() {
        return level;
    }

    public void setLevel( int level ) {
        this.level = level;
    }

    public @Nonnull String getBullet() {
        return bullet;
    }
    
    public void setBullet( @Nonnull String bullet ) {
        this.bullet = bullet;
    }
}
