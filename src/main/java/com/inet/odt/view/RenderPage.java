package com.inet.odt.view;

import com.inet.odt.api.RenderShape;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.odt.view.render.RenderContainer;
import com.inet.odt.view.render.RenderObject;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Renders a complete page and creates the paper area.
 */
public class RenderPage extends RenderContainer implements RenderContext {
   
  /**
   * Page size and margins are in twips; every drawing path converts them to pixels with UnitUtils.
   */
  private final PageProperties pageLayout;

  /**
   * Objects registered as header and footer decorations. When only the page
   * content is rendered, header decorations are shifted down by the top margin
   * and footer decorations are shifted up by the bottom margin. The sets compare
   * by identity.
   */
  private final Set<RenderObject> headerDecorations =
      Collections.newSetFromMap(new IdentityHashMap<RenderObject, Boolean>());
  private final Set<RenderObject> footerDecorations =
      Collections.newSetFromMap(new IdentityHashMap<RenderObject, Boolean>());

  /**
   * Center tab target positions of header and footer lines, keyed by the
   * baseline of the line.
   */
  private final Map<Integer, Integer> headerCenterTabs = new HashMap<Integer, Integer>();
  private final Map<Integer, Integer> footerCenterTabs = new HashMap<Integer, Integer>();

  /**
   * Creates an instance.
   *
   * @param pageLayout The page layout.
   */
  public RenderPage(@Nonnull PageProperties pageLayout) {
    this.pageLayout = pageLayout;
  }

  /**
   * Returns the page layout.
   *
   * @return The layout.
   */
  @Nonnull
  public PageProperties getPageLayout() {
    return pageLayout;
  }

  /**
   * Renders the paper area.
   *
   * @param g Graphics context. The origin is the start point of the paper.
   */
  @Override
  public void render(@Nonnull Graphics2D g) {
    // The order sets the stacking: background at the bottom, then the children, then the page
    // border on top of them.
    renderBackground(g, 0, 0);
    super.render(g);
    renderPageBorder(g);
  }

