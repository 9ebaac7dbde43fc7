/*
 * A RenderContainer subtype that adds no fields or methods of its own.
 */
package com.inet.odt.view;

import com.inet.odt.view.render.RenderContainer;

public class HeaderFooterView extends RenderContainer {

}
