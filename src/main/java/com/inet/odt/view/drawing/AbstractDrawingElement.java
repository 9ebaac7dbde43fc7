package com.inet.odt.view.drawing;

import com.inet.odt.view.render.RenderBaseObject;

/**
 * The base class for all drawing elements.
 */
public abstract class AbstractDrawingElement extends RenderBaseObject {

}
