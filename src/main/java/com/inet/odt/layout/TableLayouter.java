/*
 * Lays out a table as render objects measured in twips. Cells are first placed on a grid that
 * honours colspan and rowspan. Rows then grow until each placed cell's natural height fits, and
 * each cell emits a background or border shape plus either paragraph-laid-out text runs or wrapped
 * plain lines with inline images. layoutPart paginates by laying out ever longer row slices until
 * the result overflows the area, but a table with any row span is laid out in one go. Measuring
 * and drawing a cell use the same padding, font and wrap-width rules, so the measured and drawn
 * content agree.
 */
package com.inet.odt.layout;

import com.inet.odt.api.RenderImage;
import com.inet.odt.api.RenderShape;
import com.inet.odt.api.RenderText;
import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.CellStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.elements.subelements.TablePanel;
import com.inet.odt.document.paragraph.ParagraphData;
import com.inet.odt.document.table.TableData;
import com.inet.odt.view.render.RenderBaseObject;
import com.inet.odt.view.render.RenderContainer;
import com.inet.odt.view.render.RenderObject;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouts a full table as {@link RenderShape} cells with {@link RenderText} content.
 * Supports colspan, rowspan, arbitrary row heights and column widths.
 */
public class TableLayouter implements Layouter<TableData> {

  /**
   * Used as the floor for rows with no explicit height, and as the minimum required height per
   * spanned row when rows grow to fit content.
   */
  private static final int DEFAULT_ROW_HEIGHT = 360; // twips
  /**
   * Only consulted by getCellWidthByCol when a span reaches past the end of the explicit
   * column-width list.
   */
  private static final int DEFAULT_COL_WIDTH = 2200; // twips fallback when no widths defined
  /**
   * Subtracted from the area height in fitHeight, so a slice must end this far above the area
   * bottom to count as fitting.
   */
  private static final int TABLE_PAGE_EDGE_RESERVE_TWIPS = 16; // 1 px safety margin

  /**
   * Result of one table page part.
   */
  public static final class TableLayoutPart {

    private final LayouterResult result;

    /**
     * Row index where the next part should start; equals the row count once the table is finished.
     */
    private final int nextRow;

    /**
     * Taken from isOverfull on the chosen slice. Because a slice only grows while it fits, true
     * means the single-row slice already overflowed, or, for tables with row spans, the whole
     * table did.
     */
    private final boolean overfull;

    private TableLayoutPart(@Nonnull LayouterResult result, int nextRow, boolean overfull) {
      this.result = result;
      this.nextRow = nextRow;
      this.overfull = overfull;
    }

    /**
     * @return render result for the current page part
     */
    @Nonnull
    public LayouterResult getResult() {
      return result;
    }

    /**
     * @return index of the next row that still has to be rendered
     */
    public int getNextRow() {
      return nextRow;
    }

    /**
     * @return true when even the first row exceeded the page area
     */
    public boolean isOverfull() {
      return overfull;
    }
  }

  /**
   * Lays out the given table into a rendered page or page fragment.
   *
   * @param model table model to render
   * @param area available layout area
   * @return rendered table result
   */
  @Override
  @Nonnull
  public LayouterResult layout(@Nonnull TableData model, @Nonnull LayoutArea area) {
    // No forced top border, since the whole table starts at its own first row.
    return layoutInternal(model, area, false);
  }

