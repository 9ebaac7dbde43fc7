/*
 * Represents a table cell as a render container that paints its children in z-index order.
 */
package com.inet.odt.view.table;

import com.inet.odt.view.render.RenderContainer;

public class TableCellView extends RenderContainer {
}
