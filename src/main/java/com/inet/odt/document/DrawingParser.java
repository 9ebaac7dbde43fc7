/*
 * Turns ODF draw:* DOM elements into Drawing models that carry geometry, stroke and fill,
 * wrapping, text, images and charts. parseDrawing picks a handler by local name; groups, frames
 * and text boxes call back into it for their nested drawing children, and all levels share the
 * same imageCache and imageMimeTypes maps. Each shape gets its position from applyGeometry, or
 * from applyLineGeometry for lines, and then its look from applyGraphicStyle. applyGraphicStyle
 * copies the named graphic style first and then lets attributes on the element override it.
 * Paragraphs found in shapes are stored as their text, a merged style, a list of styled runs and
 * the paragraph's own style, one entry per list, and unsupported content is recorded in the
 * capability report.
 */
package com.inet.odt.document;

import com.inet.logging.LogManager;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.StyleTable;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.image.RasterImageDecoder;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.document.utilities.DomElements;
import com.inet.odt.document.utilities.OdtUnits;
import com.inet.odt.document.utilities.ParseOperations;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * @see Drawing
 */
public final class DrawingParser {
    /**
     * Lower size limits, in twips (1440 per inch), for a background custom shape to lose its fill
     * in parseCustomShape. 9000 twips is 6.25 inches wide.
     */
    private static final int MIN_BACKGROUND_HELPER_WIDTH_TWIPS = 9_000;
    /**
     * Height limit for the same check: 3000 twips, a little over two inches.
     */
    private static final int MIN_BACKGROUND_HELPER_HEIGHT_TWIPS = 3_000;

    /**
     * Parses a draw:* element into a {@link Drawing}, or returns {@code null} for elements we don't model. Recurses for
     * draw:g (group) and draw:frame (wrapper around text-box / image / chart).
     */
    public @Nonnull Drawing parseDrawing(@Nonnull Element el, @Nonnull DocumentProperties documentProperties, @Nonnull OdfTextDocument document, @Nonnull Map<String, BufferedImage> imageCache, @Nonnull Map<String, String> imageMimeTypes) {
        // Dispatch uses the local name only and does not check the namespace here. The in-class
        // callers, parseGroup and extractTextBoxContent, pass only children from the drawing
        // namespace.
        String localName = el.getLocalName();
        if ("g".equals(localName)) {
            return parseGroup(el, documentProperties, document, imageCache, imageMimeTypes);
        }
        if ("frame".equals(localName)) {
            return parseFrame(el, documentProperties, document, imageCache, imageMimeTypes);
        }
        if ("rect".equals(localName)) {
            return parseGeometryShape(el, Drawing.Type.RECTANGLE, documentProperties);
        }
        // Both ellipse and circle become ELLIPSE; a circle keeps whatever width and height its
        // attributes give.
        if ("ellipse".equals(localName) || "circle".equals(localName)) {
            return parseGeometryShape(el, Drawing.Type.ELLIPSE, documentProperties);
        }
        if ("custom-shape".equals(localName)) {
            return parseCustomShape(el, documentProperties);
        }
        // A line is given by two endpoints instead of x, y, width and height, so it uses
        // applyLineGeometry. Its text children are not read, and its support is reported as
        // partial in the GRAPHICS_ADVANCED band.
        if ("line".equals(localName)) {
            Drawing drawing = new Drawing();
            drawing.setType(Drawing.Type.LINE);
            applyLineGeometry(el, drawing);
            applyGraphicStyle(el, drawing, documentProperties.getStyleTable());
            documentProperties.getCapabilityReport().setLevel(ParseCapabilityReport.FeatureBand.GRAPHICS_ADVANCED, ParseCapabilityReport.Level.PARTIAL);
            return drawing;
        }
        // Every other name is recorded as unknown, with its namespace, and gives null; parseGroup
        // and extractTextBoxContent skip null results.
        documentProperties.getCapabilityReport().recordUnknownElement(el.getNamespaceURI(), localName);
        return null;
    }

    /**
     * draw:g: a group of shapes; each draw:* child is parsed independently (sharing the image cache) and added to the
     * group's drawings.
     */
    private @Nonnull Drawing parseGroup(@Nonnull Element groupElement, @Nonnull DocumentProperties documentProperties, @Nonnull OdfTextDocument document, @Nonnull Map<String, BufferedImage> imageCache, @Nonnull Map<String, String> imageMimeTypes) {
        // The group gets its own geometry and style before its children, so the group box and its
        // members are positioned independently.
        Drawing group = new Drawing();
        group.setType(Drawing.Type.GROUP);
        applyGeometry(groupElement, group);
        applyGraphicStyle(groupElement, group, documentProperties.getStyleTable());

        for (Element child : DomElements.children(groupElement)) {
            // Children outside the drawing namespace are skipped without being recorded as
            // unknown, unlike in parseFrame.
            if (!"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI())) {
                continue;
            }
            Drawing nested = parseDrawing(child, documentProperties, document, imageCache, imageMimeTypes);
            if (nested != null) {
                // Inside a group the flag is set from the anchor alone: true for "page" in any
                // case, false for every other anchor, which overwrites any earlier value.
                nested.setAbsolutePosition("page".equalsIgnoreCase(nested.getAnchorType()));
                // isBackgroundRunThrough comes from the graphic style in applyGraphicStyle. A
                // run-through background shape that holds text is kept in the group but marked
                // invisible.
                if (nested.isBackgroundRunThrough() && !nested.getTextBoxParagraphs().isEmpty()) {
                    nested.setVisible(false);
                }
                // Members are added in document order, so the list order follows the XML.
                group.getGroupDrawings().add(nested);
            }
        }
        return group;
    }

