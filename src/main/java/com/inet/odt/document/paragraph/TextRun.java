/*
 * Holds one stretch of paragraph text with its style, an optional hyperlink target and optional
 * inline or anchored floating drawings, all in final fields. The shorter constructors chain to the
 * five-argument one and pass null for whatever they omit.
 */
package com.inet.odt.document.paragraph;

import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.subelements.Drawing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies a styled text segment within a paragraph.
 */
public class TextRun {
    private final String text;
    private final ParagraphAndRunStyle style;
    private final String href;
    private final Drawing inlineDrawing;
    private final Drawing anchoredFloatingDrawing;

    public TextRun(@Nonnull String text, @Nonnull ParagraphAndRunStyle style) {
        this(text, style, null, null, null);
    }

    public TextRun(@Nonnull String text, @Nonnull ParagraphAndRunStyle style, @Nonnull String href) {
        this(text, style, href, null, null);
    }

    public TextRun(@Nullable String text, @Nonnull ParagraphAndRunStyle style, @Nullable String href, @Nullable Drawing inlineDrawing) {
        this(text, style, href, inlineDrawing, null);
    }

    public TextRun(@Nullable String text, @Nonnull ParagraphAndRunStyle style, @Nullable String href,
            @Nullable Drawing inlineDrawing, @Nullable Drawing anchoredFloatingDrawing) {
        // A null text is stored as the empty string, so getText never returns null; a run built
        // with null text and a drawing has text "".
        this.text = text == null ? "" : text;
        this.style = style;
        // The href and both drawings are kept as given and may be null.
        this.href = href;
        this.inlineDrawing = inlineDrawing;
        this.anchoredFloatingDrawing = anchoredFloatingDrawing;
    }

    public @Nonnull String getText() { return text; }
    public @Nonnull ParagraphAndRunStyle getStyle() { return style; }
    public @Nullable String getHref() { return href; }
    public @Nullable Drawing getInlineDrawing() { return inlineDrawing; }
    public @Nullable Drawing getAnchoredFloatingDrawing() { return anchoredFloatingDrawing; }
}
