/*
 * Turns the style definitions in an ODF document's DOM into typed styles in a shared StyleTable,
 * in two phases. parse() walks font faces, default styles, named styles, stroke dashes and list
 * styles. It stores paragraph, graphic and cell properties as unparsed strings in the Raw holder
 * classes, but writes section and list styles straight to the table and hands page styles to a
 * PageStyleParser that shares the same table. resolve() must come after parse(): it follows parent
 * chains, converts strings to twips, colors and enums, and fills the table. The in-progress sets
 * stop parent cycles from recursing forever.
 */
package com.inet.odt.document;

import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.BorderLines;
import com.inet.odt.document.elements.style.CellBorder;
import com.inet.odt.document.elements.style.CellStyle;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.ListLevel;
import com.inet.odt.document.elements.style.ListStyle;
import com.inet.odt.document.elements.style.PageColumnStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.RenderFont;
import com.inet.odt.document.elements.style.SectionStyle;
import com.inet.odt.document.elements.style.StyleTable;
import com.inet.odt.document.elements.style.TabStop;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.utilities.DomElements;
import com.inet.odt.document.utilities.OdtUnits;
import com.inet.odt.document.utilities.ParseOperations;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All parsing state lives in instance fields that parse() fills and resolve() reads, and nothing
 * ever clears them. Calling parse() on several DOMs before resolve() therefore accumulates styles,
 * and calling resolve() twice resolves everything parsed so far again.
 */
public class StyleParser {
    /**
     * Stroke width given to a graphic whose stroke kind is set but which has no positive width of
     * its own or from its parent. Fifteen twips is 0.75 pt. toDashFactor divides lengths by the
     * same 15, so a dash as long as this width becomes factor 1.
     */
    static final int DEFAULT_GRAPHIC_STROKE_WIDTH_TWIPS = 15;
    private static final String DEFAULT_FONT = "SansSerif";
    /**
     * 240 twips is 12 pt, the size at the root of every paragraph chain.
     */
    private static final int DEFAULT_FONT_SIZE_TWIPS = 240;
    private final StyleTable styleTable;
    private final PageStyleParser pageStyleParser;
    /**
     * Paragraph and text styles keyed by name, merged across repeated definitions. The
     * LinkedHashMap makes resolve() visit them in first-seen order.
     */
    private final Map<String, RawParagraphStyle> rawParagraphStyles = new LinkedHashMap<>();
    /**
     * Graphic styles keyed by name. A later definition with the same name replaces the earlier one
     * instead of merging.
     */
    private final Map<String, RawGraphicStyle> rawGraphicStyles = new LinkedHashMap<>();
    /**
     * Named dash definitions referenced by a graphic's stroke-dash value. They are only looked up
     * during resolve(), so a dash may be declared after the graphic style that names it.
     */
    private final Map<String, RawStrokeDash> rawStrokeDashes = new LinkedHashMap<>();
    /**
     * Table cell styles keyed by name. They have no parent chain and resolve on their own.
     */
    private final Map<String, RawCellStyle> rawCellStyles = new LinkedHashMap<>();
    /**
     * Holds the child whose parent is being resolved. A failed add means the recursion has come
     * back to that style through a cycle, so it keeps the fallback as its parent. Membership is by
     * identity, because RawParagraphStyle does not override equals.
     */
    private final Set<RawParagraphStyle> paragraphsInProgress = new HashSet<>();
    /**
     * Same cycle guard for graphics. No resolved graphics are cached, so each resolveGraphic call
     * rebuilds its whole parent chain.
     */
    private final Set<RawGraphicStyle> graphicsInProgress = new HashSet<>();
    /**
     * Merge of every paragraph default-style element. When no such element exists it stays null,
     * and the table default is then plain baseDefault().
     */
    private RawParagraphStyle defaultParagraphStyle;
    /**
     * Merge of every graphic default-style element. When null, named graphics without a usable
     * parent start from a fresh GraphicStyle.
     */
    private RawGraphicStyle defaultGraphicStyle;
    /**
     * Maps a font-face name to its svg:font-family. Values are trimmed of whitespace only, so any
     * quotes in the attribute stay in the resolved font name.
     */
    private final Map<String, String> fontFaceMap = new HashMap<>();
    /**
     * Maps a font-face name to its style:font-family-generic class, which resolveGenericFont
     * translates.
     */
    private final Map<String, String> fontFaceGenericMap = new HashMap<>();

    /**
     * The page style parser gets the same table, so page, paragraph, list and section styles all
     * land in one StyleTable.
     */
    public StyleParser(@Nonnull StyleTable styleTable) {
        this.styleTable = styleTable;
        this.pageStyleParser = new PageStyleParser(styleTable);
    }

    /**
     * Only records what it finds; nothing is converted until resolve(). A null DOM is a no-op, so
     * an absent part can be passed without a check first.
     */
    public void parse(@Nullable Document doc) {
        if (doc == null) {
            return;
        }
        collectFontFaces(doc);
        collectDefaultStyles(doc);
        collectNamedStyles(doc);
        collectStrokeDashStyles(doc);
        collectListStyles(doc);
        pageStyleParser.parse(doc);
    }

    public void resolve() {
        // Root of the paragraph chain: SansSerif at 240 twips, with every other property left at
        // ParagraphAndRunStyle's own defaults.
        ParagraphAndRunStyle baseDefault = baseDefault();
        // If no paragraph default-style was read, defaultParagraphStyle is null, and
        // resolveParagraph returns a copy of baseDefault with ownFontSize off.
        ParagraphAndRunStyle resolvedDefault = resolveParagraph(defaultParagraphStyle, baseDefault, new HashMap<>());
        // Copied field by field into the object the table already holds rather than replacing it.
        // This step must come before the loop below, which uses that object as every style's
        // fallback.
        copy(resolvedDefault, styleTable.getDefaultParagraphStyle());
        // The default's explicit flags are switched off, so the table default reports none of its
        // properties as set explicitly. ownFontSize is not among the cleared flags.
        clearExplicitProperties(styleTable.getDefaultParagraphStyle());

        // Shared across the loop, so a parent resolved for one child is reused by later children.
        // When the loop reaches a style that is already cached as someone's parent, it resolves it
        // again and replaces the cache entry.
        Map<String, ParagraphAndRunStyle> resolved = new HashMap<>();
        for (String name : rawParagraphStyles.keySet()) {
            RawParagraphStyle raw = rawParagraphStyles.get(name);
            ParagraphAndRunStyle style = resolveParagraph(raw, styleTable.getDefaultParagraphStyle(), resolved);
            resolved.put(name, style);
            styleTable.putParagraphStyle(name, style);
            // The master page name may be null when the style declared none.
            styleTable.putParagraphMasterPageName(name, raw.masterPageName);
        }

        for (Map.Entry<String, RawGraphicStyle> entry : rawGraphicStyles.entrySet()) {
            // The default graphic style had its parent forced to null during collection, so this
            // is just its own properties laid over an empty style. It is recomputed for each
            // entry.
            GraphicStyle defaultStyle = defaultGraphicStyle == null ? null : resolveGraphic(defaultGraphicStyle, null);
            styleTable.putGraphicStyle(entry.getKey(), resolveGraphic(entry.getValue(), defaultStyle));
        }

        for (Map.Entry<String, RawCellStyle> entry : rawCellStyles.entrySet()) {
            // Cell styles have no parent, so each resolves from its own attributes alone.
            styleTable.putCellStyle(entry.getKey(), resolveCellStyle(entry.getValue()));
        }

        // Runs once all paragraph, graphic and cell styles are in the table. The drawings in
        // headers and footers are handled separately by resolveHeaderFooterDrawings.
        pageStyleParser.resolveHeaderFooterContent();
    }

    /**
     * Needs the loaded document, an image cache and MIME types, so it is a separate call made once
     * those exist. It only delegates to the page style parser.
     */
    public void resolveHeaderFooterDrawings(
            @Nonnull DocumentProperties documentProperties,
            @Nonnull OdfTextDocument document,
            @Nonnull Map<String, BufferedImage> imageCache,
            @Nonnull Map<String, String> imageMimeTypes) {
        pageStyleParser.resolveHeaderFooterContent(documentProperties, document, imageCache, imageMimeTypes);
    }

    private @Nonnull ParagraphAndRunStyle baseDefault() {
        ParagraphAndRunStyle base = new ParagraphAndRunStyle();
        RenderFont font = base.getFont();
        font.setName(DEFAULT_FONT);
        font.setSizeTwips(DEFAULT_FONT_SIZE_TWIPS);
        return base;
    }

