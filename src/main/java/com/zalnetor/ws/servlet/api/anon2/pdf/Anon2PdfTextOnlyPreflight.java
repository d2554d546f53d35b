/*
 * Checks a PDF before it is turned into DOCX text. validate opens it with PDFBox and rejects it if
 * it is encrypted or has no pages. It then classifies each page's displayed orientation and stops
 * if any page is nearly square or has no usable box. Next it extracts text one page at a time and
 * flags the document as needing OCR when any page has too little text or too few letters. The
 * single success path always names DOCX as the office type and reports whether any page is
 * landscape.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Validates that native PDFs have a minimal text layer before text-only conversion to DOCX.
 */
public final class Anon2PdfTextOnlyPreflight {

    /**
     * A page whose trimmed extracted text is shorter than this many characters counts as having no
     * usable text layer.
     */
    private static final int MIN_TEXT_CHARS_PER_PAGE = 12;
    /**
     * Long enough text must also hold this many letters; for example "1234 5678 90 12" is 15
     * characters but has no letters, so the page still fails.
     */
    private static final int MIN_LETTERS_PER_PAGE = 3;
    /**
     * Width and height, in PDF points, closer than this make a page ambiguous; for example 595.0
     * by 595.5 differ by 0.5 and are ambiguous.
     */
    private static final float ORIENTATION_EPSILON = 1.0f;

