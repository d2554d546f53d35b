/*
 * Removes personal data from a PDF by pulling per-character text positions from each page with
 * PDFBox, asking pythonClient which text to replace, and writing a new PDF whose pages are
 * rendered images with black boxes painted over that text. process asks for spans on each page
 * line and boxes only those spans; it also adds an invisible text layer in which redacted
 * characters are blanked, and if nothing is found it saves the scrubbed source instead.
 * processTextLineRedaction sends every non-blank line as a node, then blacks out each whole line
 * whose rewritten text differs from the source or that matches fallback patterns. Both paths first
 * clear document information, catalog metadata, outline and form, link annotations and URI
 * actions. PageStripper keeps page text and positions index-aligned, so an offset in the text is
 * also an index into the position list, and RedactionBox collects glyph bounds in top-down points
 * that scale straight to image pixels.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeTextNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Each public call opens and closes its own document and collects its own lists, so the only
 * instance state is the client.
 */
public final class Anon2PdfProcessor {
    private static final Color REDACTION_COLOR = Color.BLACK;
    /**
     * Span boxes get this many points on every side; whole-line boxes use it only as the lower
     * limit for horizontal padding.
     */
    private static final float REDACTION_PADDING_POINTS = 1.5f;
    /**
     * At 200 DPI one point becomes 200 / 72 ≈ 2.78 pixels, so a 612-point-wide page renders 1700
     * pixels wide.
     */
    private static final float RASTER_DPI = 200f;
    private static final float POINTS_PER_INCH = 72f;
    /**
     * A glyph may start up to this many points left of a box's current left edge and still join
     * it; a larger leftward jump, as at a line wrap, starts a new box.
     */
    private static final float MAX_SAME_LINE_BACKTRACK_POINTS = 5f;
    /**
     * Fallback email test for the line mode: letters, digits and . _ % + - before the @, then a
     * domain ending in a dot and at least two letters, case-insensitive.
     */
    private static final Pattern PDF_FALLBACK_EMAIL_PATTERN = Pattern.compile("(?i)\\b[\\p{L}0-9._%+-]+@[\\p{L}0-9.-]+\\.[a-z]{2,}\\b");
    /**
     * Matches "+33" or a leading 0, then at least eight digits that may each be followed by
     * whitespace, so "06 12 34 56 78" matches (0 and then nine digits).
     */
    private static final Pattern PDF_FALLBACK_PHONE_PATTERN = Pattern.compile("(?i)(?:\\+\\s*33|0)\\s*(?:[0-9]\\s*){8,}");

    /**
     * Used for span detection in process and for line rewriting in processTextLineRedaction; the
     * response is matched to the request by position in both.
     */
    private final Anon2PythonDepositClient pythonClient;

    public Anon2PdfProcessor(Anon2PythonDepositClient pythonClient) {
        this.pythonClient = Objects.requireNonNull(pythonClient, "pythonClient cannot be null!");
    }

    /**
     * Whole-line mode: every non-blank extracted line becomes a node, the client returns one
     * rewritten string per node, and any line that changed or looks sensitive is blacked out
     * across its full width. The output never carries a text layer. The method throws instead of
     * writing a file when no page has text, when the reply count is wrong, or when no line needs
     * redaction.
     */
    public Anon2PdfResult processTextLineRedaction(Path input, Path workingDirectory,
                                                   Anon2PseudonymizationSession pseudonymizationSession,
                                                   Anon2ProcessingOptions processingOptions) throws Anon2ProcessingException {
        Path output = workingDirectory.resolve("processed.pdf");
        List<String> processors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);

