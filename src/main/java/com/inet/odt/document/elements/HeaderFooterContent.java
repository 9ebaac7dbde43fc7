/*
 * Holds one header or footer paragraph: a paragraph style, its text runs and its drawings, fixed
 * once built. The constructor stores a copy() of the style and snapshots both lists into
 * unmodifiable lists, so later edits to the caller's lists do not show here.
 */
package com.inet.odt.document.elements;

import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.paragraph.TextRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Immutable header/footer content holder.
 */
public final class HeaderFooterContent {

  private final ParagraphAndRunStyle paragraphStyle;

  private final List<TextRun> runs;

  private final List<Drawing> drawings;

  /**
   * For content without drawings; delegates with an empty list.
   */
  public HeaderFooterContent(@Nonnull ParagraphAndRunStyle paragraphStyle, @Nonnull List<TextRun> runs) {
    this(paragraphStyle, runs, List.of());
  }

  public HeaderFooterContent(
      @Nonnull ParagraphAndRunStyle paragraphStyle, @Nonnull List<TextRun> runs, @Nonnull List<Drawing> drawings) {
    this.paragraphStyle = paragraphStyle.copy();
    this.runs = Collections.unmodifiableList(new ArrayList<>(runs));
    this.drawings = Collections.unmodifiableList(new ArrayList<>(drawings));
  }

  @Nonnull
  public ParagraphAndRunStyle getParagraphStyle() {
    return paragraphStyle;
  }

  @Nonnull
  public List<TextRun> getRuns() {
    return runs;
  }

  @Nonnull
  public List<Drawing> getDrawings() {
    return drawings;
  }

  public @Nonnull HeaderFooterContent copy() {
    List<TextRun> copiedRuns = new ArrayList<>();
    for (TextRun run : runs) {
      // Only the run style is copied; text, link and both drawings go to the new run as the same
      // references, as do the Drawing objects passed on the next line.
      copiedRuns.add(new TextRun(run.getText(), run.getStyle().copy(), run.getHref(), run.getInlineDrawing(), run.getAnchoredFloatingDrawing()));
    }
    return new HeaderFooterContent(paragraphStyle, copiedRuns, drawings);
  }
}
