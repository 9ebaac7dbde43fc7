/*
 * Pairs a table's column widths in twips with its row models for row layout.
 */
package com.inet.odt.document.table;

import com.inet.odt.document.elements.subelements.TablePanel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Built table model for row layout.
 */
public class TableData {
    private final List<Integer> columnWidthsTwips;
    private final List<TablePanel.Row> rows;

    public TableData(@Nullable List<Integer> columnWidthsTwips, @Nonnull List<TablePanel.Row> rows) {
        // Null widths become an empty unmodifiable list and other widths are copied, while the
        // rows list is stored as passed.
        this.columnWidthsTwips = columnWidthsTwips == null ? List.of() : new ArrayList<>(columnWidthsTwips);
        this.rows = rows;
    }

    public @Nonnull List<TablePanel.Row> getRows() { return rows; }
    public @Nonnull List<Integer> getColumnWidthsTwips() { return columnWidthsTwips; }
}
