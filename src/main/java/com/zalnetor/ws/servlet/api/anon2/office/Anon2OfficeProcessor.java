package com.zalnetor.ws.servlet.api.anon2.office;

import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;
import com.zalnetor.ws.servlet.api.anon2.office.convert.OfficeImageBlanker;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.HeaderStories;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Anonymizes Office documents.
 *
 * <p>The processor extracts visible text blocks, sends them to Python for pseudonymization,
 * writes the replacements back, then removes metadata and, for OOXML formats, blanks images.</p>
 */
public final class Anon2OfficeProcessor {

    /** Maximum length of one context part. */
    private static final int MAX_CONTEXT_PART_CHARS = 240;

    /** Maximum total context length. */
    private static final int MAX_CONTEXT_TOTAL_CHARS = 1800;

    private final Anon2PythonDepositClient pythonClient;

    /**
     * Builds the processor.
     *
     * @param pythonClient Python pseudonymization client
     */
    public Anon2OfficeProcessor(final Anon2PythonDepositClient pythonClient) {
        this.pythonClient = Objects.requireNonNull(pythonClient, "pythonClient cannot be null!");
    }

    /**
     * Returns the configured Python client.
     *
     * @return Python client
     */
    public Anon2PythonDepositClient getPythonClient() {
        return this.pythonClient;
    }

    /**
     * Processes an Office file into a cleaned temporary output.
     *
     * @param input source Office file
     * @param type document type
     * @param workingDirectory temporary working directory
     * @return processing result
     * @throws Anon2ProcessingException if Office or Python processing fails
     */
    public Anon2OfficeResult process(final Path input, final Anon2DocumentType type, final Path workingDirectory) throws Anon2ProcessingException {
        // No shared session: null is passed on.
        return this.process(input, type, workingDirectory, null);
    }

    /**
     * Processes an Office file into a cleaned temporary output.
     *
     * @param input source Office file
     * @param type document type
     * @param workingDirectory temporary working directory
     * @param pseudonymizationSession shared pseudonymization session
     * @return processing result
     * @throws Anon2ProcessingException if Office or Python processing fails
     */
    public Anon2OfficeResult process(final Path input, final Anon2DocumentType type, final Path workingDirectory, final Anon2PseudonymizationSession pseudonymizationSession) throws Anon2ProcessingException {
        return this.process(input, type, workingDirectory, pseudonymizationSession, Anon2ProcessingOptions.defaults());
    }

    /**
     * Processes an Office file into a cleaned temporary output.
     *
     * @param input source Office file
     * @param type document type
     * @param workingDirectory temporary working directory
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processing result
     * @throws Anon2ProcessingException if Office or Python processing fails
     */
    public Anon2OfficeResult process(final Path input, final Anon2DocumentType type, final Path workingDirectory, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Anon2ProcessingException {
        // Null options fall back to the defaults.
        final Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);
        try {
            // Every call writes fixed file names into this directory. Two documents processed in
            // the same directory overwrite each other's files.
            Files.createDirectories(workingDirectory);
            final List<String> processors = new ArrayList<String>();
            final List<String> warnings = new ArrayList<String>();
            Path processed;

            if (type == Anon2DocumentType.DOCX) {
                processed = this.processDocx(input, workingDirectory, processors, pseudonymizationSession, safeProcessingOptions);
            } else if (type == Anon2DocumentType.XLSX || type == Anon2DocumentType.XLS) {
                processed = this.processWorkbook(input, type, workingDirectory, processors, pseudonymizationSession, safeProcessingOptions);
            } else if (type == Anon2DocumentType.PPTX) {
                processed = this.processPptx(input, workingDirectory, processors, pseudonymizationSession, safeProcessingOptions);
            } else if (type == Anon2DocumentType.DOC) {
                processed = this.processDoc(input, workingDirectory, processors, warnings, pseudonymizationSession, safeProcessingOptions);
            } else if (type == Anon2DocumentType.PPT) {
                processed = this.processPpt(input, workingDirectory, processors, pseudonymizationSession, safeProcessingOptions);
            } else {
                throw new Anon2ProcessingException(Anon2ErrorCode.UNSUPPORTED_FILE_TYPE, "Unsupported Office type: " + type);
            }

            // The metadata cleaner runs for every format, after text replacement, and writes to a
            // new file.
            Path finalOutput = workingDirectory.resolve("final." + type.getExtension());
            Anon2OfficeMetadataCleaner.clean(processed, finalOutput);
            processors.add("anon2-office-metadata-cleaner");

            // Image blanking applies only to ZIP-based formats. Legacy formats keep their images.
            if (Anon2OfficeProcessor.isModernOffice(type)) {
                final Path noImagesOutput = workingDirectory.resolve("final-no-images." + type.getExtension());
                // Written to a separate file, and finalOutput then points to the image-free copy.
                OfficeImageBlanker.blankImages(finalOutput.toFile(), noImagesOutput.toFile());
                finalOutput = noImagesOutput;
                processors.add("anon2-office-image-blanker");
            }

            return new Anon2OfficeResult(finalOutput, processors, warnings);
        } catch (final Anon2ProcessingException exception) {
            exception.printStackTrace(System.out);
            throw exception;
        } catch (final Exception exception) {
            exception.printStackTrace(System.out);
            throw new Anon2ProcessingException(Anon2ErrorCode.OFFICE_PROCESSING_FAILED, "Office anon2 processing failed for " + type + ": " + input.getFileName(), exception);
        }
    }