  /**
   * Lays out a row slice of the table that fits into the given area.
   *
   * @param model   source table model
   * @param area    available page area
   * @param firstRow first row index to include
   * @return rendered slice and the next row index
   */
  @Nonnull
  public TableLayoutPart layoutPart(@Nonnull TableData model, @Nonnull LayoutArea area, int firstRow) {
    List<TablePanel.Row> rows = model.getRows();
    // A start past the last row yields an empty result whose next row is the row count, so a
    // caller's paging loop ends.
    if (firstRow >= rows.size()) {
      return new TableLayoutPart(new LayouterResult(new RenderContainer(), 0), rows.size(), false);
    }
    // Row spans cannot be cut by subModel, so the full model is laid out at once and the next row
    // jumps straight to the end.
    if (containsRowSpan(rows)) {
      LayouterResult result = layoutInternal(model, area, firstRow > 0);
      return new TableLayoutPart(result, rows.size(), isOverfull(result, area));
    }
    // At least one row is always taken, even if it alone overflows, so pagination always advances.
    int bestEnd = firstRow + 1;
    // A slice that starts below row 0 forces a top border on its first row, so a continued part
    // gets a top edge.
    LayouterResult best = layoutInternal(subModel(model, firstRow, bestEnd), area, firstRow > 0);
    // Each candidate is re-laid out from scratch with one more row and kept only if it still fits.
    // For example, with 400-twip rows and a fit height of 1000, slices of 1 and 2 rows fit (800),
    // 3 rows give 1200 and stop the loop, and the next row is firstRow + 2.
    while (bestEnd < rows.size()) {
      int candidateEnd = bestEnd + 1;
      LayouterResult candidate = layoutInternal(subModel(model, firstRow, candidateEnd), area, firstRow > 0);
      if (isOverfull(candidate, area)) {
        break;
      }
      bestEnd = candidateEnd;
      best = candidate;
    }
    return new TableLayoutPart(best, bestEnd, isOverfull(best, area));
  }

  private static int fitHeight(@Nonnull LayoutArea area) {
    // Clamped at zero so a tiny area never yields a negative limit; an area of 15000 gives 14984.
    return Math.max(0, area.getHeightTwips() - TABLE_PAGE_EDGE_RESERVE_TWIPS);
  }

