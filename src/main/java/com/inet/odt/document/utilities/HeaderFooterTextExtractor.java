/*
 * Turns the XML of an ODT header or footer into either a flat string or a styled
 * HeaderFooterContent. extract walks every node recursively through append, keeping text and
 * writing {{PAGE}}, {{NUMPAGES}} and {{CHAPTER}} placeholders for page-number, page-count and
 * chapter fields. extractContent takes only the first paragraph and resolves its style. It then
 * lets collectRuns recurse through spans and links, carrying the active style and link target
 * downward and adding one TextRun per text piece plus any parsed drawings. resolveInlineStyle
 * merges only the explicitly set attributes of a span or link style onto the inherited style.
 */
package com.inet.odt.document.utilities;

import com.inet.odt.document.DocumentProperties;
import com.inet.odt.document.DrawingParser;
import com.inet.odt.document.elements.HeaderFooterContent;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.StyleTable;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.paragraph.TextRun;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lightweight extractor for preserving header/footer text from ODT XML.
 */
public final class HeaderFooterTextExtractor {
    private HeaderFooterTextExtractor() {
    }

    public static @Nonnull String extract(@Nonnull Element root) {
        StringBuilder text = new StringBuilder();
        append(root, text);
        return text.toString();
    }

    public static @Nullable HeaderFooterContent extractContent(@Nonnull Element root, @Nonnull StyleTable styleTable) {
        // Passing null for all four drawing inputs makes collectRuns skip every element in the
        // drawing namespace, so the result carries text runs only.
        return extractContent(root, styleTable, null, null, null, null);
    }

