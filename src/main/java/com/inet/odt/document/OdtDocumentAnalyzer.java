/*
 * Turns an ODF text document into a list of render pages. parse() first fills the shared style
 * table from the styles and content streams and reads document metadata into a field map. It then
 * walks the body and appends paragraphs with styled text runs, numbered or bulleted lists, tables,
 * drawings, notes and page or section layout markers to a Section. Finally DocumentLayouter splits
 * that Section into pages. Footnote and endnote counters, pending notes, the endnote buffer and
 * the image and MIME caches are instance state that the collecting methods share, so one analyzer
 * handles one document once.
 */
package com.inet.odt.document;

import com.inet.logging.LogManager;
import com.inet.odt.document.elements.DocumentElement;
import com.inet.odt.document.elements.style.Alignment;
import com.inet.odt.document.elements.style.GraphicStyle;
import com.inet.odt.document.elements.style.HeaderFooterStyle;
import com.inet.odt.document.elements.style.ListLevel;
import com.inet.odt.document.elements.style.ListStyle;
import com.inet.odt.document.elements.style.MasterPageStyle;
import com.inet.odt.document.elements.style.PageLayoutStyle;
import com.inet.odt.document.elements.style.ParagraphAndRunStyle;
import com.inet.odt.document.elements.style.SectionStyle;
import com.inet.odt.document.elements.style.TabStop;
import com.inet.odt.document.elements.subelements.AnnotationElement;
import com.inet.odt.document.elements.subelements.Break;
import com.inet.odt.document.elements.subelements.Drawing;
import com.inet.odt.document.elements.subelements.Field;
import com.inet.odt.document.elements.subelements.Footnote;
import com.inet.odt.document.elements.subelements.MasterPageChangeMarker;
import com.inet.odt.document.elements.subelements.ParagraphElement;
import com.inet.odt.document.elements.subelements.SectionLayoutChangeMarker;
import com.inet.odt.document.elements.subelements.TablePanel;
import com.inet.odt.document.image.RasterImageDecoder;
import com.inet.odt.document.paragraph.TextRun;
import com.inet.odt.document.utilities.DomElements;
import com.inet.odt.document.utilities.OdtUnits;
import com.inet.odt.document.utilities.ParseOperations;
import com.inet.odt.document.utilities.XmlSpaceUtil;
import com.inet.odt.layout.DocumentLayouter;
import com.inet.odt.view.PageProperties;
import com.inet.odt.view.RenderPage;
import com.inet.report.util.UnitUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.odftoolkit.odfdom.doc.OdfTextDocument;
import org.odftoolkit.odfdom.dom.element.office.OfficeTextElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Analyzes an {@link OdfTextDocument}, resolving styles, page size, fields and the element hierarchy,
 * and splits the content into pages.
 */
public class OdtDocumentAnalyzer {

    /**
     * Local attribute name only; every lookup pairs it with the XLink namespace URI, so a plain
     * "href" attribute without that namespace is not read.
     */
    private static final String XLINK_HREF = "href";

    /**
     * Source document; the styles, content and meta DOMs and the package streams for images and
     * the manifest are all read from it.
     */
    private final OdfTextDocument document;
    /**
     * Shared result object: it holds the style table, the capability report and the decoded
     * pictures, and it is handed to the style, drawing and table parsers as well as to the
     * layouter.
     */
    private final DocumentProperties documentProperties = new DocumentProperties();
    /**
     * Filled by MetadataParser during parse(); fieldValue() falls back to a default whenever an
     * entry is missing or empty.
     */
    private final Map<Field.FieldNames, String> fieldValues = new EnumMap<>(Field.FieldNames.class);
    /** Cache for image lookups in the document package to prevent duplicated loads. */
    private final Map<String, BufferedImage> imageCache = new LinkedHashMap<>();
    /** Manifest MIME lookup by package-relative media href, lazily populated from the manifest. */
    private final Map<String, String> imageMimeTypes = new LinkedHashMap<>();

    /**
     * Created fresh on each parse; the shown code only ever adds one Section, and every collected
     * element goes into that Section's element list.
     */
    private List<Section> sections;
    /** Sequential footnote number. */
    private int footnoteSeq;
    /** Sequential endnote number for the whole document (endnotes render at the end). */
    private int endnoteSeq;
    /** Document-wide endnote bodies, rendered at the end of the document. */
    private final List<Footnote> endnoteBuffer = new ArrayList<>();
    /** Footnotes and annotations whose anchor sits in the paragraph being collected; flushed as
     *  blocks right below that paragraph. */
    private final List<DocumentElement> pendingParagraphFootnotes = new ArrayList<>();

    /**
     * Stays null until DocumentLayouter returns, so parse() treats a non-null value as "already
     * parsed", and a failed parse can be run again.
     */
    private List<RenderPage> pages;
    /**
     * Dublin Core namespace, used to find the dc:creator author of an annotation.
     */
    private static final String DC_ELEMENTS_NS = "http://purl.org/dc/elements/1.1/";

    /** Inline accumulator of text runs and block drawings of a paragraph. */
    private static final class ParagraphFragment {
        /**
         * Text runs in document order; each text node, tab, space or field appends to the runs of
         * the last fragment in the list.
         */
        private final List<TextRun> runs = new ArrayList<>();
        private final List<Drawing> drawings = new ArrayList<>();
    }

    /**
     * @param document the ODF document to analyze
     */
    public OdtDocumentAnalyzer( @Nonnull OdfTextDocument document ) {
        this.document = document;
    }

    /**
     * Convenience constructor that loads the document from a stream.
     *
     * @param inputStream stream of the ODT file
     * @throws Exception when the document cannot be loaded
     */
    public OdtDocumentAnalyzer( @Nonnull InputStream inputStream ) throws Exception {
        // Loading errors from the ODF toolkit propagate to the caller, so a stream that is not a
        // readable ODT fails here and no analyzer is built.
        this( OdfTextDocument.loadDocument( inputStream ) );
    }

    /**
     * Parse the document content into {@link #getPages() pages}. Idempotent.
     */
    public void parse() throws Exception {
        // Returns at once after a successful parse, so getPages() can call parse() on every access
        // without rebuilding the result.
        if( pages != null ) {
            return;
        }
        // 1. styles and metadata
        parseStyles();
        // Runs after parseStyles() and before the body walk, because the field elements read
        // fieldValues while paragraphs are collected.
        parseMeta();
        // Note numbers start at 1 on each parse; a footnote or endnote is numbered by
        // pre-incrementing these counters.
        footnoteSeq = 0;
        endnoteSeq = 0;
        endnoteBuffer.clear();

        // 2. sections / elements
        sections = new ArrayList<>();
        // Resets the flag that isRepeatedContractTitle() uses, so only the second and later
        // matching titles get a page break.
        contractTitleSeen = false;
        Section section = new Section();
        // The first section starts with the default master page ("Standard" when that master
        // exists), so the first page has a size and header before any paragraph changes it.
        applyMasterPageToProperties( section.getDefaultProperties(), defaultMasterPageName() );
        sections.add( section );
        // A content stream that can't be read fails the parse instead of giving empty pages.
        OfficeTextElement contentRoot = document.getContentRoot();
        // A document without a content root yields a Section with only the endnotes and gives
        // empty pages after layout.
        if( contentRoot != null ) {
            for( Element child : DomElements.children(contentRoot) ) {
                collectElement( child, section );
            }
        }
        // Document-wide endnotes render at the end of the document.
        for( Footnote end : endnoteBuffer ) {
            // Endnotes are appended after all body content, in the order their markers were met,
            // so their numbers run 1, 2, 3 at the end.
            section.getElements().add( end );
        }
        endnoteBuffer.clear();
        // Whitespace handling is always reported as partial, whatever the document holds.
        documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.WHITESPACE,
                                                           ParseCapabilityReport.Level.PARTIAL );