    /**
     * Returns whether the document type is a modern ZIP/OOXML Office file.
     *
     * <p>Image blanking is only applied to these formats.</p>
     *
     * @param type document type
     * @return true for modern Office document types processed with POI OOXML APIs
     */
    private static boolean isModernOffice(final Anon2DocumentType type) {
        return (type == Anon2DocumentType.DOCX) || (type == Anon2DocumentType.XLSX) || (type == Anon2DocumentType.PPTX);
    }

    /**
     * Processes modern .docx files.
     *
     * @param input source file
     * @param workingDirectory working directory
     * @param processors processor names
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processed file
     * @throws Exception if processing fails
     */
    private Path processDocx(final Path input, final Path workingDirectory, final List<String> processors, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Exception {
        final Path cleaned = workingDirectory.resolve("cleaned.docx");
        // Hyperlink cleanup is saved to an intermediate file before text anonymization. The
        // resources close in reverse order after write.
        try (InputStream in = Files.newInputStream(input); XWPFDocument document = new XWPFDocument(in); OutputStream out = Files.newOutputStream(cleaned)) {
            Anon2OfficeHyperlinkCleaner.clean(document);
            document.write(out);
        }
        final Path xmlOutput = workingDirectory.resolve("processed-xml.docx");
        // The text anonymizer reads the hyperlink-cleaned copy and also receives the original
        // input.
        Anon2OoxmlTextAnonymizer.anonymize(cleaned, xmlOutput, input, this.pythonClient, pseudonymizationSession, processingOptions);
        processors.add("anon2-ooxml-text-anonymizer");
        processors.add("anon2-office-hyperlink-cleaner");
        processors.add("anon2-python-deposit");
        return xmlOutput;
    }

    /**
     * Processes modern or legacy workbooks.
     *
     * @param input source file
     * @param type workbook type
     * @param workingDirectory working directory
     * @param processors processor names
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processed file
     * @throws Exception if processing fails
     */
    private Path processWorkbook(final Path input, final Anon2DocumentType type, final Path workingDirectory, final List<String> processors, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Exception {
        final Path output = workingDirectory.resolve("processed." + type.getExtension());
        try (InputStream in = Files.newInputStream(input); Workbook workbook = this.openWorkbook(in, type); OutputStream out = Files.newOutputStream(output)) {
            Anon2OfficeHyperlinkCleaner.clean(workbook);
            final List<CellTarget> targets = new ArrayList<CellTarget>();
            // The French locale only changes how neighboring values look in the context, for
            // example with a decimal comma. No formatted value is written back.
            final DataFormatter formatter = new DataFormatter(Locale.FRANCE);
            for (final Sheet sheet : workbook) {
                final String sheetContext = Anon2OfficeProcessor.buildSheetContext(sheet, formatter);
                for (final Row row : sheet) {
                    for (final Cell cell : row) {
                        // Only cells of type STRING are sent. Numeric, boolean and formula cells,
                        // including formulas that yield text, are left untouched.
                        if (cell.getCellType() == CellType.STRING) {
                            targets.add(new CellTarget(cell, sheet.getSheetName(), Anon2OfficeProcessor.buildCellContext(sheet, row, cell, formatter, sheetContext)));
                        }
                    }
                }
            }
            // Every target and its context are collected before any replacement, so all contexts
            // are built from the original text. Replacements happen in memory on the open workbook
            // and must come before write.
            this.replaceTargets(input, targets, pseudonymizationSession, processingOptions);
            workbook.write(out);
        }
        processors.add(type == Anon2DocumentType.XLSX ? "anon2-poi-xlsx" : "anon2-poi-xls");
        processors.add("anon2-office-hyperlink-cleaner");
        processors.add("anon2-python-deposit");
        return output;
    }

    /**
     * Processes modern .pptx files.
     *
     * @param input source file
     * @param workingDirectory working directory
     * @param processors processor names
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processed file
     * @throws Exception if processing fails
     */
    private Path processPptx(final Path input, final Path workingDirectory, final List<String> processors, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Exception {
        final Path output = workingDirectory.resolve("processed.pptx");
        try (InputStream in = Files.newInputStream(input); XMLSlideShow slideShow = new XMLSlideShow(in); OutputStream out = Files.newOutputStream(output)) {
            Anon2OfficeHyperlinkCleaner.clean(slideShow);
            final List<PptParagraphTarget> targets = new ArrayList<PptParagraphTarget>();
            this.collectParagraphs(slideShow, targets);
            this.replaceTargets(input, targets, pseudonymizationSession, processingOptions);
            slideShow.write(out);
        }
        processors.add("anon2-poi-pptx");
        processors.add("anon2-office-hyperlink-cleaner");
        processors.add("anon2-python-deposit");
        return output;
    }

    /**
     * Processes legacy .doc files.
     *
     * @param input source file
     * @param workingDirectory working directory
     * @param processors processor names
     * @param warnings warnings
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processed file
     * @throws Exception if processing fails
     */
    private Path processDoc(final Path input, final Path workingDirectory, final List<String> processors, final List<String> warnings, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Exception {
        final Path output = workingDirectory.resolve("processed.doc");
        try (InputStream in = Files.newInputStream(input); HWPFDocument document = new HWPFDocument(in); OutputStream out = Files.newOutputStream(output)) {
            final List<LegacyWordParagraphTarget> targets = this.collectLegacyWordTargets(document);
            this.replaceTargets(input, targets, pseudonymizationSession, processingOptions);
            document.write(out);
        }
        // Always added for .doc, since no hyperlink cleaner runs on this format.
        warnings.add("Legacy .doc hyperlink cleanup is limited to visible text replacement.");
        processors.add("anon2-poi-doc");
        processors.add("anon2-python-deposit");
        return output;
    }

    /**
     * Processes legacy .ppt files.
     *
     * @param input source file
     * @param workingDirectory working directory
     * @param processors processor names
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @return processed file
     * @throws Exception if processing fails
     */
    private Path processPpt(final Path input, final Path workingDirectory, final List<String> processors, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Exception {
        final Path output = workingDirectory.resolve("processed.ppt");
        try (InputStream in = Files.newInputStream(input); HSLFSlideShow slideShow = new HSLFSlideShow(in); OutputStream out = Files.newOutputStream(output)) {
            Anon2OfficeHyperlinkCleaner.clean(slideShow);
            final List<LegacyPptParagraphTarget> targets = new ArrayList<LegacyPptParagraphTarget>();
            this.collectParagraphs(slideShow, targets);
            this.replaceTargets(input, targets, pseudonymizationSession, processingOptions);
            slideShow.write(out);
        }
        processors.add("anon2-poi-ppt");
        processors.add("anon2-office-hyperlink-cleaner");
        processors.add("anon2-python-deposit");
        return output;
    }

    /**
     * Opens a workbook using the document type.
     *
     * @param in source stream
     * @param type workbook type
     * @return workbook
     * @throws Exception if opening fails
     */
    private Workbook openWorkbook(final InputStream in, final Anon2DocumentType type) throws Exception {
        if (type == Anon2DocumentType.XLSX) {
            return new XSSFWorkbook(in);
        }
        if (type == Anon2DocumentType.XLS) {
            return new HSSFWorkbook(in);
        }
        throw new Anon2ProcessingException(Anon2ErrorCode.UNSUPPORTED_FILE_TYPE, "Unsupported workbook type: " + type);
    }

    /**
     * Sends targets to Python and applies returned replacements.
     *
     * @param sourceFile original source file sent to Python
     * @param targets document text targets
     * @param pseudonymizationSession shared pseudonymization session
     * @param processingOptions Python processing options for the current file
     * @throws Anon2ProcessingException if Python does not return the expected result shape
     */
    private void replaceTargets(final Path sourceFile, final List<? extends TextTarget> targets, final Anon2PseudonymizationSession pseudonymizationSession, final Anon2ProcessingOptions processingOptions) throws Anon2ProcessingException {
        // With no text to send, the client is not called and the document is written with only the
        // earlier cleanup applied.
        if (targets.isEmpty()) {
            return;
        }
        final List<Anon2OfficeTextNode> nodes = new ArrayList<Anon2OfficeTextNode>(targets.size());
        for (final TextTarget target : targets) {
            nodes.add(new Anon2OfficeTextNode(target.id(), target.text(), target.context(), target.partName(), target.contentType()));
        }
        final List<String> replaced = this.pythonClient.replaceOfficeNodes(sourceFile, nodes, pseudonymizationSession, processingOptions);
        // Replacements are matched to targets by position alone. The client must return exactly
        // one string per node, in the order sent. Any other count aborts before a single target is
        // changed.
        if (replaced.size() != targets.size()) {
            throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned " + replaced.size() + " nodes, expected " + targets.size());
        }
        // Applied only once the whole batch is back, so a count mismatch never leaves the document
        // half replaced. Applied from the last target back, so a legacy Word edit never shifts the
        // offsets of the paragraphs still to replace.
        for (int i = targets.size() - 1; i >= 0; i--) {
            targets.get(i).replace(replaced.get(i));
        }
    }

    /**
     * Collects visible legacy .doc paragraphs.
     *
     * @param document legacy Word document
     * @return paragraph targets
     */
    private List<LegacyWordParagraphTarget> collectLegacyWordTargets(final HWPFDocument document) {
        final Set<String> seenParagraphs = new HashSet<String>();
        final List<LegacyWordParagraphTarget> targets = new ArrayList<LegacyWordParagraphTarget>();
        final List<Range> ranges = new ArrayList<Range>();
        this.addRange(ranges, document.getRange());
        this.addRange(ranges, document.getFootnoteRange());
        this.addRange(ranges, document.getEndnoteRange());
        this.addRange(ranges, document.getCommentsRange());
        // Header and footer subranges that are absent come back null and are skipped by addRange.
        this.addRange(ranges, document.getMainTextboxRange());
        final HeaderStories headerStories = new HeaderStories(document);
        this.addRange(ranges, headerStories.getEvenHeaderSubrange());
        this.addRange(ranges, headerStories.getOddHeaderSubrange());
        this.addRange(ranges, headerStories.getFirstHeaderSubrange());
        this.addRange(ranges, headerStories.getEvenFooterSubrange());
        this.addRange(ranges, headerStories.getOddFooterSubrange());
        this.addRange(ranges, headerStories.getFirstFooterSubrange());
        for (final Range range : ranges) {
            this.collectParagraphs(range, targets, seenParagraphs);
        }
        // Sorted in text order, since the stories above are not listed in the order they are
        // stored.
        targets.sort(Comparator.comparingInt(target -> target.paragraph.getStartOffset()));
        return targets;
    }

    /**
     * Adds a range when present.
     *
     * @param ranges output range list
     * @param range range to add
     */
    private void addRange(final List<Range> ranges, final Range range) {
        if (range != null) {
            ranges.add(range);
        }
    }

    /**
     * Collects paragraphs from a legacy range.
     *
     * @param range legacy document range
     * @param targets output paragraph targets
     * @param seenParagraphs already processed paragraph offsets
     */
    private void collectParagraphs(final Range range, final List<LegacyWordParagraphTarget> targets, final Set<String> seenParagraphs) {
        for (int index = 0; index < range.numParagraphs(); index++) {
            final Paragraph paragraph = range.getParagraph(index);
            // Paragraphs are keyed by start and end offsets, so one reached through more than one
            // range is sent only once. Set.add returns false for a key already seen.
            final String key = paragraph.getStartOffset() + ":" + paragraph.getEndOffset();
            if (seenParagraphs.add(key)) {
                final LegacyWordParagraphTarget target = LegacyWordParagraphTarget.of(paragraph);
                if (target != null) {
                    targets.add(target);
                }
            }
        }
    }

    /**
     * Collects paragraphs from a Word body.
     *
     * @param body document body
     * @param partName logical OOXML part name
     * @param inheritedContext context inherited from the parent container
     * @param targets output paragraph targets
     * @param counter target counter
     */
    private void collectParagraphs(final IBody body, final String partName, final String inheritedContext, final List<WordParagraphTarget> targets, final int[] counter) {
        final List<IBodyElement> bodyElements = body.getBodyElements();

        for (int index = 0; index < bodyElements.size(); index++) {
            final IBodyElement bodyElement = bodyElements.get(index);

            if (bodyElement instanceof XWPFParagraph paragraph) {
                // Blank paragraphs are skipped and use up no id, so word-0, word-1 and so on
                // number only non-blank paragraphs in document order. The counter is an array so
                // recursive calls into table cells share it.
                if (!paragraph.getText().isBlank()) {
                    targets.add(new WordParagraphTarget(paragraph, "word-" + counter[0]++, partName, Anon2OfficeProcessor.mergeContexts(inheritedContext, Anon2OfficeProcessor.buildBodyWindowContext(bodyElements, index))));
                }
            } else if (bodyElement instanceof XWPFTable table) {
                final String tableContext = Anon2OfficeProcessor.mergeContexts(Anon2OfficeProcessor.buildTableContext(table, inheritedContext), Anon2OfficeProcessor.buildBodyWindowContext(bodyElements, index));
                for (final XWPFTableRow row : table.getRows()) {
                    final String rowContext = Anon2OfficeProcessor.mergeContexts(tableContext, Anon2OfficeProcessor.buildRowContext(row));
                    for (final XWPFTableCell cell : row.getTableCells()) {
                        // Each cell is itself a body, so nested tables go through the same
                        // recursion, with the row context as their inherited context.
                        this.collectParagraphs(cell, partName, rowContext, targets, counter);
                    }
                }
            }
        }
    }

    /**
     * Builds a short context made of body elements around the current body element.
     *
     * @param bodyElements all top-level body elements
     * @param index current element index
     * @return short nearby context
     */
    private static String buildBodyWindowContext(final List<IBodyElement> bodyElements, final int index) {
        final StringBuilder context = new StringBuilder();
        // Takes up to three elements on each side, clamped to the list. Example: index 1 in a list
        // of 10 gives elements 0 to 4, labelled previous, current and next. Tables in the window
        // contribute the text of their first rows.
        final int from = Math.max(0, index - 3);
        final int to = Math.min(bodyElements.size() - 1, index + 3);
        for (int i = from; i <= to; i++) {
            final String text = Anon2OfficeProcessor.bodyElementText(bodyElements.get(i));
            if (!text.isBlank()) {
                Anon2OfficeProcessor.appendContext(context, (i == index ? "current=" : (i < index ? "previous=" : "next=")) + text);
            }
        }
        return context.toString();
    }

    /**
     * Returns the visible text of a paragraph-like body element.
     *
     * @param bodyElement body element
     * @return visible text or empty string
     */
    private static String bodyElementText(final IBodyElement bodyElement) {
        if (bodyElement instanceof XWPFParagraph paragraph) {
            final String text = paragraph.getText();
            return (text == null) ? "" : text;
        }
        if (bodyElement instanceof XWPFTable table) {
            return Anon2OfficeProcessor.buildTableContext(table, "");
        }
        return "";
    }

    /**
     * Collects paragraphs from a modern PowerPoint slideshow.
     *
     * @param slideShow slideshow
     * @param targets output paragraph targets
     */
    private void collectParagraphs(final XMLSlideShow slideShow, final List<PptParagraphTarget> targets) {
        int slideIndex = 1;
        for (final XSLFSlide slide : slideShow.getSlides()) {
            // Built once per slide from all shapes, groups and tables included, before any
            // replacement.
            final String slideContext = Anon2OfficeProcessor.buildSlideContext(slide);
            for (final XSLFShape shape : slide.getShapes()) {
                // Slide numbers start at 1, giving "ppt/slide1".
                this.collectParagraphs(shape, targets, "ppt/slide" + (slideIndex), slideContext);
            }
            slideIndex++;
        }
    }

    /**
     * Collects paragraphs from a PowerPoint shape.
     *
     * @param shape shape to inspect
     * @param targets output paragraph targets
     * @param partName logical part name
     * @param context slide context
     */
    private void collectParagraphs(final XSLFShape shape, final List<PptParagraphTarget> targets, final String partName, final String context) {
        if (shape instanceof XSLFGroupShape groupShape) {
            for (final XSLFShape child : groupShape.getShapes()) {
                this.collectParagraphs(child, targets, partName, context);
            }
        } else if (shape instanceof XSLFTable table) {
            for (final XSLFTableRow row : table.getRows()) {
                final String rowContext = Anon2OfficeProcessor.buildRowContext(row, context);
                for (final XSLFTableCell cell : row.getCells()) {
                    for (final XSLFTextParagraph paragraph : cell.getTextParagraphs()) {
                        if (!paragraph.getText().isBlank()) {
                            targets.add(new PptParagraphTarget(paragraph, partName, rowContext));
                        }
                    }
                }
            }
        } else if (shape instanceof XSLFTextShape textShape) {
            for (final XSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                if (!paragraph.getText().isBlank()) {
                    targets.add(new PptParagraphTarget(paragraph, partName, context));
                }
            }
        }
    }

    /**
     * Collects paragraphs from a legacy PowerPoint slideshow.
     *
     * @param slideShow slideshow
     * @param targets output paragraph targets
     */
    private void collectParagraphs(final HSLFSlideShow slideShow, final List<LegacyPptParagraphTarget> targets) {
        for (final HSLFSlide slide : slideShow.getSlides()) {
            for (final HSLFShape shape : slide.getShapes()) {
                this.collectParagraphs(shape, targets);
            }
        }
    }

    /**
     * Collects paragraphs from a legacy PowerPoint shape.
     *
     * @param shape shape to inspect
     * @param targets output paragraph targets
     */
    private void collectParagraphs(final HSLFShape shape, final List<LegacyPptParagraphTarget> targets) {
        if (shape instanceof HSLFGroupShape groupShape) {
            for (final HSLFShape child : groupShape.getShapes()) {
                this.collectParagraphs(child, targets);
            }
        } else if (shape instanceof HSLFTextShape textShape) {
            for (final HSLFTextParagraph paragraph : textShape.getTextParagraphs()) {
                final LegacyPptParagraphTarget target = LegacyPptParagraphTarget.of(paragraph);
                if (target != null) {
                    targets.add(target);
                }
            }
        }
    }

    /**
     * Removes trailing ISO control characters from text.
     *
     * @param text source text
     * @return visible text without trailing ISO control characters
     */
    private static String stripTrailingControlChars(final String text) {
        int end = text.length();
        // Only the tail is stripped. ISO control characters are U+0000 to U+001F and U+007F to
        // U+009F, so tabs and breaks inside the text stay.
        while ((end > 0) && Character.isISOControl(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Returns a body part name when POI can provide one.
     *
     * @param body body to inspect
     * @param fallback fallback name
     * @return part name
     */
    private static String partName(final IBody body, final String fallback) {
        try {
            // Any runtime failure while resolving the part name falls back to the given name.
            return body.getPart().getPackagePart().getPartName().getName();
        } catch (final RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Builds row context from Word cells.
     *
     * @param row table row
     * @return concatenated cell values
     */
    private static String buildRowContext(final XWPFTableRow row) {
        final StringBuilder context = new StringBuilder();
        for (final XWPFTableCell cell : row.getTableCells()) {
            Anon2OfficeProcessor.appendContext(context, cell.getText());
        }
        return context.toString();
    }

    /**
     * Builds table context from the first rows.
     *
     * @param table Word table
     * @param inheritedContext context inherited from parent
     * @return concatenated table values
     */
    private static String buildTableContext(final XWPFTable table, final String inheritedContext) {
        final StringBuilder context = new StringBuilder();
        Anon2OfficeProcessor.appendContext(context, inheritedContext);
        int rowCount = 0;
        for (final XWPFTableRow row : table.getRows()) {
            Anon2OfficeProcessor.appendContext(context, Anon2OfficeProcessor.buildRowContext(row));
            rowCount++;
            // Only the first four rows go into the table context.
            if (rowCount >= 4) {
                break;
            }
        }
        return context.toString();
    }

    /**
     * Builds row context from Excel cells.
     *
     * @param row spreadsheet row
     * @param formatter displayed value formatter
     * @return concatenated formatted cell values
     */
    private static String buildRowContext(final Row row, final DataFormatter formatter) {
        final StringBuilder context = new StringBuilder();
        if (row == null) {
            return "";
        }
        for (final Cell cell : row) {
            Anon2OfficeProcessor.appendContext(context, Anon2OfficeProcessor.formatCell(cell, formatter));
        }
        return context.toString();
    }

    /**
     * Builds sheet context from the first rows.
     *
     * @param sheet spreadsheet sheet
     * @param formatter displayed value formatter
     * @return sheet context
     */
    private static String buildSheetContext(final Sheet sheet, final DataFormatter formatter) {
        final StringBuilder context = new StringBuilder();
        Anon2OfficeProcessor.appendContext(context, "sheet=" + sheet.getSheetName());
        int collectedRows = 0;
        for (final Row row : sheet) {
            final String rowText = Anon2OfficeProcessor.buildRowContext(row, formatter);
            if (rowText.isBlank()) {
                continue;
            }
            Anon2OfficeProcessor.appendContext(context, "header-row-" + row.getRowNum() + "=" + rowText);
            collectedRows++;
            // The first eight non-blank rows are labelled header-row-N with their zero-based row
            // number, whatever they contain.
            if (collectedRows >= 8) {
                break;
            }
        }
        return context.toString();
    }

    /**
     * Builds compact neighboring context for one Excel cell.
     *
     * @param sheet spreadsheet sheet
     * @param row current row
     * @param cell current targeted cell
     * @param formatter displayed value formatter
     * @param sheetContext base sheet context
     * @return compact cell context
     */
    private static String buildCellContext(final Sheet sheet, final Row row, final Cell cell, final DataFormatter formatter, final String sheetContext) {
        final StringBuilder context = new StringBuilder();
        // sheetContext goes in as a single part, so only its first 240 characters are kept. Order
        // decides priority: with eight parts of up to 243 characters each, the right neighbor is
        // the first to be cut.
        Anon2OfficeProcessor.appendContext(context, sheetContext);
        Anon2OfficeProcessor.appendContext(context, "sheet=" + sheet.getSheetName());
        Anon2OfficeProcessor.appendContext(context, "row=" + Anon2OfficeProcessor.buildRowContext(row, formatter));
        // For the first row this asks for row -1. POI returns null for a missing row, and
        // buildRowContext turns that into empty text. The "previous-row=" label itself is still
        // appended.
        Anon2OfficeProcessor.appendContext(context, "previous-row=" + Anon2OfficeProcessor.buildRowContext(sheet.getRow(row.getRowNum() - 1), formatter));
        Anon2OfficeProcessor.appendContext(context, "next-row=" + Anon2OfficeProcessor.buildRowContext(sheet.getRow(row.getRowNum() + 1), formatter));
        Anon2OfficeProcessor.appendContext(context, "column=" + Anon2OfficeProcessor.buildColumnContext(sheet, cell.getColumnIndex(), row.getRowNum(), formatter));
        Anon2OfficeProcessor.appendContext(context, "left=" + Anon2OfficeProcessor.formatCellAt(row, cell.getColumnIndex() - 1, formatter));
        Anon2OfficeProcessor.appendContext(context, "right=" + Anon2OfficeProcessor.formatCellAt(row, cell.getColumnIndex() + 1, formatter));
        return context.toString();
    }

    /**
     * Builds a compact vertical context for a column.
     *
     * @param sheet spreadsheet sheet
     * @param columnIndex column index
     * @param rowIndex current row index
     * @param formatter displayed value formatter
     * @return column context
     */
    private static String buildColumnContext(final Sheet sheet, final int columnIndex, final int rowIndex, final DataFormatter formatter) {
        final StringBuilder context = new StringBuilder();
        int collected = 0;
        // Scans from eight rows above to two rows below, current row included, top to bottom, and
        // stops at eight non-blank values. Example: for row 20 the window is 12 to 22. If all are
        // filled, rows 12 to 19 are taken and the current row and those below are not.
        for (int r = Math.max(0, rowIndex - 8); r <= (rowIndex + 2); r++) {
            final Row row = sheet.getRow(r);
            if (row != null) {
                final String value = Anon2OfficeProcessor.formatCell(row.getCell(columnIndex), formatter);
                if (!value.isBlank()) {
                    Anon2OfficeProcessor.appendContext(context, value);
                    collected++;
                    if (collected >= 8) {
                        break;
                    }
                }
            }
        }
        return context.toString();
    }

    /**
     * Formats a spreadsheet cell.
     *
     * @param cell cell to format
     * @param formatter displayed value formatter
     * @return displayed value
     */
    private static String formatCell(final Cell cell, final DataFormatter formatter) {
        if (cell == null) {
            return "";
        }
        final String value = formatter.formatCellValue(cell);
        return (value == null) ? "" : value;
    }

    /**
     * Formats a cell at an optional column index.
     *
     * @param row spreadsheet row
     * @param columnIndex column index
     * @param formatter displayed value formatter
     * @return displayed value or empty text
     */
    private static String formatCellAt(final Row row, final int columnIndex, final DataFormatter formatter) {
        // Guards the left neighbor of column 0.
        if ((row == null) || (columnIndex < 0)) {
            return "";
        }
        return Anon2OfficeProcessor.formatCell(row.getCell(columnIndex), formatter);
    }

    /**
     * Builds row context for PowerPoint cells.
     *
     * @param row PowerPoint row
     * @param inheritedContext inherited context
     * @return row context
     */
    private static String buildRowContext(final XSLFTableRow row, final String inheritedContext) {
        // The inherited slide context is copied in as is, without the 240-character part limit. If
        // it already holds 1800 characters, no cell text is added.
        final StringBuilder context = new StringBuilder(inheritedContext == null ? "" : inheritedContext);
        for (final XSLFTableCell cell : row.getCells()) {
            Anon2OfficeProcessor.appendContext(context, cell.getText());
        }
        return context.toString();
    }

    /**
     * Builds slide context from all text shapes.
     *
     * @param slide slide
     * @return slide context
     */
    private static String buildSlideContext(final XSLFSlide slide) {
        final StringBuilder context = new StringBuilder();
        for (final XSLFShape shape : slide.getShapes()) {
            Anon2OfficeProcessor.appendSlideText(context, shape);
        }
        return context.toString();
    }

    /**
     * Appends PowerPoint shape text to slide context.
     *
     * @param context context buffer
     * @param shape shape to inspect
     */
    private static void appendSlideText(final StringBuilder context, final XSLFShape shape) {
        if (shape instanceof XSLFGroupShape groupShape) {
            for (final XSLFShape child : groupShape.getShapes()) {
                Anon2OfficeProcessor.appendSlideText(context, child);
            }
        } else if (shape instanceof XSLFTable table) {
            for (final XSLFTableRow row : table.getRows()) {
                for (final XSLFTableCell cell : row.getCells()) {
                    Anon2OfficeProcessor.appendContext(context, cell.getText());
                }
            }
        } else if (shape instanceof XSLFTextShape textShape) {
            Anon2OfficeProcessor.appendContext(context, textShape.getText());
        }
    }

    /**
     * Appends context while keeping it short.
     *
     * @param context context buffer
     * @param value text to append
     */
    private static void appendContext(final StringBuilder context, final String value) {
        // Each part is trimmed, cut to 240 characters and joined with " | ". The buffer never
        // exceeds 1800 characters. Null or blank values add nothing, not even a separator.
        if ((value == null) || value.isBlank()) {
            return;
        }
        // Once the buffer is full, every later part is dropped, so parts appended first take
        // priority.
        if (context.length() >= MAX_CONTEXT_TOTAL_CHARS) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.length() > MAX_CONTEXT_PART_CHARS) {
            trimmed = trimmed.substring(0, MAX_CONTEXT_PART_CHARS);
        }
        if (context.length() > 0) {
            // A separator is added only if at least one character can follow it. Example: at
            // length 1797 the part is dropped. At length 1700 the separator brings the buffer to
            // 1703, and only the first 97 characters of the part fit.
            if (context.length() + 3 >= MAX_CONTEXT_TOTAL_CHARS) {
                return;
            }
            context.append(" | ");
        }
        final int remaining = MAX_CONTEXT_TOTAL_CHARS - context.length();
        if (trimmed.length() > remaining) {
            context.append(trimmed, 0, remaining);
        } else {
            context.append(trimmed);
        }
    }

    /**
     * Merges inherited and body-level context while keeping the result compact.
     *
     * @param first first context
     * @param second second context
     * @return compact merged context
     */
    private static String mergeContexts(final String first, final String second) {
        final StringBuilder context = new StringBuilder();
        // Each side is added as one part and cut to 240 characters. A merged result is therefore
        // at most 240 + 3 + 240 = 483 characters, so nested table contexts shrink rather than
        // grow.
        Anon2OfficeProcessor.appendContext(context, first);
        Anon2OfficeProcessor.appendContext(context, second);
        return context.toString();
    }

    /**
     * Common editable text target interface.
     */
    private interface TextTarget {

        /**
         * Returns this target ID.
         *
         * @return target ID
         */
        String id();

        /**
         * Returns current text.
         *
         * @return text value
         */
        String text();

        /**
         * Returns context.
         *
         * @return context description
         */
        String context();

        /**
         * Returns logical part name.
         *
         * @return part name
         */
        String partName();

        /**
         * Returns content type.
         *
         * @return content type
         */
        String contentType();

        /**
         * Replaces the current text.
         *
         * @param text replacement text
         */
        void replace(String text);
    }

    /**
     * Excel cell text target.
     */
    private static final class CellTarget implements TextTarget {

        private final Cell cell;

        private final String sheetName;

        private final String context;

        /**
         * Builds the target.
         *
         * @param cell spreadsheet cell
         * @param sheetName sheet name
         * @param context compact cell context
         */
        private CellTarget(final Cell cell, final String sheetName, final String context) {
            this.cell = cell;
            this.sheetName = sheetName;
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String id() {
            // Built from the sheet name and zero-based row and column indices. Example: cell C1 on
            // "Sheet1" gives "xlsx-Sheet1-r0-c2". The same prefix is used for .xls workbooks.
            return "xlsx-" + this.sheetName + "-r" + this.cell.getRowIndex() + "-c" + this.cell.getColumnIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String text() {
            return this.cell.getStringCellValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String context() {
            return this.context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String partName() {
            // A logical label built from the sheet name, not a package part path.
            return "xl/worksheets/" + this.sheetName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String contentType() {
            return "xlsx-cell";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(final String text) {
            // A null reply is written as empty text.
            this.cell.setCellValue(text == null ? "" : text);
        }
    }

    /**
     * Word paragraph text target.
     */
    private static final class WordParagraphTarget implements TextTarget {

        private final XWPFParagraph paragraph;

        private final String id;

        private final String partName;

        private final String context;

        /**
         * Builds the target.
         *
         * @param paragraph Word paragraph
         * @param id target ID
         * @param partName logical part name
         * @param context compact paragraph context
         */
        private WordParagraphTarget(final XWPFParagraph paragraph, final String id, final String partName, final String context) {
            this.paragraph = paragraph;
            this.id = id;
            this.partName = partName;
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String id() {
            return this.id;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String text() {
            return this.paragraph.getText();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String context() {
            return this.context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String partName() {
            return this.partName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String contentType() {
            return "docx-paragraph";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(final String text) {
            // Only the first run's character properties survive. They are copied before the runs
            // are removed, so they no longer depend on the removed XML. The cast is needed because
            // copy() returns a generic XmlObject. Formatting of later runs is lost, and a
            // paragraph with no runs or no properties gets an unformatted run.
            final XWPFRun styleRun = this.paragraph.getRuns().isEmpty() ? null : this.paragraph.getRuns().get(0);
            final CTRPr style = (styleRun == null || !styleRun.getCTR().isSetRPr()) ? null : (CTRPr) styleRun.getCTR().getRPr().copy();
            // Removing from the last index down keeps the remaining indices valid while the run
            // list shrinks.
            for (int i = this.paragraph.getRuns().size() - 1; i >= 0; i--) {
                this.paragraph.removeRun(i);
            }
            final XWPFRun run = this.paragraph.createRun();
            if (style != null) {
                run.getCTR().setRPr(style);
            }
            run.setText(text == null ? "" : text);
        }
    }

    /**
     * PowerPoint paragraph text target.
     */
    private static final class PptParagraphTarget implements TextTarget {

        private final XSLFTextParagraph paragraph;

        private final String partName;

        private final String context;

        /**
         * Builds the target.
         *
         * @param paragraph PowerPoint paragraph
         * @param partName logical part name
         * @param context compact paragraph context
         */
        private PptParagraphTarget(final XSLFTextParagraph paragraph, final String partName, final String context) {
            this.paragraph = paragraph;
            this.partName = partName;
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String id() {
            // Derived from object identity, so the id changes from one run to the next and carries
            // no position in the file.
            return this.partName + "-paragraph-" + System.identityHashCode(this.paragraph);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String text() {
            return this.paragraph.getText();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String context() {
            return this.context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String partName() {
            return this.partName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String contentType() {
            return "pptx-paragraph";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(final String text) {
            // The run list is copied because removeTextRun changes the paragraph's own list while
            // this loop runs.
            final List<XSLFTextRun> runs = new ArrayList<XSLFTextRun>(this.paragraph.getTextRuns());
            // Stops at index 1, so the first run and its formatting stay in place and receive the
            // whole replacement.
            for (int i = runs.size() - 1; i >= 1; i--) {
                this.paragraph.removeTextRun(runs.get(i));
            }
            // Read again after the removals. addNewTextRun only applies to a paragraph that had no
            // runs at all.
            final XSLFTextRun run = this.paragraph.getTextRuns().isEmpty() ? this.paragraph.addNewTextRun() : this.paragraph.getTextRuns().get(0);
            run.setText(text == null ? "" : text);
        }
    }

    /**
     * Legacy Word paragraph target that preserves trailing Word control characters.
     */
    private static final class LegacyWordParagraphTarget implements TextTarget {

        private final Paragraph paragraph;

        /**
         * Searchable legacy paragraph text, including trailing control characters.
         */
        private final String sourceText;

        /**
         * Text visible to Python, without trailing control characters.
         */
        private final String visibleText;

        private final String trailingControlChars;

        /**
         * Builds the target.
         *
         * @param paragraph legacy Word paragraph
         * @param sourceText searchable legacy text
         * @param visibleText visible text
         * @param trailingControlChars trailing control characters
         */
        private LegacyWordParagraphTarget(final Paragraph paragraph, final String sourceText, final String visibleText, final String trailingControlChars) {
            this.paragraph = paragraph;
            this.sourceText = sourceText;
            this.visibleText = visibleText;
            this.trailingControlChars = trailingControlChars;
        }

        /**
         * Builds a target when the paragraph contains visible text.
         *
         * @param paragraph legacy Word paragraph
         * @return target or null when no visible text exists
         */
        private static LegacyWordParagraphTarget of(final Paragraph paragraph) {
            final String sourceText = paragraph.text();
            if (sourceText == null || sourceText.isBlank()) {
                return null;
            }
            final String visibleText = Anon2OfficeProcessor.stripTrailingControlChars(sourceText);
            if (visibleText.isBlank()) {
                return null;
            }
            return new LegacyWordParagraphTarget(paragraph, sourceText, visibleText, sourceText.substring(visibleText.length()));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String id() {
            // Built from the same offsets as the key in collectParagraphs, so ids are unique among
            // collected legacy Word targets.
            return "doc-" + this.paragraph.getStartOffset() + "-" + this.paragraph.getEndOffset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String text() {
            return this.visibleText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String context() {
            // Legacy targets carry only their own text as context.
            return this.visibleText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String partName() {
            return "word/document";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String contentType() {
            return "doc-paragraph";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(final String text) {
            // The replaced text is the full paragraph text including its trailing control
            // characters, from the paragraph's start, once. Those same characters are appended to
            // the replacement, so the paragraph or cell end marks are kept. Example: source
            // "Name\r" with reply "X" becomes "X\r".
            this.paragraph.replaceText(this.sourceText, (text == null ? "" : text) + this.trailingControlChars, 0);
        }
    }

    /**
     * Legacy PowerPoint paragraph text target.
     */
    private static final class LegacyPptParagraphTarget implements TextTarget {

        private final HSLFTextParagraph paragraph;

        private final String visibleText;

        /**
         * Builds the target.
         *
         * @param paragraph legacy PowerPoint paragraph
         * @param visibleText visible paragraph text
         */
        private LegacyPptParagraphTarget(final HSLFTextParagraph paragraph, final String visibleText) {
            this.paragraph = paragraph;
            this.visibleText = visibleText;
        }

        /**
         * Builds a target when the paragraph contains visible text.
         *
         * @param paragraph legacy PowerPoint paragraph
         * @return target or null when no visible text exists
         */
        private static LegacyPptParagraphTarget of(final HSLFTextParagraph paragraph) {
            final StringBuilder text = new StringBuilder();
            for (final HSLFTextRun run : paragraph.getTextRuns()) {
                text.append(run.getRawText());
            }
            // Raw run texts are joined in order, and trailing control characters are removed from
            // the text sent.
            final String visibleText = Anon2OfficeProcessor.stripTrailingControlChars(text.toString());
            if (visibleText.isBlank()) {
                return null;
            }
            return new LegacyPptParagraphTarget(paragraph, visibleText);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String id() {
            // Derived from object identity, so the id changes from one run to the next and carries
            // no position in the file.
            return "ppt-paragraph-" + System.identityHashCode(this.paragraph);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String text() {
            return this.visibleText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String context() {
            return this.visibleText;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String partName() {
            // A constant with no slide number, unlike the label for modern slides.
            return "ppt/slide";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String contentType() {
            return "ppt-paragraph";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace(final String text) {
            final List<HSLFTextRun> runs = this.paragraph.getTextRuns();
            if (runs.isEmpty()) {
                return;
            }
            // All text goes to the first run. Later runs are emptied rather than removed.
            runs.get(0).setText(text == null ? "" : text);
            for (int i = 1; i < runs.size(); i++) {
                runs.get(i).setText("");
            }
        }
    }

    /**
     * Result returned by the Office processor.
     */
    public static final class Anon2OfficeResult {

        private final Path outputFile;

        private final List<String> processors;

        private final List<String> warnings;

        /**
         * Builds the result.
         *
         * @param outputFile processed temporary file
         * @param processors processors used
         * @param warnings warnings
         */
        private Anon2OfficeResult(final Path outputFile, final List<String> processors, final List<String> warnings) {
            this.outputFile = outputFile;
            this.processors = processors;
            this.warnings = warnings;
        }

        /**
         * Returns the processed file.
         *
         * @return processed file
         */
        public Path getOutputFile() {
            return this.outputFile;
        }

        /**
         * Returns processors used.
         *
         * @return processors used
         */
        public List<String> getProcessors() {
            return this.processors;
        }

        /**
         * Returns warnings.
         *
         * @return warnings
         */
        public List<String> getWarnings() {
            return this.warnings;
        }
    }
}
