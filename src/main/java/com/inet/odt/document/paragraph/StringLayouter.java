/*
 * Roughly estimates a string's width from its character count alone.
 */
package com.inet.odt.document.paragraph;

import javax.annotation.Nullable;

/**
 * Estimates the width of a string in twips.
 */
public final class StringLayouter {
    private StringLayouter() {
    }

    public static int estimateWidthTwips(@Nullable String text, int fontSizeTwips) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Each character counts as half the font size, with a floor of 80; "abc" at 240 twips
        // gives 3 * 120 = 360.
        return Math.max(1, text.length()) * Math.max(fontSizeTwips / 2, 80);
    }
}