        try {
            // The directory is created before the PDF is opened, so a directory failure is
            // reported as IO_ERROR rather than as a PDF failure.
            Files.createDirectories(workingDirectory);
        } catch (IOException e) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.IO_ERROR,
                    "Unable to create PDF work directory",
                    e
            );
        }

        // try-with-resources closes the source once the rebuilt output has been saved or an
        // exception leaves the block.
        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            scrubMetadata(document);

            // One stripper serves every page; resetForPage must run before each writeText because
            // the hooks only append.
            PageStripper stripper = new PageStripper();
            // Position sorting orders the extracted text top to bottom and left to right, which
            // the line splitting and the box building below rely on.
            stripper.setSortByPosition(true);

            List<LineTarget> allTargets = new ArrayList<>();
            List<List<LineTarget>> targetsByPage = new ArrayList<>();
            boolean foundAnyText = false;

            for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                PDPage page = document.getPage(pageIndex);
                // Links are removed on every page, including pages that turn out to have no text.
                purgeLinkAnnotations(page);

                stripper.resetForPage();
                stripper.setStartPage(pageIndex + 1);
                stripper.setEndPage(pageIndex + 1);
                // The writer output is discarded; the text and positions are captured by
                // PageStripper's overridden hooks, and the page numbers given to the stripper are
                // 1-based.
                stripper.writeText(document, new OutputStreamWriter(new ByteArrayOutputStream()));

                String pageText = stripper.getText();
                List<TextPosition> charPositions = stripper.getCharPositions();
                if (pageText == null || pageText.trim().isEmpty()) {
                    // An empty list keeps targetsByPage aligned with page indices, which the
                    // offset walk and the rendering loop both depend on.
                    targetsByPage.add(Collections.emptyList());
                    warnings.add("Page " + (pageIndex + 1) + " has no extractable text and was left unchanged.");
                    continue;
                }
                foundAnyText = true;
                List<LineTarget> pageTargets = buildLineTargets(pageIndex, pageText, charPositions);
                targetsByPage.add(pageTargets);
                allTargets.addAll(pageTargets);
            }

            // If every page was blank, the PDF is treated as scanned and no output is written.
            if (!foundAnyText) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.SCANNED_PDF_OCR_REQUIRED,
                        "PDF sans couche texte exploitable; OCR non pris en charge dans cette version desktop."
                );
            }

            List<Anon2OfficeTextNode> nodes = buildPdfLineNodes(allTargets);
            // With no nodes the client is not called; the size check then passes with zero, and
            // the no-redaction check below rejects the document.
            List<String> rewritten = nodes.isEmpty()
                    ? Collections.<String>emptyList()
                    : pythonClient.replaceOfficeNodes(input, nodes, pseudonymizationSession, safeProcessingOptions);
            // The offset walk below reads exactly allTargets.size() replies, so any other count
            // would misassign lines or run past the list.
            if (rewritten.size() != allTargets.size()) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.PYTHON_RESPONSE_INVALID,
                        "Python returned " + rewritten.size() + " PDF lines, expected " + allTargets.size()
                );
            }

            // A line whose rewritten form differs from the source is blacked out as a whole.
            List<List<RedactionBox>> boxesByPage = new ArrayList<>();
            // Pages are visited in the same order in which allTargets was filled, so reply number
            // offset belongs to the current target.
            int offset = 0;
            boolean foundAnyRedaction = false;
            for (List<LineTarget> pageTargets : targetsByPage) {
                List<RedactionBox> boxes = new ArrayList<>();
                for (LineTarget target : pageTargets) {
                    String replacement = rewritten.get(offset++);
                    if (isLineChanged(target.text, replacement)) {
                        boxes.add(target.box);
                        foundAnyRedaction = true;
                    }
                }
                boxesByPage.add(boxes);
            }

            // Runs after the page loop so that URI actions reachable only from the catalog (names,
            // open actions and the like) are also cleared.
            scrubDocumentHyperlinks(document);
            // A result with no redacted line would be a plain rasterized copy of the input, so the
            // method throws instead of saving it.
            if (!foundAnyRedaction) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.PDF_PROCESSING_FAILED,
                        "PDF text-line fallback found no anonymizable line; refusing unsafe output."
                );
            }
            // Empty text layers mean the output pages hold only images and no extractable text.
            saveRedactedPdfWithTextLayer(document, boxesByPage, emptyTextLayers(document.getNumberOfPages()), output);
        } catch (Anon2ProcessingException e) {
            // Already carries its own error code, so it is rethrown as is rather than wrapped as
            // PDF_PROCESSING_FAILED.
            throw e;
        } catch (IOException e) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PDF_PROCESSING_FAILED,
                    "PDF anon2 processing failed",
                    e
            );
        }

        // Processor names and the closing warning are added only when the output was written
        // successfully.
        processors.add("anon2-pdfbox-text-line-extraction");
        processors.add("anon2-python-deposit-office-lines");
        processors.add("anon2-pdfbox-raster-line-redaction");
        processors.add("anon2-pdfbox-metadata-cleaner");
        processors.add("anon2-pdfbox-link-cleaner");
        warnings.add("PDF output used text-line raster redaction because PDF-to-DOCX lost visible text.");
        return new Anon2PdfResult(output, processors, warnings);
    }

    /**
     * Span mode: for each page with text, the client reports character spans per line; these spans
     * become black boxes and blank characters in an invisible text layer. If no page yields a box,
     * the scrubbed source is saved without rasterizing, so its original content streams remain.
     * The method throws when no page has any text.
     */
    public Anon2PdfResult process(Path input, Path workingDirectory) throws Anon2ProcessingException {
        Path output = workingDirectory.resolve("processed.pdf");
        List<String> processors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        try {
            Files.createDirectories(workingDirectory);
        } catch (IOException e) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.IO_ERROR,
                    "Unable to create PDF work directory",
                    e
            );
        }

        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            scrubMetadata(document);

            PageStripper stripper = new PageStripper();
            stripper.setSortByPosition(true);

            boolean foundAnyText = false;
            boolean foundAnyRedaction = false;
            List<List<RedactionBox>> boxesByPage = new ArrayList<>();
            List<List<TextLayerEntry>> textLayerByPage = new ArrayList<>();
            for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                PDPage page = document.getPage(pageIndex);
                purgeLinkAnnotations(page);

                stripper.resetForPage();
                stripper.setStartPage(pageIndex + 1);
                stripper.setEndPage(pageIndex + 1);
                stripper.writeText(document, new OutputStreamWriter(new ByteArrayOutputStream()));

                String pageText = stripper.getText();
                List<TextPosition> charPositions = stripper.getCharPositions();
                if (pageText == null || pageText.trim().isEmpty()) {
                    // Both per-page lists get an entry for blank pages so their indices keep
                    // matching page numbers.
                    boxesByPage.add(Collections.<RedactionBox>emptyList());
                    textLayerByPage.add(Collections.<TextLayerEntry>emptyList());
                    warnings.add("Page " + (pageIndex + 1) + " has no extractable text and was left unchanged.");
                    continue;
                }

                foundAnyText = true;
                // One client call per page with text, using the 0-based page index.
                List<AbsoluteSpan> spans = detectAbsoluteSpans(input, pageIndex, pageText);
                List<RedactionBox> boxes = buildRedactionBoxes(spans, charPositions);
                // The text layer uses the same spans as the boxes, so text hidden under a box is
                // also blanked in the layer; the display page height is needed to flip y into PDF
                // space.
                textLayerByPage.add(buildTextLayerEntries(pageText, charPositions, spans, getDisplayPageHeight(page)));
                boxesByPage.add(boxes);
                if (!boxes.isEmpty()) {
                    foundAnyRedaction = true;
                    // Every annotation is dropped from a page with any redaction, not only links,
                    // since annotations could show text from outside the image.
                    purgeAnnotations(page);
                }
            }

            scrubDocumentHyperlinks(document);
            if (!foundAnyText) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.SCANNED_PDF_OCR_REQUIRED,
                        "PDF sans couche texte exploitable; OCR non pris en charge dans cette version desktop."
                );
            }
            // Rasterizing happens only when something is redacted; otherwise the scrubbed source
            // document is written directly.
            if (foundAnyRedaction) {
                saveRedactedPdfWithTextLayer(document, boxesByPage, textLayerByPage, output);
            } else {
                document.save(output.toFile());
            }
        } catch (Anon2ProcessingException e) {
            throw e;
        } catch (IOException e) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PDF_PROCESSING_FAILED,
                    "PDF anon2 processing failed",
                    e
            );
        }

        processors.add("anon2-pdfbox-text-extraction");
        processors.add("anon2-python-deposit-spans");
        processors.add("anon2-pdfbox-safe-redaction-text-layer");
        processors.add("anon2-pdfbox-metadata-cleaner");
        processors.add("anon2-pdfbox-link-cleaner");
        return new Anon2PdfResult(output, processors, warnings);
    }

    /**
     * Splitting with limit -1 keeps trailing empty lines, so the lines match the newline structure
     * exactly and offsets add up to the page text. Example: for the page "ab\ncd", a span 0..2 on
     * the second line becomes absolute 3..5.
     */
    private List<AbsoluteSpan> detectAbsoluteSpans(Path input, int pageIndex, String pageText) throws Anon2ProcessingException {
        String[] lines = pageText.split("\\n", -1);
        List<String> lineList = Arrays.asList(lines);
        // The result must hold at least one entry per line, in line order; a null entry means the
        // line has no spans.
        List<List<Map<String, Object>>> spanSets = pythonClient.detectSpans(input, pageIndex, lineList);

        // Spans come back line-relative; convert them to offsets in the page text (+1 per newline).
        List<AbsoluteSpan> result = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < lineList.size(); i++) {
            String line = lineList.get(i);
            List<Map<String, Object>> spans = spanSets.get(i);
            if (spans != null) {
                for (Map<String, Object> span : spans) {
                    // Start is clamped into [0, line length] and end into [start, line length];
                    // for a 10-character line, a span 5..99 becomes 5..10 and a reversed span 8..3
                    // becomes empty and is dropped.
                    int start = clamp(toInt(span.get("start")), 0, line.length());
                    int end = clamp(toInt(span.get("end")), start, line.length());
                    // The label comes from "label", or else from "placeholder"; String.valueOf
                    // turns a missing value into the text "null", so the label is never null and
                    // boxes built from it can still be valid.
                    String label = String.valueOf(span.containsKey("label") ? span.get("label") : span.get("placeholder"));
                    if (end > start) {
                        result.add(new AbsoluteSpan(offset + start, offset + end, label));
                    }
                }
            }
            // The +1 accounts for the newline that split removed.
            offset += line.length() + 1;
        }
        return result;
    }

    /**
     * Numbers are truncated with intValue (3.9 gives 3); null or text that is not an integer, such
     * as "3.0", gives 0.
     */
    private static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * When min exceeds max the result is min, because the outer max is applied last.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Document information fields are blanked and creator and producer are set to "anon2"; XMP
     * metadata, the outline and the interactive form are removed from the catalog.
     */
    private static void scrubMetadata(PDDocument document) {
        PDDocumentInformation info = document.getDocumentInformation();
        if (info != null) {
            info.setAuthor("");
            info.setCreator("anon2");
            info.setProducer("anon2");
            info.setTitle("");
            info.setSubject("");
            info.setKeywords("");
        }
        if (document.getDocumentCatalog() != null) {
            document.getDocumentCatalog().setMetadata(null);
            document.getDocumentCatalog().setDocumentOutline(null);
            document.getDocumentCatalog().setAcroForm(null);
        }
    }

    /**
     * First clears every URI action reachable from the page dictionary, then drops annotations
     * whose subtype is Link, ignoring case; all other annotations, including null entries, are
     * kept in their original order.
     */
    private static void purgeLinkAnnotations(PDPage page) throws IOException {
        scrubUriActions(page == null ? null : page.getCOSObject(), newVisitedSet());

        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return;
        }

        List<PDAnnotation> kept = new ArrayList<>();
        for (PDAnnotation annotation : annotations) {
            String subtype = annotation == null ? null : annotation.getSubtype();
            if (!"Link".equalsIgnoreCase(subtype)) {
                kept.add(annotation);
            }
        }
        page.setAnnotations(kept);
    }

    /**
     * Clears the page's annotation list and writes the now-empty list back onto the page.
     */
    private static void purgeAnnotations(PDPage page) throws IOException {
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null) {
            return;
        }
        annotations.clear();
        page.setAnnotations(annotations);
    }

    private static void scrubDocumentHyperlinks(PDDocument document) {
        if (document.getDocumentCatalog() == null) {
            return;
        }
        scrubUriActions(document.getDocumentCatalog().getCOSObject(), newVisitedSet());
    }

    /**
     * Identity membership lets the walk recognise an object already seen by reference, which stops
     * cycles in the COS graph; separate but equal objects are still each visited.
     */
    private static Set<COSBase> newVisitedSet() {
        return Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
    }

    // Walks the COS object graph (guarding against cycles) and empties every URI action dictionary.
    private static void scrubUriActions(COSBase base, Set<COSBase> visited) {
        if (base == null || visited.contains(base)) {
            return;
        }
        visited.add(base);

        if (base instanceof COSDictionary dictionary) {
            // Any dictionary that forms a URI action is emptied in place, so every object that
            // refers to it keeps only an empty dictionary, and the walk does not descend into it.
            PDAction action = PDActionFactory.createAction(dictionary);
            if (action instanceof PDActionURI) {
                dictionary.clear();
                return;
            }
            // The walk uses a copy of the key set; getDictionaryObject resolves indirect
            // references, so the walk follows them into the referenced objects.
            for (COSName key : new HashSet<>(dictionary.keySet())) {
                scrubUriActions(dictionary.getDictionaryObject(key), visited);
            }
            return;
        }

        if (base instanceof COSArray array) {
            for (COSBase item : array) {
                scrubUriActions(item, visited);
            }
        }
    }

    /**
     * Span offsets index charPositions directly because PageStripper adds exactly one position per
     * text character. Null positions (word and line separators) are skipped, so they neither
     * extend a box nor split it. Boxes with no positioned glyph are never added.
     */
    private List<RedactionBox> buildRedactionBoxes(List<AbsoluteSpan> spans, List<TextPosition> charPositions) {
        List<RedactionBox> result = new ArrayList<>();
        int maxIndex = charPositions.size();
        for (AbsoluteSpan span : spans) {
            int start = clamp(span.start, 0, maxIndex);
            int end = clamp(span.end, start, maxIndex);

            // A span that wraps onto another line is split into one box per visual line.
            RedactionBox box = null;
            for (int i = start; i < end; i++) {
                TextPosition position = charPositions.get(i);
                if (position == null) {
                    continue;
                }
                // A glyph outside the current box's vertical band, or more than five points left
                // of its left edge, closes the box and starts a new one with the same label.
                if (box == null || !box.canAbsorb(position)) {
                    if (box != null && box.isValid()) {
                        result.add(box);
                    }
                    box = new RedactionBox(span.label);
                }
                box.add(position);
            }
            if (box != null && box.isValid()) {
                result.add(box);
            }
        }
        return result;
    }

    /**
     * Splits at each '\n', plus the final segment at the end of the page; lineIndex counts every
     * line, blank ones included, so node ids keep gaps where blank lines were skipped.
     */
    private static List<LineTarget> buildLineTargets(int pageIndex, String pageText, List<TextPosition> charPositions) {
        List<LineTarget> targets = new ArrayList<>();
        int lineStart = 0;
        int lineIndex = 0;
        for (int index = 0; index <= pageText.length(); index++) {
            boolean endOfPage = index == pageText.length();
            boolean endOfLine = endOfPage || pageText.charAt(index) == '\n';
            if (!endOfLine) {
                continue;
            }
            LineTarget target = buildLineTarget(pageIndex, lineIndex, pageText, charPositions, lineStart, index);
            if (target != null) {
                targets.add(target);
            }
            lineStart = index + 1;
            lineIndex++;
        }
        return targets;
    }

    /**
     * The node text is the trimmed line, while the box covers every positioned glyph in [start,
     * end), including leading and trailing spaces that have positions. Returns null for a blank
     * line or for a line with no usable glyph. The PDF_LINE label selects the larger line padding
     * when the box is painted.
     */
    private static LineTarget buildLineTarget(int pageIndex, int lineIndex, String pageText,
                                              List<TextPosition> charPositions, int start, int end) {
        String text = pageText.substring(Math.max(0, start), Math.max(start, end)).trim();
        if (text.isEmpty()) {
            return null;
        }
        RedactionBox box = new RedactionBox("PDF_LINE");
        // Stops at the shorter of the line end and the position list, so a text that outruns its
        // positions cannot index past the list.
        int max = Math.min(end, charPositions.size());
        for (int i = Math.max(0, start); i < max; i++) {
            TextPosition position = charPositions.get(i);
            if (position == null) {
                continue;
            }
            box.add(position);
        }
        if (!box.isValid()) {
            return null;
        }
        return new LineTarget(pageIndex, lineIndex, text, box);
    }

    private static List<Anon2OfficeTextNode> buildPdfLineNodes(List<LineTarget> targets) {
        List<Anon2OfficeTextNode> nodes = new ArrayList<>(targets.size());
        for (LineTarget target : targets) {
            // Page index 0 with line index 2 gives the id "pdf/page-0001/line-0003".
            String partName = "pdf/page-" + String.format("%04d", target.pageIndex + 1);
            nodes.add(new Anon2OfficeTextNode(
                    partName + "/line-" + String.format("%04d", target.lineIndex + 1),
                    target.text,
                    partName + " | " + target.text,
                    partName,
                    "pdf-text-line"
            ));
        }
        return nodes;
    }

    /**
     * A line counts as changed when the fallback patterns match, even if the client returned it
     * unchanged; otherwise the two strings are compared with whitespace collapsed, so "A  B " and
     * "A B" are equal.
     */
    private static boolean isLineChanged(String source, String replacement) {
        return isPdfFallbackSensitiveLine(source)
                || !normalizeLineForComparison(source).equals(normalizeLineForComparison(replacement));
    }

    private static String normalizeLineForComparison(String value) {
        // A null reply compares as the empty string, so a null for a non-blank source line counts
        // as a change.
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    private static boolean isPdfFallbackSensitiveLine(String source) {
        String value = source == null ? "" : source;
        if (PDF_FALLBACK_EMAIL_PATTERN.matcher(value).find()) {
            return true;
        }
        if (PDF_FALLBACK_PHONE_PATTERN.matcher(value).find()) {
            return true;
        }
        // Lowercasing and removing all whitespace let the fixed substring checks ignore case and
        // spacing.
        String compact = value.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        return compact.contains("linkedin.")
                || compact.contains("linkedin.com")
                || compact.contains("paris,france");
    }

    /**
     * One empty list per page, so the output gets image-only pages.
     */
    private static List<List<TextLayerEntry>> emptyTextLayers(int pageCount) {
        List<List<TextLayerEntry>> textLayers = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            textLayers.add(Collections.<TextLayerEntry>emptyList());
        }
        return textLayers;
    }

    // Rasterizes every page, paints the redactions into the image and rebuilds a new document from the images,
    // so no original content stream survives in the output.
    private void saveRedactedPdfWithTextLayer(
            PDDocument source,
            List<List<RedactionBox>> boxesByPage,
            List<List<TextLayerEntry>> textLayerByPage,
            Path output
    ) throws IOException {
        // Box and text-layer lists are indexed by source page; a page beyond either list gets no
        // boxes or no text.
        PDFRenderer renderer = new PDFRenderer(source);
        try (PDDocument target = new PDDocument()) {
            // The new document's information dictionary is set the same way as the source's, so
            // the output carries only the anon2 creator and producer.
            scrubMetadata(target);

            for (int pageIndex = 0; pageIndex < source.getNumberOfPages(); pageIndex++) {
                // The renderer paints the source with any page rotation applied, so the image is
                // in display orientation, matching the top-down box coordinates.
                BufferedImage image = renderer.renderImageWithDPI(pageIndex, RASTER_DPI, ImageType.RGB);
                List<RedactionBox> boxes = pageIndex < boxesByPage.size()
                        ? boxesByPage.get(pageIndex)
                        : Collections.<RedactionBox>emptyList();
                paintRasterRedactions(image, boxes);

                // Pixels × 72 / 200 gives points again, so a 1700-pixel-wide image produces a
                // 612-point-wide page, equal to the source display size apart from pixel rounding.
                float widthPoints = image.getWidth() * POINTS_PER_INCH / RASTER_DPI;
                float heightPoints = image.getHeight() * POINTS_PER_INCH / RASTER_DPI;
                PDPage targetPage = new PDPage(new PDRectangle(widthPoints, heightPoints));
                target.addPage(targetPage);

                // Lossless encoding keeps the painted boxes exactly black, with no compression
                // blur at their edges.
                PDImageXObject pageImage = LosslessFactory.createFromImage(target, image);
                try (PDPageContentStream contentStream = new PDPageContentStream(target, targetPage)) {
                    // The image is drawn first and the text is written over it, unpainted.
                    contentStream.drawImage(pageImage, 0f, 0f, widthPoints, heightPoints);
                    List<TextLayerEntry> textLayer = pageIndex < textLayerByPage.size()
                            ? textLayerByPage.get(pageIndex)
                            : Collections.<TextLayerEntry>emptyList();
                    writeInvisibleTextLayer(contentStream, textLayer);
                }
            }
            target.save(output.toFile());
        }
    }

    /**
     * Rendering mode NEITHER neither fills nor strokes the glyphs, so the text can be selected and
     * searched but leaves the image untouched; the mode is set back to FILL afterwards. Every
     * entry uses standard Helvetica at its own size.
     */
    private static void writeInvisibleTextLayer(PDPageContentStream contentStream, List<TextLayerEntry> entries) throws IOException {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        contentStream.setRenderingMode(RenderingMode.NEITHER);
        for (TextLayerEntry entry : entries) {
            contentStream.beginText();
            contentStream.setFont(font, entry.fontSize);
            // The entry's x and y are already in PDF bottom-up coordinates, computed in
            // addTextLayerLine.
            contentStream.setTextMatrix(Matrix.getTranslateInstance(entry.x, entry.y));
            showTextSafely(contentStream, entry.text);
            contentStream.endText();
        }
        contentStream.setRenderingMode(RenderingMode.FILL);
    }

    /**
     * PDFBox's showText throws IllegalArgumentException when the font cannot encode a character;
     * the retry then writes the line reduced to printable ASCII.
     */
    private static void showTextSafely(PDPageContentStream contentStream, String text) throws IOException {
        String safeText = toWinAnsiSafeText(text);
        try {
            contentStream.showText(safeText);
        } catch (IllegalArgumentException e) {
            contentStream.showText(toBasicLatinFallback(safeText));
        }
    }

    /**
     * Only newlines and other control characters become spaces; all other characters pass through
     * unchanged and may still be rejected by the font.
     */
    private static String toWinAnsiSafeText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || Character.isISOControl(c)) {
                result.append(' ');
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Keeps 0x20 through 0x7E and turns every other character into a space, so the length stays
     * the same.
     */
    private static String toBasicLatinFallback(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c >= 0x20 && c <= 0x7e ? c : ' ');
        }
        return result.toString();
    }

    /**
     * Marks each redacted offset in a flag array sized to the longer of the text and the position
     * list, then builds one entry per page line. Redacted characters are replaced by spaces, so
     * the hidden layer never holds the detected text.
     */
    private List<TextLayerEntry> buildTextLayerEntries(String pageText, List<TextPosition> charPositions,
                                                       List<AbsoluteSpan> redactedSpans, float pageHeight) {
        boolean[] redacted = new boolean[Math.max(pageText.length(), charPositions.size())];
        for (AbsoluteSpan span : redactedSpans) {
            int start = clamp(span.start, 0, redacted.length);
            int end = clamp(span.end, start, redacted.length);
            for (int i = start; i < end; i++) {
                redacted[i] = true;
            }
        }

        List<TextLayerEntry> result = new ArrayList<>();
        int lineStart = 0;
        for (int index = 0; index <= pageText.length(); index++) {
            boolean lineEnd = index == pageText.length() || pageText.charAt(index) == '\n';
            if (!lineEnd) {
                continue;
            }
            addTextLayerLine(result, pageText, charPositions, redacted, lineStart, index, pageHeight);
            lineStart = index + 1;
        }
        return result;
    }

    /**
     * A redacted character becomes a space and is never used to place the entry. A null position
     * leaves firstPosition unset, so the next visible character is tried. After trimming, the
     * entry starts at the first visible glyph, while inner gaps left by redaction stay as spaces.
     */
    private void addTextLayerLine(List<TextLayerEntry> result, String pageText, List<TextPosition> charPositions,
                                  boolean[] redacted, int start, int end, float pageHeight) {
        StringBuilder line = new StringBuilder();
        TextPosition firstPosition = null;
        for (int index = start; index < end; index++) {
            char c = pageText.charAt(index);
            boolean isRedacted = index < redacted.length && redacted[index];
            if (isRedacted) {
                line.append(' ');
            } else {
                line.append(c);
                if (firstPosition == null && index < charPositions.size()) {
                    firstPosition = charPositions.get(index);
                }
            }
        }
        String text = line.toString().trim();
        if (text.isEmpty() || firstPosition == null) {
            return;
        }
        float x = Math.max(0f, firstPosition.getX());
        // TextPosition y grows downward; subtracting it from the display height gives PDF
        // bottom-up space, so y 100 on a 792-point page becomes 692.
        float y = Math.max(0f, pageHeight - firstPosition.getY());
        // The size comes from the first visible glyph only and is never below 1 point.
        float fontSize = Math.max(1f, firstPosition.getFontSizeInPt());
        result.add(new TextLayerEntry(text, x, y, fontSize));
    }

    /**
     * For a rotation of 90 or 270 the displayed height is the box width; an A4 crop box of 595 ×
     * 842 rotated 90 gives 595.
     */
    private static float getDisplayPageHeight(PDPage page) {
        PDRectangle cropBox = page.getCropBox() == null ? page.getMediaBox() : page.getCropBox();
        int rotation = page.getRotation();
        return rotation == 90 || rotation == 270 ? cropBox.getWidth() : cropBox.getHeight();
    }

    /**
     * Boxes are in top-down points, the same orientation as the image, so placing them only takes
     * a scale factor.
     */
    private static void paintRasterRedactions(BufferedImage image, List<RedactionBox> boxes) {
        if (boxes == null || boxes.isEmpty()) {
            return;
        }
        // Converts PDF points to pixels of the rendered image.
        double scale = (double) RASTER_DPI / POINTS_PER_INCH;
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(REDACTION_COLOR);
            for (RedactionBox box : boxes) {
                float padX = redactionPaddingX(box);
                float padY = redactionPaddingY(box);
                // Flooring the origin and ceiling the size make the rectangle cover the whole
                // padded box. For example, minX 100 with 1.5 padding gives 98.5 × 2.78 ≈ 273.6,
                // floored to pixel 273.
                int x = floorToPixel(Math.max(0f, box.minX - padX) * scale);
                int y = floorToPixel(Math.max(0f, box.minY - padY) * scale);
                int width = ceilToPixel((box.maxX - box.minX + (padX * 2f)) * scale);
                int height = ceilToPixel((box.maxY - box.minY + (padY * 2f)) * scale);
                // The origin is clamped into the image, and the size is cut to the remaining space
                // but kept at least one pixel, so a box near or past the edge still paints.
                x = clampPixel(x, 0, image.getWidth());
                y = clampPixel(y, 0, image.getHeight());
                width = Math.max(1, Math.min(width, image.getWidth() - x));
                height = Math.max(1, Math.min(height, image.getHeight() - y));
                graphics.fillRect(x, y, width, height);
            }
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Line boxes get 8% of their width, limited to 1.5–12 points: width 300 gives 24, capped at
     * 12, and width 10 gives 0.8, raised to 1.5. All other boxes get 1.5.
     */
    private static float redactionPaddingX(RedactionBox box) {
        if (box == null || !box.isTextLine()) {
            return REDACTION_PADDING_POINTS;
        }
        float width = Math.max(1f, box.maxX - box.minX);
        return Math.max(REDACTION_PADDING_POINTS, Math.min(12f, width * 0.08f));
    }

    /**
     * Line boxes get 85% of their height, limited to 4–28 points, so height 10 gives 8.5; all
     * other boxes get 1.5.
     */
    private static float redactionPaddingY(RedactionBox box) {
        if (box == null || !box.isTextLine()) {
            return REDACTION_PADDING_POINTS;
        }
        float height = Math.max(1f, box.maxY - box.minY);
        return Math.max(4f, Math.min(28f, height * 0.85f));
    }

    private static int floorToPixel(double value) {
        return (int) Math.floor(value);
    }

    private static int ceilToPixel(double value) {
        return (int) Math.ceil(value);
    }

    private static int clampPixel(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps the lists it is given and returns those same list objects from its getters.
     */
    public static final class Anon2PdfResult {
        private final Path outputFile;
        private final List<String> processors;
        private final List<String> warnings;

        private Anon2PdfResult(Path outputFile, List<String> processors, List<String> warnings) {
            this.outputFile = outputFile;
            this.processors = processors;
            this.warnings = warnings;
        }

        public Path getOutputFile() {
            return outputFile;
        }

        public List<String> getProcessors() {
            return processors;
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }

    // Collects page text with one position entry per character; separators get a null position.
    private static final class PageStripper extends PDFTextStripper {
        /**
         * text and charPositions always grow together by one entry each, so index i in one matches
         * index i in the other.
         */
        private StringBuilder text = new StringBuilder();
        private List<TextPosition> charPositions = new ArrayList<>();

        private PageStripper() throws IOException {
        }

        /**
         * New objects replace the old ones instead of clearing them, so a list returned earlier by
         * getCharPositions keeps the previous page's data.
         */
        private void resetForPage() {
            text = new StringBuilder();
            charPositions = new ArrayList<>();
        }

        private String getText() {
            return text.toString();
        }

        private List<TextPosition> getCharPositions() {
            return charPositions;
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) throws IOException {
            if (string == null) {
                return;
            }
            int count = positions == null ? 0 : positions.size();
            for (int i = 0; i < string.length(); i++) {
                text.append(string.charAt(i));
                charPositions.add(count > 0 ? positions.get(Math.min(i, count - 1)) : null);
            }
        }

        @Override
        protected void writeWordSeparator() throws IOException {
            // The separator has no glyph, so a null keeps the two sequences aligned.
            text.append(' ');
            charPositions.add(null);
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            text.append('\n');
            charPositions.add(null);
        }
    }

    /**
     * Half-open [start, end) offsets into the whole page text, as built in detectAbsoluteSpans.
     */
    private static final class AbsoluteSpan {
        private final int start;
        private final int end;
        private final String label;

        private AbsoluteSpan(int start, int end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }
    }

    /**
     * lineIndex counts every line on the page, blank ones included, and is used only to build the
     * node id.
     */
    private static final class LineTarget {
        private final int pageIndex;
        private final int lineIndex;
        private final String text;
        private final RedactionBox box;

        private LineTarget(int pageIndex, int lineIndex, String text, RedactionBox box) {
            this.pageIndex = pageIndex;
            this.lineIndex = lineIndex;
            this.text = text;
            this.box = box;
        }
    }

    /**
     * The bounds start inverted, so the first add sets all four, and isValid stays false until a
     * glyph with positive extent has been added.
     */
    private static final class RedactionBox {
        private final String label;
        private float minX = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE;
        private float minY = Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;

        private RedactionBox(String label) {
            this.label = label;
        }

        /**
         * Joins a glyph when its vertical extent overlaps the box's band, widened by a tolerance
         * of a quarter of the glyph height, kept within 1.5–4 points (height 12 gives 3), and when
         * the glyph does not jump too far left.
         */
        private boolean canAbsorb(TextPosition position) {
            // Coordinates grow downward from the top of the page, the same orientation as the
            // rendered image, so boxes map straight to pixel rows. The y position is the baseline,
            // with the glyph above it.
            float x = position.getX();
            float bottom = position.getY();
            float top = bottom - Math.max(1f, position.getHeightDir());
            float tolerance = Math.max(1.5f, Math.min(4f, position.getHeightDir() * 0.25f));
            boolean sameVerticalBand = top <= maxY + tolerance && bottom >= minY - tolerance;
            // The glyph is compared with the box's left edge, not its right edge, so a small step
            // back, such as an overlapping glyph, stays in the same box.
            boolean sameReadingDirection = x >= minX - MAX_SAME_LINE_BACKTRACK_POINTS;
            return sameVerticalBand && sameReadingDirection;
        }

        /**
         * The box grows by the glyph's advance width and rises from the baseline. For x 50, width
         * 6, baseline 100, font size 10 and height 12, the height becomes min(12, 11.5) = 11.5, so
         * the box gains 50–56 by 88.5–100.
         */
        private void add(TextPosition position) {
            float x = position.getX();
            float y = position.getY();
            float width = Math.max(1f, position.getWidth());
            // Height is capped at 1.15 times the font size, and both sizes are at least 1 point,
            // so zero-size glyphs still give a valid box. The box rises from the baseline y.
            float height = Math.max(1f, Math.min(position.getHeightDir(), position.getFontSizeInPt() * 1.15f));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x + width);
            minY = Math.min(minY, y - height);
            maxY = Math.max(maxY, y);
        }

        /**
         * Requires a label and a positive width and height.
         */
        private boolean isValid() {
            return label != null && minX < maxX && minY < maxY;
        }

        /**
         * Any box labelled PDF_LINE gets the larger line padding when painted.
         */
        private boolean isTextLine() {
            return "PDF_LINE".equals(label);
        }
    }

    /**
     * Coordinates are in PDF bottom-up points for the rebuilt page, and fontSize is at least 1.
     */
    private static final class TextLayerEntry {
        private final String text;
        private final float x;
        private final float y;
        private final float fontSize;

        private TextLayerEntry(String text, float x, float y, float fontSize) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.fontSize = fontSize;
        }
    }
}
