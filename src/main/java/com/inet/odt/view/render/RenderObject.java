/*
 * Defines the single drawing operation that every renderable view element implements.
 */
package com.inet.odt.view.render;

import java.awt.Graphics2D;

import javax.annotation.Nonnull;

public interface RenderObject {

    void render(@Nonnull Graphics2D g);
}