    public static @Nullable HeaderFooterContent extractContent(
            @Nonnull Element root,
            @Nonnull StyleTable styleTable,
            @Nullable DocumentProperties documentProperties,
            @Nullable OdfTextDocument document,
            @Nullable Map<String, BufferedImage> imageCache,
            @Nullable Map<String, String> imageMimeTypes) {
        // Text paragraphs are searched anywhere below root in document order, and headings are
        // used only when no text:p exists. Only the first match is converted, so text in later
        // paragraphs is left out.
        NodeList paragraphs = root.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "p");
        if (paragraphs.getLength() == 0) {
            paragraphs = root.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "h");
        }
        if (paragraphs.getLength() == 0) {
            // Null signals a header or footer that has no paragraph or heading at all.
            return null;
        }
        Element paragraph = (Element) paragraphs.item(0);
        String styleName = paragraph.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        // An absent style-name comes back as an empty string and is mapped to null for the lookup;
        // the resolved style is copied so the returned content gets its own style instance.
        ParagraphAndRunStyle paragraphStyle = styleTable.resolveParagraphStyle(styleName.isEmpty() ? null : styleName).copy();
        List<TextRun> runs = new ArrayList<>();
        List<Drawing> drawings = new ArrayList<>();
        collectRuns(paragraph, runs, paragraphStyle, null, styleTable, drawings,
                documentProperties, document, imageCache, imageMimeTypes);
        return new HeaderFooterContent(paragraphStyle, runs, drawings);
    }

    private static void append(@Nonnull Node node, @Nonnull StringBuilder text) {
        switch (node.getNodeType()) {
            // Text and CDATA both count as visible text; their values are appended unchanged,
            // whitespace included.
            case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> text.append(node.getNodeValue());
            case Node.ELEMENT_NODE -> {
                Element el = (Element) node;
                if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(el.getNamespaceURI())) {
                    String local = el.getLocalName();
                    // Field elements return right after their placeholder, so any text written
                    // inside the field element is not added as well.
                    if ("page-number".equals(local)) {
                        text.append("{{PAGE}}");
                        return;
                    }
                    if ("page-count".equals(local)) {
                        text.append("{{NUMPAGES}}");
                        return;
                    }
                    if ("chapter".equals(local)) {
                        text.append("{{CHAPTER}}");
                        return;
                    }
                }
                // Any other element, in any namespace, is descended into, so text inside
                // unrecognized elements still ends up in the result.
                NodeList children = el.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    append(children.item(i), text);
                }
            }
            default -> {
                // ignore markup that is not part of the visible header/footer text
            }
        }
    }

    private static void collectRuns(
            @Nonnull Element parent,
            @Nonnull List<TextRun> runs,
            @Nonnull ParagraphAndRunStyle activeStyle,
            @Nullable String activeHref,
            @Nonnull StyleTable styleTable,
            @Nonnull List<Drawing> drawings,
            @Nullable DocumentProperties documentProperties,
            @Nullable OdfTextDocument document,
            @Nullable Map<String, BufferedImage> imageCache,
            @Nullable Map<String, String> imageMimeTypes) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                appendRun(runs, node.getNodeValue(), activeStyle, activeHref);
                continue;
            }
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            if ("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI())) {
                // The drawing parser needs all four inputs; if any is missing, the whole drawing
                // element, including any text inside it, is skipped.
                if (documentProperties == null || document == null || imageCache == null || imageMimeTypes == null) {
                    continue;
                }
                DrawingParser drawingParser = new DrawingParser();
                // A draw:a link wraps drawings. Each direct element child is parsed and receives
                // the link's href, or null when the attribute is empty.
                if ("a".equals(child.getLocalName())) {
                    String href = child.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                    for (Element drawChild : DomElements.children(child)) {
                        Drawing drawing = drawingParser.parseDrawing(drawChild, documentProperties, document, imageCache, imageMimeTypes);
                        if (drawing != null) {
                            drawing.setHref(href == null || href.isEmpty() ? null : href);
                            drawings.add(drawing);
                        }
                    }
                } else {
                    Drawing drawing = drawingParser.parseDrawing(child, documentProperties, document, imageCache, imageMimeTypes);
                    if (drawing != null) {
                        drawings.add(drawing);
                    }
                }
                continue;
            }
            // Elements from other namespaces are skipped together with their content, unlike in
            // extract, which descends into them.
            if (!"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())) {
                continue;
            }
            switch (child.getLocalName()) {
                // A span changes only the style for its content; the link target from outside
                // carries through.
                case "span" -> collectRuns(child, runs, resolveInlineStyle(child, activeStyle, styleTable), activeHref,
                        styleTable, drawings, documentProperties, document, imageCache, imageMimeTypes);
                case "a" -> {
                    String href = child.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                    // A link without its own target inherits the enclosing one, so a nested link
                    // keeps the outer href.
                    if (href == null || href.isEmpty()) {
                        href = activeHref;
                    }
                    String styleName = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
                    // Without a style-name, the link reuses the active style object; otherwise its
                    // style is merged onto the active one.
                    ParagraphAndRunStyle linkStyle = styleName.isEmpty()
                            ? activeStyle
                            : resolveInlineStyle(child, activeStyle, styleTable);
                    collectRuns(child, runs, linkStyle, href, styleTable, drawings, documentProperties, document, imageCache, imageMimeTypes);
                }
                case "tab" -> appendRun(runs, "\t", activeStyle, activeHref);
                case "line-break" -> appendRun(runs, "\n", activeStyle, activeHref);
                case "s" -> {
                    // text:s stands for repeated spaces: c="3" adds three spaces, while a missing,
                    // non-numeric or zero count adds one.
                    int count = parseCount(child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c"));
                    appendRun(runs, " ".repeat(count), activeStyle, activeHref);
                }
                case "page-number" -> appendRun(runs, "{{PAGE}}", activeStyle, activeHref);
                case "page-count" -> appendRun(runs, "{{NUMPAGES}}", activeStyle, activeHref);
                case "chapter" -> appendRun(runs, "{{CHAPTER}}", activeStyle, activeHref);
                // The whole text content of the title field becomes one run, without looking at
                // any markup inside it.
                case "title" -> appendRun(runs, child.getTextContent(), activeStyle, activeHref);
                // Other text elements are unwrapped with the style and link left unchanged, so
                // their text still becomes runs.
                default -> collectRuns(child, runs, activeStyle, activeHref, styleTable, drawings,
                        documentProperties, document, imageCache, imageMimeTypes);
            }
        }
    }

    private static @Nonnull ParagraphAndRunStyle resolveInlineStyle(@Nonnull Element element,
            @Nonnull ParagraphAndRunStyle fallback,
            @Nonnull StyleTable styleTable) {
        String styleName = element.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        // Without a style name, the fallback is returned as it is, not copied.
        if (styleName == null || styleName.isEmpty()) {
            return fallback;
        }
        ParagraphAndRunStyle resolved = styleTable.resolveParagraphStyle(styleName);
        // Properties start from a copy of the inherited style, and each is replaced only when the
        // named style sets it explicitly; a span style that sets only bold keeps the outer font
        // name, size and color.
        ParagraphAndRunStyle merged = fallback.copy();
        if (resolved.isExplicitFontName()) {
            merged.getFont().setName(resolved.getFont().getName());
        }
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
        // Text background has no explicit flag; any non-null background in the resolved style
        // overrides the inherited one.
        if (resolved.getTextBackground() != null) {
            merged.setTextBackground(resolved.getTextBackground());
        }
        return merged;
    }

    private static void appendRun(@Nonnull List<TextRun> runs, @Nullable String text,
            @Nonnull ParagraphAndRunStyle style, @Nullable String href) {
        // Empty text, for example from an empty title field, adds no run.
        if (text == null || text.isEmpty()) {
            return;
        }
        // Each run gets its own copy of the style, so runs never share a style object with each
        // other or with the caller.
        runs.add(new TextRun(text, style.copy(), href, null));
    }

    private static int parseCount(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return 1;
        }
        try {
            // Values below one are raised to one, so "-2" and "0" both give 1; overflowing or
            // non-numeric text throws NumberFormatException and also gives 1.
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }
}
