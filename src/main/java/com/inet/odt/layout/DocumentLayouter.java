/*
 * Lays out a document's sections into a list of rendered pages, with every position measured in
 * twips. splitPages walks each section's elements with a running cursor (vertical position, column
 * index, section top, lowest column end, page properties and body bottom) and places paragraphs,
 * tables, drawings, footnotes and annotations. It opens a new column or page when content
 * overflows or when break elements or break styles ask for one. New pages come from createPage,
 * which draws header and footer decorations, and nextPageProperties, which follows a master page's
 * next style. After layout, resolvePagePlaceholders fills in page, page-count and chapter fields
 * and re-positions the footer and header text around them.
 */
package com.inet.odt.layout;

import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.document.DocumentProperties;
import com.inet.odt.document.Section;
import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.HeaderFooterContent;
import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.HeaderFooterStyle;
import com.inet.odt.document.elements.style.MasterPageStyle;
import com.inet.odt.document.elements.style.PageColumnStyle;
import com.inet.odt.document.elements.style.PageLayoutStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.TabStop;
import com.inet.odt.document.elements.subelements.AnnotationElement;
import com.inet.odt.document.elements.subelements.Break;
import com.inet.odt.document.elements.subelements.ColumnBreak;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.elements.subelements.Footnote;
import com.inet.odt.document.elements.subelements.MasterPageChangeMarker;
import com.inet.odt.document.elements.subelements.ParagraphElement;
import com.inet.odt.document.elements.subelements.SectionLayoutChangeMarker;
import com.inet.odt.document.elements.subelements.TablePanel;
import com.inet.odt.document.paragraph.ParagraphData;
import com.inet.odt.document.paragraph.ParagraphFactory;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.document.table.TableData;
import com.inet.odt.document.table.TableFactory;
import com.inet.odt.view.PageProperties;
import com.inet.odt.view.RenderPage;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.odt.view.render.RenderContainer;
import com.inet.odt.view.render.RenderObject;
import com.inet.report.util.UnitUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouts document sections into pages.
 */
public final class DocumentLayouter {
   /**
    * Smallest free band in twips that may stay beside a wrapping float, on its left or its right.
    * When both bands are narrower, text goes below the float instead of beside it;
    * shouldFlowBelowDrawing and moveBelowBlockingFloats both test against it.
    */
   private static final int MINIMUM_FLOAT_TEXT_BAND_TWIPS = 300;
   /**
    * Extra vertical gap in twips left below a drawing that text must flow under, and below a
    * paragraph that holds drawings but no text.
    */
   private static final int DRAWING_PARAGRAPH_GAP_TWIPS = 120;

   /**
    * Mutable vertical, column, and page-geometry state used while laying out sequential elements.
    */
   private static final class LayoutCursor {
      /**
       * Current vertical position in twips on the last page.
       */
      private int y;
      /**
       * Zero-based index of the column being filled.
       */
      private int column;
      /**
       * Top y that a column change returns to; after a page change it is that page's text start.
       */
      private int sectionStartY;
      /**
       * Lowest y reached by any column left on this page, so text after a multi-column section can
       * start below all of them.
       */
      private int sectionBottomY;
      /**
       * Page properties in effect at the cursor; the helpers may replace this object when they
       * start a new page.
       */
      private PageProperties properties;

      /**
       * Creates a cursor state for sequential document layout.
       */
      LayoutCursor(int y, int column, int sectionStartY, int sectionBottomY, @Nonnull PageProperties properties) {
         this.y = y;
         this.column = column;
         this.sectionStartY = sectionStartY;
         this.sectionBottomY = sectionBottomY;
         this.properties = properties;
      }
   }

   private DocumentLayouter() {
      // utility
   }

   /**
    * Creates a page with its header and footer decorations.
    *
    * @param base page properties.
    * @param pageNumber one based page number.
    */
   @Nonnull
   private static RenderPage createPage(@Nonnull PageProperties base, int pageNumber) {
      RenderPage page = new RenderPage(base);
      // The page number picks first-page or left-page decorations inside addHeaderFooter; callers
      // pass pages.size() + 1 for a page that is about to be appended.
      addHeaderFooter(page, base, pageNumber);
      return page;
   }

   /**
    * Determines next page properties.
    *
    * @param current current properties.
    * @param properties document-wide properties.
    */
   @Nonnull
   private static PageProperties nextPageProperties(@Nonnull PageProperties current, @Nonnull DocumentProperties properties) {
      // Returns current unchanged when the master page has no name, is unknown, has no next style,
      // names itself as next, or names an unknown master. So a run of pages keeps one master until
      // a next style points somewhere else.
      String masterName = current.getMasterPageName();
      if (masterName == null || masterName.isEmpty()) {
         return current;
      }
      MasterPageStyle master = properties.getStyleTable().getMasterPage(masterName);
      if (master == null) {
         return current;
      }
      String nextName = master.getNextStyleName();
      if (nextName == null || nextName.isEmpty() || masterName.equals(nextName)) {
         return current;
      }
      MasterPageStyle nextMaster = properties.getStyleTable().getMasterPage(nextName);
      if (nextMaster == null) {
         return current;
      }
      // The setters below act on the result of current.copy(), not on current itself.
      PageProperties next = current.copy();
      next.setMasterPageName(nextMaster.getName());
      //master pages replace page decorations instead of inheriting the previous page's entries.
      next.setHeaderText(null);
      next.setHeaderLeftText(null);
      next.setFooterText(null);
      next.setFooterLeftText(null);
      next.setHeaderFirstText(null);
      next.setFooterFirstText(null);
      next.setHeaderContent(null);
      next.setHeaderLeftContent(null);
      next.setFooterContent(null);
      next.setFooterLeftContent(null);
      next.setHeaderFirstContent(null);
      next.setFooterFirstContent(null);
      next.setHeaderStyle(null);
      next.setFooterStyle(null);
      // The page layout is applied after the decorations are cleared and before the master's own
      // texts and contents are set, so the master's entries are written last.
      String pageLayoutName = nextMaster.getPageLayoutName();
      if (pageLayoutName != null && !pageLayoutName.isEmpty()) {
         PageLayoutStyle pageLayout = properties.getStyleTable().getPageLayout(pageLayoutName);
         if (pageLayout != null) {
            pageLayout.applyTo(next);
         }
      }
      // Only non-null master entries are set. A missing entry stays null from the clearing above
      // rather than falling back to the previous page's value.
      if (nextMaster.getHeaderText() != null) {
         next.setHeaderText(nextMaster.getHeaderText());
      }
      if (nextMaster.getHeaderLeftText() != null) {
         next.setHeaderLeftText(nextMaster.getHeaderLeftText());
      }
      if (nextMaster.getFooterText() != null) {
         next.setFooterText(nextMaster.getFooterText());
      }
      if (nextMaster.getFooterLeftText() != null) {
         next.setFooterLeftText(nextMaster.getFooterLeftText());
      }
      if (nextMaster.getHeaderFirstText() != null) {
         next.setHeaderFirstText(nextMaster.getHeaderFirstText());
      }
      if (nextMaster.getFooterFirstText() != null) {
         next.setFooterFirstText(nextMaster.getFooterFirstText());
      }
      // Header and footer contents are set through copy() of the master's entries, not as the
      // master's own references.
      if (nextMaster.getHeaderContent() != null) {
         next.setHeaderContent(nextMaster.getHeaderContent().copy());
      }
      if (nextMaster.getHeaderLeftContent() != null) {
         next.setHeaderLeftContent(nextMaster.getHeaderLeftContent().copy());
      }
      if (nextMaster.getFooterContent() != null) {
         next.setFooterContent(nextMaster.getFooterContent().copy());
      }
      if (nextMaster.getFooterLeftContent() != null) {
         next.setFooterLeftContent(nextMaster.getFooterLeftContent().copy());
      }
      if (nextMaster.getHeaderFirstContent() != null) {
         next.setHeaderFirstContent(nextMaster.getHeaderFirstContent().copy());
      }
      if (nextMaster.getFooterFirstContent() != null) {
         next.setFooterFirstContent(nextMaster.getFooterFirstContent().copy());
      }
      return next;
   }

