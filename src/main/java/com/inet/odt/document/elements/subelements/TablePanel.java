/*
 * Describes a table as column widths in twips and a list of rows, each holding cells with text,
 * styles, runs, inline drawings and spans. The getters return the internal lists, so builders fill
 * the table by adding to them directly, and every list starts empty. Setters clamp values: row
 * heights never go below zero and spans never below one.
 */
package com.inet.odt.document.elements.subelements;

import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.style.CellStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.paragraph.TextRun;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TablePanel extends DocumentElement {

    private final List<Integer> columnWidthsTwips = new ArrayList<>();

    private final List<Row>     rowModels         = new ArrayList<>();

    @Nonnull
    public List<Integer> getColumnWidthsTwips()
    {
        // Live list: callers append widths here, and every later reader sees those changes.
        return columnWidthsTwips;
    }

    @Nonnull
    public List<Row> getRowModels()
    {
        return rowModels;
    }

    public static class Row {

        private final List<Cell> cells = new ArrayList<>();

        /**
         * Height and minimum height are stored separately, and both default to 0.
         */
        private int              rowHeightTwips;

        private int              minRowHeightTwips;

        @Nonnull
        public List<Cell> getCells()
        {
            return cells;
        }

        public int getRowHeightTwips()
        {
            return rowHeightTwips;
        }

        public void setRowHeightTwips( int rowHeightTwips )
        {
            // Negative heights clamp to 0, e.g. -50 stores 0; the same applies to the minimum
            // height.
            this.rowHeightTwips = Math.max( 0, rowHeightTwips );
        }

        public int getMinRowHeightTwips()
        {
            return minRowHeightTwips;
        }

        public void setMinRowHeightTwips( int minRowHeightTwips )
        {
            this.minRowHeightTwips = Math.max( 0, minRowHeightTwips );
        }
    }

    public static class Cell {
        @Nonnull
        private String            text        = "";

        /**
         * Both style fields stay null until a style is set.
         */
        private CellStyle  style;

        private ParagraphAndRunStyle textStyle;

        private final List<TextRun> textRuns    = new ArrayList<>();

        private final List<Drawing> inlineDrawings = new ArrayList<>();

        /**
         * Spans default to 1, and the setters raise 0 or negative values to 1, e.g. setColSpan(0)
         * stores 1.
         */
        private int        colSpan     = 1;

        private int        rowSpan     = 1;

        @Nonnull
        public String getText()
        {
            return text;
        }

        public void setText( @Nullable String text )
        {
            this.text = text == null ? "" : text;
        }

        @Nullable
        public CellStyle getStyle()
        {
            return style;
        }

        public void setStyle( @Nullable CellStyle style )
        {
            this.style = style;
        }

        @Nullable
        public ParagraphAndRunStyle getTextStyle()
        {
            return textStyle;
        }

        public void setTextStyle( @Nullable ParagraphAndRunStyle textStyle )
        {
            this.textStyle = textStyle;
        }

        @Nonnull
        public List<TextRun> getTextRuns()
        {
            return textRuns;
        }

        @Nonnull
        public List<Drawing> getInlineDrawings()
        {
            return inlineDrawings;
        }

        public int getColSpan()
        {
            return colSpan;
        }

        public void setColSpan( int colSpan )
        {
            this.colSpan = Math.max( 1, colSpan );
        }

        public int getRowSpan()
        {
            return rowSpan;
        }

        public void setRowSpan( int rowSpan )
        {
            this.rowSpan = Math.max( 1, rowSpan );
        }
    }
}