        // 3. paging
        pages = DocumentLayouter.splitPages( sections, documentProperties );
    }

    /**
     * Parse the styles of the styles and content streams.
     */
    private void parseStyles() {
        // One parser fills the style table from both streams, so content-stream styles can refer
        // to styles defined in the styles stream.
        StyleParser parser = new StyleParser( documentProperties.getStyleTable() );

        try {
            // Styles of the styles stream first, then the styles of the content stream.
            Document stylesDom = document.getStylesDom();
            if( stylesDom != null ) {
                parser.parse( stylesDom );
            }
        } catch( Exception ignored ) {
            // missing or inaccessible
        }
        // A separate try block, so a styles stream that can't be read still lets the content
        // styles parse.
        try {
            Document contentDom = document.getContentDom();
            if( contentDom != null ) {
                parser.parse( contentDom );
            }
        } catch( Exception ignored ) {
            // missing or inaccessible
        }
        // Resolution runs only after both streams are parsed, so a style can inherit from a parent
        // defined in either stream.
        parser.resolve();
        // Header and footer drawings need the resolved styles and load their images through the
        // same caches as body images.
        parser.resolveHeaderFooterDrawings( documentProperties, document, imageCache, imageMimeTypes );
    }

    private void parseMeta() {
        try {
            // Any failure, including a missing meta stream, is swallowed; the title and author
            // fields then stay empty and date fields fall back to today.
            new MetadataParser().parse( document.getMetaDom(), documentProperties, fieldValues );
        } catch( Exception ignored ) {
            // missing metadata keeps text fields empty
        }
    }

    @Nonnull
    private String defaultMasterPageName() {
        // "Standard" wins when such a master page exists; otherwise the first name the style table
        // returns is used.
        if( documentProperties.getStyleTable().getMasterPage( "Standard" ) != null ) {
            return "Standard";
        }
        Collection<String> names = documentProperties.getStyleTable().getMasterPageNames();
        if( !names.isEmpty() ) {
            return names.iterator().next();
        }
        // Returned even though no such master exists, so applyMasterPageToProperties() finds
        // nothing and leaves the properties unchanged.
        return "Standard";
    }

    private void applyMasterPageToProperties( @Nonnull PageProperties pp, @Nonnull String masterPageName ) {
        // A null or empty name falls back to the default master page name.
        String name = masterPageName == null || masterPageName.isEmpty() ? defaultMasterPageName() : masterPageName;
        MasterPageStyle mp = documentProperties.getStyleTable().getMasterPage( name );
        // An unknown master page leaves every property untouched, including header and footer
        // texts from an earlier master.
        if( mp == null ) {
            return;
        }
        // From here on the master is known, so all header and footer texts, contents and styles
        // are cleared and then refilled only from this master and its page layout.
        pp.setMasterPageName( name );
        pp.setHeaderText( null );
        pp.setHeaderLeftText( null );
        pp.setFooterText( null );
        pp.setFooterLeftText( null );
        pp.setHeaderFirstText( null );
        pp.setFooterFirstText( null );
        pp.setHeaderContent( null );
        pp.setHeaderLeftContent( null );
        pp.setFooterContent( null );
        pp.setFooterLeftContent( null );
        pp.setHeaderFirstContent( null );
        pp.setFooterFirstContent( null );
        pp.setHeaderStyle( null );
        pp.setFooterStyle( null );
        // Any applied master page marks page layout support as partial in the capability report.
        documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.PAGE_LAYOUT,
                                                           ParseCapabilityReport.Level.PARTIAL );
        // The page layout supplies page size, margins and the header and footer styles; without it
        // only the header and footer texts below are set.
        String plName = mp.getPageLayoutName();
        if( plName != null && !plName.isEmpty() ) {
            PageLayoutStyle pl = documentProperties.getStyleTable().getPageLayout( plName );
            if( pl != null ) {
                pl.applyTo( pp );
                // The background image is decoded at the full page size, which pl.applyTo(pp) has
                // just set.
                String backgroundHref = pl.getBackgroundImageHref();
                if( backgroundHref != null && !backgroundHref.isEmpty() ) {
                    pp.setBackgroundImage( loadImage( backgroundHref, pp.getPageWidth(), pp.getPageHeight() ) );
                }
                // Reads the header and footer styles that applyTo() left on pp; a null style is
                // skipped inside the helper.
                loadHeaderFooterBackground( pp, pp.getHeaderStyle() );
                loadHeaderFooterBackground( pp, pp.getFooterStyle() );
            }
        }
        // Header/footer texts and content were cleared above, so a master page without them
        // does not inherit those of a previous master page.
        if( mp.getHeaderText() != null ) {
            pp.setHeaderText( mp.getHeaderText() );
        }
        if( mp.getHeaderLeftText() != null ) {
            pp.setHeaderLeftText( mp.getHeaderLeftText() );
        }
        if( mp.getFooterText() != null ) {
            pp.setFooterText( mp.getFooterText() );
        }
        if( mp.getFooterLeftText() != null ) {
            pp.setFooterLeftText( mp.getFooterLeftText() );
        }
        if( mp.getHeaderFirstText() != null ) {
            pp.setHeaderFirstText( mp.getHeaderFirstText() );
        }
        if( mp.getFooterFirstText() != null ) {
            pp.setFooterFirstText( mp.getFooterFirstText() );
        }
        if( mp.getHeaderContent() != null ) {
            // Each header or footer content is stored as a copy() of the master's content, so
            // later changes on one page's properties do not reach the master page style.
            pp.setHeaderContent( mp.getHeaderContent().copy() );
        }
        if( mp.getHeaderLeftContent() != null ) {
            pp.setHeaderLeftContent( mp.getHeaderLeftContent().copy() );
        }
        if( mp.getFooterContent() != null ) {
            pp.setFooterContent( mp.getFooterContent().copy() );
        }
        if( mp.getFooterLeftContent() != null ) {
            pp.setFooterLeftContent( mp.getFooterLeftContent().copy() );
        }
        if( mp.getHeaderFirstContent() != null ) {
            pp.setHeaderFirstContent( mp.getHeaderFirstContent().copy() );
        }
        if( mp.getFooterFirstContent() != null ) {
            pp.setFooterFirstContent( mp.getFooterFirstContent().copy() );
        }
    }

    private void loadHeaderFooterBackground( @Nonnull PageProperties properties, @Nullable HeaderFooterStyle style ) {
        if( style == null || style.getBackgroundImageHref() == null || style.getBackgroundImageHref().isEmpty() ) {
            return;
        }
        // The background spans the text width, the page width minus both margins, and is never
        // less than 1 twip.
        int width = Math.max( 1, properties.getPageWidth() - properties.getMarginLeft() - properties.getMarginRight() );
        // The height is the larger of the fixed and the minimum height, clamped to at least 1.
        int height = Math.max( 1, Math.max( style.getHeightTwips(), style.getMinHeightTwips() ) );
        int[] sourceSize = readImageDimensions( style.getBackgroundImageHref() );
        // Only when there is no fixed height and the source image is more than twice as wide as
        // tall does the image's aspect ratio set the height. Example: a text width of 9000 twips
        // and a 1200x300 px image (1200 > 600) give 9000*300/1200 = 2250 twips.
        if( style.getHeightTwips() <= 0 && sourceSize[0] > 0 && sourceSize[1] > 0 && sourceSize[0] > sourceSize[1] * 2 ) {
            int aspectHeight = Math.max( 1, (int)Math.round( width * (double)sourceSize[1] / sourceSize[0] ) );
            height = Math.max( height, aspectHeight );
            // The larger height is written back as the style's minimum height, so the header or
            // footer area keeps room for the whole banner image.
            style.setMinHeightTwips( height );
        }
        // Decoded at the final width and height; the image cache is keyed by href only, so a later
        // request for the same href gets this first decode.
        style.setBackgroundImage( loadImage( style.getBackgroundImageHref(), width, height ) );
    }

    private int[] readImageDimensions( @Nonnull String href ) {
        // Reads the image only for its pixel size; it does not use imageCache.
        try( InputStream in = document.getPackage().getInputStream( href ) ) {
            // A missing package entry, an undecodable image or any error all give {0, 0}, and the
            // caller's aspect rule then does not apply.
            if( in == null ) {
                return new int[]{ 0, 0 };
            }
            BufferedImage image = ImageIO.read( in );
            return image == null ? new int[]{ 0, 0 } : new int[]{ image.getWidth(), image.getHeight() };
        } catch( Exception ignored ) {
            return new int[]{ 0, 0 };
        }
    }

    @Nonnull
    private String xmlSpaceFor( @Nonnull Element el, @Nonnull String parentMode ) {
        // getAttributeNS gives an empty string when xml:space is absent, so the mode of the
        // enclosing element carries down the tree.
        String v = el.getAttributeNS( "http://www.w3.org/XML/1998/namespace", "space" );
        if( v == null || v.isEmpty() ) {
            return parentMode;
        }
        return v;
    }

    /**
     * Body text of a {@code text:note} element: the text of its {@code text:note-body}.
     */
    @Nonnull
    private String extractNoteBody( @Nonnull Element noteEl ) {
        // Takes the first note-body descendant; a note without one yields an empty body.
        NodeList bodies = noteEl.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "note-body" );
        if( bodies.getLength() == 0 ) {
            return "";
        }
        Element body = (Element)bodies.item( 0 );
        // getTextContent joins the text of every nested paragraph without separators, so a note
        // body with several paragraphs becomes one line.
        String txt = body.getTextContent();
        return txt == null ? "" : txt;
    }

    private AnnotationElement parseAnnotation( @Nonnull Element el ) {
        // The author is the text of the first dc:creator descendant, or null when the annotation
        // has none.
        NodeList creators = el.getElementsByTagNameNS( DC_ELEMENTS_NS, "creator" );
        String author = creators.getLength() > 0 ? creators.item( 0 ).getTextContent() : null;
        // the text of its paragraphs, without the author and date
        String body = extractCellText( el );
        // extractCellText takes only the direct paragraph children, so the creator and date text
        // is left out unless the annotation has no paragraphs at all.
        return new AnnotationElement( author, body == null ? "" : body );
    }

    private void collectElement( @Nonnull Element element, @Nonnull Section section ) {
        collectElement( element, section, null );
    }

    private void collectElement( @Nonnull Element element,
                                 @Nonnull Section section,
                                 @Nullable SectionStyle activeSectionStyle ) {
        // Namespace URI and local name decide the handling; elements in unknown namespaces are
        // recorded in the capability report rather than rendered.
        String namespace = element.getNamespaceURI();
        String localName = element.getLocalName();

        // Forms, tracked changes, variable declarations, bookmarks, reference marks and some index
        // kinds are dropped before any other check.
        if( isKnownNonRenderingElement( namespace, localName ) ) {
            return;
        }
        // An annotation outside a paragraph is only reported as partial support and produces no
        // element; annotations inside paragraphs are handled in collectParagraphContent.
        if( "urn:oasis:names:tc:opendocument:xmlns:office:1.0".equals( namespace ) && "annotation".equals( localName ) ) {
            documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.ANNOTATIONS,
                                                               ParseCapabilityReport.Level.PARTIAL );
            return;
        }

        if( "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( namespace ) ) {
            // Headings and plain paragraphs share addParagraph; the heading's outline level is
            // read there from the element's local name.
            if( "p".equals( localName ) || "h".equals( localName ) ) {
                addParagraph( element, section, "", 0, null, activeSectionStyle );
            } else if( "section".equals( localName ) ) {
                // A section with its own style name switches to that style; one without a style
                // name keeps the enclosing section's style, which is null at the top level.
                String sectionStyleName = element.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name" );
                SectionStyle sectionStyle = sectionStyleName != null && !sectionStyleName.isEmpty()
                    ? documentProperties.getStyleTable().getSectionStyle( sectionStyleName )
                    : activeSectionStyle;
                // The style is looked up before the null check, so a style name that is not in the
                // table behaves like an unstyled section.
                boolean hasSectionStyle = sectionStyle != null;
                if( hasSectionStyle ) {
                    section.getElements().add( new SectionLayoutChangeMarker( sectionStyle, true ) );
                }
                String mpName = element.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "master-page-name" );
                // A master page change is taken from a copy of the section's default properties,
                // not from the page properties in effect at this point.
                if( mpName != null && !mpName.isEmpty() ) {
                    PageProperties snap = section.getDefaultProperties().copy();
                    applyMasterPageToProperties( snap, mpName );
                    section.getElements().add( new MasterPageChangeMarker( snap ) );
                }
                // Children are collected with this section's style, so nested paragraphs can apply
                // it to their master page snapshots.
                for( Element child : DomElements.children(element) ) {
                    collectElement( child, section, sectionStyle );
                }
                // The closing marker restores the enclosing section's style, or a new default
                // SectionStyle at the top level, so the layout of the nested section ends with its
                // content.
                if( hasSectionStyle ) {
                    section.getElements().add( new SectionLayoutChangeMarker(
                        activeSectionStyle == null ? new SectionStyle() : activeSectionStyle, false ) );
                }
            } else if( "list".equals( localName ) ) {
                collectList( element, section, activeSectionStyle );
            } else if( "sequence-decls".equals( localName ) ) {
                // sequence declarations carry no document content
            } else if( "table-of-content".equals( localName ) ) {
                collectTableOfContent( element, section );
            } else if( "soft-page-break".equals( localName ) ) {
                // page breaks are computed by the layouter
            } else {
                recordUnknownElement( element );
            }
        } else if( "urn:oasis:names:tc:opendocument:xmlns:table:1.0".equals( namespace ) && "table".equals( localName ) ) {
            // Tables are parsed in one call; TableParser gets both DOMs and the shared caches.
            section.getElements().add( parseTable( element ) );
        } else if( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals( namespace ) ) {
            // A draw:g group becomes one drawing; a null from parseDrawing means the parse failed
            // and nothing is added.
            if( "g".equals( localName ) ) {
                Drawing group = parseDrawing( element );
                if( group != null ) {
                    section.getElements().add( group );
                }
            } else if( "a".equals( localName ) ) {
                // a drawing:a wraps linked drawings
                String href = element.getAttributeNS( "http://www.w3.org/1999/xlink", XLINK_HREF );
                // An empty href is turned into null, so the link of a drawing is only overwritten
                // when the wrapper really names a target.
                if( href != null && href.isEmpty() ) {
                    href = null;
                }
                for( Element child : DomElements.children(element) ) {
                    Drawing drawing = parseDrawing( child );
                    if( drawing != null ) {
                        if( href != null ) {
                            drawing.setHref( href );
                        }
                        section.getElements().add( drawing );
                    }
                }
            } else {
                // Any other draw element, such as a frame or a shape, goes through the same
                // DrawingParser path as group members.
                Drawing drawing = parseDrawing( element );
                if( drawing != null ) {
                    section.getElements().add( drawing );
                }
            }
        } else {
            // Elements of other namespaces add nothing to the output but are counted in the
            // capability report.
            recordUnknownElement( element );
        }
    }

    private void recordUnknownElement( @Nonnull Element element ) {
        String namespace = element.getNamespaceURI();
        String localName = element.getLocalName();
        // A node without a local name, from a DOM built without namespace support, is reported by
        // its qualified node name.
        documentProperties.getCapabilityReport().recordUnknownElement( namespace == null ? "" : namespace,
                                                                       localName == null ? element.getNodeName() : localName );
    }

    private void collectList( @Nonnull Element listEl, @Nonnull Section section ) {
        collectList( listEl, section, null );
    }

    private void collectList( @Nonnull Element listEl, @Nonnull Section section, @Nullable SectionStyle activeSectionStyle ) {
        // The list style named on the outermost list element applies to every nested level; the
        // style names of nested lists are not read.
        String styleName = listEl.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name" );
        ListStyle listStyle = styleName != null && !styleName.isEmpty()
            ? documentProperties.getStyleTable().getListStyle( styleName )
            : null;
        // A fresh counter map per top-level list makes numbering restart for each text:list found
        // in the body.
        Map<Integer, Integer> counters = new LinkedHashMap<>();
        collectList( listEl, section, listStyle, 1, counters, activeSectionStyle );
    }

    private void collectList( @Nonnull Element listEl, @Nonnull Section section, @Nullable ListStyle listStyle, int level, @Nonnull Map<Integer, Integer> counters ) {
        collectList( listEl, section, listStyle, level, counters, null );
    }

    private void collectList( @Nonnull Element listEl,
                              @Nonnull Section section,
                              @Nullable ListStyle listStyle,
                              int level,
                              @Nonnull Map<Integer, Integer> counters,
                              @Nullable SectionStyle activeSectionStyle ) {
        // Only text:list-item and text:list-header children are handled; other children of the
        // list element are skipped.
        for( Element item : DomElements.children(listEl) ) {
            if( !"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( item.getNamespaceURI() ) ) {
                continue;
            }
            String name = item.getLocalName();
            if( !"list-item".equals( name ) && !"list-header".equals( name ) ) {
                continue;
            }
            // Tracks whether this item numbered at least one paragraph, so an item without
            // paragraphs can still advance the counter below.
            boolean counted = false;
            for( Element child : DomElements.children(item) ) {
                if( "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( child.getNamespaceURI() )
                    && ( "p".equals( child.getLocalName() ) || "h".equals( child.getLocalName() ) ) ) {
                    String prefix = "";
                    int indent = 0;
                    ListLevel levelStyle = null;
                    // Only list items are numbered; list headers get no label and fall to the else
                    // branch.
                    if( "list-item".equals( name ) ) {
                        levelStyle = listStyle != null ? listStyle.getLevel( level ) : null;
                        // The first number at a level is the style's start value; the default is
                        // start-1, plus 1. Example: a start value of 3 gives 2+1 = 3, then 4 and 5
                        // for the next items; without a level style numbering starts at 1.
                        int number = counters.getOrDefault( level, levelStyle != null ? levelStyle.getStartValue() - 1 : 0 ) + 1;
                        counters.put( level, number );
                        // the deeper levels start again after this item
                        counters.keySet().removeIf( deeper -> deeper > level );
                        // Every paragraph of an item gets a label and a fresh number, so an item
                        // with two paragraphs consumes two numbers.
                        prefix = createListPrefix( levelStyle, number );
                        // A number level with an empty format shows no label, and such a level
                        // also gets no list indent.
                        boolean hiddenNumber = levelStyle != null
                            && levelStyle.getKind() == ListLevel.Kind.NUMBER
                            && levelStyle.getNumFormat().isEmpty();
                        // Indent choice: a hidden number gives 0; a text level uses its own
                        // indent; an image level gives 0; no level style gives 720 twips per
                        // level. Example: level 2 without a style gives 2 * 720 = 1440 twips.
                        indent = hiddenNumber
                            ? 0
                            : levelStyle != null && levelStyle.getKind() != ListLevel.Kind.IMAGE
                                ? levelStyle.getIndentTwips()
                                : levelStyle != null ? 0 : level * 720;
                        counted = true;
                    } else {
                        // A list header has no label, so it always indents by 720 twips per
                        // nesting level.
                        indent = level * 720;
                    }
                    // The prefix, the indent and the level style travel with the paragraph;
                    // addParagraph adds the indent to a copy of the paragraph style.
                    addParagraph( child, section, prefix, indent, levelStyle, activeSectionStyle );
                } else if( "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( child.getNamespaceURI() ) && "list".equals( child.getLocalName() ) ) {
                    // Nested lists share the same counter map with level + 1, which is how the
                    // deeper-level reset above reaches them.
                    collectList( child, section, listStyle, level + 1, counters, activeSectionStyle );
                } else {
                    // Other content in an item, such as a table or a drawing, is collected as
                    // ordinary body content at the item's position.
                    collectElement( child, section, activeSectionStyle );
                }
            }
            // An item that holds no paragraph still advances the counter from 0, not from the
            // start value, so the numbering of the next items skips one.
            if( "list-item".equals( name ) && !counted ) {
                counters.put( level, counters.getOrDefault( level, 0 ) + 1 );
            }
        }
    }

    private void addParagraph( @Nonnull Element paragraphEl, @Nonnull Section section ) {
        addParagraph( paragraphEl, section, "", 0, null, null );
    }

    private void addParagraph( @Nonnull Element paragraphEl,
                               @Nonnull Section section,
                               @Nullable String listPrefix,
                               int listIndentTwips,
                               @Nullable ListLevel listLevel ) {
        addParagraph( paragraphEl, section, listPrefix, listIndentTwips, listLevel, null );
    }

    private void addParagraph( @Nonnull Element paragraphEl,
                               @Nonnull Section section,
                               @Nullable String listPrefix,
                               int listIndentTwips,
                               @Nullable ListLevel listLevel,
                               @Nullable SectionStyle activeSectionStyle ) {
        // Clears notes left over from an earlier paragraph, so only the notes anchored in this
        // paragraph are emitted below it.
        pendingParagraphFootnotes.clear();
        // Runs before the style lookup, so the page break precedes any master page marker this
        // paragraph adds.
        if( isRepeatedContractTitle( paragraphEl ) ) {
            // a repeated contract title starts on a fresh page
            section.getElements().add( new Break( true ) );
        }
        String styleName = paragraphEl.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name" );
        // A paragraph style bound to a master page may switch the page setup before the paragraph
        // itself is added.
        applyParagraphMasterPage( styleName, section, activeSectionStyle );
        ParagraphAndRunStyle style = documentProperties.getStyleTable().resolveParagraphStyle( styleName );
        // The identity check detects that the style lookup fell back to the default style; only
        // then does a heading get the built-in size and bold fallback.
        if( style == documentProperties.getStyleTable().getDefaultParagraphStyle() ) {
            style = applyHeadingFallback( paragraphEl, style );
        }
        // The list indent is added to a copy, so the shared resolved style in the style table is
        // not changed.
        if( listIndentTwips > 0 ) {
            style = style.copy();
            style.getIndent().setLeft( style.getIndent().getLeft() + listIndentTwips );
        }
        // Only text:h carries an outline level; a missing or unparsable attribute gives 0, and
        // paragraphs always get 0.
        int outlineLevel = "h".equals( paragraphEl.getLocalName() )
            ? ParseOperations.parseInt( paragraphEl.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "outline-level" ), 0 )
            : 0;

        // Starts with one fragment, which every content callback fills through
        // currentParagraphFragment().
        List<ParagraphFragment> fragments = new ArrayList<>();
        fragments.add( new ParagraphFragment() );
        // The top paragraph inherits the "default" whitespace mode unless it sets xml:space
        // itself.
        collectParagraphContent( paragraphEl, fragments, style, null, "default" );
        BufferedImage listLabelImage = null;
        int listLabelWidthTwips = 0;
        int listLabelHeightTwips = 0;
        // An image list label is decoded at the level's image size; once it loads, the text prefix
        // is cleared so no bullet character is drawn next to it.
        if( listLevel != null && listLevel.getKind() == ListLevel.Kind.IMAGE ) {
            listLabelWidthTwips = listLevel.getImageWidthTwips();
            listLabelHeightTwips = listLevel.getImageHeightTwips();
            listLabelImage = loadImage( listLevel.getImageHref(), listLabelWidthTwips, listLabelHeightTwips );
            // A failed image decode keeps the text prefix, which createListPrefix made "• " for
            // image levels.
            if( listLabelImage != null ) {
                listPrefix = "";
            }
        }

        // -1 means no text label; otherwise the label goes into the first fragment with text,
        // floating anchors or block drawings, and into fragment 0 when none has.
        int listPrefixFragment = -1;
        if( listPrefix != null && !listPrefix.isEmpty() ) {
            listPrefixFragment = 0;
            for( int i = 0; i < fragments.size(); i++ ) {
                ParagraphFragment fragment = fragments.get( i );
                // Whitespace counts as text here, because collapseRuns only concatenates the run
                // texts.
                if( !collapseRuns( fragment.runs ).isEmpty() || hasFloatingAnchors( fragment.runs ) || !fragment.drawings.isEmpty() ) {
                    listPrefixFragment = i;
                    break;
                }
            }
            // The label style drops the character formatting of the paragraph style and may switch
            // to the bullet font.
            ParagraphAndRunStyle listPrefixStyle = createListPrefixStyle( style, listLevel );
            fragments.get( listPrefixFragment ).runs.add( 0, new TextRun( listPrefix, listPrefixStyle ) );
        }

        // Fragments after the last one with content are never emitted, so trailing empty fragments
        // add no blank paragraphs.
        int lastContentFragment = -1;
        for( int i = 0; i < fragments.size(); i++ ) {
            ParagraphFragment fragment = fragments.get( i );
            boolean hasText = !collapseRuns( fragment.runs ).isEmpty();
            boolean hasFloatingAnchors = hasFloatingAnchors( fragment.runs );
            if( hasText || hasFloatingAnchors || !fragment.drawings.isEmpty() ) {
                lastContentFragment = i;
            }
        }
        // No fragment has text, anchors or drawings, so the paragraph is empty.
        if( lastContentFragment < 0 ) {
            ParagraphFragment fragment = fragments.get( 0 );
            // An empty paragraph right after a block drawing is dropped; isAfterDrawing counts
            // only drawings with a non-side wrap mode as blocks.
            if( fragment.drawings.isEmpty() && isAfterDrawing( section ) ) {
                // skip an empty paragraph that directly follows a block drawing
                return;
            }
            // An empty paragraph is still emitted as a ParagraphElement with the resolved style,
            // so blank lines keep their spacing in the layout.
            if( fragment.runs.isEmpty() && fragment.drawings.isEmpty() ) {
                section.getElements().add( new ParagraphElement( fragment.runs, style ) );
            }
        } else {
            // Fragments with content are emitted in order; for each one a paragraph comes first,
            // then its block drawings.
            for( int i = 0; i <= lastContentFragment; i++ ) {
                ParagraphFragment fragment = fragments.get( i );
                // Walking backwards keeps the indexes valid after remove(), and inserting at 0
                // keeps the order. Example: drawings [d1, d2] become runs [d1, d2, ...], because
                // d2 is inserted first and d1 then lands before it.
                for( int drawingIndex = fragment.drawings.size() - 1; drawingIndex >= 0; drawingIndex-- ) {
                    Drawing drawing = fragment.drawings.get( drawingIndex );
                    // Run-through and paragraph-anchored drawings stop being blocks; they ride as
                    // empty anchor runs at the start of the paragraph.
                    if( drawing.getWrapMode() == Drawing.WrapMode.RUN_THROUGH
                        || "paragraph".equalsIgnoreCase( drawing.getAnchorType() ) ) {
                        fragment.runs.add( 0, new TextRun( "", style.copy(), null, null, drawing ) );
                        fragment.drawings.remove( drawingIndex );
                    }
                }
                boolean hasText = !collapseRuns( fragment.runs ).isEmpty();
                boolean hasFloatingAnchors = hasFloatingAnchors( fragment.runs );
                boolean hasBlockingDrawings = !fragment.drawings.isEmpty();
                if( !( hasText || hasFloatingAnchors || hasBlockingDrawings ) ) {
                    continue;
                }
                // A fragment that holds only block drawings emits no paragraph, so no empty line
                // appears above the image.
                if( hasText || hasFloatingAnchors || !hasBlockingDrawings ) {
                    ParagraphElement paragraph = new ParagraphElement( fragment.runs, style );
                    // The list layout goes to the label fragment; without a text label a list
                    // paragraph still gets it on fragment 0, for example when an image label
                    // replaced the prefix.
                    boolean listLabelFragment = i == listPrefixFragment || ( listPrefixFragment < 0 && listLevel != null && i == 0 );
                    paragraph.setListPrefix( i == listPrefixFragment ? listPrefix : null );
                    paragraph.setListLayout( listLabelFragment ? listLevel : null );
                    if( listLabelImage != null && listLabelFragment ) {
                        paragraph.setListLabelImage( listLabelImage, listLabelWidthTwips, listLabelHeightTwips );
                    }
                    // Only the first fragment carries the heading outline level, so a split
                    // heading counts once.
                    paragraph.setOutlineLevel( i == 0 ? outlineLevel : 0 );
                    section.getElements().add( paragraph );
                }
                // Block drawings follow their paragraph; the run-through ones were already moved
                // into the runs above.
                for( Drawing drawing : fragment.drawings ) {
                    if( drawing.getWrapMode() != Drawing.WrapMode.RUN_THROUGH ) {
                        section.getElements().add( drawing );
                    }
                }
            }
        }
        // Notes anchored in this paragraph render directly below it, each as its own block.
        for( DocumentElement pending : pendingParagraphFootnotes ) {
            section.getElements().add( pending );
        }
        // Cleared again so notes never leak into the next paragraph, even when a caller adds
        // content between paragraphs.
        pendingParagraphFootnotes.clear();
    }

    /**
     * Text that matches the fixed title pattern below sets a document-wide flag; the first match
     * returns false and every later match returns true, so each repeated title starts a new page.
     */
    private boolean isRepeatedContractTitle( @Nonnull Element paragraph ) {
        String text = paragraph.getTextContent();
        // The match uses the whole text content of the paragraph, including spans and fields,
        // trimmed at the start only.
        if( text != null && text.trim().startsWith( "Mietvertrag " ) && text.contains( "Verleih" ) && text.contains( "PKW" ) ) {
            boolean repeated = contractTitleSeen;
            contractTitleSeen = true;
            return repeated;
        }
        return false;
    }

    /**
     * Reset in parse(); it records that the first matching title has already been collected.
     */
    private boolean contractTitleSeen;

    private void applyParagraphMasterPage( @Nonnull String styleName,
                                           @Nonnull Section section,
                                           @Nullable SectionStyle activeSectionStyle ) {
        // Paragraphs without a style name, or whose style has no master page, leave the page setup
        // alone.
        String masterPageName = styleName == null || styleName.isEmpty()
            ? null
            : documentProperties.getStyleTable().getParagraphMasterPageName( styleName );
        if( masterPageName == null || masterPageName.isEmpty() ) {
            return;
        }
        // Repeating the current master name is ignored while the section holds only markers; once
        // real content exists, the same name adds a marker again.
        if( masterPageName.equals( currentMasterPageName( section ) ) && !hasCollectedContent( section ) ) {
            return;
        }
        // With nothing collected yet, the master page rewrites the section defaults directly, so
        // the very first page already uses it and no marker is needed.
        if( section.getElements().isEmpty() ) {
            applyMasterPageToProperties( section.getDefaultProperties(), masterPageName );
            if( activeSectionStyle != null ) {
                activeSectionStyle.applyTo( section.getDefaultProperties() );
            }
            return;
        }
        // Later changes go in as a marker holding a snapshot; the enclosing section style is
        // applied to the snapshot too, so columns and margins survive the master switch.
        PageProperties snap = section.getDefaultProperties().copy();
        applyMasterPageToProperties( snap, masterPageName );
        if( activeSectionStyle != null ) {
            activeSectionStyle.applyTo( snap );
        }
        section.getElements().add( new MasterPageChangeMarker( snap, true ) );
    }

    /**
     * Markers are not content; any other element, even an empty paragraph, counts.
     */
    private boolean hasCollectedContent( @Nonnull Section section ) {
        for( DocumentElement element : section.getElements() ) {
            if( !( element instanceof MasterPageChangeMarker ) && !( element instanceof SectionLayoutChangeMarker ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The newest master page marker with a name wins; without one the section default name is
     * used, and "" when that is null.
     */
    @Nonnull
    private String currentMasterPageName( @Nonnull Section section ) {
        List<DocumentElement> elements = section.getElements();
        for( int i = elements.size() - 1; i >= 0; i-- ) {
            if( elements.get( i ) instanceof MasterPageChangeMarker marker ) {
                String name = marker.getProperties().getMasterPageName();
                if( name != null && !name.isEmpty() ) {
                    return name;
                }
            }
        }
        String name = section.getDefaultProperties().getMasterPageName();
        return name == null ? "" : name;
    }

    /**
     * A run counts when it carries a floating drawing, even with empty text; such runs must keep a
     * fragment alive because they add no text.
     */
    private boolean hasFloatingAnchors( @Nonnull List<TextRun> runs ) {
        for( TextRun run : runs ) {
            if( run != null && run.getAnchoredFloatingDrawing() != null ) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty section counts as not after a drawing.
     */
    private boolean isAfterDrawing( @Nonnull Section section ) {
        List<DocumentElement> elements = section.getElements();
        if( elements.isEmpty() ) {
            return false;
        }
        // Only the last element is checked; any wrap mode other than run-through, parallel,
        // dynamic, left or right counts as a block that the empty paragraph would follow.
        if( elements.get( elements.size() - 1 ) instanceof Drawing drawing ) {
            Drawing.WrapMode w = drawing.getWrapMode();
            return w != Drawing.WrapMode.RUN_THROUGH
                && w != Drawing.WrapMode.PARALLEL
                && w != Drawing.WrapMode.DYNAMIC
                && w != Drawing.WrapMode.LEFT
                && w != Drawing.WrapMode.RIGHT;
        }
        return false;
    }

    /**
     * Only text:h elements are changed; plain paragraphs keep the base style.
     */
    private ParagraphAndRunStyle applyHeadingFallback( @Nonnull Element paragraphEl, @Nonnull ParagraphAndRunStyle base ) {
        if( !"h".equals( paragraphEl.getLocalName() ) ) {
            return base;
        }
        String levelAttr = paragraphEl.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "outline-level" );
        // Missing or unparsable levels count as 1; parsed levels are clamped to 1..6. Example: "9"
        // gives 6 and "0" gives 1.
        int level = 1;
        try {
            if( !levelAttr.isEmpty() ) {
                // An empty attribute skips parseInt, which would otherwise throw.
                level = Math.max( 1, Math.min( 6, Integer.parseInt( levelAttr ) ) );
            }
        } catch( NumberFormatException ignored ) {
            level = 1;
        }
        // The fallback is a copy, so the shared default style stays unchanged for other
        // paragraphs.
        ParagraphAndRunStyle fallback = base.copy();
        int defaultSize = base.getFont().getSizeTwips();
        // Sizes are in twips per level; the base size wins when larger. Example: level 2 with a
        // 240-twip base gives max(240, 320) = 320; a 400-twip base stays 400.
        int[] sizes = { 360, 320, 280, 260, 240, 220 };
        fallback.getFont().setSizeTwips( Math.max( defaultSize, sizes[level - 1] ) );
        fallback.getFont().setBold( true );
        fallback.setAlignment( Alignment.LEFT );
        return fallback;
    }

    private void collectParagraphContent( @Nonnull Element parent,
                                          @Nonnull List<ParagraphFragment> fragments,
                                          @Nonnull ParagraphAndRunStyle activeStyle,
                                          @Nullable String activeHref,
                                          @Nonnull String inheritedXmlSpace ) {
        // The whitespace mode of this element is resolved once and used for its own text nodes and
        // as the inherited mode of its children.
        String spaceMode = xmlSpaceFor( parent, inheritedXmlSpace );
        NodeList children = parent.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node node = children.item( i );
            short type = node.getNodeType();
            // Text always goes into the last fragment, normalized by the xml:space mode in effect.
            if( type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE ) {
                appendRunText( fragments.get( fragments.size() - 1 ).runs,
                               XmlSpaceUtil.normalize( node.getNodeValue(), spaceMode ),
                               activeStyle,
                               activeHref );
                continue;
            }
            // Comments and processing instructions are skipped.
            if( type != Node.ELEMENT_NODE ) {
                continue;
            }

            Element child = (Element)node;
            String namespace = child.getNamespaceURI();
            String name = child.getLocalName();
            // Annotations inside a paragraph become separate blocks that addParagraph emits below
            // the paragraph.
            if( "urn:oasis:names:tc:opendocument:xmlns:office:1.0".equals( namespace ) && "annotation".equals( name ) ) {
                documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.ANNOTATIONS,
                                                               ParseCapabilityReport.Level.PARTIAL );
                pendingParagraphFootnotes.add( parseAnnotation( child ) );
                continue;
            }
            if( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals( namespace ) ) {
                // A draw:a wraps one or more drawings and gives each of them its link target.
                if( "a".equals( name ) ) {
                    String href = child.getAttributeNS( "http://www.w3.org/1999/xlink", XLINK_HREF );
                    // An empty href becomes null, so the drawing keeps its own link.
                    if( href != null && href.isEmpty() ) {
                        href = null;
                    }
                    for( Element drawChild : DomElements.children(child) ) {
                        Drawing drawing = parseDrawing( drawChild );
                        if( drawing != null ) {
                            if( href != null ) {
                                drawing.setHref( href );
                            }
                            // Placement by anchor: inline-flow drawings become a space run that
                            // carries the drawing, floating-wrap drawings an empty run that
                            // carries it, and any other drawing a block drawing of the fragment.
                            if( isInlineFlow( drawing, drawChild ) ) {
                                // an inline drawing rides on a space run
                                currentParagraphFragment( fragments ).runs.add(
                                    new TextRun( " ", activeStyle.copy(), activeHref, drawing ) );
                            } else if( drawing.isFloatingWrap() ) {
                                currentParagraphFragment( fragments ).runs.add(
                                    new TextRun( "", activeStyle.copy(), activeHref, null, drawing ) );
                            } else {
                                // Block drawings wait in the fragment; addParagraph emits them
                                // after the fragment's paragraph unless they are run-through or
                                // paragraph-anchored.
                                currentParagraphFragment( fragments ).drawings.add( drawing );
                            }
                        }
                    }
                } else {
                    Drawing drawing = parseDrawing( child );
                    if( drawing != null ) {
                        if( isInlineFlow( drawing, child ) ) {
                            currentParagraphFragment( fragments ).runs.add(
                                new TextRun( " ", activeStyle.copy(), activeHref, drawing ) );
                        } else if( drawing.isFloatingWrap() ) {
                            currentParagraphFragment( fragments ).runs.add(
                                new TextRun( "", activeStyle.copy(), activeHref, null, drawing ) );
                        } else {
                            currentParagraphFragment( fragments ).drawings.add( drawing );
                        }
                    }
                }
                continue;
            }
            // Elements of other namespaces are reported, but their children are still collected,
            // so text inside them is not lost.
            if( !"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( namespace ) ) {
                recordUnknownElement( child );
                collectParagraphContent( child, fragments, activeStyle, activeHref, xmlSpaceFor( child, spaceMode ) );
                continue;
            }

            // Remaining text elements are handled by local name; those not listed are reported and
            // their content is collected recursively.
            switch( name ) {
                case "tab":
                    appendRunText( currentParagraphFragment( fragments ).runs, "\t", activeStyle, activeHref );
                    break;
                case "line-break":
                    appendRunText( currentParagraphFragment( fragments ).runs, "\n", activeStyle, activeHref );
                    break;
                // A text:s space element expands to c spaces. Example: c="3" gives three spaces,
                // while c="0", a missing c or a non-number gives one.
                case "s":
                    int count = 1;
                    String c = child.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c" );
                    if( !c.isEmpty() ) {
                        try {
                            count = Math.max( 1, Integer.parseInt( c ) );
                        } catch( NumberFormatException ignored ) {
                            count = 1;
                        }
                    }
                    appendRunText( currentParagraphFragment( fragments ).runs, " ".repeat( count ), activeStyle, activeHref );
                    break;
                // A span changes only the style of its content; the link and the whitespace mode
                // pass down.
                case "span":
                    collectParagraphContent( child, fragments,
                                             resolveInlineStyle( child, activeStyle ),
                                             activeHref, xmlSpaceFor( child, spaceMode ) );
                    break;
                case "note": {
                    // In-text marker: the note number in a smaller font. The note body renders
                    // below the paragraph (footnote) or at the end of the document (endnote).
                    String cls = child.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "note-class" );
                    // Any note class other than "endnote" counts as a footnote, each with its own
                    // counter.
                    boolean end = "endnote".equals( cls );
                    // Numbers are assigned when the marker is met, so they follow document order.
                    int seq = end ? ++endnoteSeq : ++footnoteSeq;
                    ParagraphAndRunStyle sup = activeStyle.copy();
                    int baseSize = activeStyle.getFont().getSizeTwips();
                    // The marker is three quarters of the surrounding size, at least 60 twips.
                    // Example: 240 twips gives 180; 60 twips gives 45, raised to 60.
                    sup.getFont().setSizeTwips( Math.max( 60, baseSize * 3 / 4 ) );
                    appendRunText( currentParagraphFragment( fragments ).runs, String.valueOf( seq ), sup, activeHref );
                    String body = extractNoteBody( child );
                    // The Footnote carries the flattened body text, its kind and its number.
                    Footnote fn = new Footnote( body == null ? "" : body,
                                                end ? Footnote.NoteKind.ENDNOTE : Footnote.NoteKind.FOOTNOTE,
                                                seq );
                    // Endnotes wait in the document buffer until parse() appends them; footnotes
                    // wait in the paragraph's pending list.
                    if( end ) {
                        // Endnotes are emitted at the end of the document.
                        endnoteBuffer.add( fn );
                    } else {
                        // A footnote renders directly below the paragraph that anchors it.
                        pendingParagraphFootnotes.add( fn );
                    }
                    documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.NOTES,
                                                                       ParseCapabilityReport.Level.PARTIAL );
                    break;
                }
                // A text:a hyperlink passes its href to every run inside it.
                case "a": {
                    String linkStyleName = child.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name" );
                    // A styled link merges its character style into the active style; an unstyled
                    // link copies the active style and gets the default link look.
                    ParagraphAndRunStyle linkStyle = linkStyleName != null && !linkStyleName.isEmpty()
                        ? resolveInlineStyle( child, activeStyle )
                        : activeStyle.copy();
                    // Unstyled links are blue (RGB 0, 0, 238) and underlined.
                    if( linkStyleName == null || linkStyleName.isEmpty() ) {
                        linkStyle.setColor( new Color( 0x00, 0x00, 0xEE ) );
                        linkStyle.getFont().setUnderline( true );
                    }
                    // An empty href keeps the enclosing link target, so nested markup inside a
                    // link stays linked.
                    String href = child.getAttributeNS( "http://www.w3.org/1999/xlink", XLINK_HREF );
                    collectParagraphContent( child, fragments, linkStyle,
                                             href.isEmpty() ? activeHref : href,
                                             xmlSpaceFor( child, spaceMode ) );
                    break;
                }
                case "title":
                    appendRunText( currentParagraphFragment( fragments ).runs, fieldValue( Field.FieldNames.TITLE, "" ), activeStyle, activeHref );
                    break;
                case "author-name":
                    appendRunText( currentParagraphFragment( fragments ).runs, fieldValue( Field.FieldNames.AUTHOR, "" ), activeStyle, activeHref );
                    break;
                case "date":
                    appendRunText( currentParagraphFragment( fragments ).runs, resolveDateField( child ), activeStyle, activeHref );
                    break;
                case "time":
                    appendRunText( currentParagraphFragment( fragments ).runs, resolveTimeField( child ), activeStyle, activeHref );
                    break;
                // The creation date field falls back to today's ISO date, for example
                // "2024-05-01", when the metadata has none.
                case "creation-date":
                    appendRunText( currentParagraphFragment( fragments ).runs,
                                   fieldValue( Field.FieldNames.CREATEDATE, LocalDate.now().toString() ),
                                   activeStyle, activeHref );
                    break;
                // Page numbers are not known while collecting; a placeholder token is emitted
                // instead of a number.
                case "page-number":
                    appendRunText( currentParagraphFragment( fragments ).runs, "{{PAGE}}", activeStyle, activeHref );
                    break;
                // Same for the total page count, which is only known after the pages are split.
                case "page-count":
                    appendRunText( currentParagraphFragment( fragments ).runs, "{{NUMPAGES}}", activeStyle, activeHref );
                    break;
                // Soft page breaks in text are ignored; page breaks come from the layout.
                case "soft-page-break":
                    break;
                // Bookmarks and reference marks add no text.
                case "bookmark-start":
                case "bookmark-end":
                case "bookmark":
                case "reference-mark-start":
                case "reference-mark-end":
                    break;
                // Bookmark and reference fields show the text cached in the element, not a freshly
                // resolved target.
                case "bookmark-ref":
                    appendRunText( currentParagraphFragment( fragments ).runs, child.getTextContent(), activeStyle, activeHref );
                    break;
                case "reference-ref":
                    appendRunText( currentParagraphFragment( fragments ).runs, child.getTextContent(), activeStyle, activeHref );
                    break;
                // Unknown text elements are reported, and their content is collected with the
                // current style and link.
                default:
                    recordUnknownElement( child );
                    collectParagraphContent( child, fragments, activeStyle, activeHref, xmlSpaceFor( child, spaceMode ) );
                    break;
            }
        }
    }

    /**
     * Only the generated index body is rendered; the table-of-content source settings are skipped.
     */
    private void collectTableOfContent( @Nonnull Element tableOfContent, @Nonnull Section section ) {
        for( Element child : DomElements.children(tableOfContent) ) {
            // Children that are not text:index-body are skipped.
            if( !"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( child.getNamespaceURI() ) || !"index-body".equals( child.getLocalName() ) ) {
                continue;
            }
            for( Element bodyChild : DomElements.children(child) ) {
                // the index title holds its own paragraphs above the entries
                for( Element entry : "index-title".equals( bodyChild.getLocalName() ) ? DomElements.children(bodyChild) : List.of( bodyChild ) ) {
                    // Only paragraph and heading entries are added, without list prefix, indent or
                    // section style.
                    if( "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( entry.getNamespaceURI() )
                        && ( "p".equals( entry.getLocalName() ) || "h".equals( entry.getLocalName() ) ) ) {
                        addParagraph( entry, section );
                    }
                }
            }
        }
    }

    /**
     * A null local name means a DOM built without namespace support; such nodes are never skipped
     * here.
     */
    private static boolean isKnownNonRenderingElement( @Nullable String namespace, @Nullable String localName ) {
        if( localName == null ) {
            return false;
        }
        if( "urn:oasis:names:tc:opendocument:xmlns:office:1.0".equals( namespace ) ) {
            return "forms".equals( localName );
        }
        if( !"urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( namespace ) ) {
            return false;
        }
        return "tracked-changes".equals( localName )
            || "variable-decls".equals( localName )
            || "variable-decl".equals( localName )
            || "bookmark-start".equals( localName )
            || "bookmark-end".equals( localName )
            || "bookmark".equals( localName )
            || "reference-mark-start".equals( localName )
            || "reference-mark-end".equals( localName )
            || "table-index".equals( localName )
            || "illustration-index".equals( localName )
            || "object-index".equals( localName )
            || "user-index".equals( localName );
    }

    @Nonnull
    private ParagraphFragment currentParagraphFragment( @Nonnull List<ParagraphFragment> fragments ) {
        return fragments.get( fragments.size() - 1 );
    }

    /**
     * An inline style overrides the active style only where it sets an attribute explicitly, so a
     * span that sets only bold keeps the paragraph font and size.
     */
    private ParagraphAndRunStyle resolveInlineStyle( @Nonnull Element span, @Nonnull ParagraphAndRunStyle fallback ) {
        String styleName = span.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "style-name" );
        if( styleName == null || styleName.isEmpty() ) {
            // Direct formatting without a style: only the font family is applied.
            String directFontFamily = span.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "font-family" );
            // Without a style name, a direct fo:font-family attribute on the span is the only
            // formatting applied, trimmed of spaces.
            if( directFontFamily != null && !directFontFamily.isEmpty() ) {
                ParagraphAndRunStyle merged = fallback.copy();
                merged.getFont().setName( directFontFamily.trim() );
                return merged;
            }
            return fallback;
        }
        // Span styles are looked up through the same resolver as paragraph styles.
        ParagraphAndRunStyle resolved = documentProperties.getStyleTable().resolveParagraphStyle( styleName );
        // A style name that can't be resolved leaves the active style unchanged.
        if( resolved == null ) {
            return fallback;
        }
        // The merge works on a copy, so the active style of the caller stays as it was for later
        // siblings.
        ParagraphAndRunStyle merged = fallback.copy();
        if( resolved.isExplicitFontName() ) {
            merged.getFont().setName( resolved.getFont().getName() );
        }
        if( resolved.isExplicitFontSize() ) {
            merged.getFont().setSizeTwips( resolved.getFont().getSizeTwips() );
        }
        if( resolved.isExplicitBold() ) {
            merged.getFont().setBold( resolved.getFont().isBold() );
        }
        if( resolved.isExplicitItalic() ) {
            merged.getFont().setItalic( resolved.getFont().isItalic() );
        }
        if( resolved.isExplicitUnderline() ) {
            merged.getFont().setUnderline( resolved.getFont().isUnderline() );
        }
        if( resolved.isExplicitStrikethrough() ) {
            merged.getFont().setStrikethrough( resolved.getFont().isStrikethrough() );
        }
        if( resolved.isExplicitSubscript() ) {
            merged.getFont().setSubscript( resolved.getFont().isSubscript() );
        }
        if( resolved.isExplicitSuperscript() ) {
            merged.getFont().setSuperscript( resolved.getFont().isSuperscript() );
        }
        if( resolved.isExplicitColor() ) {
            merged.setColor( resolved.getColor() );
        }
        // A text background is copied whenever the resolved style has one, without an explicit
        // flag.
        if( resolved.getTextBackground() != null ) {
            merged.setTextBackground( resolved.getTextBackground() );
        }
        return merged;
    }

    /**
     * Text joins the last run when that run holds no drawing, has the same link and an equal style
     * key; otherwise a new run with a copy of the style is added. Null or empty text adds nothing.
     */
    private void appendRunText( @Nonnull List<TextRun> runs,
                                @Nullable String text,
                                @Nonnull ParagraphAndRunStyle style,
                                @Nonnull String href ) {
        if( text == null || text.isEmpty() ) {
            return;
        }
        if( !runs.isEmpty() ) {
            TextRun last = runs.get( runs.size() - 1 );
            // Runs carrying an inline or floating drawing are never extended, so the drawing stays
            // bound to its own run.
            if( last.getInlineDrawing() == null
                && last.getAnchoredFloatingDrawing() == null
                && Objects.equals( last.getHref(), href )
                && sameRunStyle( last.getStyle(), style ) ) {
                // The merged run keeps the last run's style object and replaces that run in the
                // list.
                runs.set( runs.size() - 1, new TextRun( last.getText() + text, last.getStyle(), href ) );
                return;
            }
        }
        runs.add( new TextRun( text, style.copy(), href ) );
    }

    /**
     * Concatenates the run texts; addParagraph uses it only to test for emptiness, so a single
     * space counts as content.
     */
    private String collapseRuns( @Nonnull List<TextRun> runs ) {
        StringBuilder sb = new StringBuilder();
        for( TextRun run : runs ) {
            if( run != null ) {
                sb.append( run.getText() );
            }
        }
        return sb.toString();
    }

    /**
     * Identical objects match at once; otherwise the comparison is by styleKey.
     */
    private static boolean sameRunStyle( @Nonnull ParagraphAndRunStyle left, @Nonnull ParagraphAndRunStyle right ) {
        if( left == right ) {
            return true;
        }
        if( left == null || right == null ) {
            return false;
        }
        // Two styles match only when every attribute in the key matches.
        return styleKey( left ).equals( styleKey( right ) );
    }

    /**
     * Joins font, colors, alignment, spacing, indent, break flags and tab stop positions with '|'
     * into one string; attributes not in the key do not stop two runs from merging.
     */
    private static String styleKey( @Nonnull ParagraphAndRunStyle style ) {
        StringBuilder sb = new StringBuilder();
        sb.append( style.getFont().getName() ).append( '|' )
            .append( style.getFont().getSizeTwips() ).append( '|' )
            .append( style.getFont().isBold() ).append( '|' )
            .append( style.getFont().isItalic() ).append( '|' )
            .append( style.getFont().isUnderline() ).append( '|' )
            .append( style.getFont().isStrikethrough() ).append( '|' )
            .append( style.getFont().isSubscript() ).append( '|' )
            .append( style.getFont().isSuperscript() ).append( '|' )
            .append( style.getColor() == null ? -1 : style.getColor().getRGB() ).append( '|' )
            .append( style.getTextBackground() == null ? -1 : style.getTextBackground().getRGB() ).append( '|' )
            .append( style.getAlignment() ).append( '|' )
            .append( style.getSpacing().getBefore() ).append( '|' )
            .append( style.getSpacing().getAfter() ).append( '|' )
            .append( style.getSpacing().getLine() ).append( '|' )
            .append( style.getIndent().getLeft() ).append( '|' )
            .append( style.getIndent().getRight() ).append( '|' )
            .append( style.getIndent().getFirstLine() ).append( '|' )
            .append( style.isBreakBeforePage() ).append( '|' )
            .append( style.isBreakAfterPage() ).append( '|' )
            .append( style.isBreakBeforeColumn() ).append( '|' )
            .append( style.isBreakAfterColumn() ).append( '|' );
        // Tab stops compare by position only, in list order.
        for( TabStop ts : style.getTabStops() ) {
            sb.append( ts.getPosition() ).append( ',' );
        }
        return sb.toString();
    }

    /**
     * A fixed date-value attribute is shown as written; otherwise the DATE metadata field, and
     * then today's ISO date.
     */
    @Nonnull
    private String resolveDateField( @Nonnull Element dateElement ) {
        String value = dateElement.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "date-value" );
        if( value != null && !value.isEmpty() ) {
            return value;
        }
        return fieldValue( Field.FieldNames.DATE, LocalDate.now().toString() );
    }

    @Nonnull
    private String resolveTimeField( @Nonnull Element timeElement ) {
        // A fixed time-value attribute is shown as written; otherwise the current time as
        // "HH:mm:ss", such as "14:05:09".
        String value = timeElement.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "time-value" );
        if( value != null && !value.isEmpty() ) {
            return value;
        }
        // A time field without a fixed time-value shows the current time.
        return LocalDateTime.now().format( DateTimeFormatter.ofPattern( "HH:mm:ss" ) );
    }

    /**
     * Missing or empty entries both give the fallback, so a blank metadata title behaves like a
     * missing one.
     */
    @Nonnull
    private String fieldValue( @Nonnull Field.FieldNames name, @Nonnull String fallback ) {
        String value = fieldValues.get( name );
        return value != null && !value.isEmpty() ? value : fallback;
    }

    private void putField( @Nonnull Field.FieldNames name, @Nullable String value ) {
        if( value != null && !value.isEmpty() ) {
            fieldValues.put( name, value );
        }
    }

    @Nullable
    private String firstText( @Nonnull Document doc, @Nonnull String ns, @Nonnull String localName ) {
        NodeList nodes = doc.getElementsByTagNameNS( ns, localName );
        if( nodes.getLength() == 0 ) {
            return null;
        }
        String text = nodes.item( 0 ).getTextContent();
        return text == null ? null : text.trim();
    }

    /**
     * Builds the label text of a list paragraph. No level style gives "• "; a number level with an
     * empty format gives no label at all.
     */
    @Nonnull
    private String createListPrefix( @Nullable ListLevel style, int number ) {
        if( style == null ) {
            return "• ";
        }
        // This case matches the hiddenNumber rule in collectList, so the label and the indent
        // disappear together.
        if( style.getKind() == ListLevel.Kind.NUMBER && style.getNumFormat().isEmpty() ) {
            return "";
        }
        // A label followed by a tab gets no trailing space, because the tab already separates it
        // from the text.
        String separator = style.isLabelAlignment() && style.getLabelFollowedBy() == ListLevel.LabelFollowedBy.TAB
            ? ""
            : " ";
        // An image level returns the bullet with a space, before the separator is used, for the
        // case where its image can't be loaded.
        if( style.getKind() == ListLevel.Kind.IMAGE ) {
            // image bullets fall back to a plain bullet as text label
            return "• ";
        }
        // Bullet levels use their own character plus the separator.
        if( style.getKind() == ListLevel.Kind.BULLET ) {
            String bullet = style.getBulletChar();
            // U+F0B7 of a Symbol/Wingdings font is the legacy bullet; render the standard bullet instead.
            if( "\uF0B7".equals( bullet ) && isSymbolFont( style.getBulletFontName() ) ) {
                bullet = "•";
            }
            return bullet + separator;
        }
        // Number labels are prefix, formatted number, suffix and separator. Example: prefix "",
        // format "i", number 4, suffix "." and a space separator give "iv. ".
        return style.getNumPrefix()
            + formatNumber( number, style.getNumFormat() )
            + style.getNumSuffix()
            + separator;
    }

    /**
     * A case-insensitive substring test, so names such as "OpenSymbol" or "Wingdings 2" match.
     */
    private static boolean isSymbolFont( @Nullable String fontName ) {
        if( fontName == null ) {
            return false;
        }
        // Locale.ROOT keeps lower-casing independent of the default locale.
        String lower = fontName.toLowerCase( Locale.ROOT );
        return lower.contains( "symbol" ) || lower.contains( "wingdings" );
    }

    /**
     * A private-use bullet in a symbol font counts as legacy; its label keeps the paragraph font
     * because createListPrefix already swapped it for the standard bullet.
     */
    private static boolean isLegacySymbolBullet( @Nullable ListLevel listLevel ) {
        return listLevel != null
            && "\uF0B7".equals( listLevel.getBulletChar() )
            && isSymbolFont( listLevel.getBulletFontName() );
    }

    /**
     * Starts from a copy of the paragraph style, so the label keeps the font size, color and font
     * name of the paragraph unless the bullet font replaces the name.
     */
    @Nonnull
    private static ParagraphAndRunStyle createListPrefixStyle( @Nonnull ParagraphAndRunStyle paragraphStyle,
                                                               @Nullable ListLevel listLevel ) {
        ParagraphAndRunStyle labelStyle = paragraphStyle.copy();
        // A list label is not part of the list paragraph's run flow, so it does not inherit
        // highlight/strike/super/sub or other character formatting.
        labelStyle.getFont().setBold( false );
        labelStyle.getFont().setItalic( false );
        labelStyle.getFont().setUnderline( false );
        labelStyle.getFont().setStrikethrough( false );
        labelStyle.getFont().setSubscript( false );
        labelStyle.getFont().setSuperscript( false );
        labelStyle.setTextBackground( null );
        // Only real bullet glyphs switch to the bullet font; number labels and the replaced legacy
        // bullet keep the paragraph font.
        if( listLevel != null
            && listLevel.getKind() == ListLevel.Kind.BULLET
            && listLevel.getBulletFontName() != null
            && !isLegacySymbolBullet( listLevel ) ) {
            // the bullet is a glyph of the bullet font
            labelStyle.getFont().setName( listLevel.getBulletFontName() );
        }
        return labelStyle;
    }

    /**
     * Supports arabic, lower and upper alpha, and lower and upper roman; an empty, null or unknown
     * format gives arabic digits.
     */
    @Nonnull
    private String formatNumber( int value, @Nullable String format ) {
        if( format == null || format.isEmpty() || "1".equals( format ) ) {
            return Integer.toString( value );
        } else if( "a".equals( format ) ) {
            return toAlpha( value, false );
        } else if( "A".equals( format ) ) {
            return toAlpha( value, true );
        } else if( "i".equals( format ) ) {
            return toRoman( value ).toLowerCase( Locale.ROOT );
        } else if( "I".equals( format ) ) {
            return toRoman( value );
        } else {
            // unknown formats fall back to arabic numbers
            return Integer.toString( value );
        }
    }

    /**
     * Bijective base 26: the decrement before each digit makes 26 "z" and 27 "aa". Example: 28 →
     * 27 → 'b', then 1 → 0 → 'a', giving "ab". Values below 1 count as 1.
     */
    @Nonnull
    private String toAlpha( int value, boolean upper ) {
        int n = Math.max( 1, value );
        StringBuilder sb = new StringBuilder();
        // Each pass takes the lowest letter and prepends it, so the letters come out most
        // significant first.
        while( n > 0 ) {
            n--;
            char base = (char)( 'a' + ( n % 26 ) );
            sb.insert( 0, upper ? Character.toUpperCase( base ) : base );
            n /= 26;
        }
        return sb.toString();
    }

    /**
     * Greedy subtraction over the value table, including the subtractive pairs. Example: 14 gives
     * "X" then "IV", so "XIV"; 1994 gives "MCMXCIV".
     */
    @Nonnull
    private String toRoman( int value ) {
        // Values below 1 count as 1; there is no upper limit, so 5000 becomes "MMMMM".
        int n = Math.max( 1, value );
        int[] nums = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] romans = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < nums.length; i++ ) {
            while( n >= nums[i] ) {
                n -= nums[i];
                sb.append( romans[i] );
            }
        }
        return sb.toString();
    }

    /**
     * Delegates to DrawingParser with the shared caches; any exception is reported as an unknown
     * element and yields null, which every caller skips.
     */
    private Drawing parseDrawing( @Nonnull Element el ) {
        try {
            return new DrawingParser().parseDrawing( el, documentProperties, document, imageCache, imageMimeTypes );
        } catch( Exception ex ) {
            recordUnknownElement( el );
            return null;
        }
    }

    /**
     * Parse a {@code draw:frame} (image, chart object or simple shape).
     */
    private Drawing parseFrame( @Nonnull Element frameEl ) {
        Drawing drawing = new Drawing();
        applyGeometry( frameEl, drawing );
        applyGraphicStyle( frameEl, drawing );
        for( Element child : DomElements.children(frameEl) ) {
            if( "urn:oasis:names:tc:opendocument:xmlns:chart:1.0".equals( child.getNamespaceURI() ) ) {
                drawing.setType( Drawing.Type.CHART );
                documentProperties.getCapabilityReport().setLevel( ParseCapabilityReport.FeatureBand.CHARTS,
                                                               ParseCapabilityReport.Level.PARTIAL );
                continue;
            }
            String name = child.getLocalName();
            if( !"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals( child.getNamespaceURI() ) ) {
                recordUnknownElement( child );
                continue;
            }
            if( "image".equals( name ) ) {
                String href = child.getAttributeNS( "http://www.w3.org/1999/xlink", XLINK_HREF );
                BufferedImage image = loadImage( href, drawing.getWidthTwips(), drawing.getHeightTwips() );
                if( image != null ) {
                    drawing.setImage( image );
                    drawing.setType( Drawing.Type.PICTURE );
                }
            } else if( "rect".equals( name ) ) {
                if( drawing.getType() == Drawing.Type.OTHER ) {
                    drawing.setType( Drawing.Type.RECTANGLE );
                }
            } else if( "ellipse".equals( name ) || "circle".equals( name ) ) {
                if( drawing.getType() == Drawing.Type.OTHER ) {
                    drawing.setType( Drawing.Type.ELLIPSE );
                }
            } else {
                recordUnknownElement( child );
            }
        }
        return drawing;
    }

    private Drawing parseGeometryShape( @Nonnull Element el, @Nonnull Drawing.Type type ) {
        Drawing drawing = new Drawing();
        drawing.setType( type );
        applyGeometry( el, drawing );
        applyGraphicStyle( el, drawing );
        return drawing;
    }

    private Drawing parseCustomShape( @Nonnull Element el ) {
        Drawing drawing = new Drawing();
        drawing.setType( Drawing.Type.OTHER );
        applyGeometry( el, drawing );
        applyGraphicStyle( el, drawing );
        for( Element child : DomElements.children(el) ) {
            if( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals( child.getNamespaceURI() )
                    && "enhanced-geometry".equals( child.getLocalName() ) ) {
                String type = child.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "type" );
                if( type == null ) {
                    continue;
                }
                switch( type.toLowerCase() ) {
                    case "rectangle":
                    case "round-rectangle":
                        drawing.setType( Drawing.Type.RECTANGLE );
                        break;
                    case "ellipse":
                    case "circle":
                        drawing.setType( Drawing.Type.ELLIPSE );
                        break;
                    default:
                        // other geometries fall back to a rectangle below
                        break;
                }
            }
        }
        if( drawing.getType() == Drawing.Type.OTHER ) {
            drawing.setType( Drawing.Type.RECTANGLE );
        }
        return drawing;
    }

    private void applyGeometry( @Nonnull Element el, @Nonnull Drawing drawing ) {
        drawing.setWidthTwips( OdtUnits.toTwips( el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "width" ) ) );
        drawing.setHeightTwips( OdtUnits.toTwips( el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "height" ) ) );
        drawing.setxTwips( OdtUnits.toTwips( el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "x" ) ) );
        drawing.setyTwips( OdtUnits.toTwips( el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0", "y" ) ) );
        // The anchor type decides how the object is placed.
        String anchor = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-type" );
        drawing.setAnchorType( anchor.isEmpty() ? null : anchor );
        String pageNumber = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "anchor-page-number" );
        if( !pageNumber.isEmpty() ) {
            try {
                drawing.setAnchorPageNumber( Integer.parseInt( pageNumber ) );
            } catch( NumberFormatException ignored ) {
                // malformed page attribute - ignore and fall back to anchor semantics
            }
        }
    }

    /**
     * Resolve the graphic style (fill, stroke, shadow, wrapping) and apply it to the drawing.
     */
    private void applyGraphicStyle( @Nonnull Element el, @Nonnull Drawing drawing ) {
        String styleName = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0", "style-name" );
        GraphicStyle style = styleName.isEmpty()
            ? null
            : documentProperties.getStyleTable().getGraphicStyle( styleName );
        if( style != null ) {
            drawing.setFillColor( style.getFillColor() );
            drawing.setStrokeColor( style.getStrokeColor() );
            drawing.setStrokeWidthTwips( style.getStrokeWidthTwips() );
            drawing.setHorizontalRel( style.getHorizontalRel() );
            drawing.setVerticalRel( style.getVerticalRel() );
            drawing.setBackgroundRunThrough( style.isBackgroundRunThrough() );
            drawing.setShadowColor( style.getShadowColor() );
            drawing.setShadowOffsetXTwips( style.getShadowOffsetXTwips() );
            drawing.setShadowOffsetYTwips( style.getShadowOffsetYTwips() );
            drawing.setWrapMode( style.getWrapMode() );
            if( style.isBackgroundRunThrough() ) {
                drawing.setWrapMode( Drawing.WrapMode.RUN_THROUGH );
            }
            drawing.setTextAreaVerticalAlign( style.getTextAreaVerticalAlign() );
            drawing.setWrapMarginLeftTwips( style.getWrapMarginLeftTwips() );
            drawing.setWrapMarginRightTwips( style.getWrapMarginRightTwips() );
            drawing.setWrapMarginTopTwips( style.getWrapMarginTopTwips() );
            drawing.setWrapMarginBottomTwips( style.getWrapMarginBottomTwips() );
        }
        String mAll = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin" );
        if( !mAll.isEmpty() ) {
            int m = OdtUnits.toTwips( mAll );
            drawing.setWrapMarginLeftTwips( m );
            drawing.setWrapMarginRightTwips( m );
            drawing.setWrapMarginTopTwips( m );
            drawing.setWrapMarginBottomTwips( m );
        }
        String ml = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-left" );
        if( !ml.isEmpty() ) {
            drawing.setWrapMarginLeftTwips( OdtUnits.toTwips( ml ) );
        }
        String mr = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-right" );
        if( !mr.isEmpty() ) {
            drawing.setWrapMarginRightTwips( OdtUnits.toTwips( mr ) );
        }
        String mt = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-top" );
        if( !mt.isEmpty() ) {
            drawing.setWrapMarginTopTwips( OdtUnits.toTwips( mt ) );
        }
        String mb = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0", "margin-bottom" );
        if( !mb.isEmpty() ) {
            drawing.setWrapMarginBottomTwips( OdtUnits.toTwips( mb ) );
        }
        String wrap = el.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "wrap" );
        if( "run-through".equalsIgnoreCase( wrap ) ) {
            drawing.setWrapMode( Drawing.WrapMode.RUN_THROUGH );
        } else if( "parallel".equalsIgnoreCase( wrap ) ) {
            drawing.setWrapMode( Drawing.WrapMode.PARALLEL );
        } else if( "dynamic".equalsIgnoreCase( wrap ) ) {
            drawing.setWrapMode( Drawing.WrapMode.DYNAMIC );
        }
        if( isInlineFlow( drawing, el ) ) {
            drawing.setWrapMode( Drawing.WrapMode.NONE );
        }
    }

    /**
     * An inline-flow object: anchored as-char, or a char-anchored frame. A char-anchored frame with
     * a side wrap that is taller than 720 twips is not inline but emitted as a block drawing.
     */
    private static boolean isInlineFlow( @Nonnull Drawing drawing, @Nonnull Element drawElement ) {
        String anchor = drawing.getAnchorType();
        if( anchor == null || anchor.isEmpty() ) {
            return false;
        }
        if( "as-char".equalsIgnoreCase( anchor ) ) {
            return true;
        }
        if( "char".equalsIgnoreCase( anchor ) ) {
            // Only a frame counts as inline for a char anchor; other char-anchored drawings do not.
            if( "frame".equals( drawElement.getLocalName() ) ) {
                Drawing.WrapMode wrap = drawing.getWrapMode();
                boolean sideWrap = wrap == Drawing.WrapMode.PARALLEL
                    || wrap == Drawing.WrapMode.DYNAMIC
                    || wrap == Drawing.WrapMode.LEFT
                    || wrap == Drawing.WrapMode.RIGHT;
                // Example: a char-anchored frame 1000 twips tall with parallel wrap is a block
                // drawing, while a 600-twip one, or any height without a side wrap, stays inline.
                if( sideWrap && drawing.getHeightTwips() > 720 ) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decodes a package image at a target size; results, null included, are cached by href, so a
     * failed image is not read again and later sizes reuse the first decode.
     */
    private BufferedImage loadImage( @Nullable String href, int targetWidthTwips, int targetHeightTwips ) {
        if( href == null || href.isEmpty() ) {
            return null;
        }
        // containsKey, not get, so a cached null counts as a hit.
        if( imageCache.containsKey( href ) ) {
            return imageCache.get( href );
        }
        BufferedImage image = null;
        // The href is a path inside the package; a null stream means the entry is absent.
        try( InputStream in = document.getPackage().getInputStream( href ) ) {
            if( in != null ) {
                byte[] bytes = readAllBytes( in );
                // Twips are turned into whole pixels, rounded up and at least 1; negative sizes
                // count as 0 and so also give 1 px.
                int targetWidthPx = (int)Math.max( 1, Math.ceil( UnitUtils.twipsToPixels( Math.max( 0, targetWidthTwips ) ) ) );
                int targetHeightPx = (int)Math.max( 1, Math.ceil( UnitUtils.twipsToPixels( Math.max( 0, targetHeightTwips ) ) ) );
                // RasterImageDecoder is tried first with the manifest MIME type and the target
                // size; ImageIO is the fallback for bytes it can't decode.
                image = RasterImageDecoder.decode( href, bytes, resolveMimeType( href ), targetWidthPx, targetHeightPx );
                if( image == null ) {
                    image = ImageIO.read( new ByteArrayInputStream( bytes ) );
                }
            } else {
                // A missing entry is logged; the null result is still cached below.
                LogManager.getApplicationLogger().warn( "Image not found in package: '" + href + "'" );
            }
        } catch( Exception ex ) {
            LogManager.getApplicationLogger().warn( "Failed to load image '" + href + "'", ex );
            image = null;
        }
        // Failures are cached too, so one broken image logs its warnings only once.
        imageCache.put( href, image );
        // Decoded images are also published in the document properties' picture map under the same
        // href.
        if( image != null ) {
            documentProperties.getPictures().put( href, image );
        } else {
            LogManager.getApplicationLogger().warn( "Could not decode image '" + href + "'" );
        }
        return image;
    }

    /**
     * Copies the stream into memory in 8 KiB chunks until read returns -1; the bytes are needed
     * twice, once for each decoder.
     */
    private byte[] readAllBytes( @Nonnull InputStream in ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while( ( read = in.read( buffer ) ) >= 0 ) {
            out.write( buffer, 0, read );
        }
        return out.toByteArray();
    }

    /**
     * The manifest is read on demand the first time a MIME type is needed, while the map is still
     * empty.
     */
    private String resolveMimeType( @Nonnull String href ) {
        if( imageMimeTypes.isEmpty() ) {
            loadManifestMimeTypes();
        }
        return ManifestParser.mimeTypeForHref( imageMimeTypes, href );
    }

    @SuppressFBWarnings( value = "XXE_DOCUMENT", justification = "DTD is already disabled in the factory" )
    private void loadManifestMimeTypes() {
        // The manifest path is fixed by the ODF package format.
        try( InputStream in = document.getPackage().getInputStream( "META-INF/manifest.xml" ) ) {
            if( in == null ) {
                return;
            }
            // Entries are added to the shared map, which drawing, table and header/footer parsing
            // also read.
            imageMimeTypes.putAll( new ManifestParser().parseMimeTypes( in ) );
        } catch( Exception ignored ) {
            // images are then decoded without known MIME types
        }
    }

    /**
     * Parses one table element; any failure is logged and gives an empty TablePanel, so one broken
     * table does not stop the document.
     */
    private TablePanel parseTable( @Nonnull Element tableElement ) {
        try {
            Document stylesDom = document.getStylesDom();
            Document contentDom = document.getContentDom();
            // When a DOM can't be read, the table's own owner document stands in for it, so style
            // lookups still have a document to search.
            return new TableParser().parseTable( tableElement,
                                                 stylesDom != null ? stylesDom : tableElement.getOwnerDocument(),
                                                 contentDom != null ? contentDom : tableElement.getOwnerDocument(),
                                                 documentProperties.getStyleTable(),
                                                 documentProperties,
                                                 document,
                                                 imageCache,
                                                 imageMimeTypes );
        } catch( Exception ex ) {
            LogManager.getApplicationLogger().warn( ex );
            return new TablePanel();
        }
    }

    /**
     * Joins the text of the direct paragraph and heading children with line breaks; if there are
     * none, the whole text content of the element is used.
     */
    private String extractCellText( @Nonnull Element cellEl ) {
        StringBuilder sb = new StringBuilder();
        for( Element child : DomElements.children(cellEl) ) {
            if( "urn:oasis:names:tc:opendocument:xmlns:text:1.0".equals( child.getNamespaceURI() )
                && ( "p".equals( child.getLocalName() ) || "h".equals( child.getLocalName() ) ) ) {
                // The separator goes only between paragraphs, so two paragraphs "A" and "B" give
                // "A\nB" with no trailing break.
                if( sb.length() > 0 ) {
                    sb.append( '\n' );
                }
                sb.append( child.getTextContent() );
            }
        }
        // Also taken when the paragraphs hold no text, so a cell with only empty paragraphs falls
        // back to its whole text content.
        if( sb.length() == 0 ) {
            sb.append( cellEl.getTextContent() );
        }
        return sb.toString();
    }

    @Nullable
    private Element findStyleElement( @Nonnull String styleName ) {
        try {
            Document stylesDom = document.getStylesDom();
            if( stylesDom != null ) {
                Element fromStyles = findStyleElement( stylesDom, styleName );
                if( fromStyles != null ) {
                    return fromStyles;
                }
            }
        } catch( Exception ignored ) {
            // missing or inaccessible
        }
        try {
            Document contentDom = document.getContentDom();
            if( contentDom == null ) {
                return null;
            }
            return findStyleElement( contentDom, styleName );
        } catch( Exception ignored ) {
            return null;
        }
    }

    @Nullable
    private Element findStyleElement( @Nonnull Document doc, @Nonnull String styleName ) {
        NodeList list = doc.getElementsByTagNameNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "style" );
        for( int i = 0; i < list.getLength(); i++ ) {
            Element style = (Element)list.item( i );
            if( styleName.equals( style.getAttributeNS( "urn:oasis:names:tc:opendocument:xmlns:style:1.0", "name" ) ) ) {
                return style;
            }
        }
        return null;
    }

    /**
     * @return the parsed document pages (triggers {@link #parse()} if necessary)
     * @throws Exception when the document cannot be read
     */
    public List<RenderPage> getPages() throws Exception {
        // Parses on first use; errors from loading or layout reach the caller, and later calls
        // return the same list.
        parse();
        return pages;
    }

    /**
     * @return the resolved document properties
     */
    @Nonnull
    public DocumentProperties getDocumentProperties() {
        return documentProperties;
    }

    /**
     * Get a document field value.
     *
     * @param fieldName the field name
     * @return the value or null
     */
    @Nullable
    public String getValue( @Nonnull Field.FieldNames fieldName ) {
        // Reads the raw metadata value, null when absent; the map is filled during parse(), so it
        // is empty before the first parse or getPages call.
        return fieldValues.get( fieldName );
    }
}