  /**
   * Renders the complete page into the supplied bounds. The page is scaled
   * to fit the bounds.
   *
   * @param g The graphics content to render to.
   * @param bounds The rectangular bounds to render to.
   */
  public void renderPage(@Nonnull Graphics2D g, @Nonnull Rectangle2D bounds) {
    // Work on a copy so the translate and scale never leak into the caller's context. The finally
    // block releases the copy even if rendering fails.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.translate(bounds.getX(), bounds.getY());
      double nativeW = UnitUtils.twipsToPixels(pageLayout.getPageWidth());
      double nativeH = UnitUtils.twipsToPixels(pageLayout.getPageHeight());
      // A zero or negative page size would divide by zero, so the page is then drawn unscaled.
      if (nativeW > 0 && nativeH > 0) {
        g2.scale(bounds.getWidth() / nativeW, bounds.getHeight() / nativeH);
      }
      render(g2);
    } finally {
      g2.dispose();
    }
  }

  /**
   * Renders the content area of the page (the page without its margins) into
   * the supplied bounds, scaled to fit them. Header decorations are shifted by
   * the top margin and footer decorations by the bottom margin.
   *
   * @param g The graphics context to render to.
   * @param bounds The rectangular bounds to render to.
   */
  public void renderPageContent(@Nonnull Graphics2D g, @Nonnull Rectangle2D bounds) {
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      double marginLeftPx = UnitUtils.twipsToPixels(pageLayout.getMarginLeft());
      double marginTopPx = UnitUtils.twipsToPixels(pageLayout.getMarginTop());
      double marginBottomPx = UnitUtils.twipsToPixels(pageLayout.getMarginBottom());
      g2.translate(bounds.getX(), bounds.getY());
      // Content size is the page minus its margins. For example, 12240 wide with 1440 left and
      // right margins gives 9360 twips.
      double nativeW = UnitUtils.twipsToPixels(
          pageLayout.getPageWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight());
      double nativeH = UnitUtils.twipsToPixels(
          pageLayout.getPageHeight() - pageLayout.getMarginTop() - pageLayout.getMarginBottom());
      if (nativeW > 0 && nativeH > 0) {
        g2.scale(bounds.getWidth() / nativeW, bounds.getHeight() / nativeH);
      }
      // This runs after the scale, so the margin shift is in unscaled page pixels and moves the
      // margin corner onto the bounds origin.
      g2.translate(-marginLeftPx, -marginTopPx);
      // The background lies on the page as render() paints it, cut to the content area that the
      // shift above maps onto the bounds.
      Graphics2D background = (Graphics2D)g2.create();
      background.clip(new Rectangle2D.Double(marginLeftPx, marginTopPx, nativeW, nativeH));
      renderBackground(background, 0, 0);
      background.dispose();
      // The page border is not drawn here; only render() draws it.
      renderContent(g2, marginTopPx, marginBottomPx);
    } finally {
      g2.dispose();
    }
  }

  private void renderContent(@Nonnull Graphics2D g, double headerYOffset, double footerYOffset) {
    // Sort a copy so the container's own child order is untouched. List.sort is stable, so
    // children with equal z-index keep their insertion order. Lower z-index is drawn first.
    ArrayList<RenderObject> renderObjects = new ArrayList<RenderObject>(getRenderObjectList());
    renderObjects.sort(Comparator.comparingInt(RenderPage::zIndexOf));
    for (RenderObject child : renderObjects) {
      // An object registered in both sets is treated as a header decoration.
      if (headerDecorations.contains(child)) {
        renderWithVerticalOffset(child, g, headerYOffset);
      } else if (footerDecorations.contains(child)) {
        renderWithVerticalOffset(child, g, -footerYOffset);
      } else {
        child.render(g);
      }
    }
  }

  private static void renderWithVerticalOffset(@Nonnull RenderObject child, @Nonnull Graphics2D g, double offset) {
    // Use a separate copy so one child's offset does not carry over to later children.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.translate(0, offset);
      child.render(g2);
    } finally {
      g2.dispose();
    }
  }

  private void renderBackground(@Nonnull Graphics2D g, double x, double y) {
    Color bgColor = pageLayout.getBackgroundColor();
    BufferedImage bgImage = pageLayout.getBackgroundImage();
    // With neither a color nor an image set, nothing is painted.
    if (bgColor == null && bgImage == null) {
      return;
    }

    // Round up and force at least 1 so the fill covers partial pixels and is never empty. The
    // image is drawn over the color.
    int width = Math.max(1, (int)Math.ceil(UnitUtils.twipsToPixels(pageLayout.getPageWidth())));
    int height = Math.max(1, (int)Math.ceil(UnitUtils.twipsToPixels(pageLayout.getPageHeight())));
    if (bgColor != null) {
      g.setColor(bgColor);
      g.fillRect((int)Math.round(x), (int)Math.round(y), width, height);
    }
    if (bgImage != null) {
      g.drawImage(bgImage, (int)Math.round(x), (int)Math.round(y), width, height, null);
    }
  }

  private void renderPageBorder(@Nonnull Graphics2D g) {
    CellBorder border = pageLayout.getPageBorder();
    // Each line is moved inward by half its stroke so the stroke stays inside the margin
    // rectangle.
    int topInset = strokeHalfTwips(border.getTop());
    int rightInset = strokeHalfTwips(border.getRight());
    int bottomInset = strokeHalfTwips(border.getBottom());
    int leftInset = strokeHalfTwips(border.getLeft());
    int left = pageLayout.getMarginLeft();
    int top = pageLayout.getMarginTop();
    int right = pageLayout.getPageWidth() - pageLayout.getMarginRight();
    int bottom = pageLayout.getPageHeight() - pageLayout.getMarginBottom();

    renderBorderLine(g, border.getTop(), left + leftInset, top + topInset, right - rightInset, top + topInset);
    renderBorderLine(g, border.getRight(), right - rightInset, top + topInset, right - rightInset, bottom - bottomInset);
    renderBorderLine(g, border.getBottom(), left + leftInset, bottom - bottomInset, right - rightInset, bottom - bottomInset);
    renderBorderLine(g, border.getLeft(), left + leftInset, top + topInset, left + leftInset, bottom - bottomInset);
  }

  private static void renderBorderLine(@Nonnull Graphics2D g, @Nonnull BorderLines border, int xTwips, int yTwips, int xTwips2, int yTwips2) {
    // A border side with zero or negative width is not drawn.
    if (border.getWidth() <= 0) {
      return;
    }
    RenderShape shape = new RenderShape();
    shape.setKind(RenderShape.Kind.LINE);
    // Normalize the endpoints so the shape's origin is its top-left corner and its sizes are never
    // negative.
    shape.setxTwips(Math.min(xTwips, xTwips2));
    shape.setyTwips(Math.min(yTwips, yTwips2));
    shape.setWidthTwips(Math.abs(xTwips2 - xTwips));
    shape.setHeightTwips(Math.abs(yTwips2 - yTwips));
    shape.setStrokeColor(border.getColor());
    // Never thinner than one pixel.
    shape.setStrokeWidth(Math.max(1f, (float)UnitUtils.twipsToPixels(border.getWidth())));
    shape.setStrokePattern(border.getStrokePattern());
    shape.render(g);
  }

  private static int strokeHalfTwips(@Nonnull BorderLines border) {
    // Example: width 40 gives round(40 * 0.75 / 2) = 15. Any positive width gives at least 1, and
    // a non-positive width gives 0.
    return border.getWidth() > 0 ? (int)Math.max(1, Math.round(border.getWidth() * 0.75f / 2.0f)) : 0;
  }

  private static int zIndexOf(@Nonnull RenderObject obj) {
    // Children that are not RenderBaseObject sort as z-index 0.
    return obj instanceof RenderBaseObject base ? base.getZIndex() : 0;
  }

  /**
   * Marks a {@link RenderObject} as a header decoration. When only the page
   * content is rendered, it is shifted down by the top margin.
   */
  public void registerHeaderDecoration(@Nonnull RenderObject obj) {
    // Identity set: registering the same object again has no effect, while equal but distinct
    // objects are tracked separately.
    headerDecorations.add(obj);
  }

  /**
   * Marks a {@link RenderObject} as a footer decoration. When only the page
   * content is rendered, it is shifted up by the bottom margin.
   */
  public void registerFooterDecoration(@Nonnull RenderObject obj) {
    footerDecorations.add(obj);
  }

  /** @return {@code true} if {@code obj} was registered via {@link #registerHeaderDecoration}. */
  public boolean isHeaderDecoration(@Nonnull RenderObject obj) {
    return headerDecorations.contains(obj);
  }

  /** @return {@code true} if {@code obj} was registered via {@link #registerFooterDecoration}. */
  public boolean isFooterDecoration(@Nonnull RenderObject obj) {
    return footerDecorations.contains(obj);
  }

  /**
   * Records that the header line at {@code baseline} uses a center tab whose
   * target position is {@code targetX}.
   *
   * @param baseline baseline of the header line
   * @param targetX  center tab target position
   */
  public void registerHeaderCenterTab(int baseline, int targetX) {
    // A second registration at the same baseline replaces the earlier target.
    headerCenterTabs.put(baseline, targetX);
  }

  /**
   * Returns the registered center-tab position for a header line at
   * {@code baseline}, or {@code null} if no entry was recorded. If there is no
   * exact match, an entry whose baseline differs by at most 2 is used.
   */
  public Integer getHeaderCenterTab(int baseline) {
    // An exact match always wins. If several baselines lie within 2, HashMap order decides which
    // one is returned.
    Integer exact = headerCenterTabs.get(baseline);
    if (exact != null) return exact;
    for (Map.Entry<Integer, Integer> e : headerCenterTabs.entrySet()) {
      if (Math.abs(e.getKey() - baseline) <= 2) {
        return e.getValue();
      }
    }
    return null;
  }

  /**
   * @return an unmodifiable view of header center-tab baselines registered
   * for this page.
   */
  public Set<Integer> getHeaderCenterTabBaselines() {
    // This is a live view, so later registrations show up in it.
    return Collections.unmodifiableSet(headerCenterTabs.keySet());
  }

  /**
   * Records (parallel to {@link #registerHeaderCenterTab}) that the footer
   * line at {@code baseline} uses a center tab whose target position
   * is {@code targetX}.
   */
  public void registerFooterCenterTab(int baseline, int targetX) {
    footerCenterTabs.put(baseline, targetX);
  }

  /** @see #getHeaderCenterTab(int) */
  public Integer getFooterCenterTab(int baseline) {
    // Same rule as the header lookup: exact match first, then any baseline within 2.
    Integer exact = footerCenterTabs.get(baseline);
    if (exact != null) return exact;
    for (Map.Entry<Integer, Integer> e : footerCenterTabs.entrySet()) {
      if (Math.abs(e.getKey() - baseline) <= 2) {
        return e.getValue();
      }
    }
    return null;
  }

  /** @see #getHeaderCenterTabBaselines */
  public Set<Integer> getFooterCenterTabBaselines() {
    return Collections.unmodifiableSet(footerCenterTabs.keySet());
  }


}
