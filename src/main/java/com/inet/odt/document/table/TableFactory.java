package com.inet.odt.document.table;

import com.inet.odt.document.elements.subelements.TablePanel;

import javax.annotation.Nonnull;

/**
 * Creates table layout data from a parsed panel.
 */
public final class TableFactory {
    private TableFactory() {
    }

    public static @Nonnull TableData create(@Nonnull TablePanel panel) {
        return new TableData(panel.getColumnWidthsTwips(), panel.getRowModels());
    }
}
