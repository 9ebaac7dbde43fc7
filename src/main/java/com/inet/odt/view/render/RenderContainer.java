/*
 * Groups render objects and paints them back to front by z-index.
 */
package com.inet.odt.view.render;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

public class RenderContainer extends RenderBaseObject {
    private final List<RenderObject> renderObjectList = new ArrayList<>();

    public @Nonnull List<RenderObject> getRenderObjectList() {
        return renderObjectList;
    }

    @Override
    public void render(@Nonnull Graphics2D g) {
        // Sorts a copy so the stored list keeps its insertion order; the sort is stable, so for
        // z-indexes 2, 0, 0 the two zeros paint first in their list order, then the 2.
        List<RenderObject> paintOrder = new ArrayList<>(renderObjectList);
        paintOrder.sort(Comparator.comparingInt(RenderContainer::zIndexOf));

        for (RenderObject object : paintOrder) {
            object.render(g);
        }
    }

    private static int zIndexOf(@Nonnull RenderObject object) {
        // Objects that do not extend RenderBaseObject count as z-index 0.
        return object instanceof RenderBaseObject base ? base.getZIndex() : 0;
    }
}