  private static boolean isOverfull(@Nonnull LayouterResult result, @Nonnull LayoutArea area) {
    // Compared against absolute object positions, so it adds the area's top to the fit height.
    int bottomLimit = area.getyTwips() + fitHeight(area);
    // Row heights alone can exceed the limit; the object scan below also catches content placed
    // below the rows.
    if (result.getUsedHeightTwips() > fitHeight(area)) {
      return true;
    }
    for (RenderObject object : result.getContainer().getRenderObjectList()) {
      int objectBottom;
      if (object instanceof RenderText text) {
        // Text y is its baseline (see renderCellText), so its bottom is the baseline plus the part
        // of the line height below the ascent.
        int descent = Math.max(0, text.getHeightTwips() - TextWrapper.ascentTwips(text.getFont()));
        objectBottom = text.getyTwips() + descent;
      } else if (object instanceof RenderBaseObject renderObject) {
        objectBottom = renderObject.getyTwips() + renderObject.getHeightTwips();
      } else {
        // Objects that are neither text nor base objects carry no geometry here and cannot make
        // the result overfull.
        continue;
      }
      if (objectBottom > bottomLimit) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the column widths and takes the rows from firstRow up to endRow, excluding endRow, as a
   * sublist view.
   */
  @Nonnull
  private static TableData subModel(@Nonnull TableData model, int firstRow, int endRow) {
    return new TableData(model.getColumnWidthsTwips(), model.getRows().subList(firstRow, endRow));
  }

  private static boolean containsRowSpan(@Nonnull List<TablePanel.Row> rows) {
    for (TablePanel.Row row : rows) {
      for (TablePanel.Cell cell : row.getCells()) {
        if (cell.getRowSpan() > 1) {
          return true;
        }
      }
    }
    return false;
  }

  @Nonnull
  private LayouterResult layoutInternal(@Nonnull TableData model, @Nonnull LayoutArea area,
      boolean forceTopBorder) {
    // An empty container with zero used height is returned for a null or empty row list.
    RenderContainer container = new RenderContainer();
    List<TablePanel.Row> rows = model.getRows();
    if (rows == null || rows.isEmpty()) {
      return new LayouterResult(container, 0);
    }

    List<Integer> columns = model.getColumnWidthsTwips();
    int tableLeft = area.getxTwips();
    int totalWidth = area.getWidthTwips();
    int numRows = rows.size();
    // Explicit column widths fix the column count; otherwise the widest row's colspan sum is used.
    int numCols = (columns != null && !columns.isEmpty()) ? columns.size() : countColumns(rows);

    // Place cells into the grid (handle colspan and rowspan)
    CellNode[][] grid = new CellNode[numRows][numCols];
    // Spans are clamped to the grid here, and placement order (row by row, left to right) is the
    // order in which rows later grow.
    List<CellNode> placedCells = placeCells(rows, columns, totalWidth, numCols, grid);

    // Compute row heights (initial row heights, then grow rows to fit cell content)
    int[] rowHeights = computeRowHeights(rows, placedCells, numRows);

    // Compute row y-offsets
    int[] rowY = new int[numRows];
    // Row offsets are absolute, starting at the area's top, so rendered objects need no further
    // shifting.
    int y = area.getyTwips();
    for (int r = 0; r < numRows; r++) {
      rowY[r] = y;
      y += rowHeights[r];
    }

    // Render all cells
    for (CellNode node : placedCells) {
      int cellX = computeCellX(columns, tableLeft, totalWidth, numCols, node.startCol);
      int cellY = rowY[node.startRow];
      // A cell's height is the sum of every row it spans, after all rows have grown.
      int cellHeight = sumHeights(rowHeights, node.startRow, node.rowSpan);

      // The outer-edge flags tell the border code which lines to pull inward. The forced top
      // border applies only to the first row of a continued part.
      renderCellBackgroundAndBorder(container, cellX, cellY, node.cellWidth, cellHeight, node.cell.getStyle(),
          forceTopBorder && node.startRow == 0,
          node.startCol == 0,
          node.startCol + node.colSpan >= numCols,
          node.startRow == 0,
          node.startRow + node.rowSpan >= numRows);
      // A cell with no style wraps; only a style with wrapping disabled turns it off.
      boolean noWrap = node.cell.getStyle() != null && !node.cell.getStyle().isWrapEnabled();
      renderCellText(container, cellX, cellY, node.cellWidth, cellHeight, node.cell, noWrap);
    }

    // Used height is the sum of all row heights, clamped at zero.
    return new LayouterResult(container, Math.max(0, y - area.getyTwips()));
  }

  // Counts columns from row data
  private static int countColumns(@Nonnull List<TablePanel.Row> rows) {
    // An empty row list gives zero columns, so no cells are placed.
    int max = 0;
    for (TablePanel.Row row : rows) {
      int count = 0;
      for (TablePanel.Cell cell : row.getCells()) {
        count += cell.getColSpan();
      }
      max = Math.max(max, count);
    }
    return max;
  }

  // Places cells into the grid
  @Nonnull
  private static List<CellNode> placeCells(@Nonnull List<TablePanel.Row> rows,
      @Nullable List<Integer> columns, int totalWidth, int numCols, CellNode[][] grid) {
    List<CellNode> placed = new ArrayList<>();
    // Track which columns are already covered by a rowspan from above
    int[] coveredUntil = new int[numCols];

    for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
      TablePanel.Row modelRow = rows.get(rowIdx);
      int colIdx = 0;
      int cellIdx = 0;
      // Stops when the row's cells run out or the grid columns are used up; cells past the last
      // grid column are not placed.
      while (colIdx < numCols && cellIdx < modelRow.getCells().size()) {
        if (coveredUntil[colIdx] > rowIdx) {
          // Column occupied by a rowspan cell from above
          colIdx++;
          continue;
        }
        TablePanel.Cell cell = modelRow.getCells().get(cellIdx);
        // Spans are clamped to what remains of the grid; with 4 columns, a colspan of 2 starting
        // at column 3 becomes 1.
        int colSpan = Math.min(cell.getColSpan(), numCols - colIdx);
        int rowSpan = Math.min(cell.getRowSpan(), rows.size() - rowIdx);

        // Compute cell width from grid columns
        int cellWidth = getCellWidthByCol(columns, colIdx, colSpan, totalWidth, numCols);

        CellNode node = new CellNode(cell, rowIdx, colIdx, colSpan, rowSpan, cellWidth);

        // Mark grid cells
        for (int r = rowIdx; r < rowIdx + rowSpan && r < grid.length; r++) {
          for (int c = colIdx; c < colIdx + colSpan && c < numCols; c++) {
            grid[r][c] = node;
            // Only rows below the start row are recorded, because the start row moves past the
            // cell through colIdx. A cell in row 1 with rowspan 3 sets the value to 4, so rows 2
            // and 3 skip its columns.
            if (r > rowIdx && coveredUntil[c] < r + 1) {
              coveredUntil[c] = r + 1;
            }
          }
        }

        placed.add(node);
        colIdx += colSpan;
        cellIdx++;
      }
    }
    return placed;
  }

  // Computes row heights
  private static int[] computeRowHeights(@Nonnull List<TablePanel.Row> rows,
      @Nonnull List<CellNode> placedCells, int numRows) {
    int[] rowHeights = new int[numRows];

    // Initialize with explicit row heights or defaults
    for (int r = 0; r < numRows; r++) {
      int explicitHeight = rows.get(r).getRowHeightTwips();
      int minimumHeight = rows.get(r).getMinRowHeightTwips();
      // An explicit height wins outright, even below the minimum; otherwise the row takes the
      // larger of the default and the minimum.
      rowHeights[r] = explicitHeight > 0 ? explicitHeight : Math.max(DEFAULT_ROW_HEIGHT, minimumHeight);
    }

    // Compute the natural height of each cell and grow the spanned rows if needed
    for (CellNode node : placedCells) {
      int naturalHeight = computeCellNaturalHeight(node.cell, node.cellWidth);
      // A spanning cell requires at least the default height for each row it covers.
      int requiredHeight = Math.max(naturalHeight, DEFAULT_ROW_HEIGHT * node.rowSpan);

      // Current height of all spanned rows
      int currentSum = sumHeights(rowHeights, node.startRow, node.rowSpan);
      if (requiredHeight <= currentSum) {
        continue; // already large enough
      }

      // Distribute extra height across non-explicit rows
      int extra = requiredHeight - currentSum;
      // The extra height is split evenly, with the remainder going to the first spanned row. For
      // example, 1001 extra over 2 rows gives 501 and 500. Rows with explicit heights skip their
      // share, so the span can end up shorter than required.
      int perRow = extra / node.rowSpan;
      int rem = extra % node.rowSpan;
      for (int r = 0; r < node.rowSpan; r++) {
        int idx = node.startRow + r;
        // Only add to rows without explicit heights
        if (rows.get(idx).getRowHeightTwips() <= 0) {
          rowHeights[idx] += perRow + (r == 0 ? rem : 0);
        }
      }
    }

    return rowHeights;
  }

  // Computes the natural height of a cell based on its text and inline images
  private static int computeCellNaturalHeight(@Nonnull TablePanel.Cell cell, int cellWidth) {
    CellStyle style = cell.getStyle();
    // Without a style, every side gets an 80-twip padding, the same default used by
    // renderCellText.
    int paddingTop = style != null ? style.getPaddingTopTwips() : 80;
    int paddingRight = style != null ? style.getPaddingRightTwips() : 80;
    int paddingBottom = style != null ? style.getPaddingBottomTwips() : 80;
    int paddingLeft = style != null ? style.getPaddingLeftTwips() : 80;
    boolean noWrap = style != null && !style.isWrapEnabled();
    // A width of 0 is passed to the wrapper when wrapping is off; otherwise the content width
    // never drops below 300 twips.
    int contentWidth = noWrap ? 0 : Math.max(300, cellWidth - paddingLeft - paddingRight);

    // Styled runs without inline drawings are measured by a full paragraph layout, matching
    // renderStyledCellText. The area is a million twips tall so the paragraph is never cut short.
    if (!noWrap && !cell.getTextRuns().isEmpty() && cell.getInlineDrawings().isEmpty()) {
      ParagraphAndRunStyle baseStyle = cell.getTextStyle() != null ? cell.getTextStyle() : new ParagraphAndRunStyle();
      ParagraphData data = new ParagraphData(cell.getTextRuns(), baseStyle);
      LayouterResult result = new ParagraphLayouter().layout(data, new LayoutArea(0, 0, contentWidth, 1_000_000));
      return Math.max(DEFAULT_ROW_HEIGHT, paddingTop + paddingBottom + result.getUsedHeightTwips());
    }

    ParagraphAndRunStyle textStyle = cell.getTextStyle();
    Font cellFont;
    if (textStyle != null) {
      // The size in twips divided by 15 gives the AWT size, with a floor of 8. For example, 240
      // twips gives 16.
      int fontStyle = (textStyle.getFont().isBold() ? Font.BOLD : 0) | (textStyle.getFont().isItalic() ? Font.ITALIC : 0);
      float fontSize = Math.max(8f, textStyle.getFont().getSizeTwips() / 15f);
      cellFont = new Font(textStyle.getFont().getName(), fontStyle, 1).deriveFont(fontSize);
      // AWT reports the Dialog family when the named font is not available, and this code then
      // switches to SansSerif.
      if ("Dialog".equals(cellFont.getFamily())) {
        cellFont = new Font("SansSerif", fontStyle, 1).deriveFont(fontSize);
      }
    } else {
      // Without a text style, a plain 15-point SansSerif font is used, the same font as in
      // renderCellText.
      cellFont = new Font("SansSerif", Font.PLAIN, 15);
    }

    List<String> lines = TextWrapper.wrap(cell.getText(), cellFont, contentWidth);
    int lineHeight = TextWrapper.lineHeightTwips(cellFont);
    int textHeight = lines.size() * lineHeight;
    // When the wrapped text ends with an empty line, images start on that line rather than below
    // it; 3 lines of 300 twips ending empty give a text height of 900 and an image start of 600.
    int imageStart = endsWithEmptyLine(lines) ? Math.max(0, textHeight - lineHeight) : textHeight;
    int imageHeight = 0;
    for (Drawing drawing : cell.getInlineDrawings()) {
      // Each drawing takes at least one line height, even when its own height is smaller.
      imageHeight += Math.max(lineHeight, drawing.getHeightTwips());
    }
    return Math.max(DEFAULT_ROW_HEIGHT,
        paddingTop + paddingBottom + Math.max(textHeight, imageStart + imageHeight));
  }

  // Sums heights for rowspan
  private static int sumHeights(int[] rowHeights, int startRow, int rowSpan) {
    int sum = 0;
    // The end row is clamped to the array length, so spans running past the last row are safe.
    int end = Math.min(startRow + rowSpan, rowHeights.length);
    for (int r = startRow; r < end; r++) {
      sum += rowHeights[r];
    }
    return sum;
  }

  // Computes the X position of a cell from its start column
  private static int computeCellX(@Nullable List<Integer> columns, int tableLeft, int totalWidth,
      int numCols, int startCol) {
    // With explicit widths, a cell's x is the table left plus the widths of all preceding columns;
    // indices past the list add nothing.
    if (columns != null && !columns.isEmpty()) {
      int x = tableLeft;
      for (int i = 0; i < startCol && i < columns.size(); i++) {
        x += columns.get(i);
      }
      return x;
    }
    // With an even split, integer division is used; a width of 9000 over 4 columns gives 2250, so
    // column 2 starts at the left plus 4500.
    int colWidth = totalWidth / Math.max(1, numCols);
    return tableLeft + startCol * colWidth;
  }

  // Gets the cell width from start column and colspan
  private static int getCellWidthByCol(@Nullable List<Integer> columns, int startCol, int colSpan,
      int totalWidth, int numCols) {
    if (columns != null && !columns.isEmpty()) {
      int consumed = 0;
      for (int i = 0; i < colSpan; i++) {
        int idx = startCol + i;
        consumed += idx < columns.size() ? columns.get(idx) : DEFAULT_COL_WIDTH;
      }
      // The summed width of explicit columns is floored at 200 twips.
      return Math.max(consumed, 200);
    }
    int colWidth = totalWidth / Math.max(1, numCols);
    // Even-split cells take exactly their steps in computeCellX.
    return colWidth * colSpan;
  }

  // Renders cell background and border
  private static void renderCellBackgroundAndBorder(@Nonnull RenderContainer container,
      int x, int y, int width, int height, @Nullable CellStyle style, boolean forceTopBorder,
      boolean outerLeft, boolean outerRight, boolean outerTop, boolean outerBottom) {
    if (style != null) {
      if (style.getBackground() != null) {
        // The background is a filled shape with no stroke, added before the border lines so the
        // lines are drawn over it.
        RenderShape bg = new RenderShape();
        bg.setxTwips(x);
        bg.setyTwips(y);
        bg.setWidthTwips(width);
        bg.setHeightTwips(height);
        bg.setFillColor(style.getBackground());
        bg.setStrokeColor(null);
        container.getRenderObjectList().add(bg);
      }
      CellBorder border = style.getBorder();
      BorderLines top = border.getTop();
      // On a continued part, a zero-width top border borrows the bottom edge, or else the left
      // edge; if both of those are zero too, no top line is drawn.
      if (forceTopBorder && top.getWidth() <= 0) {
        top = border.getBottom().getWidth() > 0 ? border.getBottom() : border.getLeft();
      }
      if (top.getWidth() > 0) {
        // Lines on the table's outer edges are shifted inward by half their stroke width; lines on
        // inner edges stay on the cell boundary shared with the neighbouring cell.
        int topInset = outerTop ? strokeInsetTwips(top) : 0;
        int leftInset = outerLeft ? strokeInsetTwips(top) : 0;
        int rightInset = outerRight ? strokeInsetTwips(top) : 0;
        container.getRenderObjectList().add(createBorderLine(x + leftInset, y + topInset, x + width - rightInset,
            y + topInset, top));
      }
      if (border.getRight().getWidth() > 0) {
        int inset = outerRight ? strokeInsetTwips(border.getRight()) : 0;
        container.getRenderObjectList().add(createBorderLine(x + width - inset, y, x + width - inset, y + height,
            border.getRight()));
      }
      if (border.getBottom().getWidth() > 0) {
        int bottomInset = outerBottom ? strokeInsetTwips(border.getBottom()) : 0;
        int leftInset = outerLeft ? strokeInsetTwips(border.getBottom()) : 0;
        int rightInset = outerRight ? strokeInsetTwips(border.getBottom()) : 0;
        container.getRenderObjectList().add(createBorderLine(x + leftInset, y + height - bottomInset,
            x + width - rightInset, y + height - bottomInset, border.getBottom()));
      }
      if (border.getLeft().getWidth() > 0) {
        int inset = outerLeft ? strokeInsetTwips(border.getLeft()) : 0;
        container.getRenderObjectList().add(createBorderLine(x + inset, y, x + inset, y + height, border.getLeft()));
      }
    } else {
      // A cell with no style gets a plain gray rectangle outline 1 px wide instead of separate
      // border lines.
      RenderShape shape = new RenderShape();
      shape.setxTwips(x);
      shape.setyTwips(y);
      shape.setWidthTwips(width);
      shape.setHeightTwips(height);
      shape.setStrokeColor(Color.GRAY);
      shape.setStrokeWidth(1f);
      container.getRenderObjectList().add(shape);
    }
  }

  @Nonnull
  private static RenderShape createBorderLine(int x1, int y1, int x2, int y2, @Nonnull BorderLines edge) {
    RenderShape line = new RenderShape();
    // The endpoints are normalised to a top-left corner and a non-negative size; the lines passed
    // in here are always horizontal or vertical.
    line.setxTwips(Math.min(x1, x2));
    line.setyTwips(Math.min(y1, y2));
    line.setWidthTwips(Math.abs(x2 - x1));
    line.setHeightTwips(Math.abs(y2 - y1));
    line.setKind(RenderShape.Kind.LINE);
    line.setStrokeColor(edge.getColor());
    line.setStrokeWidth(strokeWidthPixels(edge.getWidth()));
    line.setStrokePattern(edge.getStrokePattern());
    return line;
  }

  private static float strokeWidthPixels(int widthTwips) {
    // Any positive width is drawn at least 1 px wide, and a zero or negative width gives no
    // stroke.
    return widthTwips > 0 ? Math.max(1f, (float) UnitUtils.twipsToPixels(widthTwips)) : 0f;
  }

  private static int strokeInsetTwips(@Nonnull BorderLines edge) {
    // Half the stroke in twips at 15 twips per pixel, rounded up and at least 1; a 2 px stroke
    // gives 15.
    return Math.max(1, (int) Math.ceil(strokeWidthPixels(edge.getWidth()) * 15d / 2d));
  }

  // Renders cell text with alignment
  private static void renderCellText(@Nonnull RenderContainer container, int x, int y, int width,
      int height, @Nonnull TablePanel.Cell cell, boolean noWrap) {
    CellStyle style = cell.getStyle();
    int paddingTop = style != null ? style.getPaddingTopTwips() : 80;
    int paddingRight = style != null ? style.getPaddingRightTwips() : 80;
    int paddingBottom = style != null ? style.getPaddingBottomTwips() : 80;
    int paddingLeft = style != null ? style.getPaddingLeftTwips() : 80;
    // This branch choice matches computeCellNaturalHeight exactly, so the height that was measured
    // is the height that gets drawn.
    if (!noWrap && !cell.getTextRuns().isEmpty() && cell.getInlineDrawings().isEmpty()) {
      renderStyledCellText(container, x, y, width, height, paddingTop, paddingRight, paddingBottom, paddingLeft, cell);
      return;
    }

    ParagraphAndRunStyle textStyle = cell.getTextStyle();
    Font font;
    if (textStyle != null) {
      int fontStyle = (textStyle.getFont().isBold() ? Font.BOLD : 0) | (textStyle.getFont().isItalic() ? Font.ITALIC : 0);
      float fontSize = Math.max(8f, textStyle.getFont().getSizeTwips() / 15f);
      font = new Font(textStyle.getFont().getName(), fontStyle, 1).deriveFont(fontSize);
      if ("Dialog".equals(font.getFamily())) {
        font = new Font("SansSerif", fontStyle, 1).deriveFont(fontSize);
      }
    } else {
      font = new Font("SansSerif", Font.PLAIN, 15);
    }
    Color textColor = textStyle != null ? textStyle.getColor() : Color.BLACK;
    int lineHeight = TextWrapper.lineHeightTwips(font);
    int ascent = TextWrapper.ascentTwips(font);
    // The same wrap width as the measurement: 0 when wrapping is off, otherwise the content width
    // floored at 300.
    int wrapWidth = noWrap ? 0 : Math.max(300, width - paddingLeft - paddingRight);
    List<String> lines = TextWrapper.wrap(cell.getText(), font, wrapWidth);
    Alignment alignment = textStyle != null ? textStyle.getAlignment() : Alignment.LEFT;
    int totalTextHeight = lines.size() * lineHeight;
    int imageStart = endsWithEmptyLine(lines) ? Math.max(0, totalTextHeight - lineHeight) : totalTextHeight;
    int imageHeight = 0;
    for (Drawing drawing : cell.getInlineDrawings()) {
      imageHeight += Math.max(lineHeight, drawing.getHeightTwips());
    }
    int contentHeight = Math.max(totalTextHeight, imageStart + imageHeight);
    // The cursor is the top of the first line; the vertical alignment offset uses the same content
    // height that the measurement produced.
    int yCursor = y + paddingTop + verticalTextOffset(style, height, paddingTop, paddingBottom, contentHeight);

    for (String line : lines) {
      RenderText text = new RenderText(line);
      text.setFont(font);
      text.setColor(textColor);
      int textX = x + paddingLeft;
      if (alignment == Alignment.CENTER) {
        int textWidthPx = TextWrapper.widthPx(line, font);
        int textWidthTwips = (int) Math.round(textWidthPx * 15.0);
        // The line is centred in the padded content box; a 2000-twip box with 600 twips of text
        // starts 700 twips in.
        textX = x + paddingLeft + ((width - paddingLeft - paddingRight) - textWidthTwips) / 2;
      } else if (alignment == Alignment.RIGHT) {
        int textWidthPx = TextWrapper.widthPx(line, font);
        int textWidthTwips = (int) Math.round(textWidthPx * 15.0);
        textX = x + width - paddingRight - textWidthTwips;
      }
      text.setxTwips(textX);
      // The text y is the baseline, one ascent below the line top, which is why isOverfull adds
      // only the descent.
      text.setyTwips(yCursor + ascent);
      text.setWidthTwips(Math.max(300, width - paddingLeft - paddingRight));
      text.setHeightTwips(lineHeight);
      container.getRenderObjectList().add(text);
      yCursor += lineHeight;
      // The line that crosses the content bottom is still drawn; only the lines after it are
      // dropped.
      if (yCursor > y + height - paddingBottom) {
        break; // don't overflow the cell
      }
    }

    // Images start relative to the last drawn line. With 3 lines of 300 ending empty, the cursor
    // ends at the top plus 900, so imageY is the top plus 600, on the empty line.
    int imageY = yCursor - (lines.size() * lineHeight - imageStart);
    for (Drawing drawing : cell.getInlineDrawings()) {
      if (drawing.getImage() == null) {
        // Drawings without an image are skipped and do not advance imageY, although their height
        // was counted when measuring.
        continue;
      }
      int imageWidth = Math.max(1, drawing.getWidthTwips());
      int imageHeightTwips = Math.max(1, drawing.getHeightTwips());
      int imageX = x + paddingLeft;
      if (alignment == Alignment.CENTER) {
        // A centred image never starts left of the left padding.
        imageX = x + Math.max(paddingLeft, (width - imageWidth) / 2);
      } else if (alignment == Alignment.RIGHT) {
        imageX = x + width - paddingRight - imageWidth;
      }
      RenderImage image = new RenderImage(drawing.getImage());
      image.setxTwips(imageX);
      image.setyTwips(imageY);
      image.setWidthTwips(imageWidth);
      image.setHeightTwips(imageHeightTwips);
      image.setZIndex(drawing.getZIndex());
      container.getRenderObjectList().add(image);
      imageY += Math.max(lineHeight, imageHeightTwips);
    }
  }

  private static void renderStyledCellText(@Nonnull RenderContainer container, int x, int y, int width,
      int height, int paddingTop, int paddingRight, int paddingBottom, int paddingLeft,
      @Nonnull TablePanel.Cell cell) {
    ParagraphAndRunStyle baseStyle = cell.getTextStyle() != null ? cell.getTextStyle() : new ParagraphAndRunStyle();
    ParagraphData data = new ParagraphData(cell.getTextRuns(), baseStyle);
    int contentWidth = Math.max(300, width - paddingLeft - paddingRight);
    // The paragraph is laid out at the origin, then each base object is shifted into the cell;
    // other objects are added without shifting.
    LayouterResult result = new ParagraphLayouter().layout(data, new LayoutArea(0, 0, contentWidth, 1_000_000));
    int contentHeight = result.getUsedHeightTwips();
    int targetY = y + paddingTop + verticalTextOffset(cell.getStyle(), height, paddingTop, paddingBottom,
        contentHeight);
    for (RenderObject object : result.getContainer().getRenderObjectList()) {
      if (object instanceof RenderBaseObject base) {
        base.setxTwips(base.getxTwips() + x + paddingLeft);
        base.setyTwips(base.getyTwips() + targetY);
      }
      container.getRenderObjectList().add(object);
    }
  }

  private static int verticalTextOffset(@Nullable CellStyle style, int height, int paddingTop,
      int paddingBottom, int contentHeight) {
    // Free space is clamped at zero. A 1000-twip cell with 80 twips of padding on each side and
    // 440 of content leaves 400, so MIDDLE shifts the content down by 200.
    int freeSpace = Math.max(0, height - paddingTop - paddingBottom - contentHeight);
    CellStyle.VerticalAlignment alignment = style != null ? style.getVerticalAlignment()
        : CellStyle.VerticalAlignment.TOP;
    switch (alignment) {
      case MIDDLE:
        return freeSpace / 2;
      case BOTTOM:
        return freeSpace;
      case TOP:
      default:
        return 0;
    }
  }

  private static boolean endsWithEmptyLine(@Nonnull List<String> lines) {
    // True only for a non-empty list whose last wrapped line is the empty string.
    return !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty();
  }

  // A cell placed in the grid
  private static class CellNode {
    /**
     * One node per placed model cell. Its spans are already clamped to the grid, and its width is
     * fixed at placement and reused for both measuring and rendering.
     */
    final TablePanel.Cell cell;
    final int startRow;
    final int startCol;
    final int colSpan;
    final int rowSpan;
    final int cellWidth;

    CellNode(@Nonnull TablePanel.Cell cell, int startRow, int startCol, int colSpan, int rowSpan,
        int cellWidth) {
      this.cell = cell;
      this.startRow = startRow;
      this.startCol = startCol;
      this.colSpan = colSpan;
      this.rowSpan = rowSpan;
      this.cellWidth = cellWidth;
    }
  }
}
