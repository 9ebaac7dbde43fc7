package com.inet.odt.layout;

import javax.annotation.Nonnull;

/**
 * Common contract for every layouter: element → render primitives inside a {@link LayoutArea}.
 *
 * @param <T> the IR element type the concrete layouter processes
 */
public interface Layouter<T>
{

  /**
   * Runs layout for one element.
   *
   * @param element the IR element to lay out
   * @param area    containing rectangle in twips (as described in {@link LayoutArea})
   * @return render output and optional paragraph continuation state
   */
  @Nonnull
  LayouterResult layout( @Nonnull T element, @Nonnull LayoutArea area );

}
