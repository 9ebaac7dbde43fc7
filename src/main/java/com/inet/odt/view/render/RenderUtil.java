/*
 * Converts twip measurements to whole pixels through UnitUtils, dropping any fractional part.
 */
package com.inet.odt.view.render;

import com.inet.report.util.UnitUtils;

public final class RenderUtil {
    private RenderUtil() {
    }

    public static int toPixel(int twips) {
        return (int) UnitUtils.twipsToPixels(twips);
    }
}