    /**
     * Validates one PDF file for native text-only Anon2 processing.
     *
     * @param input PDF file.
     *
     * @return Preflight outcome containing the detected PDF text state.
     *
     * @throws Anon2ProcessingException If the PDF cannot be processed before document conversion.
     */
    public Anon2PdfPreflightResult validate(final Path input) throws Anon2ProcessingException {
        Objects.requireNonNull(input, "input cannot be null!");

        // try-with-resources closes the loaded document on every exit path, including the throws
        // below.
        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            if (document.isEncrypted()) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.PDF_PROCESSING_FAILED,
                        "Encrypted PDF is not supported by Anon2 PDF text processing: " + input.getFileName()
                );
            }
            final int pageCount = document.getNumberOfPages();
            if (pageCount <= 0) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.PDF_PROCESSING_FAILED,
                        "PDF has no page: " + input.getFileName()
                );
            }
            // Orientation is checked before any text extraction, so an ambiguous page fails the
            // call without extracting any text.
            final OrientationAnalysis orientationAnalysis = analyzeOrientation(document);
            if (!orientationAnalysis.ambiguousPages.isEmpty()) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.UNSUPPORTED_PDF_ORIENTATION,
                        "PDF page orientation is ambiguous on page(s): "
                                + joinPageNumbers(orientationAnalysis.ambiguousPages) + "."
                );
            }

            // One stripper is reused, and setting start and end to the same 1-based index limits
            // getText to that single page.
            final PDFTextStripper stripper = new PDFTextStripper();
            boolean requiresOcr = false;
            for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
                stripper.setStartPage(pageIndex);
                stripper.setEndPage(pageIndex);
                final String text = stripper.getText(document);
                // One weak page is enough to mark the whole document as needing OCR; strong pages
                // never clear the flag.
                if (!hasEnoughTextLayer(text)) {
                    requiresOcr = true;
                }
            }
            return new Anon2PdfPreflightResult(Anon2DocumentType.DOCX, orientationAnalysis.hasLandscapePage, requiresOcr);
        } catch (Anon2ProcessingException e) {
            e.printStackTrace(System.out);
            throw e;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(System.out);
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PDF_PROCESSING_FAILED,
                    "Unable to validate PDF text layer before Anon2 processing: " + input.getFileName(),
                    e
            );
        }
    }

    /**
     * Null counts as empty. The cheap length test runs first, then letters are counted with
     * Character.isLetter, which accepts letters of any script.
     */
    private static boolean hasEnoughTextLayer(
            final String text
    ) {
        final String value = text == null ? "" : text.trim();
        if (value.length() < MIN_TEXT_CHARS_PER_PAGE) {
            return false;
        }
        int letters = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) {
                letters++;
            }
        }
        return letters >= MIN_LETTERS_PER_PAGE;
    }

    /**
     * Walks pages in order, recording 1-based numbers of ambiguous pages and setting the landscape
     * flag if at least one page is landscape; portrait pages change nothing.
     */
    private static OrientationAnalysis analyzeOrientation(
            final PDDocument document
    ) {
        final List<Integer> ambiguousPages = new ArrayList<>();
        boolean hasLandscapePage = false;
        final int pageCount = document.getNumberOfPages();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            final PageOrientation orientation = detectPageOrientation(document.getPage(pageIndex));
            if (orientation == PageOrientation.AMBIGUOUS) {
                ambiguousPages.add(pageIndex + 1);
            } else if (orientation == PageOrientation.LANDSCAPE) {
                hasLandscapePage = true;
            }
        }
        return new OrientationAnalysis(ambiguousPages, hasLandscapePage);
    }

    private static PageOrientation detectPageOrientation(
            final PDPage page
    ) {
        if (page == null) {
            return PageOrientation.AMBIGUOUS;
        }
        // The crop box is preferred because it is the visible area; the media box is used only
        // when no crop box is returned.
        final PDRectangle box = page.getCropBox() == null ? page.getMediaBox() : page.getCropBox();
        if (box == null || box.getWidth() <= 0.0f || box.getHeight() <= 0.0f) {
            return PageOrientation.AMBIGUOUS;
        }
        // floorMod folds negative or multi-turn values, so -90 becomes 270 and 450 becomes 90;
        // only 90 and 270 swap the axes below.
        final int rotation = Math.floorMod(page.getRotation(), 360);
        // Example: a 595 by 842 box rotated 90 displays 842 wide and 595 high, so the page is
        // LANDSCAPE.
        final float displayWidth = rotation == 90 || rotation == 270 ? box.getHeight() : box.getWidth();
        final float displayHeight = rotation == 90 || rotation == 270 ? box.getWidth() : box.getHeight();
        if (Math.abs(displayHeight - displayWidth) < ORIENTATION_EPSILON) {
            return PageOrientation.AMBIGUOUS;
        }
        return displayWidth > displayHeight ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
    }

    /**
     * Produces text such as "2, 5" for the error message; an empty list gives an empty string.
     */
    private static String joinPageNumbers(
            final List<Integer> pages
    ) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(pages.get(i));
        }
        return result.toString();
    }

    private enum PageOrientation {
        PORTRAIT,
        LANDSCAPE,
        AMBIGUOUS
    }

    /**
     * Holds the result of analyzeOrientation; the list is the one built there and is kept as is.
     */
    private static final class OrientationAnalysis {
        private final List<Integer> ambiguousPages;
        private final boolean hasLandscapePage;

        private OrientationAnalysis(
                final List<Integer> ambiguousPages,
                final boolean hasLandscapePage
        ) {
            this.ambiguousPages = ambiguousPages;
            this.hasLandscapePage = hasLandscapePage;
        }
    }

    /**
     * Outcome of PDF preflight validation.
     */
    public static final class Anon2PdfPreflightResult {

        private final Anon2DocumentType officeType;
        /**
         * True when at least one page is landscape, not only when every page is.
         */
        private final boolean landscape;
        private final boolean requiresOcr;

        private Anon2PdfPreflightResult(
                final Anon2DocumentType officeType,
                final boolean landscape,
                final boolean requiresOcr
        ) {
            this.officeType = officeType;
            this.landscape = landscape;
            this.requiresOcr = requiresOcr;
        }

        public Anon2DocumentType getOfficeType() {
            return officeType;
        }

        public boolean isLandscape() {
            return landscape;
        }

        public boolean requiresOcr() {
            return requiresOcr;
        }
    }
}