    /**
     * Only default-style elements of the paragraph and graphic families are used; other families
     * are skipped. Several elements of one family merge, and later non-null attributes win.
     */
    private void collectDefaultStyles(@Nonnull Document doc) {
        NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "default-style");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            String family = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "family");
            if ("paragraph".equals(family)) {
                RawParagraphStyle raw = readRawParagraph(el);
                // The parent is dropped so that a default style never inherits from a named style.
                raw.parent = null;
                defaultParagraphStyle = mergeRaw(defaultParagraphStyle, raw);
            } else if ("graphic".equals(family)) {
                RawGraphicStyle raw = readRawGraphic(el);
                raw.parent = null;
                defaultGraphicStyle = mergeGraphicRaw(defaultGraphicStyle, raw);
            }
        }
    }

    private void collectNamedStyles(@Nonnull Document doc) {
        // getElementsByTagNameNS returns every style:style below the root in document order, so
        // styles are collected wherever they sit in the tree. Elements without a name are skipped.
        NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "style");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            String name = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
            String family = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "family");
            String parent = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "parent-style-name");
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Text and paragraph families share one map. A text style and a paragraph style with
            // the same name therefore merge into a single entry, with later attributes winning.
            if ("paragraph".equals(family) || "text".equals(family)) {
                RawParagraphStyle raw = readRawParagraph(el);
                // DOM returns an empty string for a missing attribute, so an empty
                // parent-style-name means no parent.
                raw.parent = parent != null && !parent.isEmpty() ? parent : null;
                rawParagraphStyles.put(name, mergeRaw(rawParagraphStyles.get(name), raw));
            } else if ("graphic".equals(family)) {
                RawGraphicStyle raw = readRawGraphic(el);
                raw.parent = parent != null && !parent.isEmpty() ? parent : null;
                rawGraphicStyles.put(name, raw);
            } else if ("table-cell".equals(family)) {
                rawCellStyles.put(name, readRawCellStyle(el));
            } else if ("section".equals(family)) {
                // Section styles go straight to the table with no parent handling and no resolve
                // step.
                styleTable.putSectionStyle(name, readSectionStyle(el));
            }
        }
    }

    /**
     * Reads every section-properties child in turn. Column count defaults to 1, and each columns
     * element builds a new column list, so with several columns elements the last list wins.
     */
    private @Nonnull SectionStyle readSectionStyle(@Nonnull Element styleElement) {
        SectionStyle sectionStyle = new SectionStyle();
        for (Element properties : DomElements.children(styleElement)) {
            if (!"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(properties.getNamespaceURI())
                    || !"section-properties".equals(properties.getLocalName())) {
                continue;
            }
            for (Element columns : DomElements.children(properties)) {
                if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(columns.getNamespaceURI())
                        && "columns".equals(columns.getLocalName())) {
                    int count = ParseOperations.parseInt(columns.getAttributeNS(
                            "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "column-count"), 1);
                    sectionStyle.setColumnCount(count);
                    String gap = columns.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                            "column-gap");
                    if (!gap.isEmpty()) {
                        // The section's current gap is passed as toTwipsOr's alternative value, so
                        // an empty or unconvertible gap does not change it.
                        sectionStyle.setColumnGapTwips(OdtUnits.toTwipsOr(gap, sectionStyle.getColumnGapTwips()));
                    }
                    List<PageColumnStyle> columnStyles = new ArrayList<>();
                    for (Element column : DomElements.children(columns)) {
                        if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(column.getNamespaceURI())
                                && "column".equals(column.getLocalName())) {
                            PageColumnStyle columnStyle = new PageColumnStyle();
                            // rel-width values such as "3*" become 3. Anything parseRelativeWidth
                            // cannot read becomes 1.
                            columnStyle.setRelativeWidth(parseRelativeWidth(column.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "rel-width")));
                            String startIndent = column.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "start-indent");
                            // Indents are set only when the attribute is present, with 0 as the
                            // conversion's alternative value.
                            if (!startIndent.isEmpty()) {
                                columnStyle.setStartIndentTwips(OdtUnits.toTwipsOr(startIndent, 0));
                            }
                            String endIndent = column.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "end-indent");
                            if (!endIndent.isEmpty()) {
                                columnStyle.setEndIndentTwips(OdtUnits.toTwipsOr(endIndent, 0));
                            }
                            columnStyles.add(columnStyle);
                        }
                    }
                    sectionStyle.setColumnStyles(columnStyles);
                }
            }
            // Any balance-columns value except "false" (any case) turns balancing on.
            String balance = properties.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                    "balance-columns");
            if (!balance.isEmpty()) {
                sectionStyle.setBalanceColumns(!"false".equalsIgnoreCase(balance));
            }
            // Read after balance-columns, so when both attributes appear this one decides: "true"
            // turns balancing off and any other non-empty value turns it on.
            String dontBalance = properties.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0",
                    "dont-balance-text-columns");
            if (!dontBalance.isEmpty()) {
                sectionStyle.setBalanceColumns(!"true".equalsIgnoreCase(dontBalance));
            }
        }
        return sectionStyle;
    }

    /**
     * Takes the number in front of a trailing star: "3*" gives 3 and "0*" gives 1 because of the
     * floor. A lone "*" (length 1), a value without a star, or null also give 1.
     */
    private int parseRelativeWidth(@Nullable String value) {
        if (value == null) {
            return 1;
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.charAt(trimmed.length() - 1) == '*') {
            return Math.max(1, ParseOperations.parseInt(trimmed.substring(0, trimmed.length() - 1), 1));
        }
        return 1;
    }

    /**
     * Each named text:list-style becomes a ListStyle written straight to the table. A later list
     * style with the same name replaces the earlier one there.
     */
    private void collectListStyles(@Nonnull Document doc) {
        NodeList listStyles = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-style");
        for (int i = 0; i < listStyles.getLength(); i++) {
            Element listStyleEl = (Element) listStyles.item(i);
            String name = listStyleEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
            if (name == null || name.isEmpty()) {
                continue;
            }
            ListStyle listStyle = new ListStyle(name);
            for (Element levelEl : DomElements.children(listStyleEl)) {
                if (!"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals(levelEl.getNamespaceURI())) {
                    continue;
                }
                String local = levelEl.getLocalName();
                boolean imageLevel = "list-level-style-image".equals(local);
                // Only image, bullet and number level elements are read; other children in the
                // text namespace are skipped.
                if (!imageLevel && !"list-level-style-bullet".equals(local) && !"list-level-style-number".equals(local)) {
                    continue;
                }
                // Level defaults to 1. A level number that appears twice is replaced by its later
                // element when stored in the levels map.
                int level = ParseOperations.parseInt(levelEl.getAttributeNS(
                        "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "level"), 1);
                ListLevel listLevel = new ListLevel();
                if (imageLevel) {
                    listLevel.setKind(ListLevel.Kind.IMAGE);
                    String href = levelEl.getAttributeNS("http://www.w3.org/1999/xlink", "href");
                    // An empty href is stored as null rather than as an empty string.
                    listLevel.setImageHref(href != null && !href.isEmpty() ? href : null);
                } else if ("list-level-style-number".equals(local)) {
                    listLevel.setKind(ListLevel.Kind.NUMBER);
                    // hasAttributeNS is used instead of attrOr so that num-format="" stays empty.
                    // Only a missing attribute gets the "1" format.
                    String numFormat = levelEl.hasAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "num-format")
                            ? levelEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "num-format")
                            : "1";
                    listLevel.setNumFormat(numFormat);
                    // Prefix falls back to "" and suffix to ".". Because attrOr treats an empty
                    // attribute as missing, num-suffix="" also ends up as ".".
                    listLevel.setNumPrefix(attrOr(levelEl, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                            "num-prefix", ""));
                    listLevel.setNumSuffix(attrOr(levelEl, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                            "num-suffix", "."));
                    listLevel.setStartValue(ParseOperations.parseInt(levelEl.getAttributeNS(
                            "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "start-value"), 1));
                } else {
                    listLevel.setKind(ListLevel.Kind.BULLET);
                    // The bullet defaults to U+2022 when bullet-char is missing or empty.
                    listLevel.setBulletChar(attrOr(levelEl, "urn:oasis:names:tc:opendocument:xmlns:text:1.0",
                            "bullet-char", "\u2022"));
                    for (Element child : DomElements.children(levelEl)) {
                        if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())
                                && "text-properties".equals(child.getLocalName())) {
                            // Only the first text-properties child is read. A missing font-name
                            // becomes "" rather than null.
                            listLevel.setBulletFontName(attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                                    "font-name", ""));
                            break;
                        }
                    }
                }
                // Every list-level-properties child is applied in turn, so a later one overwrites
                // the indents of an earlier one.
                for (Element props : DomElements.children(levelEl)) {
                    if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(props.getNamespaceURI())
                            && "list-level-properties".equals(props.getLocalName())) {
                        if (imageLevel) {
                            // Image size is read only for image levels, and missing values become
                            // 0.
                            listLevel.setImageWidthTwips(OdtUnits.toTwipsOr(props.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "width"), 0));
                            listLevel.setImageHeightTwips(OdtUnits.toTwipsOr(props.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "height"), 0));
                        }
                        // The level's current indent is the alternative value, so a missing
                        // margin-left keeps whatever ListLevel started with.
                        int marginLeft = OdtUnits.toTwipsOr(props.getAttributeNS(
                                "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left"),
                                listLevel.getIndentTwips());
                        int minLabel = OdtUnits.toTwipsOr(props.getAttributeNS(
                                "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "min-label-width"), 0);
                        int textIndent = OdtUnits.toTwipsOr(props.getAttributeNS(
                                "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "text-indent"), 0);
                        // Without an explicit tab stop the position is margin plus minimum label
                        // width; for example 360 + 360 gives 720 twips.
                        int tabStop = OdtUnits.toTwipsOr(props.getAttributeNS(
                                "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-tab-stop-position"),
                                marginLeft + minLabel);
                        String positionMode = props.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:text:1.0",
                                "list-level-position-and-space-mode");
                        Element labelAlignment = null;
                        // Only the first list-level-label-alignment child counts.
                        for (Element alignmentChild : DomElements.children(props)) {
                            if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(alignmentChild.getNamespaceURI())
                                    && "list-level-label-alignment".equals(alignmentChild.getLocalName())) {
                                labelAlignment = alignmentChild;
                                break;
                            }
                        }
                        // Values here override those from list-level-properties. Each one uses the
                        // value computed above as its alternative, so a missing attribute keeps
                        // the earlier one. An absent label-followed-by reads as "", which
                        // parseLabelFollowedBy turns into SPACE.
                        if (labelAlignment != null) {
                            marginLeft = OdtUnits.toTwipsOr(labelAlignment.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left"),
                                    marginLeft);
                            textIndent = OdtUnits.toTwipsOr(labelAlignment.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "text-indent"),
                                    textIndent);
                            tabStop = OdtUnits.toTwipsOr(labelAlignment.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "list-tab-stop-position"),
                                    tabStop);
                            listLevel.setLabelFollowedBy(parseLabelFollowedBy(labelAlignment.getAttributeNS(
                                    "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "label-followed-by")));
                        }
                        // In label-alignment mode the margin is the indent and the text indent is
                        // kept separately. Otherwise margin, minimum label width and text indent
                        // are summed: 360 + 360 + 0 gives 720. Both forms are clamped at 0, so
                        // margin 0 with text-indent -360 gives an indent of 0.
                        if ("label-alignment".equalsIgnoreCase(positionMode)) {
                            listLevel.setLabelAlignment(true);
                            listLevel.setTextIndentTwips(textIndent);
                            listLevel.setIndentTwips(Math.max(0, marginLeft));
                        } else {
                            listLevel.setIndentTwips(Math.max(0, marginLeft + minLabel + textIndent));
                        }
                        // The tab stop is clamped at 0 in both modes.
                        listLevel.setTabStopTwips(Math.max(0, tabStop));
                    }
                }
                listStyle.getLevels().put(level, listLevel);
            }
            styleTable.putListStyle(name, listStyle);
        }
    }

    /**
     * Every field stays null unless its attribute is non-empty. Each attrOr call gets the current
     * value as its alternative, so a later properties element of the same kind overrides only the
     * attributes it carries.
     */
    private @Nonnull RawParagraphStyle readRawParagraph(@Nonnull Element styleEl) {
        RawParagraphStyle raw = new RawParagraphStyle();

        String masterPageName = styleEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                "master-page-name");
        // An empty master-page-name is ignored, leaving the field null.
        if (masterPageName != null && !masterPageName.isEmpty()) {
            raw.masterPageName = masterPageName;
        }

        for (Element child : DomElements.children(styleEl)) {
            // Children outside the style namespace are skipped; only text-properties and
            // paragraph-properties are read below.
            if (!"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())) {
                continue;
            }
            String local = child.getLocalName();
            if ("text-properties".equals(local)) {
                raw.fontName = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "font-name",
                        raw.fontName);
                raw.fontFamily = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "font-family", raw.fontFamily);
                raw.fontFamilyGeneric = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                        "font-family-generic", raw.fontFamilyGeneric);
                raw.fontSizeRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "font-size", raw.fontSizeRaw);
                raw.fontWeight = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "font-weight", raw.fontWeight);
                raw.fontStyle = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "font-style", raw.fontStyle);
                raw.colorRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "color",
                        raw.colorRaw);
                raw.textBackground = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "background-color", raw.textBackground);
                // Read after fo:background-color, so style:text-background-color wins when both
                // are present.
                raw.textBackground = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                        "text-background-color", raw.textBackground);
                raw.textUnderline = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                        "text-underline-style", raw.textUnderline);
                raw.textLineThrough = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                        "text-line-through-style", raw.textLineThrough);
                // Stored as the whole attribute string; resolveParagraph takes its first token.
                raw.textPosition = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "text-position",
                        raw.textPosition);
            } else if ("paragraph-properties".equals(local)) {
                raw.textAlign = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "text-align", raw.textAlign);
                raw.background = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "background-color", raw.background);
                raw.marginTopRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "margin-top", raw.marginTopRaw);
                raw.marginBottomRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "margin-bottom", raw.marginBottomRaw);
                raw.marginLeftRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "margin-left", raw.marginLeftRaw);
                raw.marginRightRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "margin-right", raw.marginRightRaw);
                raw.textIndentRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "text-indent", raw.textIndentRaw);
                raw.breakBefore = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "break-before", raw.breakBefore);
                raw.breakAfter = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "break-after", raw.breakAfter);
                raw.keepWithNext = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "keep-with-next", raw.keepWithNext);
                raw.lineHeightRaw = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "line-height", raw.lineHeightRaw);
                raw.border = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border",
                        raw.border);
                raw.borderTop = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "border-top", raw.borderTop);
                raw.borderRight = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "border-right", raw.borderRight);
                raw.borderBottom = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "border-bottom", raw.borderBottom);
                raw.borderLeft = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "border-left", raw.borderLeft);
                raw.padding = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding",
                        raw.padding);
                raw.paddingTop = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "padding-top", raw.paddingTop);
                raw.paddingRight = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "padding-right", raw.paddingRight);
                raw.paddingBottom = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "padding-bottom", raw.paddingBottom);
                raw.paddingLeft = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                        "padding-left", raw.paddingLeft);
                raw.tabStopDistance = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                        "tab-stop-distance", raw.tabStopDistance);

                // Tab stops nested in paragraph-properties. The list is created lazily, so null
                // means this style declared none, and resolveParagraph then keeps the inherited
                // stops.
                for (Element ppChild : DomElements.children(child)) {
                    if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(ppChild.getNamespaceURI())
                            && "tab-stops".equals(ppChild.getLocalName())) {
                        for (Element tabStopEl : DomElements.children(ppChild)) {
                            if ("urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(tabStopEl.getNamespaceURI())
                                    && "tab-stop".equals(tabStopEl.getLocalName())) {
                                String pos = tabStopEl.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                                        "position");
                                // A tab stop needs a position. Its type and leader text come
                                // through as "" when absent, and parseTabStopType maps "" to LEFT.
                                if (pos != null && !pos.isEmpty()) {
                                    if (raw.tabStops == null) {
                                        raw.tabStops = new ArrayList<>();
                                    }
                                    RawTabStop rawTabStop = new RawTabStop();
                                    rawTabStop.position = pos;
                                    rawTabStop.type = tabStopEl.getAttributeNS(
                                            "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "type");
                                    rawTabStop.leaderText = tabStopEl.getAttributeNS(
                                            "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "leader-text");
                                    // Stops from several tab-stops elements all go into one list,
                                    // in document order.
                                    raw.tabStops.add(rawTabStop);
                                }
                            }
                        }
                    }
                }
            }
        }
        return raw;
    }

    /**
     * Reads only table-cell-properties children, each later one overriding just the attributes it
     * carries. Unset fields stay null.
     */
    private @Nonnull RawCellStyle readRawCellStyle(@Nonnull Element styleEl) {
        RawCellStyle raw = new RawCellStyle();
        for (Element child : DomElements.children(styleEl)) {
            if (!"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())
                    || !"table-cell-properties".equals(child.getLocalName())) {
                continue;
            }
            raw.background = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "background-color", raw.background);
            raw.padding = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "padding",
                    raw.padding);
            raw.paddingTop = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-top", raw.paddingTop);
            raw.paddingRight = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-right", raw.paddingRight);
            raw.paddingBottom = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-bottom", raw.paddingBottom);
            raw.paddingLeft = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-left", raw.paddingLeft);
            raw.border = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "border",
                    raw.border);
            raw.borderTop = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-top", raw.borderTop);
            raw.borderRight = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-right", raw.borderRight);
            raw.borderBottom = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-bottom", raw.borderBottom);
            raw.borderLeft = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-left", raw.borderLeft);
            raw.wrapOption = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "wrap-option", raw.wrapOption);
            raw.verticalAlign = attrOr(child, "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "vertical-align",
                    raw.verticalAlign);
        }
        return raw;
    }

    /**
     * Each attribute is copied only when non-empty, so a present but empty attribute counts as
     * absent. With several graphic-properties children, later non-empty values overwrite earlier
     * ones.
     */
    private @Nonnull RawGraphicStyle readRawGraphic(@Nonnull Element styleEl) {
        RawGraphicStyle raw = new RawGraphicStyle();
        for (Element child : DomElements.children(styleEl)) {
            if (!"urn:oasis:names:tc:opendocument:xmlns:style:1.0".equals(child.getNamespaceURI())
                    || !"graphic-properties".equals(child.getLocalName())) {
                continue;
            }
            String fill = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "fill");
            if (!fill.isEmpty()) {
                raw.fillKind = fill;
            }
            String fillColor = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "fill-color");
            if (!fillColor.isEmpty()) {
                raw.fillColorRaw = fillColor;
            }
            String backgroundColor = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "background-color");
            if (!backgroundColor.isEmpty()) {
                raw.backgroundColorRaw = backgroundColor;
            }
            String stroke = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke");
            if (!stroke.isEmpty()) {
                raw.strokeKind = stroke;
            }
            String strokeColor = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0",
                    "stroke-color");
            if (!strokeColor.isEmpty()) {
                raw.strokeColorRaw = strokeColor;
            }
            String strokeWidth = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0",
                    "stroke-width");
            if (!strokeWidth.isEmpty()) {
                raw.strokeWidthRaw = strokeWidth;
            }
            String strokeDash = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke-dash");
            if (!strokeDash.isEmpty()) {
                raw.strokeDashRaw = strokeDash;
            }
            String strokeLinecap = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                    "stroke-linecap");
            if (!strokeLinecap.isEmpty()) {
                raw.strokeLinecapRaw = strokeLinecap;
            }
            String strokeLinejoin = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                    "stroke-linejoin");
            if (!strokeLinejoin.isEmpty()) {
                raw.strokeLinejoinRaw = strokeLinejoin;
            }
            String border = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border");
            if (!border.isEmpty()) {
                raw.borderRaw = border;
            }
            String borderTop = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-top");
            if (!borderTop.isEmpty()) {
                raw.borderTop = borderTop;
            }
            String borderRight = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-right");
            if (!borderRight.isEmpty()) {
                raw.borderRight = borderRight;
            }
            String borderBottom = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-bottom");
            if (!borderBottom.isEmpty()) {
                raw.borderBottom = borderBottom;
            }
            String borderLeft = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "border-left");
            if (!borderLeft.isEmpty()) {
                raw.borderLeft = borderLeft;
            }
            String wrap = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "wrap");
            if (!wrap.isEmpty()) {
                raw.wrap = wrap;
            }
            String runThrough = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "run-through");
            if (!runThrough.isEmpty()) {
                raw.runThrough = runThrough;
            }
            String m = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin");
            if (!m.isEmpty()) {
                raw.marginRaw = m;
            }
            String ml = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "margin-left");
            if (!ml.isEmpty()) {
                raw.marginLeftRaw = ml;
            }
            String mr = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "margin-right");
            if (!mr.isEmpty()) {
                raw.marginRightRaw = mr;
            }
            String mt = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "margin-top");
            if (!mt.isEmpty()) {
                raw.marginTopRaw = mt;
            }
            String mb = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "margin-bottom");
            if (!mb.isEmpty()) {
                raw.marginBottomRaw = mb;
            }
            String padding = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding");
            if (!padding.isEmpty()) {
                raw.paddingRaw = padding;
            }
            String paddingLeft = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-left");
            if (!paddingLeft.isEmpty()) {
                raw.paddingLeftRaw = paddingLeft;
            }
            String paddingRight = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-right");
            if (!paddingRight.isEmpty()) {
                raw.paddingRightRaw = paddingRight;
            }
            String paddingTop = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-top");
            if (!paddingTop.isEmpty()) {
                raw.paddingTopRaw = paddingTop;
            }
            String paddingBottom = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "padding-bottom");
            if (!paddingBottom.isEmpty()) {
                raw.paddingBottomRaw = paddingBottom;
            }
            String minHeight = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0",
                    "min-height");
            if (!minHeight.isEmpty()) {
                raw.minHeightRaw = minHeight;
            }
            String hrel = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "horizontal-rel");
            if (!hrel.isEmpty()) {
                raw.horizontalRel = hrel;
            }
            String vrel = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "vertical-rel");
            if (!vrel.isEmpty()) {
                raw.verticalRel = vrel;
            }
            String taValign = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                    "textarea-vertical-align");
            if (!taValign.isEmpty()) {
                // Lowercased here, and resolveGraphic stores it unchanged.
                raw.textAreaVerticalAlign = taValign.toLowerCase();
            }
            // style:shadow is read first; a visible draw:shadow below may replace it.
            String shadow = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "shadow");
            if (!shadow.isEmpty()) {
                raw.shadowRaw = shadow;
            }
            String drawShadow = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "shadow");
            // Only draw:shadow="visible" with a non-empty color builds a shadow. Any other
            // draw:shadow value leaves the style:shadow value from above in place.
            if ("visible".equalsIgnoreCase(drawShadow)) {
                String drawShadowColor = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                        "shadow-color");
                String drawShadowOffsetX = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                        "shadow-offset-x");
                String drawShadowOffsetY = child.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0",
                        "shadow-offset-y");
                if (!drawShadowColor.isEmpty()) {
                    // Builds the "color x y" form parseShadow reads; for example "#808080",
                    // "0.2cm", "0.2cm" gives "#808080 0.2cm 0.2cm". If an offset is empty the
                    // string splits into fewer than three tokens and parseShadow ignores it.
                    raw.shadowRaw = drawShadowColor + " " + drawShadowOffsetX + " " + drawShadowOffsetY;
                }
            }
        }
        return raw;
    }

    /**
     * Dashes are keyed by draw:name. A later dash with the same name replaces the earlier one, and
     * unnamed dashes are skipped.
     */
    private void collectStrokeDashStyles(@Nonnull Document doc) {
        NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "stroke-dash");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            String name = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "name");
            if (name != null && !name.isEmpty()) {
                rawStrokeDashes.put(name, readRawStrokeDash(el));
            }
        }
    }

    /**
     * Fills the two font-face maps. A face without a name is skipped, and a face lacking one of
     * the two attributes is simply absent from that map.
     */
    private void collectFontFaces(@Nonnull Document doc) {
        NodeList list = doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "font-face");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            String name = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name");
            if (name == null || name.isEmpty()) {
                continue;
            }
            String svgFamily = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0",
                    "font-family");
            if (svgFamily != null && !svgFamily.isEmpty()) {
                fontFaceMap.put(name, svgFamily.trim());
            }
            String generic = el.getAttributeNS("urn:oasis:names:tc:opendocument:xmlns:style:1.0",
                    "font-family-generic");
            if (generic != null && !generic.isEmpty()) {
                fontFaceGenericMap.put(name, generic.trim());
            }
        }
    }

    /**
     * Order of preference: the font-face's svg family for the name, then fo:font-family, then the
     * raw name itself, then SansSerif. For example a name with no font-face entry and no family is
     * used as the font name unchanged.
     */
    private @Nonnull String resolveFontName(@Nullable String rawFontName, @Nullable String rawFontFamily) {
        if (rawFontName != null && !rawFontName.isEmpty()) {
            String svgFamily = fontFaceMap.get(rawFontName);
            if (svgFamily != null) {
                return svgFamily;
            }
        }
        if (rawFontFamily != null && !rawFontFamily.isEmpty()) {
            return rawFontFamily;
        }
        return rawFontName != null && !rawFontName.isEmpty() ? rawFontName : DEFAULT_FONT;
    }

    /**
     * Translates a generic class into a Java logical font name: swiss to SansSerif, roman to
     * Serif, modern to Monospaced, system to Dialog. Other classes, unknown names and empty input
     * give null.
     */
    private @Nullable String resolveGenericFont(@Nullable String fontName) {
        if (fontName == null || fontName.isEmpty()) {
            return null;
        }
        String generic = fontFaceGenericMap.get(fontName);
        if (generic == null) {
            return null;
        }
        switch (generic.toLowerCase()) {
            case "swiss":
                return "SansSerif";
            case "roman":
                return "Serif";
            case "modern":
                return "Monospaced";
            case "system":
                return "Dialog";
            default:
                return null;
        }
    }

    /**
     * style defaults to "dash" and every other field to "", so no field is ever null; toDashFactor
     * and toDashCount call trim on them directly.
     */
    private @Nonnull RawStrokeDash readRawStrokeDash(@Nonnull Element el) {
        RawStrokeDash raw = new RawStrokeDash();
        raw.style = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "style", "dash");
        raw.dots1 = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "dots1", "");
        raw.dots1Length = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "dots1-length", "");
        raw.dots2 = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "dots2", "");
        raw.dots2Length = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "dots2-length", "");
        raw.distance = attrOr(el, "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "distance", "");
        return raw;
    }

    /**
     * Builds a style as a copy of its parent with this style's own attributes laid on top. The
     * parent comes from the resolved cache, from recursive resolution of the named parent, or from
     * the fallback. An unknown parent name, a style naming itself, or a detected cycle all fall
     * back to the fallback.
     */
    private @Nonnull ParagraphAndRunStyle resolveParagraph(
            @Nullable RawParagraphStyle raw,
            @Nonnull ParagraphAndRunStyle fallback,
            @Nonnull Map<String, ParagraphAndRunStyle> resolved) {
        ParagraphAndRunStyle parent = fallback;
        if (raw != null && raw.parent != null) {
            ParagraphAndRunStyle alreadyResolved = resolved.get(raw.parent);
            if (alreadyResolved != null) {
                parent = alreadyResolved;
            } else {
                RawParagraphStyle parentRaw = rawParagraphStyles.get(raw.parent);
                // The identity check parentRaw != raw catches a style that is its own parent
                // before the in-progress set is consulted.
                if (parentRaw != null && parentRaw != raw && paragraphsInProgress.add(raw)) {
                    try {
                        parent = resolveParagraph(parentRaw, fallback, resolved);
                    } finally {
                        paragraphsInProgress.remove(raw);
                    }
                    // Cached under the parent's name so siblings reuse the same resolved parent
                    // object instead of resolving it again.
                    resolved.put(raw.parent, parent);
                }
            }
        }

        // Works on a copy, so the parent, which may be shared by many children through the cache,
        // is never changed.
        ParagraphAndRunStyle result = parent.copy();
        if (raw == null) {
            result.setOwnFontSize(false);
            return result;
        }
        // ownFontSize reflects only this style's own (possibly merged) raw data, not whether some
        // ancestor set a size.
        result.setOwnFontSize(raw.fontSizeRaw != null);

        RenderFont font = result.getFont();
        // A font name is applied only when style:font-name is set; fo:font-family alone does not
        // change the inherited name.
        if (raw.fontName != null) {
            String resolvedName = resolveFontName(raw.fontName, raw.fontFamily);
            font.setName(resolvedName);
            result.setExplicitFontName(true);
        }
        if (raw.fontSizeRaw != null) {
            // The size inherited from the parent, 240 twips at the root, is passed to OdtUnits
            // along with the raw value.
            font.setSizeTwips(OdtUnits.toFontSizeTwips(raw.fontSizeRaw, font.getSizeTwips()));
            result.setExplicitFontSize(true);
        }
        if (raw.fontWeight != null) {
            font.setBold(isBoldWeight(raw.fontWeight));
            result.setExplicitBold(true);
        }
        if (raw.fontStyle != null) {
            font.setItalic("italic".equalsIgnoreCase(raw.fontStyle) || "oblique".equalsIgnoreCase(raw.fontStyle));
            result.setExplicitItalic(true);
        }
        if (raw.textUnderline != null) {
            font.setUnderline(!"none".equalsIgnoreCase(raw.textUnderline));
            result.setExplicitUnderline(true);
        }
        if (raw.textLineThrough != null) {
            font.setStrikethrough(!"none".equalsIgnoreCase(raw.textLineThrough));
            result.setExplicitStrikethrough(true);
        }
        // These branches only turn flags on. The first token decides, so LibreOffice's "super 58%"
        // is superscript. "sub" does not clear an inherited superscript, and any other value, such
        // as "0% 100%", leaves both inherited flags as they are.
        if (raw.textPosition != null) {
            String tp = raw.textPosition.trim().split("\\s+")[0];
            if ("sub".equalsIgnoreCase(tp)) {
                font.setSubscript(true);
                result.setExplicitSubscript(true);
            } else if ("super".equalsIgnoreCase(tp)) {
                font.setSuperscript(true);
                result.setExplicitSuperscript(true);
            }
        }
        // The color is marked explicit even when parseColor returns null; the inherited color then
        // stays.
        if (raw.colorRaw != null) {
            Color c = OdtUnits.parseColor(raw.colorRaw);
            if (c != null) {
                result.setColor(c);
            }
            result.setExplicitColor(true);
        }
        // Unlike color, the parse result replaces the inherited background even when it is null.
        // The same holds for the text background below.
        if (raw.background != null) {
            result.setBackground(OdtUnits.parseColor(raw.background));
        }
        if (raw.textBackground != null) {
            result.setTextBackground(OdtUnits.parseColor(raw.textBackground));
        }
        if (raw.textAlign != null) {
            // The current alignment is passed to fromOdf as the alternative value.
            result.setAlignment(Alignment.fromOdf(raw.textAlign, result.getAlignment()));
        }
        if (raw.marginTopRaw != null) {
            result.getSpacing().setBefore(OdtUnits.toTwips(raw.marginTopRaw));
        }
        if (raw.marginBottomRaw != null) {
            result.getSpacing().setAfter(OdtUnits.toTwips(raw.marginBottomRaw));
        }
        if (raw.marginLeftRaw != null) {
            result.getIndent().setLeft(OdtUnits.toTwips(raw.marginLeftRaw));
        }
        if (raw.marginRightRaw != null) {
            result.getIndent().setRight(OdtUnits.toTwips(raw.marginRightRaw));
        }
        if (raw.textIndentRaw != null) {
            result.getIndent().setFirstLine(OdtUnits.toTwips(raw.textIndentRaw));
        }
        // Runs after the font size step, so the size passed in is this style's own and not the
        // parent's.
        if (raw.lineHeightRaw != null && !raw.lineHeightRaw.isEmpty()) {
            result.getSpacing().setLine(OdtUnits.parseLineHeightToTwips(raw.lineHeightRaw, font.getSizeTwips()));
        }
        // A style's own tab stops replace the inherited list entirely rather than adding to it.
        if (raw.tabStops != null && !raw.tabStops.isEmpty()) {
            result.getTabStops().clear();
            for (RawTabStop rawTabStop : raw.tabStops) {
                TabStop tabStop = new TabStop(OdtUnits.toTwips(rawTabStop.position));
                tabStop.setType(parseTabStopType(rawTabStop.type));
                tabStop.setLeaderText(rawTabStop.leaderText);
                result.getTabStops().add(tabStop);
            }
        }
        // Break flags, like keepWithNext below, are inherited unless the style sets them.
        if (raw.breakBefore != null) {
            // "page" sets the page flag and clears the column flag, "column" does the reverse, and
            // any other value such as "auto" clears both.
            result.setBreakBeforePage("page".equalsIgnoreCase(raw.breakBefore));
            result.setBreakBeforeColumn("column".equalsIgnoreCase(raw.breakBefore));
        }
        if (raw.breakAfter != null) {
            result.setBreakAfterPage("page".equalsIgnoreCase(raw.breakAfter));
            result.setBreakAfterColumn("column".equalsIgnoreCase(raw.breakAfter));
        }
        if (raw.keepWithNext != null) {
            result.setKeepWithNext(isKeepWithNext(raw.keepWithNext));
        }

        CellBorder border = result.getBorder();
        // For each edge the edge attribute wins over the shorthand. When both are null the
        // inherited edge is left as it is.
        applyParagraphBorder(border.getTop(), raw.borderTop, raw.border);
        applyParagraphBorder(border.getRight(), raw.borderRight, raw.border);
        applyParagraphBorder(border.getBottom(), raw.borderBottom, raw.border);
        applyParagraphBorder(border.getLeft(), raw.borderLeft, raw.border);

        // Each edge takes its own padding or else the shorthand, clamped at 0. With padding
        // "0.1cm" and padding-top "0", the top is 0 and the other three come from 0.1cm.
        String pt = raw.paddingTop != null ? raw.paddingTop : raw.padding;
        if (pt != null) {
            result.setPaddingTop(Math.max(0, OdtUnits.toTwips(pt)));
        }
        String pr = raw.paddingRight != null ? raw.paddingRight : raw.padding;
        if (pr != null) {
            result.setPaddingRight(Math.max(0, OdtUnits.toTwips(pr)));
        }
        String pb = raw.paddingBottom != null ? raw.paddingBottom : raw.padding;
        if (pb != null) {
            result.setPaddingBottom(Math.max(0, OdtUnits.toTwips(pb)));
        }
        String pl = raw.paddingLeft != null ? raw.paddingLeft : raw.padding;
        if (pl != null) {
            result.setPaddingLeft(Math.max(0, OdtUnits.toTwips(pl)));
        }
        // Empty or missing values keep the inherited distance; negative results become 0.
        if (raw.tabStopDistance != null && !raw.tabStopDistance.isEmpty()) {
            result.setTabStopDistanceTwips(Math.max(0, OdtUnits.toTwips(raw.tabStopDistance)));
        }

        return result;
    }

    /**
     * Resolves the parent chain through rawGraphicStyles with the default style at its end. Then
     * it copies the parent's values into a fresh GraphicStyle and applies this style's attributes
     * in a fixed order in which later steps override earlier ones.
     */
    private @Nonnull GraphicStyle resolveGraphic(@Nonnull RawGraphicStyle raw, @Nullable GraphicStyle defaultStyle) {
        GraphicStyle parent = defaultStyle;
        if (raw.parent != null) {
            RawGraphicStyle parentRaw = rawGraphicStyles.get(raw.parent);
            // A parent that is unknown, is the style itself, or closes a cycle leaves the default
            // style, which may be null, as the parent.
            if (parentRaw != null && parentRaw != raw && graphicsInProgress.add(raw)) {
                try {
                    parent = resolveGraphic(parentRaw, defaultStyle);
                } finally {
                    graphicsInProgress.remove(raw);
                }
            }
        }

        GraphicStyle result = new GraphicStyle();
        if (parent != null) {
            result.setFillColor(parent.getFillColor());
            result.setStrokeColor(parent.getStrokeColor());
            result.setStrokeWidthTwips(parent.getStrokeWidthTwips());
            result.setStrokePattern(parent.getStrokePattern());
            result.setStrokeLineCap(parent.getStrokeLineCap());
            result.setStrokeLineJoin(parent.getStrokeLineJoin());
            result.setStrokeDashPattern(parent.getStrokeDashPattern());
            result.setStrokeDashPatternRelative(parent.isStrokeDashPatternRelative());
            result.setStrokeDashPatternRect(parent.isStrokeDashPatternRect());
            result.setHorizontalRel(parent.getHorizontalRel());
            result.setVerticalRel(parent.getVerticalRel());
            result.setBackgroundRunThrough(parent.isBackgroundRunThrough());
            result.setShadowColor(parent.getShadowColor());
            result.setShadowOffsetXTwips(parent.getShadowOffsetXTwips());
            result.setShadowOffsetYTwips(parent.getShadowOffsetYTwips());
            result.setWrapMode(parent.getWrapMode());
            result.setWrapMarginLeftTwips(parent.getWrapMarginLeftTwips());
            result.setWrapMarginRightTwips(parent.getWrapMarginRightTwips());
            result.setWrapMarginTopTwips(parent.getWrapMarginTopTwips());
            result.setWrapMarginBottomTwips(parent.getWrapMarginBottomTwips());
            result.setPaddingLeftTwips(parent.getPaddingLeftTwips());
            result.setPaddingRightTwips(parent.getPaddingRightTwips());
            result.setPaddingTopTwips(parent.getPaddingTopTwips());
            result.setPaddingBottomTwips(parent.getPaddingBottomTwips());
            result.setMinHeightTwips(parent.getMinHeightTwips());
            result.setTextAreaVerticalAlign(parent.getTextAreaVerticalAlign());
            if (parent.getFrameBorder() != null) {
                // The frame border is deep-copied so that edits to this style's frame edges do not
                // reach the parent's border object.
                result.setFrameBorder(copyCellBorder(parent.getFrameBorder()));
            }
        }

        // fill="none" clears the inherited fill and blocks both background-color and fill-color
        // below.
        boolean fillDisabled = raw.fillKind != null && "none".equalsIgnoreCase(raw.fillKind);
        if (fillDisabled) {
            result.setFillColor(null);
        }
        // "none" and "transparent" clear the fill. Any other value sets it only when parseColor
        // accepts it; otherwise the inherited fill stays.
        if (!fillDisabled && raw.backgroundColorRaw != null) {
            if (!"none".equalsIgnoreCase(raw.backgroundColorRaw)
                    && !"transparent".equalsIgnoreCase(raw.backgroundColorRaw)) {
                Color background = OdtUnits.parseColor(raw.backgroundColorRaw);
                if (background != null) {
                    result.setFillColor(background);
                }
            } else {
                result.setFillColor(null);
            }
        }
        // Applied after background-color, so fill-color wins when both are given.
        if (raw.fillColorRaw != null && !fillDisabled) {
            Color c = OdtUnits.parseColor(raw.fillColorRaw);
            if (c != null) {
                result.setFillColor(c);
            }
        }
        // "none" removes the stroke. "dash" without a named dash here or inherited switches to the
        // DASHED pattern. Any other kind only makes sure the stroke has a width. In each
        // non-"none" branch the 15-twip default is used only when no stroke-width is given and the
        // inherited width is 0 or less.
        if (raw.strokeKind != null) {
            if ("none".equalsIgnoreCase(raw.strokeKind)) {
                result.setStrokeColor(null);
                result.setStrokeWidthTwips(0);
            } else if ("dash".equalsIgnoreCase(raw.strokeKind)
                    && raw.strokeDashRaw == null
                    && result.getStrokeDashPattern() == null) {
                result.setStrokePattern(GraphicStyle.StrokePattern.DASHED);
                if (raw.strokeWidthRaw == null && result.getStrokeWidthTwips() <= 0) {
                    result.setStrokeWidthTwips(DEFAULT_GRAPHIC_STROKE_WIDTH_TWIPS);
                }
            } else if (raw.strokeWidthRaw == null && result.getStrokeWidthTwips() <= 0) {
                result.setStrokeWidthTwips(DEFAULT_GRAPHIC_STROKE_WIDTH_TWIPS);
            }
        }
        // Applied after the stroke kind, so an explicit color or width here overrides what the
        // kind branch set, including after "none".
        if (raw.strokeColorRaw != null) {
            Color c = OdtUnits.parseColor(raw.strokeColorRaw);
            if (c != null) {
                result.setStrokeColor(c);
            }
        }
        if (raw.strokeWidthRaw != null) {
            result.setStrokeWidthTwips(OdtUnits.toTwips(raw.strokeWidthRaw));
        }
        // Every named dash is marked relative. If the name resolves to no pattern, the pattern
        // becomes null while the relative flag is still set.
        if (raw.strokeDashRaw != null) {
            result.setStrokeDashPattern(resolveStrokeDashPattern(raw.strokeDashRaw));
            result.setStrokeDashPatternRelative(true);
            result.setStrokeDashPatternRect(isRectDash(raw.strokeDashRaw));
        }
        if (raw.strokeLinecapRaw != null) {
            result.setStrokeLineCap(resolveStrokeLineCap(raw.strokeLinecapRaw));
        }
        if (raw.strokeLinejoinRaw != null) {
            result.setStrokeLineJoin(resolveStrokeLineJoin(raw.strokeLinejoinRaw));
        }
        if (raw.horizontalRel != null) {
            result.setHorizontalRel(raw.horizontalRel);
        }
        if (raw.verticalRel != null) {
            result.setVerticalRel(raw.verticalRel);
        }
        if (raw.textAreaVerticalAlign != null) {
            result.setTextAreaVerticalAlign(raw.textAreaVerticalAlign);
        }
        if (raw.shadowRaw != null) {
            parseShadow(raw.shadowRaw, result);
        }
        // The shorthand sets both the stroke (applyGraphicBorder) and all four frame edges.
        if (raw.borderRaw != null) {
            applyGraphicBorder(result, raw.borderRaw);
            applyGraphicBorderToFrame(result, raw.borderRaw, raw.borderRaw, raw.borderRaw, raw.borderRaw);
        }
        // Applied after the shorthand, so per-edge values win on the frame. They do not change the
        // stroke.
        if (raw.borderTop != null || raw.borderRight != null || raw.borderBottom != null || raw.borderLeft != null) {
            applyGraphicBorderToFrame(result, raw.borderTop, raw.borderRight, raw.borderBottom, raw.borderLeft);
        }
        if (raw.wrap != null) {
            // Unknown values, including "none", map to NONE.
            switch (raw.wrap.toLowerCase()) {
                case "run-through":
                    result.setWrapMode(Drawing.WrapMode.RUN_THROUGH);
                    break;
                case "parallel":
                    result.setWrapMode(Drawing.WrapMode.PARALLEL);
                    break;
                case "dynamic":
                    result.setWrapMode(Drawing.WrapMode.DYNAMIC);
                    break;
                case "left":
                    result.setWrapMode(Drawing.WrapMode.LEFT);
                    break;
                case "right":
                    result.setWrapMode(Drawing.WrapMode.RIGHT);
                    break;
                default:
                    result.setWrapMode(Drawing.WrapMode.NONE);
            }
        }
        // Applied after wrap, so run-through="background" forces RUN_THROUGH whatever wrap said.
        // Any other value only clears the background flag and leaves the wrap mode alone.
        if (raw.runThrough != null) {
            boolean background = "background".equalsIgnoreCase(raw.runThrough);
            result.setBackgroundRunThrough(background);
            if (background) {
                result.setWrapMode(Drawing.WrapMode.RUN_THROUGH);
            }
        }
        // The shorthand sets all four wrap margins first, then per-edge margins override single
        // sides.
        if (raw.marginRaw != null) {
            int all = OdtUnits.toTwips(raw.marginRaw);
            result.setWrapMarginLeftTwips(all);
            result.setWrapMarginRightTwips(all);
            result.setWrapMarginTopTwips(all);
            result.setWrapMarginBottomTwips(all);
        }
        if (raw.marginLeftRaw != null) {
            result.setWrapMarginLeftTwips(OdtUnits.toTwips(raw.marginLeftRaw));
        }
        if (raw.marginRightRaw != null) {
            result.setWrapMarginRightTwips(OdtUnits.toTwips(raw.marginRightRaw));
        }
        if (raw.marginTopRaw != null) {
            result.setWrapMarginTopTwips(OdtUnits.toTwips(raw.marginTopRaw));
        }
        if (raw.marginBottomRaw != null) {
            result.setWrapMarginBottomTwips(OdtUnits.toTwips(raw.marginBottomRaw));
        }
        // Same shorthand-then-edge order for padding.
        if (raw.paddingRaw != null) {
            int all = OdtUnits.toTwips(raw.paddingRaw);
            result.setPaddingLeftTwips(all);
            result.setPaddingRightTwips(all);
            result.setPaddingTopTwips(all);
            result.setPaddingBottomTwips(all);
        }
        if (raw.paddingLeftRaw != null) {
            result.setPaddingLeftTwips(OdtUnits.toTwips(raw.paddingLeftRaw));
        }
        if (raw.paddingRightRaw != null) {
            result.setPaddingRightTwips(OdtUnits.toTwips(raw.paddingRightRaw));
        }
        if (raw.paddingTopRaw != null) {
            result.setPaddingTopTwips(OdtUnits.toTwips(raw.paddingTopRaw));
        }
        if (raw.paddingBottomRaw != null) {
            result.setPaddingBottomTwips(OdtUnits.toTwips(raw.paddingBottomRaw));
        }
        if (raw.minHeightRaw != null) {
            result.setMinHeightTwips(OdtUnits.toTwips(raw.minHeightRaw));
        }
        return result;
    }

    /**
     * Updates existing in place, or a new holder when existing is null, copying only the non-null
     * fields of update. parent is not merged; the graphic default's parent is forced to null
     * anyway.
     */
    private @Nonnull RawGraphicStyle mergeGraphicRaw(@Nullable RawGraphicStyle existing, @Nonnull RawGraphicStyle update) {
        RawGraphicStyle result = existing == null ? new RawGraphicStyle() : existing;
        if (update.fillKind != null) {
            result.fillKind = update.fillKind;
        }
        if (update.fillColorRaw != null) {
            result.fillColorRaw = update.fillColorRaw;
        }
        if (update.backgroundColorRaw != null) {
            result.backgroundColorRaw = update.backgroundColorRaw;
        }
        if (update.strokeKind != null) {
            result.strokeKind = update.strokeKind;
        }
        if (update.strokeColorRaw != null) {
            result.strokeColorRaw = update.strokeColorRaw;
        }
        if (update.strokeWidthRaw != null) {
            result.strokeWidthRaw = update.strokeWidthRaw;
        }
        if (update.strokeDashRaw != null) {
            result.strokeDashRaw = update.strokeDashRaw;
        }
        if (update.strokeLinecapRaw != null) {
            result.strokeLinecapRaw = update.strokeLinecapRaw;
        }
        if (update.strokeLinejoinRaw != null) {
            result.strokeLinejoinRaw = update.strokeLinejoinRaw;
        }
        if (update.borderRaw != null) {
            result.borderRaw = update.borderRaw;
        }
        if (update.borderTop != null) {
            result.borderTop = update.borderTop;
        }
        if (update.borderRight != null) {
            result.borderRight = update.borderRight;
        }
        if (update.borderBottom != null) {
            result.borderBottom = update.borderBottom;
        }
        if (update.borderLeft != null) {
            result.borderLeft = update.borderLeft;
        }
        if (update.minHeightRaw != null) {
            result.minHeightRaw = update.minHeightRaw;
        }
        if (update.wrap != null) {
            result.wrap = update.wrap;
        }
        if (update.runThrough != null) {
            result.runThrough = update.runThrough;
        }
        if (update.marginRaw != null) {
            result.marginRaw = update.marginRaw;
        }
        if (update.marginLeftRaw != null) {
            result.marginLeftRaw = update.marginLeftRaw;
        }
        if (update.marginRightRaw != null) {
            result.marginRightRaw = update.marginRightRaw;
        }
        if (update.marginTopRaw != null) {
            result.marginTopRaw = update.marginTopRaw;
        }
        if (update.marginBottomRaw != null) {
            result.marginBottomRaw = update.marginBottomRaw;
        }
        if (update.paddingRaw != null) {
            result.paddingRaw = update.paddingRaw;
        }
        if (update.paddingLeftRaw != null) {
            result.paddingLeftRaw = update.paddingLeftRaw;
        }
        if (update.paddingRightRaw != null) {
            result.paddingRightRaw = update.paddingRightRaw;
        }
        if (update.paddingTopRaw != null) {
            result.paddingTopRaw = update.paddingTopRaw;
        }
        if (update.paddingBottomRaw != null) {
            result.paddingBottomRaw = update.paddingBottomRaw;
        }
        if (update.horizontalRel != null) {
            result.horizontalRel = update.horizontalRel;
        }
        if (update.verticalRel != null) {
            result.verticalRel = update.verticalRel;
        }
        if (update.shadowRaw != null) {
            result.shadowRaw = update.shadowRaw;
        }
        if (update.textAreaVerticalAlign != null) {
            result.textAreaVerticalAlign = update.textAreaVerticalAlign;
        }
        return result;
    }

    /**
     * Reads a border shorthand into the stroke. Empty, "none" or any "transparent" token removes
     * the stroke. Otherwise the first token is the width, the first dashed, dotted or double token
     * sets the pattern, and the first token parseColor accepts sets the color. For "0.05cm dashed
     * #000000" that gives the width of 0.05cm, DASHED and black. "solid" sets no pattern, so an
     * inherited pattern stays.
     */
    private void applyGraphicBorder(@Nonnull GraphicStyle style, @Nonnull String borderRaw) {
        String v = borderRaw.trim();
        if (v.isEmpty() || "none".equalsIgnoreCase(v)) {
            style.setStrokeWidthTwips(0);
            style.setStrokeColor(null);
            return;
        }

        String[] parts = v.split("\\s+");
        for (String part : parts) {
            if ("transparent".equalsIgnoreCase(part)) {
                style.setStrokeWidthTwips(0);
                style.setStrokeColor(null);
                return;
            }
        }
        if (parts.length > 0) {
            try {
                // Any exception from the conversion leaves the current width unchanged.
                style.setStrokeWidthTwips(OdtUnits.toTwips(parts[0]));
            } catch (Exception ignored) {
            }
        }
        for (String part : parts) {
            if ("dashed".equalsIgnoreCase(part)) {
                style.setStrokePattern(GraphicStyle.StrokePattern.DASHED);
                break;
            }
            if ("dotted".equalsIgnoreCase(part)) {
                style.setStrokePattern(GraphicStyle.StrokePattern.DOTTED);
                break;
            }
            if ("double".equalsIgnoreCase(part)) {
                style.setStrokePattern(GraphicStyle.StrokePattern.DOUBLE);
                break;
            }
        }
        for (String part : parts) {
            Color c = OdtUnits.parseColor(part);
            if (c != null) {
                style.setStrokeColor(c);
                break;
            }
        }
    }

    /**
     * Creates the frame border on first use.
     */
    private void applyGraphicBorderToFrame(
            @Nonnull GraphicStyle style,
            @Nullable String borderTop,
            @Nullable String borderRight,
            @Nullable String borderBottom,
            @Nullable String borderLeft) {
        CellBorder frameBorder = style.getFrameBorder();
        if (frameBorder == null) {
            frameBorder = new CellBorder();
            style.setFrameBorder(frameBorder);
        }
        // A null edge keeps what the shorthand or the parent style gave that frame edge.
        applyParagraphBorder(frameBorder.getTop(), borderTop, null);
        applyParagraphBorder(frameBorder.getRight(), borderRight, null);
        applyParagraphBorder(frameBorder.getBottom(), borderBottom, null);
        applyParagraphBorder(frameBorder.getLeft(), borderLeft, null);
    }

    /**
     * Deep copy edge by edge, so the copy shares no BorderLines object with the source.
     */
    private @Nonnull CellBorder copyCellBorder(@Nonnull CellBorder source) {
        CellBorder copy = new CellBorder();
        copyBorderEdge(source.getTop(), copy.getTop());
        copyBorderEdge(source.getRight(), copy.getRight());
        copyBorderEdge(source.getBottom(), copy.getBottom());
        copyBorderEdge(source.getLeft(), copy.getLeft());
        return copy;
    }

    /**
     * A named dash definition is tried first. If the name is unknown or its style cannot be built,
     * the pattern is guessed from the name itself.
     */
    private float[] resolveStrokeDashPattern(@Nonnull String name) {
        RawStrokeDash raw = rawStrokeDashes.get(name);
        if (raw != null) {
            float[] pattern = buildDashPattern(raw);
            if (pattern != null) {
                return pattern;
            }
        }

        String normalized = name.toLowerCase();
        // Checked before the single-word tests, so a name holding both words gets the mixed
        // dash-dot pattern instead of a plain dash.
        if (normalized.contains("dot") && normalized.contains("dash")) {
            return new float[]{10f, 4f, 2f, 4f};
        }
        if (normalized.contains("dash")) {
            return new float[]{12f, 4f};
        }
        if (normalized.contains("dot")) {
            return new float[]{2f, 4f};
        }
        // A name with neither word gives null, meaning no dash pattern.
        return null;
    }

    /**
     * Builds alternating dash and gap factors from a named dash. Example: dots1 "1" with
     * dots1-length "200%", distance "100%", dots2 "2" and dots2-length "50%" gives [2, 1, 0.5, 1,
     * 0.5, 1]. Styles other than dash, dot or rect give null.
     */
    private float[] buildDashPattern(@Nonnull RawStrokeDash raw) {
        String style = raw.style.trim().toLowerCase();
        if (!"dash".equals(style) && !"dot".equals(style) && !"rect".equals(style)) {
            return null;
        }
        float dot = toDashFactor(raw.dots1Length, 1f);
        // The gap defaults to the first dash length, so with no distance the gaps match the
        // dashes.
        float gap = toDashFactor(raw.distance, dot);
        List<Float> pattern = new ArrayList<>();
        appendDashSegments(pattern, dot, gap, toDashCount(raw.dots1, 1));
        // A second group counts when dots2-length is set or dots2 is a non-empty value other than
        // "0". It is only added for the dash and rect styles, so a dot-style dash never gets one.
        boolean hasSecondSegment = (raw.dots2Length != null && !raw.dots2Length.isEmpty())
                || (raw.dots2 != null && !raw.dots2.isEmpty() && !"0".equals(raw.dots2.trim()));
        if (("dash".equals(style) || "rect".equals(style)) && hasSecondSegment) {
            appendDashSegments(pattern, toDashFactor(raw.dots2Length, dot), gap, toDashCount(raw.dots2, 1));
        }
        float[] result = new float[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            result[i] = pattern.get(i);
        }
        return result;
    }

    /**
     * Adds count pairs of segment and gap; a count of 3 with 1 and 1 adds [1, 1, 1, 1, 1, 1].
     */
    private static void appendDashSegments(@Nonnull List<Float> pattern, float segmentLength, float gapLength, int count) {
        for (int i = 0; i < count; i++) {
            pattern.add(segmentLength);
            pattern.add(gapLength);
        }
    }

    /**
     * Values are capped at 64. Zero, negative or unparseable counts give the default, so dots1 "0"
     * still produces one segment.
     */
    private static int toDashCount(@Nonnull String value, int defaultCount) {
        try {
            int count = Integer.parseInt(value.trim());
            return count > 0 ? Math.min(count, 64) : defaultCount;
        } catch (NumberFormatException ex) {
            return defaultCount;
        }
    }

    /**
     * True only for a known dash whose style is rect or dash; unknown names and dot-style dashes
     * give false.
     */
    private boolean isRectDash(@Nonnull String name) {
        RawStrokeDash raw = rawStrokeDashes.get(name);
        return raw != null && ("rect".equalsIgnoreCase(raw.style) || "dash".equalsIgnoreCase(raw.style));
    }

    /**
     * A percentage becomes a fraction, so "150%" gives 1.5 with no lower bound. A length is
     * converted to twips and divided by 15, with a floor of 0.1: 30 twips gives 2.0 and 1 twip
     * gives 0.1 instead of 0.067. A zero or negative length, or empty input, gives the default.
     */
    private static float toDashFactor(@Nonnull String value, float defaultFactor) {
        String v = value.trim();
        if (v.isEmpty()) {
            return defaultFactor;
        }
        if (v.endsWith("%")) {
            try {
                return (float) (Double.parseDouble(v.substring(0, v.length() - 1).trim()) / 100.0d);
            } catch (NumberFormatException ex) {
                return defaultFactor;
            }
        }
        int twips = OdtUnits.toTwips(v);
        return twips > 0 ? Math.max(0.1f, twips / 15f) : defaultFactor;
    }

    /**
     * Only round and square are recognized; every other value, butt included, gives BUTT.
     */
    private GraphicStyle.StrokeLineCap resolveStrokeLineCap(@Nonnull String raw) {
        String v = raw.trim().toLowerCase();
        switch (v) {
            case "round":
                return GraphicStyle.StrokeLineCap.ROUND;
            case "square":
                return GraphicStyle.StrokeLineCap.SQUARE;
            default:
                return GraphicStyle.StrokeLineCap.BUTT;
        }
    }

    /**
     * Only round and bevel are recognized; anything else gives MITER.
     */
    private GraphicStyle.StrokeLineJoin resolveStrokeLineJoin(@Nonnull String raw) {
        String v = raw.trim().toLowerCase();
        switch (v) {
            case "round":
                return GraphicStyle.StrokeLineJoin.ROUND;
            case "bevel":
                return GraphicStyle.StrokeLineJoin.BEVEL;
            default:
                return GraphicStyle.StrokeLineJoin.MITER;
        }
    }

    /**
     * Expects "color x y", for example "#808080 0.2cm 0.2cm". "none" clears the shadow. Fewer than
     * three tokens, or a first token parseColor rejects, returns without changes, so an inherited
     * shadow stays.
     */
    private void parseShadow(@Nonnull String raw, @Nonnull GraphicStyle target) {
        if ("none".equalsIgnoreCase(raw.trim())) {
            target.setShadowColor(null);
            target.setShadowOffsetXTwips(0);
            target.setShadowOffsetYTwips(0);
            return;
        }
        String[] parts = raw.trim().split("\\s+");
        if (parts.length < 3) {
            return;
        }
        Color color = OdtUnits.parseColor(parts[0]);
        if (color == null) {
            return;
        }
        int offsetX = OdtUnits.toTwips(parts[1]);
        int offsetY = OdtUnits.toTwips(parts[2]);
        target.setShadowColor(color);
        target.setShadowOffsetXTwips(offsetX);
        target.setShadowOffsetYTwips(offsetY);
    }

    /**
     * Builds a cell style from its own attributes only. Padding shorthand is set first and
     * per-edge padding after it.
     */
    private @Nonnull CellStyle resolveCellStyle(@Nonnull RawCellStyle raw) {
        CellStyle style = new CellStyle();
        if (raw.background != null) {
            style.setBackground(OdtUnits.parseColor(raw.background));
        }
        if (raw.padding != null) {
            style.setPaddingTwips(OdtUnits.toTwips(raw.padding));
        }
        if (raw.paddingTop != null) {
            style.setPaddingTopTwips(OdtUnits.toTwips(raw.paddingTop));
        }
        if (raw.paddingRight != null) {
            style.setPaddingRightTwips(OdtUnits.toTwips(raw.paddingRight));
        }
        if (raw.paddingBottom != null) {
            style.setPaddingBottomTwips(OdtUnits.toTwips(raw.paddingBottom));
        }
        if (raw.paddingLeft != null) {
            style.setPaddingLeftTwips(OdtUnits.toTwips(raw.paddingLeft));
        }
        CellBorder border = style.getBorder();
        // Unlike paragraph borders, an edge with neither its own nor a shorthand value is set to
        // width 0 here, because applyBorder treats a missing value as "none".
        applyBorder(border.getTop(), raw.borderTop, raw.border);
        applyBorder(border.getRight(), raw.borderRight, raw.border);
        applyBorder(border.getBottom(), raw.borderBottom, raw.border);
        applyBorder(border.getLeft(), raw.borderLeft, raw.border);
        // Only "no-wrap" turns wrapping off. Other values leave the CellStyle default.
        if (raw.wrapOption != null && "no-wrap".equalsIgnoreCase(raw.wrapOption)) {
            style.setWrapEnabled(false);
        }
        // middle and bottom are recognized; any other value, such as "top" or "automatic", gives
        // TOP.
        if (raw.verticalAlign != null) {
            if ("middle".equalsIgnoreCase(raw.verticalAlign)) {
                style.setVerticalAlignment(CellStyle.VerticalAlignment.MIDDLE);
            } else if ("bottom".equalsIgnoreCase(raw.verticalAlign)) {
                style.setVerticalAlignment(CellStyle.VerticalAlignment.BOTTOM);
            } else {
                style.setVerticalAlignment(CellStyle.VerticalAlignment.TOP);
            }
        }
        return style;
    }

    /**
     * Missing, empty, "none" or any "transparent" token set width 0 and leave color and pattern
     * untouched. Otherwise the first token is the width, clamped at 0, and every token is checked:
     * pattern words set the pattern and all other tokens go to parseColor. Because the loop does
     * not stop, the last accepted color wins.
     */
    private void applyBorder(@Nonnull BorderLines target, @Nullable String edgeValue, @Nonnull String allValue) {
        String value = edgeValue != null ? edgeValue : allValue;
        if (value == null || value.isEmpty() || "none".equalsIgnoreCase(value)) {
            target.setWidth(0);
            return;
        }
        String[] parts = value.trim().split("\\s+");
        for (String part : parts) {
            if ("transparent".equalsIgnoreCase(part)) {
                target.setWidth(0);
                return;
            }
        }
        if (parts.length > 0) {
            target.setWidth(Math.max(0, OdtUnits.toTwips(parts[0])));
        }
        for (String part : parts) {
            if ("solid".equalsIgnoreCase(part)) {
                target.setStrokePattern(GraphicStyle.StrokePattern.SOLID);
            } else if ("dashed".equalsIgnoreCase(part)) {
                target.setStrokePattern(GraphicStyle.StrokePattern.DASHED);
            } else if ("dotted".equalsIgnoreCase(part)) {
                target.setStrokePattern(GraphicStyle.StrokePattern.DOTTED);
            } else if ("double".equalsIgnoreCase(part)) {
                target.setStrokePattern(GraphicStyle.StrokePattern.DOUBLE);
            } else {
                Color c = OdtUnits.parseColor(part);
                if (c != null) {
                    target.setColor(c);
                }
            }
        }
    }

    /**
     * A null value leaves the edge as inherited, unlike applyBorder. A given value is passed as
     * both the edge and the shorthand.
     */
    private void applyParagraphBorder(@Nonnull BorderLines target, @Nullable String edgeValue, @Nullable String allValue) {
        String value = edgeValue != null ? edgeValue : allValue;
        if (value == null) {
            return;
        }
        applyBorder(target, value, value);
    }

    /**
     * Copies every paragraph property plus the explicit and own-size flags into an existing
     * object. Tab stops are rebuilt as new TabStop objects, so target and source share none.
     */
    private static void copy(@Nonnull ParagraphAndRunStyle source, @Nonnull ParagraphAndRunStyle target) {
        target.getFont().setName(source.getFont().getName());
        target.getFont().setSizeTwips(source.getFont().getSizeTwips());
        target.getFont().setBold(source.getFont().isBold());
        target.getFont().setItalic(source.getFont().isItalic());
        target.getFont().setUnderline(source.getFont().isUnderline());
        target.getFont().setStrikethrough(source.getFont().isStrikethrough());
        target.getFont().setSubscript(source.getFont().isSubscript());
        target.getFont().setSuperscript(source.getFont().isSuperscript());
        target.getSpacing().setBefore(source.getSpacing().getBefore());
        target.getSpacing().setAfter(source.getSpacing().getAfter());
        target.getSpacing().setLine(source.getSpacing().getLine());
        target.getIndent().setLeft(source.getIndent().getLeft());
        target.getIndent().setRight(source.getIndent().getRight());
        target.getIndent().setFirstLine(source.getIndent().getFirstLine());
        target.setColor(source.getColor());
        target.setBackground(source.getBackground());
        target.setTextBackground(source.getTextBackground());
        target.setAlignment(source.getAlignment());
        target.setBreakBeforePage(source.isBreakBeforePage());
        target.setBreakAfterPage(source.isBreakAfterPage());
        target.setBreakBeforeColumn(source.isBreakBeforeColumn());
        target.setBreakAfterColumn(source.isBreakAfterColumn());
        target.setKeepWithNext(source.isKeepWithNext());
        target.getTabStops().clear();
        for (TabStop ts : source.getTabStops()) {
            TabStop copy = new TabStop(ts.getPosition());
            copy.setType(ts.getType());
            copy.setLeaderText(ts.getLeaderText());
            target.getTabStops().add(copy);
        }
        copyBorderEdge(source.getBorder().getTop(), target.getBorder().getTop());
        copyBorderEdge(source.getBorder().getRight(), target.getBorder().getRight());
        copyBorderEdge(source.getBorder().getBottom(), target.getBorder().getBottom());
        copyBorderEdge(source.getBorder().getLeft(), target.getBorder().getLeft());
        target.setPaddingTop(source.getPaddingTop());
        target.setPaddingRight(source.getPaddingRight());
        target.setPaddingBottom(source.getPaddingBottom());
        target.setPaddingLeft(source.getPaddingLeft());
        target.setTabStopDistanceTwips(source.getTabStopDistanceTwips());
        target.setOwnFontSize(source.hasOwnFontSize());
        target.setExplicitFontSize(source.isExplicitFontSize());
        target.setExplicitBold(source.isExplicitBold());
        target.setExplicitItalic(source.isExplicitItalic());
        target.setExplicitUnderline(source.isExplicitUnderline());
        target.setExplicitColor(source.isExplicitColor());
        target.setExplicitStrikethrough(source.isExplicitStrikethrough());
        target.setExplicitFontName(source.isExplicitFontName());
        target.setExplicitSubscript(source.isExplicitSubscript());
        target.setExplicitSuperscript(source.isExplicitSuperscript());
    }

    /**
     * ownFontSize is not reset here.
     */
    private static void clearExplicitProperties(@Nonnull ParagraphAndRunStyle style) {
        style.setExplicitFontSize(false);
        style.setExplicitBold(false);
        style.setExplicitItalic(false);
        style.setExplicitUnderline(false);
        style.setExplicitColor(false);
        style.setExplicitStrikethrough(false);
        style.setExplicitFontName(false);
        style.setExplicitSubscript(false);
        style.setExplicitSuperscript(false);
    }

    /**
     * Width, color and pattern are the whole of an edge as this class copies it.
     */
    private static void copyBorderEdge(@Nonnull BorderLines s, @Nonnull BorderLines t) {
        t.setWidth(s.getWidth());
        t.setColor(s.getColor());
        t.setStrokePattern(s.getStrokePattern());
    }

    /**
     * Updates existing in place, with each non-null incoming field overwriting. With no existing
     * style the incoming holder itself is returned and stored. A non-empty incoming tab stop list
     * replaces the existing stops; an empty or null one keeps them.
     */
    private static @Nonnull RawParagraphStyle mergeRaw(@Nullable RawParagraphStyle existing, @Nullable RawParagraphStyle incoming) {
        if (existing == null) {
            return incoming;
        }
        if (incoming == null) {
            return existing;
        }
        existing.parent = incoming.parent != null ? incoming.parent : existing.parent;
        existing.masterPageName = incoming.masterPageName != null ? incoming.masterPageName : existing.masterPageName;
        existing.fontName = incoming.fontName != null ? incoming.fontName : existing.fontName;
        existing.fontFamily = incoming.fontFamily != null ? incoming.fontFamily : existing.fontFamily;
        existing.fontFamilyGeneric = incoming.fontFamilyGeneric != null ? incoming.fontFamilyGeneric : existing.fontFamilyGeneric;
        existing.fontSizeRaw = incoming.fontSizeRaw != null ? incoming.fontSizeRaw : existing.fontSizeRaw;
        existing.fontWeight = incoming.fontWeight != null ? incoming.fontWeight : existing.fontWeight;
        existing.fontStyle = incoming.fontStyle != null ? incoming.fontStyle : existing.fontStyle;
        existing.textUnderline = incoming.textUnderline != null ? incoming.textUnderline : existing.textUnderline;
        existing.textLineThrough = incoming.textLineThrough != null ? incoming.textLineThrough : existing.textLineThrough;
        existing.textPosition = incoming.textPosition != null ? incoming.textPosition : existing.textPosition;
        existing.colorRaw = incoming.colorRaw != null ? incoming.colorRaw : existing.colorRaw;
        existing.background = incoming.background != null ? incoming.background : existing.background;
        existing.textBackground = incoming.textBackground != null ? incoming.textBackground : existing.textBackground;
        existing.textAlign = incoming.textAlign != null ? incoming.textAlign : existing.textAlign;
        existing.marginTopRaw = incoming.marginTopRaw != null ? incoming.marginTopRaw : existing.marginTopRaw;
        existing.marginBottomRaw = incoming.marginBottomRaw != null ? incoming.marginBottomRaw : existing.marginBottomRaw;
        existing.marginLeftRaw = incoming.marginLeftRaw != null ? incoming.marginLeftRaw : existing.marginLeftRaw;
        existing.marginRightRaw = incoming.marginRightRaw != null ? incoming.marginRightRaw : existing.marginRightRaw;
        existing.textIndentRaw = incoming.textIndentRaw != null ? incoming.textIndentRaw : existing.textIndentRaw;
        existing.breakBefore = incoming.breakBefore != null ? incoming.breakBefore : existing.breakBefore;
        existing.breakAfter = incoming.breakAfter != null ? incoming.breakAfter : existing.breakAfter;
        existing.keepWithNext = incoming.keepWithNext != null ? incoming.keepWithNext : existing.keepWithNext;
        existing.lineHeightRaw = incoming.lineHeightRaw != null ? incoming.lineHeightRaw : existing.lineHeightRaw;
        existing.border = incoming.border != null ? incoming.border : existing.border;
        existing.borderTop = incoming.borderTop != null ? incoming.borderTop : existing.borderTop;
        existing.borderRight = incoming.borderRight != null ? incoming.borderRight : existing.borderRight;
        existing.borderBottom = incoming.borderBottom != null ? incoming.borderBottom : existing.borderBottom;
        existing.borderLeft = incoming.borderLeft != null ? incoming.borderLeft : existing.borderLeft;
        existing.padding = incoming.padding != null ? incoming.padding : existing.padding;
        existing.paddingTop = incoming.paddingTop != null ? incoming.paddingTop : existing.paddingTop;
        existing.paddingRight = incoming.paddingRight != null ? incoming.paddingRight : existing.paddingRight;
        existing.paddingBottom = incoming.paddingBottom != null ? incoming.paddingBottom : existing.paddingBottom;
        existing.paddingLeft = incoming.paddingLeft != null ? incoming.paddingLeft : existing.paddingLeft;
        existing.tabStopDistance = incoming.tabStopDistance != null ? incoming.tabStopDistance : existing.tabStopDistance;
        if (incoming.tabStops != null && !incoming.tabStops.isEmpty()) {
            if (existing.tabStops == null) {
                existing.tabStops = new ArrayList<>();
            }
            existing.tabStops.clear();
            existing.tabStops.addAll(incoming.tabStops);
        }
        return existing;
    }

    /**
     * An empty attribute counts as missing, which DOM also returns for an absent attribute. This
     * is why readRawParagraph's fields stay null until a value is actually written.
     */
    private static @Nonnull String attrOr(@Nonnull Element el, @Nonnull String ns, @Nonnull String localName, @Nonnull String fallback) {
        String val = el.getAttributeNS(ns, localName);
        if (val != null && !val.isEmpty()) {
            return val;
        }
        return fallback;
    }

    /**
     * "bold" and "bolder" are bold. Numeric weights of 600 or more are bold, so "700" is and "500"
     * is not. "normal", "lighter", empty and unparseable values are not.
     */
    private static boolean isBoldWeight(@Nullable String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim().toLowerCase();
        if (v.isEmpty() || "normal".equals(v) || "lighter".equals(v)) {
            return false;
        }
        if ("bold".equals(v) || "bolder".equals(v)) {
            return true;
        }
        try {
            return Integer.parseInt(v) >= 600;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Only "always", "true" (any case) and "1" turn the flag on; "auto" and every other value turn
     * it off.
     */
    private static boolean isKeepWithNext(@Nullable String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        return "always".equalsIgnoreCase(normalized)
                || "true".equalsIgnoreCase(normalized)
                || "1".equals(normalized);
    }

    /**
     * "char" and "decimal" both map to DECIMAL. null, "" and unknown values give LEFT.
     */
    private static TabStop.Type parseTabStopType(@Nullable String raw) {
        if (raw == null) {
            return TabStop.Type.LEFT;
        }
        switch (raw.trim().toLowerCase()) {
            case "right":
                return TabStop.Type.RIGHT;
            case "center":
                return TabStop.Type.CENTER;
            case "char":
            case "decimal":
                return TabStop.Type.DECIMAL;
            case "left":
            default:
                return TabStop.Type.LEFT;
        }
    }

    /**
     * "listtab" gives TAB and "nothing" gives NOTHING. null, "" and every other value give SPACE.
     */
    private static ListLevel.LabelFollowedBy parseLabelFollowedBy(@Nullable String raw) {
        if (raw == null) {
            return ListLevel.LabelFollowedBy.SPACE;
        }
        switch (raw.trim().toLowerCase()) {
            case "listtab":
                return ListLevel.LabelFollowedBy.TAB;
            case "nothing":
                return ListLevel.LabelFollowedBy.NOTHING;
            case "space":
            default:
                return ListLevel.LabelFollowedBy.SPACE;
        }
    }

    /**
     * Unparsed attribute strings of one paragraph or text style. null means the style did not set
     * that attribute, which is what lets mergeRaw and resolveParagraph tell an unset value from an
     * inherited one. parent holds the parent style's name, not an object.
     */
    private static class RawParagraphStyle {
        String parent;
        String masterPageName;
        String fontName;
        String fontFamily;
        String fontFamilyGeneric;
        String fontSizeRaw;
        String fontWeight;
        String fontStyle;
        String textUnderline;
        String textLineThrough;
        String textPosition;
        String colorRaw;
        String background;
        String textBackground;
        String textAlign;
        String marginTopRaw;
        String marginBottomRaw;
        String marginLeftRaw;
        String marginRightRaw;
        String textIndentRaw;
        String breakBefore;
        String breakAfter;
        String keepWithNext;
        String lineHeightRaw;
        String border;
        String borderTop;
        String borderRight;
        String borderBottom;
        String borderLeft;
        String padding;
        String paddingTop;
        String paddingRight;
        String paddingBottom;
        String paddingLeft;
        String tabStopDistance;
        /**
         * null when the style declared no tab stops; otherwise stops in document order.
         */
        ArrayList<RawTabStop> tabStops;
    }

    /**
     * position is always non-empty when a stop is stored; type and leaderText may be "".
     */
    private static class RawTabStop {
        String position;
        String type;
        String leaderText;
    }

    /**
     * Unparsed graphic-properties strings; null means not set. The borderTop to borderLeft fields
     * affect only the frame border, while borderRaw affects both the stroke and the frame.
     */
    private static class RawGraphicStyle {
        String parent;
        String fillKind;
        String fillColorRaw;
        String backgroundColorRaw;
        String strokeKind;
        String strokeColorRaw;
        String strokeWidthRaw;
        String strokeDashRaw;
        String strokeLinecapRaw;
        String strokeLinejoinRaw;
        /**
         * The border shorthand, used for both the stroke and all four frame edges.
         */
        String borderRaw;
        String borderTop;
        String borderRight;
        String borderBottom;
        String borderLeft;
        String minHeightRaw;
        String wrap;
        String runThrough;
        String marginRaw;
        String marginLeftRaw;
        String marginRightRaw;
        String marginTopRaw;
        String marginBottomRaw;
        String paddingRaw;
        String paddingLeftRaw;
        String paddingRightRaw;
        String paddingTopRaw;
        String paddingBottomRaw;
        String horizontalRel;
        String verticalRel;
        /**
         * Either style:shadow as written or the "color x y" string built from draw:shadow
         * attributes.
         */
        String shadowRaw;
        String textAreaVerticalAlign;
    }

    /**
     * Fields are never null once readRawStrokeDash has filled them: style defaults to "dash" and
     * the rest to "".
     */
    private static class RawStrokeDash {
        String style;
        String dots1;
        String dots1Length;
        String dots2;
        String dots2Length;
        String distance;
    }

    /**
     * Unparsed table-cell-properties strings; null means not set. Unlike the other holders it has
     * no parent name, because cell styles are resolved on their own.
     */
    private static class RawCellStyle {
        String background;
        String padding;
        String paddingTop;
        String paddingRight;
        String paddingBottom;
        String paddingLeft;
        String border;
        String borderTop;
        String borderRight;
        String borderBottom;
        String borderLeft;
        String wrapOption;
        String verticalAlign;
    }
}
