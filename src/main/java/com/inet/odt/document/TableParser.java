/*
 * Converts one ODF table:table element into a TablePanel. Column widths come from table-column
 * entries and their column styles. Each header or body row then becomes a row model whose cells
 * hold plain text, styled text runs, spans and a cell style, plus inline drawings when image
 * context is supplied. Column and row styles are looked up first in the styles DOM and then in the
 * content DOM, while paragraph, inline and cell styles go through the StyleTable. Each paragraph
 * is read twice, once as a flat string and once as TextRun objects, and the class keeps no fields
 * between calls.
 */
package com.inet.odt.document;

import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.StyleTable;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.elements.subelements.TablePanel;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.document.utilities.DomElements;
import com.inet.odt.document.utilities.OdtUnits;
import com.inet.odt.document.utilities.ParseOperations;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an ODT {@code table:table} XML element into an {@link TablePanel} model.
 *
 * <p>
 * This helper is stateless.
 */
public final class TableParser {

    /**
     * Parses the table element described by {@code tableElement} into an {@link TablePanel}.
     *
     * @param tableElement
     *            the {@code table:table} DOM element to parse
     * @param stylesDom
     *            the parsed {@code styles.xml} DOM, used for style lookups
     * @param contentDom
     *            the parsed {@code content.xml} DOM, used for style lookups
     * @param styleTable
     *            the {@link StyleTable} for resolving cell and paragraph style names
     * @return a populated {@link TablePanel}
     */
    @Nonnull
    public TablePanel parseTable(@Nonnull Element tableElement, @Nonnull Document stylesDom,
            @Nonnull Document contentDom, @Nonnull StyleTable styleTable) {
        // Passes null for the document properties, the ODF document and both image maps, so the
        // null check in the row loop fails and cells get no inline drawings.
        return parseTable(tableElement, stylesDom, contentDom, styleTable, null, null, null, null);
    }

