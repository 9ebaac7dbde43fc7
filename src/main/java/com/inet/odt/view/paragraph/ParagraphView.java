/*
 * Represents a paragraph as a render container that paints its child objects in z-index order.
 */
package com.inet.odt.view.paragraph;

import com.inet.odt.view.render.RenderContainer;

public class ParagraphView extends RenderContainer {
}
