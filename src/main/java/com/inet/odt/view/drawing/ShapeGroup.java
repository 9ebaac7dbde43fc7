package com.inet.odt.view.drawing;

import com.inet.odt.view.render.RenderContainer;

/**
 * A shapes group simple representation.
 */
public class ShapeGroup extends RenderContainer {
}