    /**
     * All four image-context values must be non-null for draw:frame elements in cells to become
     * drawings; a single null disables drawings for the whole table.
     */
    @Nonnull
    public TablePanel parseTable(@Nonnull Element tableElement, @Nonnull Document stylesDom,
            @Nonnull Document contentDom, @Nonnull StyleTable styleTable,
            @Nullable DocumentProperties documentProperties, @Nullable OdfTextDocument document,
            @Nullable Map<String, BufferedImage> imageCache,
            @Nullable Map<String, String> imageMimeTypes) {
        TablePanel panel = new TablePanel();

        List<Element> columnNodes =
                childElementsByLocalName(tableElement, "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table-column");
        for (Element colEl : columnNodes) {
            // 1 is the fallback handed to parseInt; a count of 0 or below makes the loop below add
            // no width for this entry.
            int repeated = ParseOperations.parseInt(
                    colEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "number-columns-repeated"), 1);
            // Default width in twips, kept when the column has no style, the style is not found,
            // or it gives no usable column-width.
            int width = 2200;
            String styleName = colEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "style-name");
            if (styleName != null && !styleName.isEmpty()) {
                Element styleElement = findStyleElement(stylesDom, contentDom, styleName);
                if (styleElement != null) {
                    // Each matching properties child passes the current width as its fallback, so
                    // the last usable column-width wins.
                    for (Element child : DomElements.children(styleElement)) {
                        if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())
                                && "table-column-properties".equals(child.getLocalName())) {
                            width = OdtUnits.toTwipsOr(
                                    child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "column-width"), width);
                        }
                    }
                }
            }
            // Example: number-columns-repeated="3" with a resolved width of 2880 adds 2880 three
            // times, so the list holds one width per logical column.
            for (int r = 0; r < repeated; r++) {
                panel.getColumnWidthsTwips().add(width);
            }
        }

        // Heading rows come first, read as ordinary rows.
        List<Element> rowNodes = new ArrayList<>();
        // Rows from every table-header-rows block are queued ahead of all direct table-row
        // children, whatever their position in the XML. Only direct children of the table or of a
        // header block are read, and header rows carry no marker in the model.
        for (Element headerRows : childElementsByLocalName(tableElement, "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table-header-rows")) {
            rowNodes.addAll(childElementsByLocalName(headerRows, "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table-row"));
        }
        rowNodes.addAll(childElementsByLocalName(tableElement, "urn:oasis:names:tc:opendocument:xmlns:table:1.0", "table-row"));
        for (Element row : rowNodes) {
            TablePanel.Row modelRow = new TablePanel.Row();
            String rowStyleName = row.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "style-name");
            if (rowStyleName != null && !rowStyleName.isEmpty()) {
                Element rowStyleEl = findStyleElement(stylesDom, contentDom, rowStyleName);
                if (rowStyleEl != null) {
                    for (Element child : DomElements.children(rowStyleEl)) {
                        if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())
                                && "table-row-properties".equals(child.getLocalName())) {
                            String rowHeight = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "row-height");
                            String minRowHeight = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "min-row-height");
                            // Both heights fall back to 0 when the attribute is missing or
                            // unparsable, so 0 means unset; a later table-row-properties child
                            // overwrites both.
                            modelRow.setRowHeightTwips(OdtUnits.toTwipsOr(rowHeight, 0));
                            modelRow.setMinRowHeightTwips(OdtUnits.toTwipsOr(minRowHeight, 0));
                        }
                    }
                }
            }
            for (Element cellEl : DomElements.children(row)) {
                String cellNs = effectiveNsUri(cellEl);
                // Skips elements in a foreign namespace; an element whose namespace is null or
                // empty is kept and judged by its local name alone.
                if (!"urn:oasis:names:tc:opendocument:xmlns:table:1.0".equals(cellEl.getNamespaceURI()) && cellNs != null) {
                    continue;
                }
                String local = localNameOf(cellEl);
                // Covered cells sit under a neighbour's span; dropping them keeps only real cells
                // in the row, and the spanning cell's colSpan and rowSpan account for the gap.
                if ("covered-table-cell".equals(local)) {
                    continue;
                }
                if (!"table-cell".equals(local)) {
                    continue;
                }
                TablePanel.Cell cell = new TablePanel.Cell();
                // Besides the string, extractCellText fills the cell's text runs and text style as
                // side effects.
                String text = extractCellText(cellEl, cell, styleTable);
                cell.setText(text);
                if (documentProperties != null && document != null && imageCache != null
                        && imageMimeTypes != null) {
                    collectInlineDrawings(cellEl, cell, documentProperties, document, imageCache, imageMimeTypes);
                }
                // Both spans fall back to 1 through parseInt when the attribute is absent.
                cell.setColSpan(ParseOperations.parseInt(
                        cellEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "number-columns-spanned"), 1));
                cell.setRowSpan(ParseOperations.parseInt(
                        cellEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "number-rows-spanned"), 1));
                String cellStyleName = cellEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:table:1.0", "style-name");
                if (cellStyleName != null && !cellStyleName.isEmpty()) {
                    cell.setStyle(styleTable.getCellStyle(cellStyleName));
                }
                modelRow.getCells().add(cell);
            }
            panel.getRowModels().add(modelRow);
        }
        return panel;
    }

    /**
     * Searches depth-first for draw:frame elements anywhere under the cell and hands each one to a
     * fresh DrawingParser. A matched frame's own descendants are not searched. Only drawings with
     * a non-null image are kept, and an exception from one frame is swallowed so the remaining
     * frames and the cell still parse.
     */
    private static void collectInlineDrawings(@Nonnull Element parent, @Nonnull TablePanel.Cell cell,
            @Nonnull DocumentProperties documentProperties, @Nonnull OdfTextDocument document,
            @Nonnull Map<String, BufferedImage> imageCache, @Nonnull Map<String, String> imageMimeTypes) {
        for (Element child : DomElements.children(parent)) {
            if ("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(child.getNamespaceURI())
                    && "frame".equals(child.getLocalName())) {
                try {
                    Drawing drawing =
                            new DrawingParser().parseDrawing(
                                    child,
                                    documentProperties,
                                    document,
                                    imageCache,
                                    imageMimeTypes);
                    if (drawing != null && drawing.getImage() != null) {
                        cell.getInlineDrawings().add(drawing);
                    }
                } catch (Exception ignored) {
                    // Skip inline drawings that fail to parse.
                }
            } else {
                collectInlineDrawings(child, cell, documentProperties, document, imageCache, imageMimeTypes);
            }
        }
    }

    /**
     * Keeps direct element children whose local name matches and whose namespace is either nsUri
     * or null or empty; a same-named element in any other namespace is rejected. Example: with the
     * table namespace, an unprefixed table-row is accepted.
     */
    private static List<Element> childElementsByLocalName(@Nonnull Element parent, @Nonnull String nsUri,
            @Nonnull String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) node;
                String elNs = effectiveNsUri(el);
                boolean nsMatch = nsUri.equals(el.getNamespaceURI()) || elNs == null;
                if (localName.equals(localNameOf(el)) && nsMatch) {
                    result.add(el);
                }
            }
        }
        return result;
    }

    /**
     * Joins the text:p and text:h children with '\n' and, in the same pass, appends each
     * paragraph's styled runs to the cell. A copy of the first paragraph's resolved style becomes
     * the cell's text style unless one is already set. Example: paragraphs "A", "", "B" give text
     * "A\n\nB" and runs A, \n, \n, B. A leading empty paragraph adds nothing to either, because
     * both separators are written only after earlier content.
     */
    @Nonnull
    private static String extractCellText(@Nonnull Element cellEl, @Nonnull TablePanel.Cell cell,
            @Nonnull StyleTable styleTable) {
        StringBuilder sb = new StringBuilder();
        for (Element child : DomElements.children(cellEl)) {
            if (!isTextParagraph(child)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            String paragraphText = extractAllText(child);
            sb.append(paragraphText);
            // An empty style-name reaches the StyleTable as null rather than as an empty name; the
            // result is dereferenced below, so it is expected non-null here.
            ParagraphAndRunStyle paragraphStyle = styleTable.resolveParagraphStyle(
                    child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name").isEmpty()
                            ? null
                            : child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name"));
            if (cell.getTextStyle() == null) {
                cell.setTextStyle(paragraphStyle.copy());
            }
            if (!cell.getTextRuns().isEmpty()) {
                appendCellRun(cell.getTextRuns(), "\n", paragraphStyle, null);
            }
            collectTextRuns(child, paragraphStyle, null, styleTable, cell.getTextRuns());
        }
        // A cell with no text:p or text:h child falls back to all of its descendant text; this
        // path sets no runs and no text style.
        if (sb.length() == 0) {
            String fallback = extractAllText(cellEl);
            sb.append(fallback);
        }
        return sb.toString();
    }

    /**
     * Recursively turns text and CDATA nodes into runs that carry the current style and link
     * target. In the text namespace, line-break, tab and s become "\n", "\t" and spaces,
     * soft-page-break is dropped, span swaps in a merged style, and a swaps in a link style and
     * href. Any other element is walked with the style unchanged, and other node types such as
     * comments add nothing.
     */
    private static void collectTextRuns(@Nonnull Node node, @Nonnull ParagraphAndRunStyle activeStyle,
            @Nullable String activeHref, @Nonnull StyleTable styleTable, @Nonnull List<TextRun> target) {
        short nodeType = node.getNodeType();
        if (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE) {
            appendCellRun(target, node.getNodeValue(), activeStyle, activeHref);
            return;
        }
        if (nodeType != Node.ELEMENT_NODE) {
            return;
        }
        Element element = (Element) node;
        String namespace = element.getNamespaceURI();
        String localName = localNameOf(element);
        if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(namespace)) {
            if ("line-break".equals(localName)) {
                appendCellRun(target, "\n", activeStyle, activeHref);
                return;
            }
            if ("tab".equals(localName)) {
                appendCellRun(target, "\t", activeStyle, activeHref);
                return;
            }
            if ("s".equals(localName)) {
                // Missing c gives 1 and 0 or below is raised to 1, so c="3" yields three spaces
                // and c="0" one.
                int count = Math.max(1, ParseOperations.parseInt(element.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c"), 1));
                appendCellRun(target, " ".repeat(count), activeStyle, activeHref);
                return;
            }
            if ("soft-page-break".equals(localName)) {
                return;
            }
            if ("span".equals(localName)) {
                collectTextRunChildren(element, resolveInlineStyle(element, activeStyle, styleTable), activeHref, styleTable, target);
                return;
            }
            if ("a".equals(localName)) {
                ParagraphAndRunStyle linkStyle = resolveInlineStyle(element, activeStyle, styleTable);
                String styleName = element.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
                if (styleName == null || styleName.isEmpty()) {
                    // resolveInlineStyle returned the caller's style itself, which must keep its colour.
                    linkStyle = linkStyle.copy();
                    // Only an unstyled link becomes blue and underlined; a link with its own
                    // style-name keeps the merged style.
                    linkStyle.setColor(new Color(0, 0, 238));
                    linkStyle.getFont().setUnderline(true);
                }
                String href = element.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                // An empty xlink:href keeps the enclosing target, so runs inside a nested anchor
                // without href still carry the outer link.
                collectTextRunChildren(element, linkStyle, href.isEmpty() ? activeHref : href, styleTable, target);
                return;
            }
        }
        collectTextRunChildren(element, activeStyle, activeHref, styleTable, target);
    }

    private static void collectTextRunChildren(@Nonnull Element element, @Nonnull ParagraphAndRunStyle activeStyle,
            @Nullable String activeHref, @Nonnull StyleTable styleTable, @Nonnull List<TextRun> target) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collectTextRuns(children.item(i), activeStyle, activeHref, styleTable, target);
        }
    }

    /**
     * Null and empty text produce no run; the style is copied per run, so later changes to a
     * shared style object leave existing runs unchanged.
     */
    private static void appendCellRun(@Nonnull List<TextRun> target, @Nullable String text,
            @Nonnull ParagraphAndRunStyle style, @Nullable String href) {
        if (text != null && !text.isEmpty()) {
            target.add(new TextRun(text, style.copy(), href));
        }
    }

    /**
     * Returns fallback itself, not a copy, when the element has no style-name or the StyleTable
     * resolves nothing. Otherwise it copies fallback and lays over it only the attributes the
     * named style sets explicitly. Example: a bold enclosing style plus a span style that
     * explicitly sets only italic gives bold italic, while font name, size and colour stay
     * inherited.
     */
    @Nonnull
    private static ParagraphAndRunStyle resolveInlineStyle(@Nonnull Element element,
            @Nonnull ParagraphAndRunStyle fallback, @Nonnull StyleTable styleTable) {
        String styleName = element.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name");
        if (styleName == null || styleName.isEmpty()) {
            return fallback;
        }
        ParagraphAndRunStyle resolved = styleTable.resolveParagraphStyle(styleName);
        if (resolved == null) {
            return fallback;
        }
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
        return merged;
    }

    /**
     * Accepts text:p and text:h, and also p or h elements with no namespace, whose name goes
     * through localNameOf.
     */
    private static boolean isTextParagraph(@Nonnull Element child) {
        if ("urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(child.getNamespaceURI())) {
            String name = child.getLocalName();
            return "p".equals(name) || "h".equals(name);
        }
        // Element without a namespace: fall back to the bare local name.
        String uri = child.getNamespaceURI();
        if (uri == null || uri.isEmpty()) {
            String name = localNameOf(child);
            return name != null && (name.equals("p") || name.equals("h"));
        }
        return false;
    }

    /**
     * Flattens an element to plain text for the cell string, using the same line-break, tab and s
     * rules as the run path but without styles or links.
     */
    private static String extractAllText(Element element) {
        StringBuilder sb = new StringBuilder();
        extractAllText(element, sb);
        return sb.toString();
    }

    /**
     * Every other element, in any namespace, and every non-text node is descended into, so text
     * nested anywhere under the element ends up in the string.
     */
    private static void extractAllText(Node node, @Nonnull StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(node.getNodeValue());
        } else if (node.getNodeType() == Node.ELEMENT_NODE
                && "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(node.getNamespaceURI())) {
            String localName = node.getLocalName();
            if ("line-break".equals(localName)) {
                sb.append('\n');
            } else if ("tab".equals(localName)) {
                sb.append('\t');
            } else if ("s".equals(localName)) {
                int count = ParseOperations.parseInt(
                        ((Element) node).getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c"), 1);
                for (int i = 0; i < Math.max(1, count); i++) {
                    sb.append(' ');
                }
            } else {
                NodeList children = node.getChildNodes();
                if (children == null) {
                    return;
                }

                for (int i = 0; i < children.getLength(); i++) {
                    extractAllText(children.item(i), sb);
                }
            }
        } else {
            NodeList children = node.getChildNodes();
            if (children == null) {
                return;
            }

            for (int i = 0; i < children.getLength(); i++) {
                extractAllText(children.item(i), sb);
            }
        }
    }

    /**
     * A style in the styles DOM takes precedence over a same-named one in the content DOM; the
     * result is null when neither has it.
     */
    private static Element findStyleElement(@Nonnull Document stylesDom,
            @Nonnull Document contentDom, @Nonnull String styleName) {
        Element found = findStyleElement(stylesDom, styleName);
        return found != null ? found : findStyleElement(contentDom, styleName);
    }

    /**
     * Scans every style:style element at any depth in document order and returns the first whose
     * style:name matches exactly, so each call walks the whole document.
     */
    private static Element findStyleElement(@Nonnull Document doc, @Nonnull String styleName) {
        NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "style");
        for (int i = 0; i < list.getLength(); i++) {
            Element style = (Element) list.item(i);
            if (styleName.equals(style.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name"))) {
                return style;
            }
        }
        return null;
    }

    /**
     * Returns the local name of {@code el}, or {@code null} if the name cannot be determined.
     *
     * <p>
     * If {@link Element#getLocalName()} is empty, the namespace prefix is stripped from
     * {@link Element#getNodeName()} instead.
     */
    @Nullable
    private static String localNameOf(@Nonnull Element el) {
        String ln = el.getLocalName();
        if (ln != null && !ln.isEmpty()) {
            return ln;
        }
        String nodeName = el.getNodeName();
        if (nodeName == null) {
            return null;
        }
        int colon = nodeName.indexOf(':');
        // Example: a node name "table:table-cell" gives "table-cell"; a name without a colon is
        // returned whole.
        return colon >= 0 ? nodeName.substring(colon + 1) : nodeName;
    }

    /**
     * Returns the namespace URI of {@code el}, or {@code null} if the element has no namespace
     * or an empty one.
     */
    @Nullable
    private static String effectiveNsUri(@Nonnull Element el) {
        String ns = el.getNamespaceURI();
        return ns != null && !ns.isEmpty() ? ns : null;
    }
}