   /**
    * Splits sections into pages.
    *
    * @param sections sections.
    * @param properties document-wide properties.
    */
   @Nonnull
   public static List<RenderPage> splitPages(@Nonnull List<Section> sections, @Nonnull DocumentProperties properties) {
      // One instance of each layouter is shared across all sections and elements of this call.
      List<RenderPage> pages = new ArrayList<>();
      ParagraphLayouter paragraphLayouter = new ParagraphLayouter();
      TableLayouter tableLayouter = new TableLayouter();
      DrawingLayouter drawingLayouter = new DrawingLayouter();

      // Each section begins on a page of its own, even if the previous section's last page still
      // has room.
      for (Section section : sections) {
         PageProperties props = section.getDefaultProperties();
         RenderPage page = createPage(props, pages.size() + 1);
         pages.add(page);
         // y is the running vertical cursor; a value equal to textStartY(props) means nothing has
         // been placed on the current page or column yet, and many of the checks below depend on
         // that.
         int y = textStartY(props);
         int sectionStartY = y;
         //lowest end of a column left on this page, which the text after a multi-column section starts below.
         int sectionBottomY = y;
         // maxY is the lowest position body content may reach. It is recomputed whenever props
         // changes, because footer geometry moves it.
         int maxY = bodyBottom(props);
         int column = 0;
         // Floats registered while placing content on the current column; they are cleared on
         // every page or column change.
         List<FloatingObstacle> activeObstacles = new ArrayList<>();
         // Balanced multi-column sections are rewritten here with synthetic ColumnBreak elements
         // before the main loop runs.
         List<DocumentElement> elements = prepareBalancedColumns(section.getElements(), props);

         for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
            DocumentElement element = elements.get(elementIndex);
            DocumentElement prevElement = elementIndex > 0 ? elements.get(elementIndex - 1) : null;
            DocumentElement nextElement = elementIndex + 1 < elements.size() ? elements.get(elementIndex + 1) : null;
            // A run of adjacent paragraphs with identical borders is drawn as one box: the top
            // edge only on the first paragraph and the bottom edge only on the last.
            boolean paragraphDrawTop = !sameParagraphBorder(prevElement, element);
            boolean paragraphDrawBottom = !sameParagraphBorder(element, nextElement);

            // Page-anchored drawing: pages are created until the anchor page exists, and a fresh
            // page becomes current. The drawing then falls through and is laid out below like
            // other elements. Example: one page, anchor 3, y past the top: page 2 is created, the
            // loop adds nothing more, then page 3 is created and the cursor resets to its top. An
            // anchor at or below pages.size(), or 0, changes nothing.
            if (element instanceof Drawing drawing && "page".equalsIgnoreCase(drawing.getAnchorType())) {
               int targetPage = Math.max(0, drawing.getAnchorPageNumber());
               if (targetPage > pages.size()) {
                  if (y > textStartY(props) && pages.size() < targetPage - 1) {
                     props = nextPageProperties(props, properties);
                     page = createPage(props, pages.size() + 1);
                     pages.add(page);
                     maxY = bodyBottom(props);
                  }
                  while (pages.size() < targetPage - 1) {
                     props = nextPageProperties(props, properties);
                     page = createPage(props, pages.size() + 1);
                     pages.add(page);
                     maxY = bodyBottom(props);
                  }
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  y = textStartY(props);
                  sectionStartY = y;
                  column = 0;
                  activeObstacles.clear();
               }
            }

            // A page break only starts a new page when the current one already holds content, so a
            // break at a page top does not leave a blank page. The break element itself produces
            // no output.
            if (element instanceof Break breakElement && breakElement.isPageBreak()) {
               if (y > textStartY(props)) {
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  y = textStartY(props);
                  sectionStartY = y;
                  column = 0;
                  activeObstacles.clear();
               }
               continue;
            }
            // Column break: move to the next column when one remains, otherwise to column 0 of a
            // new page.
            if (element instanceof ColumnBreak) {
               if (column + 1 < columnCount(props)) {
                  // Leaving column 0 resets sectionBottomY to y; later columns keep the maximum.
                  // Example: column 0 ends at 5000 and column 1 at 6200, giving sectionBottomY
                  // 6200.
                  sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                  column++;
               } else {
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  sectionStartY = textStartY(props);
                  column = 0;
                  activeObstacles.clear();
               }
               // Both branches restart at sectionStartY, which on a new page equals the page's
               // text start.
               y = sectionStartY;
               activeObstacles.clear();
               continue;
            }

            if (element instanceof MasterPageChangeMarker marker) {
               // A master page change carrying a page break, on a page that already has content,
               // opens a new page with the marker's properties.
               if (marker.isPageBreak() && y > textStartY(props)) {
                  //a master page change with a page break starts a new page with the new properties.
                  props = marker.getProperties();
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  y = textStartY(props);
                  sectionStartY = y;
                  column = 0;
                  activeObstacles.clear();
               } else {
                  // Reached when the marker has no page break, or has one but the current page is
                  // still empty; in both cases the marker's properties take over.
                  props = marker.getProperties();
                  if (marker.isPageBreak()) {
                     //the page that has just been started takes the new master page and keeps its body objects.
                     RenderPage started = page;
                     // pages.size() rather than pages.size() + 1, because this page replaces the
                     // current last page and keeps its number.
                     page = createPage(props, pages.size());
                     // Body objects move to the replacement page, while the old master's header
                     // and footer decorations are dropped so the new master's decorations take
                     // their place.
                     for (RenderObject object : started.getRenderObjectList()) {
                        if (!started.isHeaderDecoration(object) && !started.isFooterDecoration(object)) {
                           page.getRenderObjectList().add(object);
                        }
                     }
                     pages.set(pages.size() - 1, page);
                     y = textStartY(props);
                  }
                  // Without a page break, y is kept and content continues on the same page under
                  // the new properties; only the bottom limit and column state follow them.
                  maxY = bodyBottom(props);
                  column = 0;
                  sectionStartY = textStartY(props);
                  activeObstacles.clear();
               }
               continue;
            }

            if (element instanceof SectionLayoutChangeMarker marker) {
               // Closing a section that used more than one column moves y below the lowest column
               // end, so following text is not placed over a longer column.
               if (!marker.isOpening() && column > 0) {
                  y = Math.max(y, sectionBottomY);
               }
               // applyTo changes the current props object in place rather than a copy.
               marker.getStyle().applyTo(props);
               maxY = bodyBottom(props);
               column = 0;
               // An opening marker starts its columns at the current y, below the preceding text;
               // a closing marker resets the column top to the page's text start.
               sectionStartY = marker.isOpening() ? y : textStartY(props);
               activeObstacles.clear();
               continue;
            }

            // A paragraph styled to break before starts a new page, unless the page is still
            // empty.
            if (requiresBreakBefore(element) && y > textStartY(props)) {
               props = nextPageProperties(props, properties);
               page = createPage(props, pages.size() + 1);
               pages.add(page);
               maxY = bodyBottom(props);
               y = textStartY(props);
               sectionStartY = y;
               column = 0;
               activeObstacles.clear();
            }
            // Column break before a paragraph: the same column-or-page step as a ColumnBreak
            // element, skipped when nothing has been placed yet.
            if (requiresColumnBreakBefore(element) && y > textStartY(props)) {
               if (column + 1 < columnCount(props)) {
                  sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                  column++;
               } else {
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  sectionStartY = textStartY(props);
                  column = 0;
                  activeObstacles.clear();
               }
               y = sectionStartY;
            }
            // Keep-with-next: when this paragraph and the first line of the next one do not fit
            // together, both move to a new page.
            if (requiresKeepWithNextBreak(element, nextElement, props, y, maxY, column, paragraphLayouter)) {
               props = nextPageProperties(props, properties);
               page = createPage(props, pages.size() + 1);
               pages.add(page);
               maxY = bodyBottom(props);
               y = textStartY(props);
               sectionStartY = y;
               column = 0;
               activeObstacles.clear();
            }
            // Tables with rows are laid out in parts. Each part fills the rest of the current
            // column starting at tableRow, and the loop runs until every row is placed.
            if (element instanceof TablePanel tablePanel && !tablePanel.getRowModels().isEmpty()) {
               TableData tableData = TableFactory.create(tablePanel);
               int tableRow = 0;
               while (tableRow < tableData.getRows().size()) {
                  LayoutArea tableArea = new LayoutArea(columnX(props, column), y, columnWidth(props, column), Math.max(0, maxY - y), props.getMarginLeft(), props.getMarginTop());
                  TableLayouter.TableLayoutPart part = tableLayouter.layoutPart(tableData, tableArea, tableRow);
                  LayouterResult result = part.getResult();
                  // When the part overflows or reports itself overfull away from the top, the same
                  // rows are retried in the next column or page without advancing tableRow. At the
                  // top of a column the part is placed regardless, so an oversized part cannot
                  // loop forever.
                  if (y > textStartY(props) && (y + result.getUsedHeightTwips() > maxY || part.isOverfull())) {
                     if (column + 1 < columnCount(props)) {
                        sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                        column++;
                     } else {
                        props = nextPageProperties(props, properties);
                        page = createPage(props, pages.size() + 1);
                        pages.add(page);
                        maxY = bodyBottom(props);
                        sectionStartY = textStartY(props);
                        column = 0;
                        activeObstacles.clear();
                     }
                     y = sectionStartY;
                     continue;
                  }
                  page.getRenderObjectList().addAll(result.getContainer().getRenderObjectList());
                  y += result.getUsedHeightTwips();
                  // getNextRow is the first row not yet placed.
                  tableRow = part.getNextRow();
                  // Rows still remaining continue at the top of the next column or page.
                  if (tableRow < tableData.getRows().size()) {
                     if (column + 1 < columnCount(props)) {
                        sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                        column++;
                     } else {
                        props = nextPageProperties(props, properties);
                        page = createPage(props, pages.size() + 1);
                        pages.add(page);
                        maxY = bodyBottom(props);
                        sectionStartY = textStartY(props);
                        column = 0;
                        activeObstacles.clear();
                     }
                     y = sectionStartY;
                  }
               }
               // A table panel without rows skips this block and reaches layoutElement like other
               // elements.
               continue;
            }
            // The advanced path is chosen when the page has several columns, floats are active, or
            // a run anchors a floating drawing.
            boolean advanced = element instanceof ParagraphElement paragraph && requiresAdvancedParagraphLayout(paragraph, activeObstacles, props);
            LayouterResult result = advanced ? null : layoutElement(element, props, y, maxY, column, paragraphLayouter, tableLayouter, drawingLayouter, paragraphDrawTop, paragraphDrawBottom);
            // A paragraph whose lines don't fit in the rest of the column continues in the next one.
            if (element instanceof ParagraphElement paragraphElement && (advanced || result.getParagraphContinuation() != null)) {
               // The advanced path lays out the whole paragraph again from the current y, and the
               // simple result is discarded. It may add pages, so the cursor and the current page
               // are read back from its result.
               LayoutCursor cursor = layoutParagraphElement(paragraphElement, pages, props, y, maxY, column, sectionStartY, sectionBottomY, paragraphLayouter, drawingLayouter, activeObstacles, paragraphDrawTop, paragraphDrawBottom, properties);
               y = cursor.y;
               column = cursor.column;
               sectionStartY = cursor.sectionStartY;
               sectionBottomY = cursor.sectionBottomY;
               props = cursor.properties;
               maxY = bodyBottom(props);
               page = pages.get(pages.size() - 1);
               continue;
            }
            // layoutElement returns null for element types it does not lay out; they take no
            // space.
            if (result == null) {
               continue;
            }
            int used = result.getUsedHeightTwips();
            // An element that overflows away from the top moves to the next column or page and is
            // laid out again there. At the top it is placed even if taller than the body, so it
            // overflows instead of creating empty pages.
            if (y > textStartY(props) && y + used > maxY) {
               if (column + 1 < columnCount(props)) {
                  sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                  column++;
               } else {
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  sectionStartY = textStartY(props);
                  column = 0;
                  activeObstacles.clear();
               }
               y = sectionStartY;
               result = layoutElement(element, props, y, maxY, column, paragraphLayouter, tableLayouter, drawingLayouter, paragraphDrawTop, paragraphDrawBottom);
               if (result == null) {
                  continue;
               }
               used = result.getUsedHeightTwips();
            }
            page.getRenderObjectList().addAll(result.getContainer().getRenderObjectList());
            // A float produced by the element restricts the text that follows it in this column.
            registerObstacle(activeObstacles, result);
            y += used;
            // A page break after the element takes priority over a column break after it.
            if (requiresBreakAfter(element) && y > textStartY(props)) {
               props = nextPageProperties(props, properties);
               page = createPage(props, pages.size() + 1);
               pages.add(page);
               maxY = bodyBottom(props);
               y = textStartY(props);
               sectionStartY = y;
               column = 0;
               activeObstacles.clear();
            } else if (requiresColumnBreakAfter(element) && y > textStartY(props)) {
               if (column + 1 < columnCount(props)) {
                  sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
                  column++;
               } else {
                  props = nextPageProperties(props, properties);
                  page = createPage(props, pages.size() + 1);
                  pages.add(page);
                  maxY = bodyBottom(props);
                  sectionStartY = textStartY(props);
                  column = 0;
                  activeObstacles.clear();
               }
               y = sectionStartY;
            }
         }
      }
      // An empty section list still yields one page built from default properties.
      if (pages.isEmpty()) {
         pages.add(createPage(new PageProperties(), pages.size() + 1));
      }
      // Placeholders are resolved only after every page exists, because {{NUMPAGES}} needs the
      // final page count.
      resolvePagePlaceholders(pages);
      return pages;
   }

   /**
    * Converts nested balanced section columns into sequential layout flow.
    *
    * @param elements document elements in sequence.
    * @param baseProperties page properties active before the elements.
    */
   @Nonnull
   private static List<DocumentElement> prepareBalancedColumns(@Nonnull List<DocumentElement> elements, @Nonnull PageProperties baseProperties) {
      List<DocumentElement> prepared = new ArrayList<>();
      ParagraphLayouter paragraphLayouter = new ParagraphLayouter();
      TableLayouter tableLayouter = new TableLayouter();
      DrawingLayouter drawingLayouter = new DrawingLayouter();

      for (int index = 0; index < elements.size(); index++) {
         DocumentElement element = elements.get(index);
         // Only opening markers of balanced sections with more than one column are rewritten;
         // other elements pass through unchanged.
         if (!(element instanceof SectionLayoutChangeMarker start)
            || !start.isOpening()
            || !start.getStyle().isBalanceColumns()
            || start.getStyle().getColumnCount() <= 1) {
            prepared.add(element);
            continue;
         }

         int end = findSectionEnd(elements, index + 1);
         // An opening marker without a matching close is kept, and its content goes through the
         // loop unchanged.
         if (end < 0) {
            prepared.add(element);
            continue;
         }

         prepared.add(element);
         // The section's properties are the base properties with the marker's style applied; they
         // serve only to measure column widths. Markers earlier in the list are not applied to
         // them.
         PageProperties sectionProperties = baseProperties.copy();
         start.getStyle().applyTo(sectionProperties);
         prepared.addAll(insertBalanceBreaks(elements.subList(index + 1, end), sectionProperties, paragraphLayouter, tableLayouter, drawingLayouter));
         prepared.add(elements.get(end));
         // Jumps past the closing marker. Nested sections inside were handed to
         // insertBalanceBreaks as plain elements and are not balanced again here.
         index = end;
      }
      return prepared;
   }

   /**
    * Finds the matching marker for a nested section.
    *
    * @param elements document elements in sequence.
    * @param start first element after the opening marker.
    */
   private static int findSectionEnd(@Nonnull List<DocumentElement> elements, int start) {
      // Depth counts open markers. Example: open A, open B, close B, close A: depth goes 1, 2, 1,
      // 0, and the index of "close A" is returned. -1 means no matching close.
      int depth = 1;
      for (int index = start; index < elements.size(); index++) {
         DocumentElement element = elements.get(index);
         if (!(element instanceof SectionLayoutChangeMarker marker)) {
            continue;
         }
         if (marker.isOpening()) {
            depth++;
            continue;
         }
         depth--;
         if (depth == 0) {
            return index;
         }
      }
      return -1;
   }

   /**
    * Inserts column breaks to distribute one balanced section across its columns.
    *
    * @param elements section content.
    * @param properties properties active within the section.
    * @param paragraphLayouter paragraph height estimator.
    * @param tableLayouter table height estimator.
    * @param drawingLayouter drawing height estimator.
    */
   @Nonnull
   private static List<DocumentElement> insertBalanceBreaks(@Nonnull List<DocumentElement> elements, @Nonnull PageProperties properties, @Nonnull ParagraphLayouter paragraphLayouter, @Nonnull TableLayouter tableLayouter, @Nonnull DrawingLayouter drawingLayouter) {
      // Sections that already contain explicit column breaks keep their author's distribution.
      int columnCount = Math.max(1, properties.getColumnCount());
      if (columnCount <= 1 || containsExplicitColumnBreak(elements)) {
         return new ArrayList<>(elements);
      }

      // Heights are measured at the width of column 0; other column widths are not used for the
      // estimate.
      int width = columnWidth(properties, 0);
      List<Integer> heights = new ArrayList<>();
      int total = 0;
      for (DocumentElement element : elements) {
         int height = estimateElementHeight(element, properties, width, paragraphLayouter, tableLayouter, drawingLayouter);
         heights.add(height);
         total += height;
      }
      // Nothing measurable, for example only markers, means no breaks.
      if (total <= 0) {
         return new ArrayList<>(elements);
      }

      // target is the total height divided by the column count, rounded up; column n should end
      // near target * (n + 1). Example: heights 400, 600, 500, 300 in two columns give a total of
      // 1800 and a target of 900. The second element would reach 1000 > 900, so a break goes
      // before it, and the rest fit under 1800: columns hold [400] and [600, 500, 300].
      int target = Math.max(1, (total + columnCount - 1) / columnCount);
      int nextTarget = target;
      int column = 0;
      int cumulative = 0;
      List<DocumentElement> result = new ArrayList<>();
      for (int index = 0; index < elements.size(); index++) {
         int height = heights.get(index);
         // No break goes before the first element (cumulative > 0), and at most columnCount - 1
         // breaks are inserted.
         if (column + 1 < columnCount && cumulative > 0 && cumulative + height > nextTarget) {
            result.add(new ColumnBreak());
            column++;
            nextTarget = target * (column + 1);
         }
         result.add(elements.get(index));
         cumulative += height;
      }
      return result;
   }

   /**
    * Checks whether the section contains explicit column breaks.
    *
    * @param elements section content.
    */
   private static boolean containsExplicitColumnBreak(@Nonnull List<DocumentElement> elements) {
      // Only top-level elements are inspected: ColumnBreak elements and paragraphs styled to break
      // before or after a column.
      for (DocumentElement element : elements) {
         if (element instanceof ColumnBreak) {
            return true;
         }
         if (element instanceof ParagraphElement paragraph
            && paragraph.getStyle() != null
            && (paragraph.getStyle().isBreakBeforeColumn() || paragraph.getStyle().isBreakAfterColumn())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Estimates the height of an element.
    *
    * @param element the element.
    * @param properties the page properties.
    * @param width available width.
    * @param paragraphLayouter paragraph height estimator.
    * @param tableLayouter table height estimator.
    * @param drawingLayouter drawing height estimator.
    */
   private static int estimateElementHeight(@Nonnull DocumentElement element, @Nonnull PageProperties properties, int width, @Nonnull ParagraphLayouter paragraphLayouter, @Nonnull TableLayouter tableLayouter, @Nonnull DrawingLayouter drawingLayouter) {
      // The area starts at 0,0 with unlimited height, so the layouter reports the element's full
      // height in one piece.
      LayoutArea area = new LayoutArea(0, 0, width, Integer.MAX_VALUE, properties.getMarginLeft(), properties.getMarginTop());
      LayouterResult result;
      if (element instanceof ParagraphElement paragraph) {
         result = paragraphLayouter.layout(ParagraphFactory.create(paragraph), area, List.of(), null);
      } else if (element instanceof TablePanel table) {
         result = tableLayouter.layout(TableFactory.create(table), area);
      } else if (element instanceof Drawing drawing) {
         result = drawingLayouter.layout(drawing, area);
      } else {
         // Other element types count as zero height, and negative heights are clamped to zero.
         return 0;
      }
      return Math.max(0, result.getUsedHeightTwips());
   }

   /**
    * Registers the floating obstacle of a layout result, if any.
    *
    * @param activeObstacles collection.
    * @param result result.
    */
   private static void registerObstacle(@Nonnull List<FloatingObstacle> activeObstacles, @Nonnull LayouterResult result) {
      // Results without a float leave the list unchanged.
      FloatingObstacle obstacle = result.getRegisteredObstacle();
      if (obstacle != null) {
         activeObstacles.add(obstacle);
      }
   }

   /**
    * Routes a paragraph through the advanced path that handles floating drawings and text wrap.
    *
    * @param paragraphElement paragraph element.
    * @param pages output pages.
    * @param props page properties.
    * @param y current vertical position.
    * @param maxY lowest allowed content position.
    * @param sectionStartY top of balanced sections.
    * @param sectionBottomY lowest end of a column left on this page.
    * @param column current column index.
    * @param paragraphLayouter paragraph layouter.
    * @param drawingLayouter drawing layouter.
    * @param activeObstacles current obstacle list.
    * @return updated cursor data for the paragraph.
    */
   private static LayoutCursor layoutParagraphElement(@Nonnull ParagraphElement paragraphElement, @Nonnull List<RenderPage> pages, @Nonnull PageProperties props, int y, int maxY, int column, int sectionStartY, int sectionBottomY, @Nonnull ParagraphLayouter paragraphLayouter, @Nonnull DrawingLayouter drawingLayouter, @Nonnull List<FloatingObstacle> activeObstacles, boolean borderDrawTop, boolean borderDrawBottom, @Nonnull DocumentProperties documentProperties) {
      // A paragraph without a style is laid out with a default style.
      ParagraphAndRunStyle pStyle = paragraphElement.getStyle();
      if (pStyle == null) {
         pStyle = new ParagraphAndRunStyle();
      }

      // Runs that anchor a floating drawing become drawings only; their text is not laid out with
      // the other runs.
      List<TextRun> textRuns = new ArrayList<>();
      List<Drawing> anchoredDrawings = new ArrayList<>();
      // Number of floats that existed before this paragraph; drawing-only paragraphs later ignore
      // the floats they add themselves.
      int existingObstacleCount = activeObstacles.size();
      for (TextRun run : paragraphElement.getRuns()) {
         if (run == null) {
            continue;
         }
         Drawing anchored = run.getAnchoredFloatingDrawing();
         if (anchored != null) {
            anchoredDrawings.add(anchored);
         } else {
            textRuns.add(run);
         }
      }

      // draw anchored drawings first and register their obstacles before text exclusion starts
      int textStartY = y;
      // The local textStartY holds where this paragraph's text starts, while textStartY(props) is
      // still the page-level method.
      boolean moveFloatToNextPage = false;
      // First pass: checks whether a drawing that text must flow below would pass the body bottom
      // from here. This is skipped at the top of a page, so an oversized drawing does not cause
      // endless new pages.
      for (Drawing drawing : anchoredDrawings) {
         int paragraphY = y + ParagraphLayouter.effectiveSpacingBefore(pStyle, y, props.getMarginTop());
         int drawY = paragraphY + drawing.getyTwips();
         int drawingHeight = Math.max(drawing.getHeightTwips(), drawing.getMinHeightTwips());
         if (y > textStartY(props) && shouldFlowBelowDrawing(drawing, columnX(props, column), columnWidth(props, column)) && drawY + drawingHeight + drawing.getWrapMarginBottomTwips() > maxY) {
            moveFloatToNextPage = true;
            break;
         }
      }
      if (moveFloatToNextPage) {
         // the whole paragraph moves to the next page when text must flow below a drawing that does not fit.
         props = nextPageProperties(props, documentProperties);
         pages.add(createPage(props, pages.size() + 1));
         maxY = bodyBottom(props);
         y = textStartY(props);
         sectionStartY = y;
         column = 0;
         activeObstacles.clear();
      }
      // Second pass places the drawings at their final position, which may now be on the new page,
      // and registers their floats.
      for (Drawing drawing : anchoredDrawings) {
         int spacingBefore = ParagraphLayouter.effectiveSpacingBefore(pStyle, y, props.getMarginTop());
         int paragraphY = y + spacingBefore;
         // A background run-through drawing measures its offset from y without the paragraph's
         // spacing before.
         int frameY = drawing.isBackgroundRunThrough() ? y : paragraphY;
         int drawY = frameY + drawing.getyTwips();
         int colX = columnX(props, column);
         int colW = columnWidth(props, column);

         LayoutArea drawArea = new LayoutArea(colX, frameY, colW, Math.max(0, maxY - frameY), props.getMarginLeft(), props.getMarginTop());
         LayouterResult dr = drawingLayouter.layout(drawing, drawArea);
         pages.get(pages.size() - 1).getRenderObjectList().addAll(dr.getContainer().getRenderObjectList());
         registerObstacle(activeObstacles, dr);

         int drawingHeight = Math.max(drawing.getHeightTwips(), drawing.getMinHeightTwips());
         // Text must start below a drawing that leaves no usable side band. Example: y 2000,
         // spacing before 120, offset 0, height 1500, bottom wrap margin 100: drawY 2120, text
         // start 2120 + 1500 + 100 + 120 = 3840.
         if (shouldFlowBelowDrawing(drawing, colX, colW)) {
            textStartY = Math.max(textStartY, drawY + drawingHeight + drawing.getWrapMarginBottomTwips() + DRAWING_PARAGRAPH_GAP_TWIPS);
         }
      }

      // A paragraph with only non-wrapping drawings and no text returns with y unchanged; the
      // drawings take no vertical space in the flow.
      if (textRuns.isEmpty() && !anchoredDrawings.isEmpty() && anchoredDrawings.stream().allMatch(drawing -> drawing.getWrapMode() == Drawing.WrapMode.NONE)) {
         return new LayoutCursor(y, column, sectionStartY, sectionBottomY, props);
      }

      List<FloatingObstacle> paragraphObstacles = activeObstacles;
      // For drawing-only paragraphs, the empty text line is laid out against the earlier floats
      // only, so the paragraph's own drawings do not push it down; the copy also keeps those
      // floats out of the removal inside flushParagraphBuffer.
      if (textRuns.isEmpty() && !anchoredDrawings.isEmpty() && activeObstacles.size() > existingObstacleCount) {
         paragraphObstacles = new ArrayList<>(activeObstacles.subList(0, existingObstacleCount));
      }

      // splitPages has already honoured a break before, so text moved below an anchored drawing stays on the drawing's page.
      LayoutCursor endCursor = flushParagraphBuffer(textRuns, pStyle, paragraphElement, pages, props, textStartY, maxY, column, sectionStartY, sectionBottomY, paragraphLayouter, paragraphObstacles, false, borderDrawTop, borderDrawBottom, documentProperties);

      // paragraphs holding only drawings still leave a gap below them.
      if (textRuns.isEmpty() && !anchoredDrawings.isEmpty()) {
         endCursor.y += DRAWING_PARAGRAPH_GAP_TWIPS;
      }
      y = endCursor.y;
      column = endCursor.column;
      sectionStartY = endCursor.sectionStartY;
      sectionBottomY = endCursor.sectionBottomY;
      props = endCursor.properties;
      maxY = bodyBottom(props);

      // Breaks after the paragraph are handled here because splitPages moves to the next element
      // right after this path.
      if (requiresBreakAfter(paragraphElement) && y > textStartY(props)) {
         props = nextPageProperties(props, documentProperties);
         pages.add(createPage(props, pages.size() + 1));
         maxY = bodyBottom(props);
         y = textStartY(props);
         sectionStartY = y;
         column = 0;
         activeObstacles.clear();
      } else if (requiresColumnBreakAfter(paragraphElement) && y > textStartY(props)) {
         if (column + 1 < columnCount(props)) {
            sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
            column++;
         } else {
            props = nextPageProperties(props, documentProperties);
            pages.add(createPage(props, pages.size() + 1));
            maxY = bodyBottom(props);
            sectionStartY = textStartY(props);
            column = 0;
            activeObstacles.clear();
         }
         y = sectionStartY;
      }
      return new LayoutCursor(y, column, sectionStartY, sectionBottomY, props);
   }

   /**
    * Checks whether the text bands beside a floating drawing are too narrow on both sides, so that the
    * paragraph has to flow below the drawing.
    *
    * @param drawing floating drawing.
    * @param columnX left edge of the text column.
    * @param columnWidth content width of the text column.
    */
   private static boolean shouldFlowBelowDrawing(@Nonnull Drawing drawing, int columnX, int columnWidth) {
      // Absolutely positioned drawings and drawings without floating wrap never force text below
      // them.
      if (drawing.isAbsolutePosition() || !drawing.isFloatingWrap()) {
         return false;
      }
      int leftEdge = columnX;
      int rightEdge = columnX + Math.max(0, columnWidth);
      // Bands are measured inside the column, with negative drawing x clamped to 0. Example:
      // column x 1440, width 9000, drawing x 200, width 8600, no wrap margins: drawing spans 1640
      // to 10240, both bands are 200 < 300, so the text flows below.
      int drawingLeft = columnX + Math.max(0, drawing.getxTwips()) - drawing.getWrapMarginLeftTwips();
      int drawingRight = columnX + Math.max(0, drawing.getxTwips()) + Math.max(0, drawing.getWidthTwips()) + drawing.getWrapMarginRightTwips();
      int leftBand = Math.max(0, drawingLeft - leftEdge);
      int rightBand = Math.max(0, rightEdge - drawingRight);
      return leftBand < MINIMUM_FLOAT_TEXT_BAND_TWIPS && rightBand < MINIMUM_FLOAT_TEXT_BAND_TWIPS;
   }

   /**
    * Flushes the current text buffer as a single paragraph.
    *
    * @param buffer text buffer.
    * @param pStyle paragraph style.
    * @param paragraphElement original element.
    * @param pages output pages.
    * @param props page properties.
    * @param y start y.
    * @param maxY lowest content y.
    * @param column start column.
    * @param sectionStartY top y of sections.
    * @param sectionBottomY lowest end of a column left on this page.
    * @param paragraphLayouter paragraph layouter.
    * @return updated layout state.
    */
   private static LayoutCursor flushParagraphBuffer(@Nonnull List<TextRun> buffer, @Nonnull ParagraphAndRunStyle pStyle, @Nonnull ParagraphElement paragraphElement, @Nonnull List<RenderPage> pages, @Nonnull PageProperties props, int y, int maxY, int column, int sectionStartY, int sectionBottomY, @Nonnull ParagraphLayouter paragraphLayouter, @Nonnull List<FloatingObstacle> activeObstacles, boolean honorBreakBeforeOnce, boolean borderDrawTop, boolean borderDrawBottom, @Nonnull DocumentProperties documentProperties) {
      // List, outline and border data are copied from the element onto the layout data, which
      // persists across the pieces of a split paragraph.
      ParagraphData data = new ParagraphData(buffer, pStyle);
      data.setListPrefix(paragraphElement.getListPrefix());
      data.setListLayout(paragraphElement.isListLabelAlignment(), paragraphElement.getListIndentTwips(), paragraphElement.getListTextIndentTwips(), paragraphElement.getListTabStopTwips(), paragraphElement.getListLabelFollowedBy());
      data.setOutlineLevel(paragraphElement.getOutlineLevel());
      data.setBorderDrawTop(borderDrawTop);
      data.setBorderDrawBottom(borderDrawBottom);
      // cont carries the layouter's state between pieces of a split paragraph; it is null for the
      // first piece.
      ParagraphLayouter.ParagraphLayoutState cont = null;
      boolean honorBreakBefore = honorBreakBeforeOnce;
      do {
         // The break before is honored on the first pass at most; later passes are continuation
         // pieces. The column is not reset here.
         if (honorBreakBefore && requiresBreakBefore(paragraphElement) && y > textStartY(props)) {
            props = nextPageProperties(props, documentProperties);
            pages.add(createPage(props, pages.size() + 1));
            maxY = bodyBottom(props);
            y = textStartY(props);
            sectionStartY = y;
            activeObstacles.clear();
         }
         honorBreakBefore = false;

         // drop floating objects that end above the current position
         int currentY = y;
         // Floats ending at or above y no longer affect this text, so they are removed from the
         // list passed in.
         activeObstacles.removeIf(obstacle -> obstacle != null && obstacle.getBottomTwips() <= currentY);
         // Non-wrapping objects still own their vertical band. Text starts below only when the x band intersects the column.
         y = moveBelowBlockingFloats(y, props, column, activeObstacles);

         int colX = columnX(props, column);
         int colW = columnWidth(props, column);
         int availableHeight = Math.max(0, maxY - y);

         LayoutArea area = new LayoutArea(colX, y, colW, availableHeight, props.getMarginLeft(), props.getMarginTop());
         LayouterResult result = paragraphLayouter.layout(data, area, activeObstacles, cont);

         // A piece that would pass the body bottom away from the top is laid out again, with the
         // same continuation state, at the top of the next column or page.
         if (y > textStartY(props) && y + result.getUsedHeightTwips() > maxY) {
            if (column + 1 < columnCount(props)) {
               sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
               column++;
            } else {
               props = nextPageProperties(props, documentProperties);
               pages.add(createPage(props, pages.size() + 1));
               maxY = bodyBottom(props);
               sectionStartY = textStartY(props);
               column = 0;
               activeObstacles.clear();
            }
            y = sectionStartY;
            area = new LayoutArea(columnX(props, column), y, columnWidth(props, column), Math.max(0, maxY - y), props.getMarginLeft(), props.getMarginTop());
            result = paragraphLayouter.layout(data, area, activeObstacles, cont);
         }

         // Pieces go to the last page, which the steps above may have just created.
         pages.get(pages.size() - 1).getRenderObjectList().addAll(result.getContainer().getRenderObjectList());
         registerObstacle(activeObstacles, result);
         y += result.getUsedHeightTwips();

         // A non-null continuation means lines remain, and they continue at the top of the next
         // column or page.
         cont = result.getParagraphContinuation();
         if (cont == null) {
            break;
         }

         if (column + 1 < columnCount(props)) {
            sectionBottomY = column == 0 ? y : Math.max(sectionBottomY, y);
            column++;
            y = sectionStartY;
            activeObstacles.clear();
         } else {
            props = nextPageProperties(props, documentProperties);
            pages.add(createPage(props, pages.size() + 1));
            maxY = bodyBottom(props);
            column = 0;
            y = textStartY(props);
            sectionStartY = y;
            activeObstacles.clear();
         }
      } while (true);

      return new LayoutCursor(y, column, sectionStartY, sectionBottomY, props);
   }

   /**
    * Moves the text position below every floating object that blocks the column at that position:
    * non-wrapping objects that overlap the column horizontally, and wrapping objects that leave too
    * narrow a band on both sides.
    *
    * @param y current baseline.
    * @param props page properties.
    * @param column current column index.
    * @param activeObstacles current floating objects.
    */
   private static int moveBelowBlockingFloats(int y, @Nonnull PageProperties props, int column, @Nonnull List<FloatingObstacle> activeObstacles) {
      // The scan repeats until nothing moves, because moving down can enter another float's band.
      // Example: float A covers 1000 to 2000 without wrap across the column, and float B covers
      // 1800 to 2600 with both bands too narrow; y 1200 moves to 2000 for A and then to 2600 for
      // B, and a further pass finds nothing.
      int nextY = y;
      boolean moved;
      do {
         moved = false;
         int colX = columnX(props, column);
         int colRight = colX + columnWidth(props, column);
         for (FloatingObstacle obstacle : activeObstacles) {
            // Only floats whose vertical range contains the current position, from top inclusive
            // to bottom exclusive, can block it.
            if (obstacle == null || obstacle.getWrapMode() == null || obstacle.getTopTwips() > nextY || obstacle.getBottomTwips() <= nextY) {
               continue;
            }
            // A non-wrapping float blocks the column whenever it overlaps the column horizontally.
            if (obstacle.getWrapMode() == Drawing.WrapMode.NONE) {
               if (obstacle.getRightTwips() > colX && obstacle.getLeftTwips() < colRight) {
                  nextY = obstacle.getBottomTwips();
                  moved = true;
               }
               continue;
            }
            // Wrap modes other than NONE and the four wrapping modes listed are ignored here.
            if (obstacle.getWrapMode() != Drawing.WrapMode.DYNAMIC
               && obstacle.getWrapMode() != Drawing.WrapMode.PARALLEL
               && obstacle.getWrapMode() != Drawing.WrapMode.LEFT
               && obstacle.getWrapMode() != Drawing.WrapMode.RIGHT) {
               continue;
            }
            int leftBand = Math.max(0, obstacle.getLeftTwips() - colX);
            int rightBand = Math.max(0, colRight - obstacle.getRightTwips());
            if (leftBand < MINIMUM_FLOAT_TEXT_BAND_TWIPS && rightBand < MINIMUM_FLOAT_TEXT_BAND_TWIPS && obstacle.getBottomTwips() > nextY) {
               nextY = obstacle.getBottomTwips();
               moved = true;
            }
         }
      } while(moved);
      return nextY;
   }

   /**
    * Provides the vertical position where page content may start.
    *
    * @param props page properties.
    * @return top body position.
    */
   private static int textStartY(@Nonnull PageProperties props) {
      // Without header geometry the body starts at the top margin; with a fixed header height it
      // starts below that height.
      HeaderFooterStyle style = props.getHeaderStyle();
      if (!hasGeometry(style)) {
         return props.getMarginTop();
      }
      if (style.getHeightTwips() > 0) {
         return props.getMarginTop() + style.getHeightTwips();
      }
      // An automatic header is assumed at least 240 twips high, plus its bottom margin and
      // padding. Example: top margin 1440, no minimum height, margin bottom 280: body starts at
      // 1440 + 240 + 280 = 1960.
      int contentHeight = Math.max(240, style.getMinHeightTwips());
      return props.getMarginTop() + contentHeight + style.getMarginBottomTwips() + style.getPaddingBottomTwips();
   }

   /**
    * Provides the lowest safe content position for body elements.
    *
    * @param props page properties.
    * @return lowest body position.
    */
   private static int bodyBottom(@Nonnull PageProperties props) {
      // The body ends above the bottom margin and, when the footer has a height or minimum height,
      // above the footer too, but never above the top margin. Example: page 16838, bottom margin
      // 1440, footer minimum 500: 15398 - 500 = 14898.
      int contentBottom = props.getPageHeight() - props.getMarginBottom();
      HeaderFooterStyle style = props.getFooterStyle();
      if (!hasGeometry(style)) {
         return contentBottom;
      }
      if (style.getHeightTwips() > 0 || style.getMinHeightTwips() > 0) {
         return Math.max(props.getMarginTop(), contentBottom - headerFooterHeight(style));
      }
      return contentBottom;
   }

   /**
    * Adds header and footer information when available.
    *
    * @param pageNumber one based page number.
    */
   private static void addHeaderFooter(@Nonnull RenderPage page, @Nonnull PageProperties props, int pageNumber) {
      // Page 1 uses first-page entries when either the first text or the first content is set.
      // Even pages after it use the left entries that are non-null, text and content being chosen
      // independently. Other pages use the default entries. Example: page 4 with a left text but
      // no left content gets the left text and the default content.
      boolean firstPage = pageNumber == 1;
      boolean leftPage = !firstPage && pageNumber > 0 && pageNumber % 2 == 0;
      boolean hasFirstHeader = props.getHeaderFirstText() != null || props.getHeaderFirstContent() != null;
      String headerText = firstPage && hasFirstHeader ? props.getHeaderFirstText() : leftPage && props.getHeaderLeftText() != null ? props.getHeaderLeftText() : props.getHeaderText();
      HeaderFooterContent headerContent = firstPage && hasFirstHeader ? props.getHeaderFirstContent() : leftPage && props.getHeaderLeftContent() != null ? props.getHeaderLeftContent() : props.getHeaderContent();
      HeaderFooterStyle headerStyle = props.getHeaderStyle();
      addHeaderFooterBackground(page, props, headerStyle, false);
      addHeaderFooterContent(page, props, headerContent, headerText, headerStyle, false);

      boolean hasFirstFooter = props.getFooterFirstText() != null || props.getFooterFirstContent() != null;
      String footerText = firstPage && hasFirstFooter ? props.getFooterFirstText() : leftPage && props.getFooterLeftText() != null ? props.getFooterLeftText() : props.getFooterText();
      HeaderFooterContent footerContent = firstPage && hasFirstFooter ? props.getFooterFirstContent() : leftPage && props.getFooterLeftContent() != null ? props.getFooterLeftContent() : props.getFooterContent();
      HeaderFooterStyle footerStyle = props.getFooterStyle();
      addHeaderFooterBackground(page, props, footerStyle, true);
      addHeaderFooterContent(page, props, footerContent, footerText, footerStyle, true);
   }

   /**
    * Renders the optional header or footer background image.
    *
    * @param page page.
    * @param props page properties.
    * @param geometry region styles.
    * @param footer true footer.
    */
   private static void addHeaderFooterBackground(@Nonnull RenderPage page, @Nonnull PageProperties props, @Nullable HeaderFooterStyle geometry, boolean footer) {
      // Without a style or background image nothing is drawn.
      if (geometry == null || geometry.getBackgroundImage() == null) {
         return;
      }
      // Width and height are kept at least 1 twip. The footer background ends at the bottom
      // margin; the header background starts at the top margin plus the style's top margin.
      int width = Math.max(1, props.getPageWidth() - props.getMarginLeft()-props.getMarginRight() - geometry.getMarginLeftTwips()-geometry.getMarginRightTwips());
      int height = Math.max(1, Math.max(geometry.getHeightTwips(), geometry.getMinHeightTwips()));
      RenderImage background = new RenderImage(geometry.getBackgroundImage());
      background.setxTwips(props.getMarginLeft() + geometry.getMarginLeftTwips());
      background.setyTwips(footer ? props.getPageHeight() - props.getMarginBottom() - height : props.getMarginTop() + geometry.getMarginTopTwips());
      background.setWidthTwips(width);
      background.setHeightTwips(height);
      // The lowest z index keeps the background behind the other objects on the page.
      background.setZIndex(Integer.MIN_VALUE);
      page.getRenderObjectList().add(background);
      // Registering the image as a decoration lets a master page change in splitPages drop it with
      // the old master.
      if (footer) {
         page.registerFooterDecoration(background);
      } else {
         page.registerHeaderDecoration(background);
      }
   }

   /**
    * Renders rich header or footer content when available.
    */
   private static void addHeaderFooterContent(@Nonnull RenderPage page, @Nonnull PageProperties props, @Nullable HeaderFooterContent content, @Nullable String text, @Nullable HeaderFooterStyle geometry, boolean footer) {
      // A footer separator line is drawn unless the footer paragraph already has a top border,
      // which would duplicate it.
      boolean paragraphHasTopBorder = content != null && content.getParagraphStyle().getBorder().getTop().getWidth() > 0;
      if (footer && !paragraphHasTopBorder) {
         addFooterSeparator(page, props, geometry);
      }
      // Without rich content, the plain text, if any, is drawn at the fallback baseline for the
      // region.
      if (content == null || (content.getRuns().isEmpty() && content.getDrawings().isEmpty())) {
         if (text != null && !text.isEmpty()) {
            RenderText rt = new RenderText(text);
            rt.setxTwips(props.getMarginLeft() + horizontalOffset(geometry));
            rt.setyTwips(footer ? footerBaseline(props, geometry) : headerBaseline(props, geometry));
            page.getRenderObjectList().add(rt);
            if (footer) {
               page.registerFooterDecoration(rt);
            } else {
               page.registerHeaderDecoration(rt);
            }

         }
         return;
      }
      Integer drawingAreaY = null;
      if (!content.getRuns().isEmpty()) {
         // Without explicit tab stops, the first tab splits the content into a left-aligned and a
         // right-aligned part.
         if (content.getParagraphStyle().getTabStops().isEmpty()) {
            List<List<TextRun>> tabColumns = splitAtHeaderFooterTab(content.getRuns());
            if (tabColumns != null) {
               ParagraphAndRunStyle leftStyle = content.getParagraphStyle().copy();
               leftStyle.setAlignment(Alignment.LEFT);
               // drawingAreaY comes from the left part; it stays null when the content has no
               // runs, and the drawings then use the region's default area.
               drawingAreaY = addHeaderFooterPart(page, props, tabColumns.get(0), leftStyle, geometry, footer);
               ParagraphAndRunStyle rightStyle = content.getParagraphStyle().copy();
               rightStyle.setAlignment(Alignment.RIGHT);
               // The right part drops the border edge on the body side, so the left part alone
               // draws that line.
               if (footer) {
                  rightStyle.getBorder().getTop().setWidth(0);
               } else {
                  rightStyle.getBorder().getBottom().setWidth(0);
               }
               addHeaderFooterPart(page, props, tabColumns.get(1), rightStyle, geometry, footer);
            } else {
               drawingAreaY = addHeaderFooterPart(page, props, content.getRuns(), content.getParagraphStyle(), geometry, footer);
            }
         } else {
            drawingAreaY = addHeaderFooterPart(page, props, content.getRuns(), content.getParagraphStyle(), geometry, footer);
         }
      }
      addHeaderFooterDrawings(page, props, content.getDrawings(), geometry, footer, drawingAreaY);
   }

   /**
    * Renders images and objects anchored in a header or footer.
    *
    * @param props page properties.
    * @param drawings drawings.
    * @param geometry region geometry.
    * @param footer true for footer.
    * @param paragraphTop footer paragraph top.
    */
   private static void addHeaderFooterDrawings(@Nonnull RenderPage page, @Nonnull PageProperties props, @Nonnull List<Drawing> drawings, @Nullable HeaderFooterStyle geometry, boolean footer, @Nullable Integer paragraphTop) {
      if (drawings.isEmpty()) {
         return;
      }

      int areaX = headerFooterContentX(props, geometry);
      // Footer drawings start at the footer paragraph top when one was laid out, otherwise at the
      // footer band top; header drawings start at the top margin.
      int areaY = footer ? (paragraphTop != null ? paragraphTop: props.getPageHeight() - props.getMarginBottom() - headerFooterHeight(geometry)) : props.getMarginTop();
      int areaWidth = headerFooterContentWidth(props, geometry);
      // The area height is the region height, kept at least 1 twip.
      LayoutArea area = new LayoutArea(areaX, areaY, areaWidth, Math.max(1, headerFooterHeight(geometry)), props.getMarginLeft(), props.getMarginTop());
      DrawingLayouter drawingLayouter = new DrawingLayouter();

      for (Drawing drawing : drawings) {
         if (drawing == null) {
            continue;
         }
         LayouterResult dr = drawingLayouter.layout(drawing, area);
         // Every drawing object is registered as a header or footer decoration.
         for (RenderObject renderObject: dr.getContainer().getRenderObjectList()) {
            page.getRenderObjectList().add(renderObject);
            if (footer) {
               page.registerFooterDecoration(renderObject);
            } else {
               page.registerHeaderDecoration(renderObject);
            }
         }
      }
   }

   /**
    * Renders the footer separator using the document border width and color.
    *
    * @param props page properties.
    * @param geometry footer geometry and border styles.
    */
   private static void addFooterSeparator(@Nonnull RenderPage page, @Nonnull PageProperties props, @Nullable HeaderFooterStyle geometry) {
      // No separator without a positive top border on the footer style.
      if (geometry == null || geometry.getBorderTop().getWidth() <= 0) {
         return;
      }
      BorderLines border = geometry.getBorderTop();
      int left = props.getMarginLeft() + geometry.getMarginLeftTwips();
      int right = props.getPageWidth() - props.getMarginRight() - geometry.getMarginRightTwips();
      // Margins leaving no positive width suppress the line.
      if (right <= left) {
         return;
      }

      RenderShape separator = new RenderShape();
      separator.setxTwips(left);
      separator.setyTwips(footerTop(props, geometry) + geometry.getMarginTopTwips());
      separator.setWidthTwips(right - left);
      // A line of zero height spanning the footer width at the band top plus its top margin.
      separator.setHeightTwips(0);
      separator.setKind(RenderShape.Kind.LINE);
      separator.setStrokeColor(border.getColor());
      // The border width is converted from twips to pixels, with a minimum stroke of 1.
      separator.setStrokeWidth(Math.max(1f, (float) UnitUtils.twipsToPixels(border.getWidth())));
      separator.setStrokePattern(border.getStrokePattern());
      page.getRenderObjectList().add(separator);
      page.registerFooterDecoration(separator);
   }

   /**
    * Lays out one header or footer paragraph.
    *
    * @param runs text runs.
    * @param style paragraph styles.
    * @param geometry region geometry.
    * @param footer true footer.
    * @return footer paragraph top; otherwise the header top.
    */
   private static int addHeaderFooterPart(@Nonnull RenderPage page, @Nonnull PageProperties props, @Nonnull List<TextRun> runs, @Nonnull ParagraphAndRunStyle style, @Nullable HeaderFooterStyle geometry, boolean footer) {
      // Empty runs return the region edge: the bottom of the content for footers, the top margin
      // for headers.
      if (runs.isEmpty()) {
         return footer ? props.getPageHeight() - props.getMarginBottom() : props.getMarginTop();
      }
      int x = headerFooterContentX(props, geometry);
      int width = headerFooterContentWidth(props, geometry);
      ParagraphAndRunStyle layoutStyle = constrainHeaderFooterTabStops(style, width);
      ParagraphData data = new ParagraphData(runs, layoutStyle);
      // The paragraph is laid out at y 0 in an area tall enough to fit, then shifted by delta so
      // its first baseline lands on the computed target.
      LayouterResult result = new ParagraphLayouter().layout(data, new LayoutArea(x, 0, width, 1000000));
      int firstBaseline = firstTextBaseline(result.getContainer().getRenderObjectList());
      int targetBaseline = footer ? footerContentBaseline(props, firstBaseline, result.getUsedHeightTwips()) : headerContentBaseline(props, geometry, result.getContainer().getRenderObjectList(), firstBaseline, result.getUsedHeightTwips());
      // The first center tab stop of a tabbed line is registered with its baseline, so placeholder
      // resolution can later recenter text on it.
      if (containsTab(runs)) {
         for (TabStop tabStop : layoutStyle.getTabStops()) {
            if (tabStop!=null && tabStop.getType() == TabStop.Type.CENTER) {
               if (footer) {
                  page.registerFooterCenterTab(targetBaseline, x + tabStop.getPosition());
               } else {
                  page.registerHeaderCenterTab(targetBaseline, x + tabStop.getPosition());
               }
               break;
            }
         }
      }
      // Without text, firstBaseline is the MIN_VALUE sentinel and nothing is shifted.
      int delta = firstBaseline == Integer.MIN_VALUE ? 0 : targetBaseline - firstBaseline;
      for (RenderObject object : result.getContainer().getRenderObjectList()) {
         if (object instanceof RenderBaseObject base) {
            base.setyTwips(base.getyTwips() + delta);
         }
         if (object instanceof RenderText renderText) {
            // Text of a right-aligned part is marked, so placeholder resolution keeps its right
            // edge fixed.
            renderText.setRightAligned(layoutStyle.getAlignment() == Alignment.RIGHT);
         }
         page.getRenderObjectList().add(object);
         if (footer) {
            page.registerFooterDecoration(object);
         } else {
            page.registerHeaderDecoration(object);
         }
      }
      // The returned footer value is the paragraph's top, its used height above the content
      // bottom.
      return footer ? props.getPageHeight() - props.getMarginBottom() - result.getUsedHeightTwips() : props.getMarginTop();
   }

   /**
    * Limits custom tab stops to the header or footer content width.
    */
   @Nonnull
   private static ParagraphAndRunStyle constrainHeaderFooterTabStops(@Nonnull ParagraphAndRunStyle style, int width) {
      if (style.getTabStops().isEmpty()) {
         return style;
      }
      ParagraphAndRunStyle constrained = style.copy();
      constrained.getTabStops().clear();
      for (TabStop source : style.getTabStops()) {
         if (source == null) {
            continue;
         }
         // Positions are clamped into 0 to width. Example: width 9000 turns a stop at 9500 into
         // 9000 and one at -200 into 0. Null stops are dropped.
         TabStop copy = new TabStop(Math.min(Math.max(0, source.getPosition()), Math.max(0, width)));
         copy.setType(source.getType());
         copy.setLeaderText(source.getLeaderText());
         constrained.getTabStops().add(copy);
      }
      return constrained;
   }

   private static boolean containsTab(@Nonnull List<TextRun> runs) {
      for (TextRun run : runs) {
         if (run != null && run.getText() != null && run.getText().indexOf('\t') >= 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Splits header or footer content at the first tab into a left and a right part.
    */
   @Nullable
   private static List<List<TextRun>> splitAtHeaderFooterTab(@Nonnull List<TextRun> runs) {
      List<TextRun> left = new ArrayList<>();
      List<TextRun> right = new ArrayList<>();
      boolean found = false;
      for (TextRun run : runs) {
         String text = run.getText();
         // Only the first tab splits; later tabs stay inside the right part's text. Example: runs
         // "Title\tPage " and "{{PAGE}}" give left ["Title"] and right ["Page ", "{{PAGE}}"]. Null
         // is returned when no run has a tab.
         int tab = !found ? text.indexOf('\t') : -1;
         if (tab >= 0) {
            addHeaderFooterRunPart(left, run, text.substring(0, tab));
            addHeaderFooterRunPart(right, run, text.substring(tab + 1));
            found = true;
         } else if (found) {
            addHeaderFooterRunPart(right, run, text);
         } else {
            addHeaderFooterRunPart(left, run, text);
         }
      }
      return found ? List.of(left, right) : null;
   }

   private static void addHeaderFooterRunPart(@Nonnull List<TextRun> target, @Nonnull TextRun source, @Nonnull String text) {
      // Empty pieces are dropped. A piece keeps a copy of the source style plus its link and
      // drawings.
      if (!text.isEmpty()) {
         target.add(new TextRun(text, source.getStyle().copy(), source.getHref(), source.getInlineDrawing(), source.getAnchoredFloatingDrawing()));
      }
   }

   /**
    * Returns the y of the first text in list order, or the MIN_VALUE sentinel when there is no
    * text.
    */
   private static int firstTextBaseline(@Nonnull List<RenderObject> objects) {
      for (RenderObject object : objects) {
         if (object instanceof RenderText text) {
            return text.getyTwips();
         }
      }
      return Integer.MIN_VALUE;
   }

   /**
    * Provides region left edge, including region margins and padding.
    */
   private static int headerFooterContentX(@Nonnull PageProperties props, @Nullable HeaderFooterStyle style) {
      return props.getMarginLeft() + (style == null ? 0 : style.getMarginLeftTwips() + style.getPaddingLeftTwips());
   }

   /**
    * Provides the region content width, excluding region margins and padding.
    */
   private static int headerFooterContentWidth(@Nonnull PageProperties props, @Nullable HeaderFooterStyle style) {
      int left = headerFooterContentX(props, style);
      int right = props.getPageWidth() - props.getMarginRight() - (style == null ? 0 : style.getMarginRightTwips() + style.getPaddingRightTwips());
      return Math.max(1, right - left);
   }

   /**
    * Provides the laid out header or footer height.
    */
   private static int headerFooterHeight(@Nullable HeaderFooterStyle style) {
      // No geometry means no reserved height; otherwise the region is at least 240 twips high.
      if (!hasGeometry(style)) {
         return 0;
      }
      return Math.max(240, Math.max(style.getMinHeightTwips(), style.getHeightTwips()));
   }

   /**
    * Provides the footer band top edge.
    */
   private static int footerTop(@Nonnull PageProperties props, @Nullable HeaderFooterStyle style) {
      return props.getPageHeight() - props.getMarginBottom() - headerFooterHeight(style);
   }

   private static int horizontalOffset(HeaderFooterStyle style) {
      return style == null ? 0 : style.getMarginLeftTwips() + style.getPaddingLeftTwips();
   }

   private static int headerBaseline(@Nonnull PageProperties props, HeaderFooterStyle style) {
      if (!hasGeometry(style)) {
         // Without geometry the baseline sits 240 twips above the top margin, but not higher than
         // 240. Example: margin 1440 gives 1200, margin 300 gives 240.
         return Math.max(240, props.getMarginTop() - 240);
      }
      return props.getMarginTop() + Math.max(240, style.getPaddingTopTwips());
   }

   /**
    * Converts a header first text baseline measured inside the content area to the page coordinate system.
    */
   private static int headerBaseline(@Nonnull PageProperties props, HeaderFooterStyle style, int firstBaseline) {
      // Without geometry this falls back to the fixed header baseline and ignores firstBaseline.
      if (!hasGeometry(style)) {
         return headerBaseline(props, style);
      }
      return props.getMarginTop() + firstBaseline;
   }

   private static int headerContentBaseline(@Nonnull PageProperties props, @Nullable HeaderFooterStyle style, @Nonnull List<RenderObject> objects, int firstBaseline, int usedHeight) {
      if (!hasGeometry(style)) {
         return headerBaseline(props, style, firstBaseline);
      }

      // The visible text block is centred vertically in the header band below the top inset and
      // above the bottom padding. Example: height 800, top padding 100, bottom padding 100,
      // visible height 280, ascent 220: offset (800 - 100 - 100 - 280) / 2 = 160, baseline top
      // margin + 100 + 160 + 220.
      int headerHeight = Math.max(240, Math.max(style.getMinHeightTwips(), style.getHeightTwips()));
      int topInset = style.getMarginTopTwips() + style.getPaddingTopTwips();
      int visibleHeight = 0;
      int ascent = 0;
      int firstVisibleTop = Integer.MAX_VALUE;
      int lastVisibleBottom = Integer.MIN_VALUE;

      // Visible height spans from the highest text top to the lowest text bottom, using font
      // ascent and line height.
      for (RenderObject object : objects) {
         if (object instanceof RenderText text) {
            int textAscent = TextWrapper.ascentTwips(text.getFont());
            int textLineHeight = TextWrapper.lineHeightTwips(text.getFont());
            firstVisibleTop = Math.min(firstVisibleTop, text.getyTwips() - textAscent);
            lastVisibleBottom = Math.max(lastVisibleBottom, text.getyTwips() - textAscent + textLineHeight);
            ascent = Math.max(ascent, textAscent);
         }
      }

      if (firstVisibleTop != Integer.MAX_VALUE) {
         visibleHeight = Math.max(0, lastVisibleBottom - firstVisibleTop);
      } else {
         // Without text, the layouter's used height stands in for the visible height.
         visibleHeight = Math.max(0, usedHeight);
      }

      int offset = Math.max(0, (headerHeight - topInset - style.getPaddingBottomTwips() - visibleHeight) / 2);
      return props.getMarginTop() + topInset + offset + ascent;
   }

   private static int footerBaseline(@Nonnull PageProperties props, HeaderFooterStyle style) {
      if (!hasGeometry(style)) {
         // Fallback baseline for plain footer text: half the bottom margin above the page edge, at
         // least 240, or the region height plus its spacing when the style has geometry.
         return props.getPageHeight() - Math.max(240, props.getMarginBottom() / 2);
      }
      int contentHeight = Math.max(240, Math.max(style.getMinHeightTwips(), style.getHeightTwips()));
      int spacing = style.getMarginTopTwips() + style.getMarginBottomTwips() + style.getPaddingTopTwips() + style.getPaddingBottomTwips();
      return props.getPageHeight() - Math.max(240, contentHeight + spacing);
   }

   /**
    * Converts a footer first text baseline, relative to the content start, to the page coordinate system.
    */
   private static int footerContentBaseline(@Nonnull PageProperties props, int firstBaseline, int usedHeight) {
      // The paragraph bottom is aligned with the content bottom. Example: content bottom 15398,
      // used height 400, first baseline 280: 15398 - 400 + 280 = 15278.
      int contentBottom = props.getPageHeight() - props.getMarginBottom();
      int baselineOffset = firstBaseline == Integer.MIN_VALUE ? 0 : firstBaseline;
      return contentBottom - Math.max(0, usedHeight) + baselineOffset;
   }

   private static boolean hasGeometry(HeaderFooterStyle style) {
      // A style counts as having geometry when a size, margin, padding or top border is positive,
      // or when dynamic spacing is off.
      return style != null && (
         style.getMinHeightTwips() > 0
         || style.getHeightTwips() > 0
         || style.getMarginLeftTwips() > 0
         || style.getMarginRightTwips() > 0
         || style.getMarginTopTwips() > 0
         || style.getMarginBottomTwips() > 0
         || style.getPaddingLeftTwips() > 0
         || style.getPaddingRightTwips() > 0
         || style.getPaddingTopTwips() > 0
         || style.getPaddingBottomTwips() > 0
         || style.getBorderTop().getWidth() > 0 || !style.isDynamicSpacing());
   }

   private static void resolvePagePlaceholders(@Nonnull List<RenderPage> pages) {
      int total = pages.size();
      // The chapter title carries across pages until a page contains a new outline level 1
      // heading.
      String chapter = "";
      for (int i = 0; i < pages.size(); i++) {
         int current = i + 1;
         RenderPage page = pages.get(i);
         List<RenderObject> objects = page.getRenderObjectList();
         // Footer baselines with resolved fields that are not right-anchored; their center-tab
         // groups are recentred after the page's fields are done.
         Set<Integer> resolvedFooterBaselines = new HashSet<>();
         // Footer texts anchored to the right edge; recentering skips them.
         Set<RenderText> rightAnchoredFooterTexts = new HashSet<>();
         chapter = updateCurrentChapter(objects, chapter);

         for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
            RenderObject object = objects.get(objectIndex);
            if (!(object instanceof RenderText text)) {
               continue;
            }
            String value = text.getText();
            if (value==null || (!value.contains("{{PAGE}}") && !value.contains("{{NUMPAGES}}") && !value.contains("{{CHAPTER}}"))) {
               continue;
            }
            int oldWidth = text.getWidthTwips();
            int oldRight = text.getxTwips() + oldWidth;
            int oldBaseline = text.getyTwips();
            // A footer field whose right edge equals the footer content right edge is treated as
            // anchored there.
            boolean rightAnchoredFooterField = page.isFooterDecoration(text) && oldRight == footerContentRight(page);
            if (page.isFooterDecoration(text) && !rightAnchoredFooterField) {
               resolvedFooterBaselines.add(oldBaseline);
            }
            value = value.replace("{{PAGE}}", Integer.toString(current))
               .replace("{{NUMPAGES}}", Integer.toString(total))
               .replace("{{CHAPTER}}", chapter);
            text.setText(value);
            // Pixel width is converted at 1440 twips per inch and 96 pixels per inch, rounded up,
            // at least 1. Example: 30 px becomes 450 twips.
            int widthTwips = Math.max(1, (int) Math.ceil(TextWrapper.widthPx(value, text.getFont()) * 1440.0D / 96.0D));
            text.setWidthTwips(widthTwips);

            // Right-aligned and right-anchored fields keep their right edge. Example: right 10000
            // with width growing from 200 to 300 moves x to 9700.
            if (text.isRightAligned() || rightAnchoredFooterField) {
               text.setxTwips(oldRight - widthTwips);
               // When a right-anchored field changes width, the text before it moves by the same
               // amount, or next to the field when its baseline has a center tab.
               if (rightAnchoredFooterField && !text.isRightAligned() && widthTwips != oldWidth) {
                  // the field keeps its right edge; the text before it moves along with the field
                  Integer centerTarget = page.getFooterCenterTab(oldBaseline);
                  Integer resolvedFieldLeft = centerTarget == null ? null : text.getxTwips();
                  if (resolvedFieldLeft != null) {
                     rightAnchoredFooterTexts.add(text);
                  }
                  shiftPrecedingFooterText(page, objects, objectIndex, oldRight - oldWidth, oldBaseline, widthTwips - oldWidth, resolvedFieldLeft, rightAnchoredFooterTexts);
               }
            } else if (page.isFooterDecoration(text) && widthTwips != oldWidth) {
               int delta = widthTwips - oldWidth;
               Integer centerTarget = page.getFooterCenterTab(oldBaseline);
               boolean centeredGroup = centerTarget != null || hasCenteredFooterTabGap(page, objects, objectIndex, text, oldBaseline);
               int groupShift = 0;
               if (centeredGroup && hasFollowingFooterText(page, objects, objectIndex, oldBaseline)) {
                  int centeredGroupDelta = footerPlaceholderGroupDelta(page, objects, objectIndex, current, total, chapter, oldBaseline);
                  groupShift = -centeredGroupDelta / 2;
                  // With a center tab the group is centred on the tab. Example: tab 5000, field x
                  // 4800, old group right 5200 (centre 5000), total change 100: shift 5000 - (5000
                  // + 50) = -50.
                  if (centerTarget != null) {
                     // center the whole field group on the tab, using the group's resolved width
                     int oldGroupRight = footerPlaceholderGroupRight(page, objects, objectIndex, text, oldBaseline);
                     int oldGroupCenter = (text.getxTwips() + oldGroupRight) / 2;
                     groupShift = centerTarget - (oldGroupCenter + centeredGroupDelta / 2);
                  }
               }
               if (groupShift != 0) {
                  text.setxTwips(text.getxTwips() + groupShift);
               }
               shiftFollowingFooterText(page, objects, objectIndex, oldRight, oldBaseline, delta + groupShift);
            } else if (page.isHeaderDecoration(text) && widthTwips != oldWidth) {
               // header fields are recentered on a registered center tab
               Integer centerTarget = page.getHeaderCenterTab(oldBaseline);
               if (centerTarget != null) {
                  text.setxTwips(centerTarget - widthTwips / 2);
               }
            }
         }

         // Center-tab groups on baselines with resolved fields are recentred once all fields on
         // the page are resolved.
         for (int centerBaseline : page.getFooterCenterTabBaselines()) {
            Integer target = page.getFooterCenterTab(centerBaseline);
            if (target != null && resolvedFooterBaselines.contains(centerBaseline)) {
               recenterFooterCenterTabGroup(page, objects, centerBaseline, target, rightAnchoredFooterTexts);
            }
         }
      }
   }

   private static void shiftFollowingFooterText(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int placeholderIndex, int oldRight, int baseline, int delta) {
      int previousRight = oldRight;
      for (int i = placeholderIndex + 1; i < objects.size(); i++) {
         RenderObject following = objects.get(i);
         // Shifts footer texts on the same baseline, within 2 twips, that start at or after the
         // field's old right edge with a 1 twip tolerance; right-aligned text is skipped.
         if (!(following instanceof RenderText text) || !page.isFooterDecoration(text) || text.isRightAligned() || text.getxTwips() < oldRight - 1 || Math.abs(text.getyTwips() - baseline) > 2) {
            continue;
         }
         int textX = text.getxTwips();
         // A gap of more than 500 twips ends the group, so text further along, such as a right
         // part, stays in place.
         if (textX - previousRight > 500) {
            break;
         }
         text.setxTwips(textX + delta);
         // The next gap is measured from this text's position before the shift.
         previousRight = textX + text.getWidthTwips();
      }
   }

   private static void shiftPrecedingFooterText(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int placeholderIndex, int oldLeft, int baseline, int delta, @Nullable Integer resolvedFieldLeft, @Nonnull Set<RenderText> rightAnchoredFooterTexts) {
      int nextLeft = oldLeft;
      int groupRight = Integer.MIN_VALUE;
      List<RenderText> group = new ArrayList<>();
      boolean groupStarted = false;
      // Walks backwards and collects footer texts on the same baseline that end at or before the
      // left edge of the text after them, until a gap of more than 500 twips.
      for (int i = placeholderIndex - 1; i >= 0; i--) {
         RenderObject preceding = objects.get(i);
         if (!(preceding instanceof RenderText text) || !page.isFooterDecoration(text) || text.isRightAligned() || Math.abs(text.getyTwips() - baseline) > 2) {
            continue;
         }
         int textX = text.getxTwips();
         int textRight = textX + text.getWidthTwips();
         if (textRight > nextLeft + 1) {
            continue;
         }
         if (groupStarted && nextLeft - textRight > 500) {
            break;
         }
         if (!groupStarted) {
            groupRight = textRight;
         }
         group.add(text);
         nextLeft = textX;
         groupStarted = true;
      }
      if (group.isEmpty()) {
         return;
      }
      // Without a center tab the group moves left by the field's growth; with one, its right edge
      // moves to the field's new left edge and its texts are marked right-anchored.
      int shift = resolvedFieldLeft == null ? -delta : resolvedFieldLeft.intValue() - groupRight;
      for (RenderText text : group) {
         text.setxTwips(text.getxTwips() + shift);
         if (resolvedFieldLeft != null) {
            rightAnchoredFooterTexts.add(text);
         }
      }
   }

   private static boolean hasCenteredFooterTabGap(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int placeholderIndex, @Nonnull RenderText placeholder, int baseline) {
      // Looks at the nearest earlier footer text on the baseline to the left of the field; a gap
      // wider than 500 twips marks the field as starting a separate centered group.
      for (int i = placeholderIndex - 1; i >= 0; i--) {
         RenderObject previous = objects.get(i);
         if (!(previous instanceof RenderText text) || !page.isFooterDecoration(text) || Math.abs(text.getyTwips() - baseline) > 2 || text.getxTwips() >= placeholder.getxTwips()) {
            continue;
         }
         return placeholder.getxTwips() - (text.getxTwips() + text.getWidthTwips()) > 500;
      }
      return false;
   }

   private static int footerPlaceholderGroupDelta(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int placeholderIndex, int current, int total, @Nonnull String chapter, int baseline) {
      int delta = 0;
      int previousRight = Integer.MIN_VALUE;
      // Sums the width changes of texts in the field's group that still hold markers; a text
      // already resolved no longer holds markers and adds nothing.
      for (int i = placeholderIndex; i < objects.size(); i++) {
         RenderObject object = objects.get(i);
         if (!(object instanceof RenderText text) || !page.isFooterDecoration(text) || Math.abs(text.getyTwips() - baseline) > 2) {
            continue;
         }
         if (previousRight != Integer.MIN_VALUE && text.getxTwips() - previousRight > 500) {
            break;
         }
         previousRight = text.getxTwips() + text.getWidthTwips();
         String value = text.getText();
         if (value != null && (value.contains("{{PAGE}}") || value.contains("{{NUMPAGES}}") || value.contains("{{CHAPTER}}"))) {
            String resolved = value.replace("{{PAGE}}", Integer.toString(current))
               .replace("{{NUMPAGES}}", Integer.toString(total))
               .replace("{{CHAPTER}}", chapter);
            int width = Math.max(1, (int) Math.ceil(TextWrapper.widthPx(resolved, text.getFont()) * 1440.0D / 96.0D));
            delta += width - text.getWidthTwips();
         }
      }
      return delta;
   }

   private static boolean hasFollowingFooterText(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int objectIndex, int baseline) {
      for (int i = objectIndex + 1; i < objects.size(); i++) {
         // True when a later footer text sits on the same baseline, within 2 twips.
         if (objects.get(i) instanceof RenderText text && page.isFooterDecoration(text) && Math.abs(text.getyTwips() - baseline) <= 2) {
            return true;
         }
      }
      return false;
   }

   private static int footerPlaceholderGroupRight(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int placeholderIndex, @Nonnull RenderText placeholder, int baseline) {
      // Right edge of the contiguous group starting at the field, with gaps of more than 500 twips
      // ending it.
      int right = placeholder.getxTwips() + placeholder.getWidthTwips();
      int previousRight = right;
      for (int i = placeholderIndex + 1; i < objects.size(); i++) {
         RenderObject object = objects.get(i);
         if (!(object instanceof RenderText text) || !page.isFooterDecoration(text) || Math.abs(text.getyTwips() - baseline) > 2 || text.getxTwips() < placeholder.getxTwips()) {
            continue;
         }
         if (text.getxTwips() - previousRight > 500) {
            break;
         }
         right = Math.max(right, text.getxTwips() + text.getWidthTwips());
         previousRight = text.getxTwips() + text.getWidthTwips();
      }
      return right;
   }

   private static int footerContentRight(@Nonnull RenderPage page) {
      PageProperties props = page.getPageLayout();
      HeaderFooterStyle style = props.getFooterStyle();
      // Same right edge as headerFooterContentWidth computes for the footer, so flush-right fields
      // compare equal to it.
      return props.getPageWidth() - props.getMarginRight() - (style == null ? 0 : style.getMarginRightTwips() + style.getPaddingRightTwips());
   }

   private static void recenterFooterCenterTabGroup(@Nonnull RenderPage page, @Nonnull List<RenderObject> objects, int baseline, int target, @Nonnull Set<RenderText> rightAnchoredFooterTexts) {
      List<List<RenderText>> groups = new ArrayList<>();
      List<RenderText> group = new ArrayList<>();
      RenderText previous = null;
      for (RenderObject object : objects) {
         // Footer texts on the baseline are grouped by gaps wider than 500 twips; right-aligned
         // and right-anchored texts are excluded.
         if (!(object instanceof RenderText text) || !page.isFooterDecoration(text) || Math.abs(text.getyTwips() - baseline) > 2 || text.isRightAligned() || rightAnchoredFooterTexts.contains(text)) {
            continue;
         }
         if (previous != null && text.getxTwips() - (previous.getxTwips() + previous.getWidthTwips()) > 500) {
            if (!group.isEmpty()) {
               groups.add(group);
            }
            group = new ArrayList<>();
         }
         group.add(text);
         previous = text;
      }
      if (!group.isEmpty()) {
         groups.add(group);
      }
      if (groups.isEmpty()) {
         return;
      }
      List<RenderText> centeredGroup = null;
      int bestTargetDistance = Integer.MAX_VALUE;
      int bestCenterDistance = Integer.MAX_VALUE;
      for (List<RenderText> candidate : groups) {
         int candidateLeft = candidate.get(0).getxTwips();
         RenderText candidateLast = candidate.get(candidate.size() - 1);
         int candidateRight = candidateLast.getxTwips() + candidateLast.getWidthTwips();
         // The chosen group is the one containing the tab, or nearest to it, with ties broken by
         // centre distance. Example: groups 1000 to 3000 and 4500 to 5600 with the tab at 5000:
         // the second contains it, its centre is 5050, so it shifts by -50.
         int targetDistance = target < candidateLeft ? candidateLeft - target : target > candidateRight ? target - candidateRight : 0;
         int centerDistance = Math.abs(target - (candidateLeft + candidateRight) / 2);
         if (targetDistance < bestTargetDistance
            || (targetDistance == bestTargetDistance && centerDistance < bestCenterDistance)) {
            centeredGroup = candidate;
            bestTargetDistance = targetDistance;
            bestCenterDistance = centerDistance;
         }
      }
      if (centeredGroup == null) {
         return;
      }
      int left = centeredGroup.get(0).getxTwips();
      RenderText last = centeredGroup.get(centeredGroup.size() - 1);
      int right = last.getxTwips() + last.getWidthTwips();
      int shift = target - (left + right) / 2;
      for (RenderText text : centeredGroup) {
         text.setxTwips(text.getxTwips() + shift);
      }
   }

   /**
    * Returns the text of the last outline level 1 heading among the objects, used for {{CHAPTER}};
    * returns the current chapter when there is none.
    */
   @Nonnull
   private static String updateCurrentChapter(@Nonnull List<RenderObject> objects, @Nonnull String current) {
      String chapter = current;
      for (int i = 0; i < objects.size(); i++) {
         RenderObject object = objects.get(i);
         // Consecutive outline level 1 texts are joined into one title; the last heading on the
         // page wins.
         if (!(object instanceof RenderText heading) || heading.getOutlineLevel() != 1) {
            continue;
         }
         StringBuilder title = new StringBuilder();
         int j = i;
         for (; j < objects.size(); j++) {
            RenderObject next = objects.get(j);
            if (!(next instanceof RenderText part)) {
               break;
            }
            if (part.getOutlineLevel() != 1) {
               break;
            }
            title.append(part.getText());
         }
         // A heading that joins to an empty title leaves the chapter unchanged.
         if (title.length() > 0) {
            chapter = title.toString().trim();
         }
         // Skips the parts already joined into the title.
         i = j - 1;
      }
      return chapter;
   }

   /**
    * Layouts the supplied element and delegates to specialized layouters when required.
    *
    * @param element element.
    * @param props page properties.
    * @param y start y.
    * @param maxY lowest allowed content y.
    * @param column start column.
    * @param paragraphLayouter paragraph layouter.
    * @param tableLayouter table layouter.
    * @param drawingLayouter drawing layouter.
    */
   @Nullable
   private static LayouterResult layoutElement(@Nonnull DocumentElement element, @Nonnull PageProperties props, int y, int maxY, int column, @Nonnull ParagraphLayouter paragraphLayouter, @Nonnull TableLayouter tableLayouter, @Nonnull DrawingLayouter drawingLayouter, boolean borderDrawTop, boolean borderDrawBottom) {
      int availableHeight = Math.max(0, maxY - y);
      LayoutArea area = new LayoutArea(columnX(props, column), y, columnWidth(props, column), availableHeight, props.getMarginLeft(), props.getMarginTop());
      if (element instanceof ParagraphElement paragraphElement) {
         ParagraphData data = ParagraphFactory.create(paragraphElement);
         data.setBorderDrawTop(borderDrawTop);
         data.setBorderDrawBottom(borderDrawBottom);
         // The simple path lays out a paragraph without floats or continuation state; splitPages
         // switches to the advanced path when a continuation comes back.
         return paragraphLayouter.layout(data, area, List.of(), null);
      } else if (element instanceof TablePanel tablePanel) {
         return tableLayouter.layout(TableFactory.create(tablePanel), area);
      } else if (element instanceof Drawing drawing) {
         return drawingLayouter.layout(drawing, area);
      } else if (element instanceof Footnote fn) {
         // Footnotes and annotations become a single text line at the column start with a fixed
         // height of 360 twips.
         RenderContainer container = new RenderContainer();
         RenderText text = new RenderText("[" + fn.getSequenceNumber() + "] " + fn.getText());
         text.setxTwips(area.getxTwips());
         //the y of a text is its baseline.
         text.setyTwips(area.getyTwips() + TextWrapper.ascentTwips(text.getFont()));
         container.getRenderObjectList().add(text);
         return new LayouterResult(container, 360);
      } else if (element instanceof AnnotationElement ann) {
         RenderContainer container = new RenderContainer();
         String author = ann.getAuthor();
         String prefix = (author != null && !author.isEmpty()) ? author + ": " : "";
         RenderText text = new RenderText(prefix + ann.getBodyText());
         text.setxTwips(area.getxTwips());
         text.setyTwips(area.getyTwips() + TextWrapper.ascentTwips(text.getFont()));
         container.getRenderObjectList().add(text);
         return new LayouterResult(container, 360);
      }
      return null;
   }

   private static int columnCount(@Nonnull PageProperties props) {
      // Zero or negative counts mean one column.
      return Math.max(1, props.getColumnCount());
   }

   private static int columnX(@Nonnull PageProperties props, int column) {
      // The index is clamped into the valid range. x sums earlier column tracks and gaps, then
      // adds the start indent. Example: margin 1440, tracks of 4000, gap 500: column 1 starts at
      // 1440 + 4000 + 500 = 5940.
      int index = Math.max(0, Math.min(column, columnCount(props) - 1));
      int x = props.getMarginLeft();
      for (int i = 0; i < index; i++) {
         x += columnTrackWidth(props, i) + columnGap(props);
      }
      return x + columnStartIndent(props, index);
   }

   private static int columnWidth(@Nonnull PageProperties props, int column) {
      int index = Math.max(0, Math.min(column, columnCount(props) - 1));
      int width = columnTrackWidth(props, index)
         - columnStartIndent(props, index)
         - columnEndIndent(props, index);
      // The track minus both indents, at least 100 twips.
      return Math.max(100, width);
   }

   private static int columnTrackWidth(@Nonnull PageProperties props, int column) {
      int index = Math.max(0, Math.min(column, columnCount(props) - 1));
      int count = columnCount(props);
      int availableWidth = usableColumnWidth(props);
      if (props.getColumnStyles().isEmpty()) {
         // Without column styles the width is split equally and the remainder goes to the last
         // column. Example: 9001 over 2 columns gives 4500 and 4501.
         int width = Math.max(100, availableWidth / count);
         if (index == count - 1) {
            width += availableWidth % count;
         }
         return width;
      }
      // With column styles the width is split by relative weight, and the last column takes what
      // the earlier ones leave, absorbing rounding. Example: weights 1 and 2 over 9000 give 3000
      // and 6000.
      long totalWeight = 0L;
      for (int i = 0; i < count; i++) {
         totalWeight += relativeColumnWeight(props, i);
      }
      int allocatedWidth = 0;
      for (int i = 0; i < index; i++) {
         allocatedWidth += (int) ((long) availableWidth * relativeColumnWeight(props, i) / totalWeight);
      }
      int width = index == count - 1
         ? availableWidth - allocatedWidth
         : (int) ((long) availableWidth * relativeColumnWeight(props, index) / totalWeight);
      return Math.max(100, width);
   }

   private static int relativeColumnWeight(@Nonnull PageProperties props, int column) {
      List<PageColumnStyle> styles = props.getColumnStyles();
      // Columns beyond the style list weigh 1.
      return column >= 0 && column < styles.size() ? styles.get(column).getRelativeWidth() : 1;
   }

   private static int columnStartIndent(@Nonnull PageProperties props, int column) {
      List<PageColumnStyle> styles = props.getColumnStyles();
      return column >= 0 && column < styles.size()
         ? styles.get(column).getStartIndentTwips()
         : 0;
   }

   private static int columnEndIndent(@Nonnull PageProperties props, int column) {
      List<PageColumnStyle> styles = props.getColumnStyles();
      return column >= 0 && column < styles.size()
         ? styles.get(column).getEndIndentTwips()
         : 0;
   }

   private static int usableColumnWidth(@Nonnull PageProperties props) {
      int bodyWidth = props.getPageWidth() - props.getMarginLeft() - props.getMarginRight();
      // Body width minus the gaps between columns, at least 100. Example: page 11906, margins 1440
      // each, gap 500, two columns: 9026 - 500 = 8526.
      return Math.max(100, bodyWidth - columnGap(props) * (columnCount(props) - 1));
   }

   private static int columnGap(@Nonnull PageProperties props) {
      // A single column has no gap, and negative gaps count as zero.
      return columnCount(props) > 1 ? Math.max(0, props.getColumnGapTwips()) : 0;
   }

   private static boolean requiresBreakBefore(@Nonnull DocumentElement element) {
      if (element instanceof ParagraphElement paragraph) {
         ParagraphAndRunStyle style = paragraph.getStyle();
         return style != null && style.isBreakBeforePage();
      }
      return false;
   }

   private static boolean requiresBreakAfter(@Nonnull DocumentElement element) {
      if (element instanceof ParagraphElement paragraph) {
         ParagraphAndRunStyle style = paragraph.getStyle();
         return style != null && style.isBreakAfterPage();
      }
      return false;
   }

   private static boolean requiresAdvancedParagraphLayout(@Nonnull ParagraphElement paragraph, @Nonnull List<FloatingObstacle> activeObstacles, @Nonnull PageProperties props) {
      // Multiple columns, active floats or anchored floating drawings each require the advanced
      // path.
      if (columnCount(props) > 1) {
         return true;
      }
      if (!activeObstacles.isEmpty()) {
         return true;
      }
      for (TextRun run : paragraph.getRuns()) {
         if (run != null && run.getAnchoredFloatingDrawing() != null) {
            return true;
         }
      }
      return false;
   }

   private static boolean requiresKeepWithNextBreak(@Nonnull DocumentElement element, @Nullable DocumentElement nextElement, @Nonnull PageProperties props, int y, int maxY, int column, @Nonnull ParagraphLayouter paragraphLayouter) {
      // Applies only away from the top of the page and only between two paragraphs, so a paragraph
      // at the top never forces another page.
      if (y <= textStartY(props) || !(element instanceof ParagraphElement paragraph)
         || !(nextElement instanceof ParagraphElement nextParagraph)) {
         return false;
      }
      ParagraphAndRunStyle style = paragraph.getStyle();
      if (style == null || !style.isKeepWithNext()) {
         return false;
      }
      int width = columnWidth(props, column);
      int x = columnX(props, column);
      int currentHeight = measureParagraphHeight(paragraph, paragraphLayouter, x, width);
      int nextHeight = measureFirstLineHeight(nextParagraph, paragraphLayouter, x, width);
      // Breaks when the whole paragraph plus the next paragraph's first line would pass the
      // bottom. Example: y 14000, maxY 14898, heights 600 and 400: 15000 > 14898, so the break
      // happens.
      return currentHeight > 0 && nextHeight > 0 && y + currentHeight + nextHeight > maxY;
   }

   private static int measureParagraphHeight(@Nonnull ParagraphElement paragraph, @Nonnull ParagraphLayouter paragraphLayouter, int x, int width) {
      ParagraphData data = ParagraphFactory.create(paragraph);
      // The tall area gives the paragraph's full height in one piece.
      LayouterResult result = paragraphLayouter.layout(data, new LayoutArea(x, 0, width, 1_000_000));
      return result == null ? 0 : result.getUsedHeightTwips();
   }

   private static int measureFirstLineHeight(@Nonnull ParagraphElement paragraph, @Nonnull ParagraphLayouter paragraphLayouter, int x, int width) {
      ParagraphData data = ParagraphFactory.create(paragraph);
      LayouterResult result = paragraphLayouter.layout(data, new LayoutArea(x, 0, width, 1_000_000));
      if (result == null) {
         return 0;
      }
      // The smallest baseline marks the first line; its height is the tallest text on that
      // baseline.
      int firstBaseline = Integer.MAX_VALUE;
      int firstLineHeight = 0;
      for (RenderObject object : result.getContainer().getRenderObjectList()) {
         if (object instanceof RenderText text) {
            firstBaseline = Math.min(firstBaseline, text.getyTwips());
         }
      }
      if (firstBaseline != Integer.MAX_VALUE) {
         for (RenderObject object : result.getContainer().getRenderObjectList()) {
            if (object instanceof RenderText text && text.getyTwips() == firstBaseline) {
               firstLineHeight = Math.max(firstLineHeight, text.getHeightTwips());
            }
         }
      }
      // A list label image taller than the text raises the first-line height.
      if (data.getListLabelImage() != null) {
         firstLineHeight = Math.max(firstLineHeight, data.getListLabelImageHeightTwips());
      }
      // Without text, the full height minus spacing after stands in for the first line.
      if (firstLineHeight == 0) {
         return Math.max(0, result.getUsedHeightTwips() - data.getStyle().getSpacing().getAfter());
      }
      // Spacing before and top padding are counted with the first line because they come above it.
      return data.getStyle().getSpacing().getBefore() + data.getStyle().getPaddingTop() + firstLineHeight;
   }

   private static boolean requiresColumnBreakBefore(@Nonnull DocumentElement element) {
      if (element instanceof ParagraphElement paragraph) {
         ParagraphAndRunStyle style = paragraph.getStyle();
         return style != null && style.isBreakBeforeColumn();
      }
      return false;
   }

   private static boolean sameParagraphBorder(@Nullable DocumentElement a, @Nullable DocumentElement b) {
      if (!(a instanceof ParagraphElement pa) || !(b instanceof ParagraphElement pb)) {
         return false;
      }
      ParagraphAndRunStyle sa = pa.getStyle();
      ParagraphAndRunStyle sb = pb.getStyle();
      // Paragraphs only merge borders when both have a border and all four edges match.
      if (sa == null || sb == null || !sa.hasBorder() || !sb.hasBorder()) {
         return false;
      }
      CellBorder ba = sa.getBorder();
      CellBorder bb = sb.getBorder();
      return borderEdgeEquals(ba.getTop(), bb.getTop())
         && borderEdgeEquals(ba.getRight(), bb.getRight())
         && borderEdgeEquals(ba.getBottom(), bb.getBottom())
         && borderEdgeEquals(ba.getLeft(), bb.getLeft());
   }

   private static boolean borderEdgeEquals(@Nonnull BorderLines a, @Nonnull BorderLines b) {
      // Edges match on width, color equality and stroke pattern.
      return a.getWidth() == b.getWidth() && a.getColor().equals(b.getColor()) && a.getStrokePattern() == b.getStrokePattern();
   }

   private static boolean requiresColumnBreakAfter(@Nonnull DocumentElement element) {
      if (element instanceof ParagraphElement paragraph) {
         ParagraphAndRunStyle style = paragraph.getStyle();
         return style != null && style.isBreakAfterColumn();
      }
      return false;
   }
}