    /**
     * draw:frame: a wrapper whose children carry the content (draw:text-box, draw:image, draw:object, chart elements
     * or simple shapes).
     */
    private @Nonnull Drawing parseFrame(@Nonnull Element frameEl, @Nonnull DocumentProperties documentProperties, @Nonnull OdfTextDocument document, @Nonnull Map<String, BufferedImage> imageCache, @Nonnull Map<String, String> imageMimeTypes) {
        // Geometry comes before the children because loadImage and loadEmbeddedChart size their
        // decoding from the frame's width and height. The type stays at the Drawing default until
        // a child sets it.
        Drawing drawing = new Drawing();
        applyGeometry(frameEl, drawing);
        applyGraphicStyle(frameEl, drawing, documentProperties.getStyleTable());

        for (Element child : DomElements.children(frameEl)) {
            // A chart-namespace child only marks the frame as CHART and supplies no image. A later
            // draw:image may add one without changing the type, so the order of children matters.
            if ("urn:oasis:names:tc:opendocument:xmlns:chart:1.0".equals(child.getNamespaceURI())) {
                drawing.setType(Drawing.Type.CHART);
                documentProperties.getCapabilityReport().setLevel(ParseCapabilityReport.FeatureBand.CHARTS, ParseCapabilityReport.Level.PARTIAL);
                continue;
            }
            if ("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI()) && "text-box".equals(child.getLocalName())) {
                // The corner radius is read from the text box, not from the frame, and is only set
                // when present.
                String cornerRadius = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "corner-radius");
                if (!cornerRadius.isEmpty()) {
                    drawing.setCornerRadiusTwips(OdtUnits.toTwips(cornerRadius));
                }
                extractTextBoxContent(child, drawing, documentProperties, document, imageCache, imageMimeTypes);
                continue;
            }
            String name = child.getLocalName();
            if (!"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI())) {
                documentProperties.getCapabilityReport().recordUnknownElement(child.getNamespaceURI(), name);
                continue;
            }
            // On success, a frame already marked CHART keeps that type. On failure, the frame
            // becomes an unsupported PICTURE unless it is a chart that already has an image. For
            // example, chart child then a failing image gives PICTURE, while object chart then a
            // failing image keeps CHART.
            if ("image".equals(name)) {
                String href = child.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                BufferedImage image = loadImage(href, drawing.getWidthTwips(), drawing.getHeightTwips(), document, imageCache, imageMimeTypes);
                if (image != null) {
                    drawing.setImage(image);
                    if (drawing.getType() != Drawing.Type.CHART) {
                        drawing.setType(Drawing.Type.PICTURE);
                    }
                    drawing.setUnsupportedImage(false);
                } else if (drawing.getType() != Drawing.Type.CHART || drawing.getImage() == null) {
                    drawing.setType(Drawing.Type.PICTURE);
                    drawing.setUnsupportedImage(true);
                }
            } else if ("object".equals(name)) {
                String href = child.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                BufferedImage chartImage = loadEmbeddedChart(href, drawing.getWidthTwips(), drawing.getHeightTwips(), document);
                if (chartImage != null) {
                    drawing.setType(Drawing.Type.CHART);
                    drawing.setImage(chartImage);
                    drawing.setUnsupportedImage(false);
                    documentProperties.getCapabilityReport().setLevel(ParseCapabilityReport.FeatureBand.CHARTS, ParseCapabilityReport.Level.PARTIAL);
                }
            } else if ("rect".equals(name)) {
                // A rect or ellipse inside a frame only names the type, and only while it is still
                // OTHER; the shape's own attributes are not read.
                if (drawing.getType() == Drawing.Type.OTHER) {
                    drawing.setType(Drawing.Type.RECTANGLE);
                }
            } else if ("ellipse".equals(name) || "circle".equals(name)) {
                if (drawing.getType() == Drawing.Type.OTHER) {
                    drawing.setType(Drawing.Type.ELLIPSE);
                }
            } else {
                // Drawing-namespace children not handled above are recorded as unknown but leave
                // the frame unchanged.
                documentProperties.getCapabilityReport().recordUnknownElement(child.getNamespaceURI(), name);
            }
        }
        return drawing;
    }

    private void extractTextBoxContent(@Nonnull Element textBox, @Nonnull Drawing drawing, @Nonnull DocumentProperties documentProperties, @Nonnull OdfTextDocument document, @Nonnull Map<String, BufferedImage> imageCache, @Nonnull Map<String, String> imageMimeTypes) {
        // Children are walked in order. Only text:p and text:h become paragraphs; other
        // text-namespace elements, such as lists, are skipped without a record.
        for (Element child : DomElements.children(textBox)) {
            if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())) {
                String localName = child.getLocalName();
                if ("p".equals(localName) || "h".equals(localName)) {
                    appendTextParagraph(child, drawing, documentProperties);
                }
                continue;
            }
            if ("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI())) {
                Drawing nested = parseDrawing(child, documentProperties, document, imageCache, imageMimeTypes);
                if (nested != null) {
                    // Nested drawings in a text box are positioned absolutely unless
                    // page-anchored, in which case the flag stays as parseDrawing left it.
                    if (!"page".equalsIgnoreCase(nested.getAnchorType())) {
                        nested.setAbsolutePosition(true);
                    }
                    drawing.getTextBoxDrawings().add(nested);
                }
                continue;
            }
            if ("urn:oasis:names:tc:opendocument:xmlns:table:1.0".equals(child.getNamespaceURI()) && "table".equals(child.getLocalName())) {
                try {
                    // When the package has no styles or content DOM, the table's own owner
                    // document is used for both.
                    Document stylesDom = document.getStylesDom();
                    Document contentDom = document.getContentDom();
                    drawing.getTextBoxTables().add(new TableParser().parseTable(child, stylesDom != null ? stylesDom : child.getOwnerDocument(),
                            contentDom != null ? contentDom : child.getOwnerDocument(),
                            documentProperties.getStyleTable(), documentProperties, document, imageCache, imageMimeTypes));
                } catch (Exception e) {
                    // A failure while reading the DOMs or parsing the table is logged and only
                    // that table is dropped; later children are still processed.
                    LogManager.getApplicationLogger().warn(e);
                }
            }
        }
    }

    private void appendTextParagraph(@Nonnull Element paragraph, @Nonnull Drawing drawing,
            @Nonnull DocumentProperties documentProperties) {
        // getTextContent joins all descendant text. text:s, text:tab and text:line-break add no
        // text, so a paragraph made only of them is skipped and gets no entry in any list.
        String text = paragraph.getTextContent();
        if (text == null || text.isEmpty()) {
            return;
        }
        // The four lists on the drawing each get one entry per kept paragraph, so one index picks
        // the same paragraph in all of them; this method is their only writer in this class.
        drawing.getTextBoxParagraphs().add(text);
        // Resolve the paragraph's own style as a baseline.
        String styleName = paragraph.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        // An absent style name is passed as null, and the result is used without a null check.
        ParagraphAndRunStyle paragraphStyle = documentProperties
                .getStyleTable().resolveParagraphStyle(styleName.isEmpty() ? null : styleName);
        // Paragraph-level style with the first span's style merged on top.
        ParagraphAndRunStyle merged = paragraphStyle.copy();
        mergeFirstSpanStyle(paragraph, merged, documentProperties);
        drawing.getTextBoxParagraphStyles().add(merged);
        // Split the paragraph on text:span boundaries so each TextRun carries its own font / color.
        List<TextRun> runs = new ArrayList<>();
        // Runs start from the unmerged paragraph style, so the first span's style reaches its run
        // through resolveInlineStyle, not through the merged copy.
        collectTextRuns(paragraph, paragraphStyle, runs, documentProperties.getStyleTable());
        drawing.getTextBoxParagraphRuns().add(runs);
        drawing.getTextBoxParagraphLevelStyles().add(paragraphStyle);
    }

    /** Merges the first text:span's style on top of {@code target}. */
    private void mergeFirstSpanStyle(@Nonnull Element paragraphEl,
            @Nonnull ParagraphAndRunStyle target,
            @Nonnull DocumentProperties documentProperties) {
        // Only direct children and spans inside text:a are searched (see findFirstTextSpan).
        Element span = findFirstTextSpan(paragraphEl);
        if (span == null) {
            return;
        }
        String spanStyleName = span.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        if (spanStyleName == null || spanStyleName.isEmpty()) {
            return;
        }
        ParagraphAndRunStyle spanStyle = documentProperties.getStyleTable()
                .resolveParagraphStyle(spanStyleName);
        if (spanStyle == null) {
            return;
        }
        // Only override the fields where the span style differs from the default paragraph style.
        ParagraphAndRunStyle defaultStyle = documentProperties.getStyleTable().getDefaultParagraphStyle();
        if (!spanStyle.getFont().getName().equals(defaultStyle.getFont().getName())) {
            target.getFont().setName(spanStyle.getFont().getName());
        }
        if (spanStyle.getFont().getSizeTwips() != defaultStyle.getFont().getSizeTwips()) {
            target.getFont().setSizeTwips(spanStyle.getFont().getSizeTwips());
        }
        if (spanStyle.getFont().isBold() != defaultStyle.getFont().isBold()) {
            target.getFont().setBold(spanStyle.getFont().isBold());
        }
        if (spanStyle.getFont().isItalic() != defaultStyle.getFont().isItalic()) {
            target.getFont().setItalic(spanStyle.getFont().isItalic());
        }
        if (spanStyle.getFont().isUnderline() != defaultStyle.getFont().isUnderline()) {
            target.getFont().setUnderline(spanStyle.getFont().isUnderline());
        }
        if (spanStyle.getFont().isStrikethrough() != defaultStyle.getFont().isStrikethrough()) {
            target.getFont().setStrikethrough(spanStyle.getFont().isStrikethrough());
        }
        if (spanStyle.getFont().isSubscript() != defaultStyle.getFont().isSubscript()) {
            target.getFont().setSubscript(spanStyle.getFont().isSubscript());
        }
        if (spanStyle.getFont().isSuperscript() != defaultStyle.getFont().isSuperscript()) {
            target.getFont().setSuperscript(spanStyle.getFont().isSuperscript());
        }
        // Objects.equals lets either color be null; a null span color that differs from the
        // default clears the target's color.
        if (!Objects.equals(spanStyle.getColor(), defaultStyle.getColor())) {
            target.setColor(spanStyle.getColor());
        }
    }

    private @Nullable Element findFirstTextSpan(@Nonnull Element parent) {
        // Depth-first in document order: the first text:span found wins, and only text:a children
        // are searched deeper.
        for (Element child : DomElements.children(parent)) {
            if (!"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())) {
                continue;
            }
            String localName = child.getLocalName();
            if ("span".equals(localName)) {
                return child;
            }
            if ("a".equals(localName)) {
                Element found = findFirstTextSpan(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the style of a {@code text:span} by copying {@code fallback} and applying the properties the span's style
     * sets explicitly. Returns {@code fallback} when the span has no resolvable style.
     */
    private @Nonnull ParagraphAndRunStyle resolveInlineStyle(
            @Nonnull Element span, @Nonnull ParagraphAndRunStyle fallback,
            @Nonnull StyleTable styleTable) {

        // With no style name, or none resolvable, the fallback object itself is returned, not a
        // copy. collectTextRuns depends on this identity in its merge check.
        String styleName = span.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        if (styleName == null || styleName.isEmpty()) {
            return fallback;
        }
        ParagraphAndRunStyle resolved = styleTable.resolveParagraphStyle(styleName);
        if (resolved == null) {
            return fallback;
        }
        // The copy keeps fallback, which is shared by every run of the paragraph, from being
        // changed.
        ParagraphAndRunStyle merged = fallback.copy();
        if (resolved.isExplicitFontName()) {
            merged.getFont().setName(resolved.getFont().getName());
        }
        // Every property follows the span whenever it sets it explicitly.
        if (resolved.isExplicitFontSize()) {
            merged.getFont().setSizeTwips(resolved.getFont().getSizeTwips());
        }
        if (resolved.isExplicitBold()) {
            merged.getFont().setBold(resolved.getFont().isBold());
        }
        if (resolved.isExplicitItalic()) {
            merged.getFont().setItalic(resolved.getFont().isItalic());
        }
        if (resolved.isExplicitUnderline()) {
            merged.getFont().setUnderline(resolved.getFont().isUnderline());
        }
        if (resolved.isExplicitStrikethrough()) {
            merged.getFont().setStrikethrough(resolved.getFont().isStrikethrough());
        }
        if (resolved.isExplicitSubscript()) {
            merged.getFont().setSubscript(resolved.getFont().isSubscript());
        }
        if (resolved.isExplicitSuperscript()) {
            merged.getFont().setSuperscript(resolved.getFont().isSuperscript());
        }
        if (resolved.isExplicitColor()) {
            merged.setColor(resolved.getColor());
        }
        return merged;
    }

    private void collectTextRuns(@Nonnull Element parent, @Nonnull ParagraphAndRunStyle fallback,
            @Nonnull List<TextRun> runs, @Nonnull StyleTable styleTable) {
        // Children in document order: direct text, spans, hyperlinks (recursed) and s / tab / line-break.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text nodes take the fallback style. Runs added before keep their order, and the list
            // is only changed at its last element.
            if (node.getNodeType() == Node.TEXT_NODE) {
                String text = node.getTextContent();
                if (text == null || text.isEmpty()) {
                    continue;
                }
                TextRun run = new TextRun(text, fallback);
                if (!runs.isEmpty()) {
                    int last = runs.size() - 1;
                    TextRun prev = runs.get(last);
                    ParagraphAndRunStyle prevStyle = prev.getStyle();
                    // A plain text node is joined to the previous run when that run's style is the
                    // fallback itself or has the same look, and the joined run keeps the previous
                    // style. For "a<text:s text:c="2"/>b" the runs are "a" and "  b": the spaces
                    // form their own run and "b" joins them.
                    if (prevStyle == fallback || sameSpanStyle(prevStyle, fallback)) {
                        runs.set(last, new TextRun(prev.getText() + run.getText(), prevStyle));
                        continue;
                    }
                }
                runs.add(run);
                continue;
            }
            // Comments, processing instructions and elements outside the text namespace are
            // skipped.
            if (!(node instanceof Element child) || !"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())) {
                continue;
            }
            String localName = child.getLocalName();
            if ("span".equals(localName)) {
                // The span's whole descendant text becomes one run. Its child elements are not
                // walked, so a span nested inside it does not get its own style.
                String text = child.getTextContent();
                if (text == null || text.isEmpty()) {
                    continue;
                }
                ParagraphAndRunStyle spanStyle =
                        resolveInlineStyle(child, fallback, styleTable);
                if (!runs.isEmpty()) {
                    TextRun prev = runs.get(runs.size() - 1);
                    // Neighbouring spans, or a text node followed by a span, with the same look
                    // are joined. The joined run takes the span's style.
                    if (sameSpanStyle(prev.getStyle(), spanStyle)) {
                        runs.set(runs.size() - 1, new TextRun(prev.getText() + text, spanStyle));
                        continue;
                    }
                }
                runs.add(new TextRun(text, spanStyle));
                continue;
            }
            if ("a".equals(localName)) {
                // A hyperlink adds no style of its own. Its content is read with the same fallback
                // and added to the same list, so it can join runs around it.
                collectTextRuns(child, fallback, runs, styleTable);
                continue;
            }
            // These elements hold no text; they stand for their characters.
            if ("s".equals(localName)) {
                // A missing or unparsable c counts as 1, and Math.max raises 0 or a negative value
                // to 1; c="3" gives three spaces.
                int count = Math.max(1, ParseOperations.parseInt(child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c"), 1));
                // These runs are always added as new runs, not joined to the one before, but text
                // after them can join them (see the example above).
                runs.add(new TextRun(" ".repeat(count), fallback));
            } else if ("tab".equals(localName)) {
                runs.add(new TextRun("\t", fallback));
            } else if ("line-break".equals(localName)) {
                runs.add(new TextRun("\n", fallback));
            }
        }
    }

    /**
     * Returns {@code true} when both styles have the same color and font properties, so adjacent runs can be merged
     * into a single run.
     */
    private static boolean sameSpanStyle(@Nonnull ParagraphAndRunStyle a,
            @Nonnull ParagraphAndRunStyle b) {
        // The identity check covers runs that share the fallback object, as produced by
        // resolveInlineStyle.
        if (a == b) {
            return true;
        }
        // Null-safe color comparison: two null colors count as equal, and null against a color
        // counts as different.
        if ((a.getColor() == null) ? (b.getColor() != null) : !a.getColor().equals(b.getColor())) {
            return false;
        }
        if (!a.getFont().getName().equals(b.getFont().getName())) {
            return false;
        }
        if (a.getFont().getSizeTwips() != b.getFont().getSizeTwips()) {
            return false;
        }
        if (a.getFont().isBold() != b.getFont().isBold()) {
            return false;
        }
        if (a.getFont().isItalic() != b.getFont().isItalic()) {
            return false;
        }
        if (a.getFont().isUnderline() != b.getFont().isUnderline()) {
            return false;
        }
        if (a.getFont().isStrikethrough() != b.getFont().isStrikethrough()) {
            return false;
        }
        if (a.getFont().isSubscript() != b.getFont().isSubscript()) {
            return false;
        }
        return a.getFont().isSuperscript() == b.getFont().isSuperscript();
    }

    /**
     * Standard geometry shapes ({@code draw:rect}, {@code draw:ellipse}, {@code draw:circle}): we keep all
     * geometry + style + optional text:p / text:h paragraphs. Other children are skipped.
     */
    private @Nonnull Drawing parseGeometryShape(@Nonnull Element el, @Nonnull Drawing.Type type, @Nonnull DocumentProperties documentProperties) {
        Drawing drawing = new Drawing();
        drawing.setType(type);
        applyGeometry(el, drawing);
        applyGraphicStyle(el, drawing, documentProperties.getStyleTable());
        // Only direct text:p and text:h children are read; shapes inside the shape are ignored.
        for (Element child : DomElements.children(el)) {
            if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())
                    && ("p".equals(child.getLocalName()) || "h".equals(child.getLocalName()))) {
                appendTextParagraph(child, drawing, documentProperties);
            }
        }
        if (type == Drawing.Type.RECTANGLE
                && !drawing.getTextBoxParagraphs().isEmpty()
                && drawing.getStrokeColor() != null
                && drawing.getStrokeWidthTwips() == 0) {
            // A rectangle that has text and a stroke colour but zero stroke width gets the default
            // graphic stroke width. Ellipses and textless rectangles keep zero.
            drawing.setStrokeWidthTwips(StyleParser.DEFAULT_GRAPHIC_STROKE_WIDTH_TWIPS);
        }
        return drawing;
    }

    /**
     * draw:custom-shape: the shape type comes from draw:enhanced-geometry/@draw:type; the path data is not used.
     * Unknown types fall back to a rectangle.
     */
    private @Nonnull Drawing parseCustomShape(@Nonnull Element el, @Nonnull DocumentProperties documentProperties) {
        Drawing drawing = new Drawing();
        drawing.setType(Drawing.Type.OTHER);
        applyGeometry(el, drawing);
        applyGraphicStyle(el, drawing, documentProperties.getStyleTable());
        // enhancedType keeps the draw:type of the last enhanced-geometry child, while the drawing
        // type follows the last one that is recognised.
        String enhancedType = null;
        for (Element child : DomElements.children(el)) {
            if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())
                    && ("p".equals(child.getLocalName()) || "h".equals(child.getLocalName()))) {
                appendTextParagraph(child, drawing, documentProperties);
                continue;
            }
            if (!"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI()) || !"enhanced-geometry".equals(child.getLocalName())) {
                continue;
            }
            String type = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "type");
            enhancedType = type;
            if (type == null) {
                continue;
            }
            // Types not listed fall through and leave the type unchanged; for example "star" stays
            // OTHER and becomes RECTANGLE below.
            switch (type.toLowerCase()) {
                case "rectangle":
                case "round-rectangle":
                    drawing.setType(Drawing.Type.RECTANGLE);
                    break;
                case "ellipse":
                case "circle":
                    drawing.setType(Drawing.Type.ELLIPSE);
                    break;
                case "isosceles-triangle":
                case "triangle":
                    drawing.setType(Drawing.Type.TRIANGLE);
                    break;
            }
        }
        if (drawing.getType() == Drawing.Type.OTHER) {
            drawing.setType(Drawing.Type.RECTANGLE);
        }
        // Large, textless, strokeless background shapes behind the text lose their fill.
        if (drawing.isBackgroundRunThrough()
                && "ooxml-non-primitive".equalsIgnoreCase(enhancedType)
                && drawing.getTextBoxParagraphs().isEmpty()
                && drawing.getStrokeColor() == null
                && drawing.getWidthTwips() >= MIN_BACKGROUND_HELPER_WIDTH_TWIPS
                && drawing.getHeightTwips() >= MIN_BACKGROUND_HELPER_HEIGHT_TWIPS) {
            drawing.setFillColor(null);
        }
        return drawing;
    }

    private void applyGeometry(@Nonnull Element el, @Nonnull Drawing drawing) {
        // Missing width or height attributes reach OdtUnits.toTwips as empty strings.
        drawing.setWidthTwips(OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "width")));
        drawing.setHeightTwips(OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "height")));
        String sx = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "x");
        String sy = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "y");
        int x = OdtUnits.toTwips(sx);
        int y = OdtUnits.toTwips(sy);
        // True when either x or y is missing. Only then may translate() supply a position, one
        // axis at a time.
        boolean needsTransform = sx == null || sx.isEmpty() || sy == null || sy.isEmpty();
        String transform = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "transform");
        if (transform != null && !transform.isEmpty()) {
            // rotate() always applies; translate() only supplies x / y when those attributes are missing.
            double[] rotTrans = parseTransformRotateTranslate(transform);
            // The rotation is stored even when x and y are present, and defaults to 0.0 when the
            // transform has no rotate().
            drawing.setRotationRadians(rotTrans[0]);
            if (needsTransform) {
                if (sx == null || sx.isEmpty()) {
                    // translate() values are already twips, held as doubles, so the cast does not
                    // round. With y given and x missing, x comes from translate() and y from its
                    // attribute.
                    x = (int) rotTrans[1];
                }
                if (sy == null || sy.isEmpty()) {
                    y = (int) rotTrans[2];
                }
            }
        }
        drawing.setxTwips(x);
        drawing.setyTwips(y);
        String anchor = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-type");
        // An empty anchor is stored as null; isInlineFlow then returns false for this drawing.
        drawing.setAnchorType(anchor.isEmpty() ? null : anchor);
        String pageNumber = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-page-number");
        if (!pageNumber.isEmpty()) {
            // An unparsable page number is ignored and the drawing keeps its previous value.
            try {
                drawing.setAnchorPageNumber(Integer.parseInt(pageNumber));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void applyLineGeometry(@Nonnull Element el, @Nonnull Drawing drawing) {
        int x1 = OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "x1"));
        int y1 = OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "y1"));
        int x2 = OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "x2"));
        int y2 = OdtUnits.toTwips(el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "y2"));
        // For a line we treat (x1,y1) as the anchor point and (x2-x1, y2-y1) as the vector.
        drawing.setxTwips(x1);
        drawing.setyTwips(y1);
        // Width and height hold the signed vector, so they are negative when the line runs left or
        // up; x1=2000, x2=500 gives width -1500. draw:transform is not read for lines.
        drawing.setWidthTwips(x2 - x1);
        drawing.setHeightTwips(y2 - y1);
        String anchor = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-type");
        drawing.setAnchorType(anchor.isEmpty() ? null : anchor);
        String pageNumber = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-page-number");
        if (!pageNumber.isEmpty()) {
            try {
                drawing.setAnchorPageNumber(Integer.parseInt(pageNumber));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void applyGraphicStyle(@Nonnull Element el, @Nonnull Drawing drawing, @Nonnull StyleTable styleTable) {
        // The style is looked up only for a non-empty name. The steps below run in a fixed order:
        // style values, element stroke attributes, margins, wrap, z-index, then the inline check.
        // Each later step overrides the earlier ones.
        String styleName = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "style-name");
        GraphicStyle style = styleName.isEmpty() ? null : styleTable.getGraphicStyle(styleName);
        if (style != null) {
            drawing.setFillColor(style.getFillColor());
            drawing.setStrokeColor(style.getStrokeColor());
            drawing.setStrokeWidthTwips(style.getStrokeWidthTwips());
            drawing.setStrokePattern(style.getStrokePattern());
            drawing.setStrokeLineCap(style.getStrokeLineCap());
            drawing.setStrokeLineJoin(style.getStrokeLineJoin());
            drawing.setStrokeDashPattern(style.getStrokeDashPattern());
            drawing.setStrokeDashPatternRelative(style.isStrokeDashPatternRelative());
            drawing.setStrokeDashPatternRect(style.isStrokeDashPatternRect());
            drawing.setHorizontalRel(style.getHorizontalRel());
            drawing.setVerticalRel(style.getVerticalRel());
            drawing.setBackgroundRunThrough(style.isBackgroundRunThrough());
            drawing.setShadowColor(style.getShadowColor());
            drawing.setShadowOffsetXTwips(style.getShadowOffsetXTwips());
            drawing.setShadowOffsetYTwips(style.getShadowOffsetYTwips());
            drawing.setWrapMode(style.getWrapMode());
            // A background run-through style replaces its own wrap mode with RUN_THROUGH.
            if (style.isBackgroundRunThrough()) {
                drawing.setWrapMode(Drawing.WrapMode.RUN_THROUGH);
            }
            drawing.setTextAreaVerticalAlign(style.getTextAreaVerticalAlign());
            drawing.setWrapMarginLeftTwips(style.getWrapMarginLeftTwips());
            drawing.setWrapMarginRightTwips(style.getWrapMarginRightTwips());
            drawing.setWrapMarginTopTwips(style.getWrapMarginTopTwips());
            drawing.setWrapMarginBottomTwips(style.getWrapMarginBottomTwips());
            drawing.setPaddingLeftTwips(style.getPaddingLeftTwips());
            drawing.setPaddingRightTwips(style.getPaddingRightTwips());
            drawing.setPaddingTopTwips(style.getPaddingTopTwips());
            drawing.setPaddingBottomTwips(style.getPaddingBottomTwips());
            if (style.getFrameBorder() != null) {
                // The border is copied edge by edge, so later changes to the drawing's border do
                // not reach the GraphicStyle.
                drawing.setFrameBorder(copyCellBorder(style.getFrameBorder()));
            }
            drawing.setMinHeightTwips(style.getMinHeightTwips());
        }
        // Stroke attributes on the element are applied after the style so that they win.
        applyElementStrokeOverride(el, drawing);
        String mAll = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin");
        // fo:margin sets all four wrap margins first. The per-side attributes below then replace
        // single sides; with margin and margin-left both set, left takes margin-left and the other
        // three take margin.
        if (!mAll.isEmpty()) {
            int m = OdtUnits.toTwips(mAll);
            drawing.setWrapMarginLeftTwips(m);
            drawing.setWrapMarginRightTwips(m);
            drawing.setWrapMarginTopTwips(m);
            drawing.setWrapMarginBottomTwips(m);
        }
        String ml = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left");
        if (!ml.isEmpty()) {
            drawing.setWrapMarginLeftTwips(OdtUnits.toTwips(ml));
        }
        String mr = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-right");
        if (!mr.isEmpty()) {
            drawing.setWrapMarginRightTwips(OdtUnits.toTwips(mr));
        }
        String mt = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-top");
        if (!mt.isEmpty()) {
            drawing.setWrapMarginTopTwips(OdtUnits.toTwips(mt));
        }
        String mb = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-bottom");
        if (!mb.isEmpty()) {
            drawing.setWrapMarginBottomTwips(OdtUnits.toTwips(mb));
        }
        // An absent or unrecognised wrap value leaves the mode set earlier. A recognised value can
        // replace RUN_THROUGH set from a background style.
        String wrap = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "wrap");
        if ("run-through".equalsIgnoreCase(wrap)) {
            drawing.setWrapMode(Drawing.WrapMode.RUN_THROUGH);
        } else if ("parallel".equalsIgnoreCase(wrap)) {
            drawing.setWrapMode(Drawing.WrapMode.PARALLEL);
        } else if ("dynamic".equalsIgnoreCase(wrap)) {
            drawing.setWrapMode(Drawing.WrapMode.DYNAMIC);
        } else if ("left".equalsIgnoreCase(wrap)) {
            drawing.setWrapMode(Drawing.WrapMode.LEFT);
        } else if ("right".equalsIgnoreCase(wrap)) {
            drawing.setWrapMode(Drawing.WrapMode.RIGHT);
        }
        String zIndex = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "z-index");
        if (!zIndex.isEmpty()) {
            try {
                // An unparsable z-index becomes 0, while an unparsable page number is left
                // unchanged.
                drawing.setZIndex(Integer.parseInt(zIndex));
            } catch (NumberFormatException ignored) {
                drawing.setZIndex(0);
            }
        }
        // This check comes last so that it overrides every wrap mode set above, using the final
        // anchor, wrap mode and height.
        if (isInlineFlow(drawing, el)) {
            drawing.setWrapMode(Drawing.WrapMode.NONE);
        }
    }

    /**
     * Applies shape-specific stroke overrides from svg:stroke-color / svg:stroke-width / draw:stroke and the
     * draw:stroke-dash / draw:stroke-linecap / draw:stroke-linejoin attributes on the element itself (distinct from
     * the graphic style).
     */
    private void applyElementStrokeOverride(@Nonnull Element el, @Nonnull Drawing drawing) {
        String svgStrokeColor = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "stroke-color");
        if (!svgStrokeColor.isEmpty()) {
            // An unparsable color is ignored and keeps the style's stroke color.
            Color c = OdtUnits.parseColor(svgStrokeColor);
            if (c != null) {
                drawing.setStrokeColor(c);
            }
        }
        String svgStrokeWidth = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "stroke-width");
        if (!svgStrokeWidth.isEmpty()) {
            drawing.setStrokeWidthTwips(OdtUnits.toTwips(svgStrokeWidth));
        }
        String drawStroke = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke");
        // "none" clears both color and width, even when svg:stroke-width was given above.
        if (!drawStroke.isEmpty() && "none".equalsIgnoreCase(drawStroke)) {
            drawing.setStrokeColor(null);
            drawing.setStrokeWidthTwips(0);
        } else if (!drawStroke.isEmpty() && "dash".equalsIgnoreCase(drawStroke)
                && drawing.getStrokeDashPattern() == null
                && drawing.getStrokePattern() != GraphicStyle.StrokePattern.DASHED
                && drawing.getStrokePattern() != GraphicStyle.StrokePattern.DOTTED) {
            drawing.setStrokePattern(GraphicStyle.StrokePattern.DASHED);
        }
        String drawStrokeDash = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke-dash");
        if (!drawStrokeDash.isEmpty()) {
            // The dash name is mapped by keyword; a name with neither keyword gives null and keeps
            // the earlier pattern. A mapped pattern is marked relative.
            float[] pattern = resolveElementDash(drawStrokeDash);
            if (pattern != null) {
                drawing.setStrokeDashPattern(pattern);
                drawing.setStrokeDashPatternRelative(true);
                drawing.setStrokeDashPatternRect(isRectDashName(drawStrokeDash));
            }
        }
        String drawStrokeLinecap = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke-linecap");
        if (!drawStrokeLinecap.isEmpty()) {
            drawing.setStrokeLineCap(resolveLineCap(drawStrokeLinecap));
        }
        String drawStrokeLinejoin = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke-linejoin");
        if (!drawStrokeLinejoin.isEmpty()) {
            drawing.setStrokeLineJoin(resolveLineJoin(drawStrokeLinejoin));
        }
    }

    private static float[] resolveElementDash(@Nonnull String name) {
        // Matching ignores case. "Dash Dot" gives {10, 4, 2, 4}, "Fine Dashed" gives {12, 4} and
        // "Fine Dotted" gives {2, 4}. The combined test comes first because those names contain
        // both keywords.
        String normalized = name.toLowerCase();
        if (normalized.contains("dot") && normalized.contains("dash")) {
            return new float[]{10f, 4f, 2f, 4f};
        }
        if (normalized.contains("dash")) {
            return new float[]{12f, 4f};
        }
        if (normalized.contains("dot")) {
            return new float[]{2f, 4f};
        }
        return null;
    }

    private static boolean isRectDashName(@Nonnull String name) {
        // Checks for a "rect" prefix, ignoring case.
        return name.toLowerCase().startsWith("rect");
    }

    private static GraphicStyle.StrokeLineCap resolveLineCap(@Nonnull String raw) {
        // Trimmed and ignoring case; any other value, including an empty one after trimming, gives
        // BUTT.
        switch (raw.trim().toLowerCase()) {
            case "round": return GraphicStyle.StrokeLineCap.ROUND;
            case "square": return GraphicStyle.StrokeLineCap.SQUARE;
            default: return GraphicStyle.StrokeLineCap.BUTT;
        }
    }

    private static GraphicStyle.StrokeLineJoin resolveLineJoin(@Nonnull String raw) {
        // Trimmed and ignoring case; values other than round and bevel give MITER.
        switch (raw.trim().toLowerCase()) {
            case "round": return GraphicStyle.StrokeLineJoin.ROUND;
            case "bevel": return GraphicStyle.StrokeLineJoin.BEVEL;
            default: return GraphicStyle.StrokeLineJoin.MITER;
        }
    }



    /**
     * Returns {@code true} when the drawing flows inline with the text: always for as-char anchors, and for
     * char-anchored frames unless they wrap at the side and are taller than 720 twips.
     */
    private static boolean isInlineFlow(@Nonnull Drawing drawing, @Nonnull Element drawElement) {
        String anchor = drawing.getAnchorType();
        if (anchor == null || anchor.isEmpty()) {
            return false;
        }
        // "as-char" is inline for every element type and height.
        if ("as-char".equalsIgnoreCase(anchor)) {
            return true;
        }
        // Only draw:frame elements use the char rule; a char-anchored draw:rect is not inline. 720
        // twips is half an inch. With PARALLEL wrap, a frame 1000 twips high is not inline and one
        // 500 high is; with RUN_THROUGH it is inline at any height.
        if ("char".equalsIgnoreCase(anchor) && "frame".equals(drawElement.getLocalName())) {
            Drawing.WrapMode wrap = drawing.getWrapMode();
            boolean sideWrap = wrap == Drawing.WrapMode.PARALLEL || wrap == Drawing.WrapMode.DYNAMIC
                    || wrap == Drawing.WrapMode.LEFT || wrap == Drawing.WrapMode.RIGHT;
            if (sideWrap && drawing.getHeightTwips() > 720) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Loads a chart embedded as {@code draw:object xlink:href="./Object N"} and renders it from the embedded
     * object's {@code content.xml} and {@code styles.xml}.
     */
    private static @Nullable BufferedImage loadEmbeddedChart(@Nullable String href, int targetWidthTwips,
            int targetHeightTwips, @Nonnull OdfTextDocument document) {
        // A null or empty package path gives null before any package access.
        String objectPath = ManifestParser.packagePathForHref(href);
        if (objectPath == null || objectPath.isEmpty()) {
            return null;
        }
        // The trailing slash lets "content.xml" and "styles.xml" be added as entries under the
        // object's folder.
        if (!objectPath.endsWith("/")) {
            objectPath = objectPath + "/";
        }
        // Size is clamped to at least 1 twip and then to at least 1 pixel, rounding up, so a frame
        // with no width or height still gets a 1-pixel target.
        int widthPx = (int) Math.max(1, Math.ceil(UnitUtils.twipsToPixels(Math.max(1, targetWidthTwips))));
        int heightPx = (int) Math.max(1, Math.ceil(UnitUtils.twipsToPixels(Math.max(1, targetHeightTwips))));
        try {
            try (InputStream chartContent = document.getPackage().getInputStream(objectPath + "content.xml")) {
                // Without content.xml there is no chart. The styles stream is passed on even when
                // getInputStream returns null for it.
                if (chartContent == null) {
                    return null;
                }
                try (InputStream chartStyles = document.getPackage().getInputStream(objectPath + "styles.xml")) {
                    return OdfChartImageRenderer.render(chartContent, chartStyles, widthPx, heightPx);
                }
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BufferedImage loadImage(@Nullable String href, int targetWidthTwips, int targetHeightTwips,
                                      @Nonnull OdfTextDocument document,
                                      @Nonnull Map<String, BufferedImage> imageCache,
                                      @Nonnull Map<String, String> imageMimeTypes) {
        if (href == null || href.isEmpty()) {
            return null;
        }
        // The cache also holds null for images that failed, so containsKey is used and a failing
        // href is not read again.
        if (imageCache.containsKey(href)) {
            return imageCache.get(href);
        }
        BufferedImage image = null;
        try (InputStream in = document.getPackage().getInputStream(href)) {
            if (in != null) {
                byte[] bytes = readAllBytes(in);
                // Negative sizes are clamped to 0 twips before conversion; the pixel target is
                // still at least 1, rounding up.
                int targetWidthPx = (int) Math.max(1, Math.ceil(UnitUtils.twipsToPixels(Math.max(0, targetWidthTwips))));
                int targetHeightPx = (int) Math.max(1, Math.ceil(UnitUtils.twipsToPixels(Math.max(0, targetHeightTwips))));
                // RasterImageDecoder is tried first with the MIME type from the manifest map;
                // ImageIO is used only when it returns null.
                image = RasterImageDecoder.decode(href, bytes, ManifestParser.mimeTypeForHref(imageMimeTypes, href), targetWidthPx, targetHeightPx);
                if (image == null) {
                    image = ImageIO.read(new ByteArrayInputStream(bytes));
                }
            } else {
                // A missing entry logs this warning and, because image stays null, the decode
                // warning below as well.
                LogManager.getApplicationLogger().warn("Image not found in package: '" + href + "'");
            }
        } catch (Exception ex) {
            LogManager.getApplicationLogger().warn("Failed to load image '" + href + "'", ex);
            image = null;
        }
        // The result, null or not, is cached before returning, so every drawing with this href
        // shares one BufferedImage.
        imageCache.put(href, image);
        if (image == null) {
            LogManager.getApplicationLogger().warn("Could not decode image '" + href + "'");
        }
        return image;
    }

    private static byte[] readAllBytes(@Nonnull InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads 8 KiB chunks until read returns -1; the stream is not closed here, since
        // loadImage's try-with-resources does that.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static @Nonnull CellBorder copyCellBorder(@Nonnull CellBorder source) {
        // The new border's edges are read through its getters and filled field by field: width,
        // color and stroke pattern on each of the four sides.
        CellBorder copy = new CellBorder();
        copyBorderEdge(source.getTop(), copy.getTop());
        copyBorderEdge(source.getRight(), copy.getRight());
        copyBorderEdge(source.getBottom(), copy.getBottom());
        copyBorderEdge(source.getLeft(), copy.getLeft());
        return copy;
    }

    private static void copyBorderEdge(@Nonnull BorderLines s, @Nonnull BorderLines t) {
        t.setWidth(s.getWidth());
        t.setColor(s.getColor());
        t.setStrokePattern(s.getStrokePattern());
    }

    /**
     * Minimal parser for draw:transform attributes — we pull the rotation angle and translation; we don't attempt
     * general matrix decomposition.
     */
    private static double [] parseTransformRotateTranslate(@Nonnull String transform) {
        // Returns {rotation, x, y}, with x and y in twips. Parts without a match, or a rotate
        // value that will not parse, stay 0.
        double rot = 0.0;
        int tx = 0;
        int ty = 0;
        // LibreOffice writes a space before the parenthesis, as in "rotate (0.5236)".
        Matcher rm = Pattern.compile("rotate\\s*\\(([^)]+)\\)").matcher(transform);
        if (rm.find()) {
            try {
                // The number is kept as written and later stored as radians; no unit conversion is
                // done.
                rot = Double.parseDouble(rm.group(1).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // The two values of translate() are separated by a comma or by spaces. Only the first
        // rotate() and the first translate() are read, whatever their order and whatever other
        // operations the string holds.
        Matcher tm = Pattern.compile("translate\\s*\\(\\s*([^,\\s)]+)[\\s,]+([^)]+)\\)").matcher(transform);
        if (tm.find()) {
            tx = OdtUnits.toTwips(tm.group(1).trim());
            ty = OdtUnits.toTwips(tm.group(2).trim());
        }
        return new double[]{rot, tx, ty};
    }
}
