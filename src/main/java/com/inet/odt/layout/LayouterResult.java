package com.inet.odt.layout;

import com.inet.odt.view.render.RenderContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of laying out one block: a {@link RenderContainer} ready for rasterization and the vertical space consumed.
 */
public class LayouterResult
{
  private final RenderContainer container;

  private final int             usedHeightTwips;

  /**
   * Null means the paragraph was laid out completely. A non-null state means layout must continue
   * from it.
   */
  private final ParagraphLayouter.ParagraphLayoutState paragraphContinuation;

  /**
   * Null when this pass placed no anchored float.
   */
  private final FloatingObstacle registeredObstacle;

  /**
   * @param container       rendered content
   * @param usedHeightTwips vertical space actually used by the laid-out block
   */
  public LayouterResult( @Nonnull RenderContainer container, int usedHeightTwips )
  {
    // Marks the block as fully laid out and registers no float.
    this( container, usedHeightTwips, null, null );
  }

  /**
   * @param container             rendered content
   * @param usedHeightTwips       vertical space actually used by the laid-out block
   * @param paragraphContinuation paragraph layout state when the paragraph did not fully fit, otherwise {@code null}
   * @param registeredObstacle  anchored float registered on this layout pass, or {@code null}
   */
  public LayouterResult( @Nonnull RenderContainer container, int usedHeightTwips,
                            ParagraphLayouter.ParagraphLayoutState paragraphContinuation,
                            @Nullable FloatingObstacle registeredObstacle )
  {
    this.container = container;
    // Stored unchecked. It may be less than the area height, and callers advance by this value
    // rather than by the area.
    this.usedHeightTwips = usedHeightTwips;
    this.paragraphContinuation = paragraphContinuation;
    this.registeredObstacle = registeredObstacle;
  }

  /**
   * @return the render tree produced by the layouter
   */
  @Nonnull
  public RenderContainer getContainer()
  {
    return container;
  }

  /**
   * Height in twips consumed by this layout result (may be less than remaining area).
   *
   * @return used vertical space
   */
  public int getUsedHeightTwips()
  {
    return usedHeightTwips;
  }

  /**
   * Returns paragraph continuation state when this result represents a partially laid out paragraph.
   *
   * @return paragraph continuation state or {@code null} if fully laid out
   */
  public ParagraphLayouter.ParagraphLayoutState getParagraphContinuation()
  {
    return paragraphContinuation;
  }

  /**
   * Float obstacle registered by this anchored layout result, if any.
   *
   * @return placed obstacle or {@code null}
   */
  @Nullable
  public FloatingObstacle getRegisteredObstacle()
  {
    return registeredObstacle;
  }
}
