/*
 * Writes a copy of a PDF in which every occurrence of an angle-bracketed pseudonym tag in the page
 * text is covered by a translucent yellow highlight annotation. The tags come from the keys of a
 * properties file via Anon2PseudonymColorTags. Each page passes through a PDFTextStripper subclass
 * that records one TextPosition per extracted character, so a string index found in the text maps
 * back to glyph positions. Those positions are merged into a box padded by font ascent and
 * descent, flipped into PDF user space and appended to the page's annotations. The result is saved
 * to a temp file next to the target and moved into place only if some page changed; otherwise the
 * input is copied unchanged.
 */
package com.zalnetor.ws.servlet.api.anon2.color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public final class Anon2PdfPseudonymHighlighter {

    private static final PDColor YELLOW =
            new PDColor(new float[]{1.0f, 1.0f, 0.0f}, PDDeviceRGB.INSTANCE);

    private static final float HIGHLIGHT_OPACITY = 0.35f;
    private static final float HORIZONTAL_PADDING = 1.0f;
    private static final float MIN_VERTICAL_PADDING = 0.6f;
    private static final float VERTICAL_PADDING_RATIO = 0.06f;
    /**
     * Font descriptor ascent and descent are given in thousandths of the font size, so they are
     * divided by this value and then multiplied by the glyph's scale.
     */
    private static final float FONT_UNITS = 1000.0f;
    /**
     * These ratios of the scale stand in for ascent and descent when the font has no descriptor or
     * its metrics are implausible.
     */
    private static final float FALLBACK_ASCENT_RATIO = 0.90f;
    private static final float FALLBACK_DESCENT_RATIO = 0.25f;
    /**
     * Descriptor metrics are accepted only when ascent plus descent lies between 0.7 and 1.6 times
     * the scale.
     */
    private static final float MIN_METRIC_RATIO = 0.70f;
    private static final float MAX_METRIC_RATIO = 1.60f;

    /**
     * Each annotation is named with this prefix, a hyphen and the matched token.
     */
    static final String ANON2_HIGHLIGHT_SUBJECT = "Anon2PseudonymHighlight";

    private Anon2PdfPseudonymHighlighter() {
    }

    public static void highlight(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        final List<String> tokens = Anon2PseudonymColorTags.loadTokens(propertiesFile);
        // With no tags the PDF is never parsed, and the output is a plain copy of the input.
        if (tokens.isEmpty()) {
            Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
            return;
        }

        // The temp file is created in the output's directory, so the final move stays within that
        // directory.
        final Path temp = createTempOutput(outputFile);
        boolean changed = false;
        try {
            try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
                // A single stripper is reused for every page; extractPage resets its buffers
                // before each use.
                final PageStripper stripper = new PageStripper();
                for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                    final PDPage page = document.getPage(pageIndex);
                    final TextPage textPage = extractPage(document, pageIndex, stripper);
                    final List<TokenBox> tokenBoxes = findTokenBoxes(textPage, tokens);
                    if (!tokenBoxes.isEmpty()) {
                        addHighlightAnnotations(page, tokenBoxes);
                        changed = true;
                    }
                }
                // The document is saved even when nothing changed. In that case the finally block
                // discards the temp file and the input is copied instead, so an unchanged input
                // stays byte-identical.
                document.save(temp.toFile());
            }
            if (changed) {
                Files.move(temp, outputFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
            }
        } finally {
            // After a successful move the temp file no longer exists; on every other path this
            // removes it.
            Files.deleteIfExists(temp);
        }
    }

    private static TextPage extractPage(PDDocument document, int pageIndex, PageStripper stripper) throws IOException {
        // Without this reset the buffers would accumulate across pages, and indices on page 2
        // would be shifted by the length of page 1's text. Position sorting makes the text order
        // follow the page layout, and page numbers are 1-based, so pageIndex 0 selects page 1.
        stripper.resetForPage();
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        // Whatever is written to this writer is discarded; the text is captured through the
        // overridden write methods instead.
        try (OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream())) {
            stripper.writeText(document, writer);
        }

        return new TextPage(stripper.getText(), stripper.getCharPositions());
    }

    private static List<TokenBox> findTokenBoxes(TextPage textPage, List<String> tokens) {
        final List<TokenBox> tokenBoxes = new ArrayList<TokenBox>();
        if (textPage.text.isEmpty() || textPage.charPositions.isEmpty()) {
            return tokenBoxes;
        }

        for (String token : tokens) {
            // The search resumes after the end of each match, so matches of one token never
            // overlap. "<a_b><a_b>" gives indices 0 and 5 for "<a_b>". Different tokens are
            // searched independently and may cover the same characters.
            int index = textPage.text.indexOf(token);
            while (index >= 0) {
                final TextBox box = buildBox(textPage.charPositions, index, index + token.length());
                // If every character in the range lacks a position, the box keeps its initial
                // extremes, fails this check and is skipped.
                if (box.isValid()) {
                    tokenBoxes.add(new TokenBox(token, box));
                }
                index = textPage.text.indexOf(token, index + token.length());
            }
        }

        return tokenBoxes;
    }

    private static TextBox buildBox(List<TextPosition> charPositions, int start, int end) {
        final TextBox box = new TextBox();
        // Indices beyond the recorded positions are ignored, and null entries left by separators
        // add nothing to the box.
        int max = Math.min(end, charPositions.size());
        for (int i = Math.max(0, start); i < max; i++) {
            TextPosition position = charPositions.get(i);
            if (position != null) {
                box.add(position);
            }
        }
        return box;
    }

    private static void addHighlightAnnotations(PDPage page, List<TokenBox> tokenBoxes) throws IOException {
        // The media box is used when the page has no crop box.
        final PDRectangle cropBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
        final float pageHeight = cropBox.getHeight();
        final float pageWidth = cropBox.getWidth();
        // Existing annotations are copied into the new list so they are kept, and the highlights
        // are appended after them.
        final List<PDAnnotation> annotations = new ArrayList<PDAnnotation>(page.getAnnotations());

        for (TokenBox tokenBox : tokenBoxes) {
            annotations.add(buildHighlightAnnotation(page, tokenBox, pageWidth, pageHeight));
        }

        page.setAnnotations(annotations);
    }

    private static PDAnnotation buildHighlightAnnotation(PDPage page, TokenBox tokenBox, float pageWidth, float pageHeight) {
        final TextBox box = tokenBox.box;
        final float verticalPadding = box.verticalPadding();
        // Box coordinates grow downward from the top of the page, while PDF user space grows
        // upward, so Y values are flipped against the page height below. Right and bottom are
        // clamped to at least left and top, so width and height never go negative. Box
        // coordinates are relative to the crop box, whose lower-left corner is added back.
        final PDRectangle cropBox = page.getCropBox();
        // Left is clamped to [0, pageWidth] and right to [clampedLeft, pageWidth]; top and bottom
        // are clamped the same way against the page height.
        final float clampedLeft = clamp(box.minX - HORIZONTAL_PADDING, 0f, pageWidth);
        final float left = cropBox.getLowerLeftX() + clampedLeft;
        final float right = cropBox.getLowerLeftX() + clamp(box.maxX + HORIZONTAL_PADDING, clampedLeft, pageWidth);
        final float topY = clamp(box.minY - verticalPadding, 0f, pageHeight);
        final float bottomY = clamp(box.maxY + verticalPadding, topY, pageHeight);
        // For example, with a page height of 792, a lower-left corner of (0,0) and a box from minY
        // 100 to maxY 112, padding is max(0.6, 12 × 0.06) = 0.72. That gives topY 99.28 and
        // bottomY 112.72, so bottom = 792 − 112.72 = 679.28 and top = 792 − 99.28 = 692.72.
        final float bottom = cropBox.getLowerLeftY() + pageHeight - bottomY;
        final float top = cropBox.getLowerLeftY() + pageHeight - topY;

        final PDAnnotationHighlight annotation = new PDAnnotationHighlight();
        annotation.setPage(page);
        annotation.setPrinted(true);
        annotation.setReadOnly(true);
        annotation.setLocked(true);
        annotation.setLockedContents(true);
        annotation.setNoZoom(true);
        annotation.setNoRotate(true);
        annotation.setAnnotationName(ANON2_HIGHLIGHT_SUBJECT + "-" + tokenBox.token);
        annotation.setColor(YELLOW);
        annotation.setConstantOpacity(HIGHLIGHT_OPACITY);

        final PDBorderStyleDictionary borderStyle = new PDBorderStyleDictionary();
        // A border width of 0 keeps an outline from being drawn around the highlight.
        borderStyle.setWidth(0f);
        annotation.setBorderStyle(borderStyle);
        annotation.setRectangle(new PDRectangle(left, bottom, right - left, top - bottom));
        // Quad points follow the PDF highlight order: upper-left, upper-right, lower-left,
        // lower-right. Because the box is one min/max rectangle, a token split across two lines
        // gets a single quad spanning both lines.
        annotation.setQuadPoints(new float[]{
                left, top,
                right, top,
                left, bottom,
                right, bottom
        });

        return annotation;
    }

    /**
     * If min exceeds max the result is min; the callers pass a min that is at most max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Path createTempOutput(Path outputFile) throws IOException {
        final Path parent = outputFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
            // The output file name serves as the prefix of a unique temp name ending in ".tmp".
            return Files.createTempFile(parent, outputFile.getFileName().toString(), ".tmp");
        }
        // Without a parent directory, the temp file goes to the default temporary-file directory.
        return Files.createTempFile(outputFile.getFileName().toString(), ".tmp");
    }

    /**
     * Keeps text and charPositions in lockstep: each character appended to text gets exactly one
     * entry, which may be null, at the same index.
     */
    private static final class PageStripper extends PDFTextStripper {

        private StringBuilder text = new StringBuilder();
        private List<TextPosition> charPositions = new ArrayList<TextPosition>();

        private PageStripper() throws IOException {
        }

        private void resetForPage() {
            this.text = new StringBuilder();
            this.charPositions = new ArrayList<TextPosition>();
        }

        private String getText() {
            return text.toString();
        }

        private List<TextPosition> getCharPositions() {
            return charPositions;
        }

        @Override
        protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
            if (string == null) {
                return;
            }
            final int positionCount = textPositions == null ? 0 : textPositions.size();
            for (int i = 0; i < string.length(); i++) {
                text.append(string.charAt(i));
                // If the string has more characters than positions, the extra characters reuse the
                // last position; for 3 characters and 2 positions the indices used are 0, 1, 1.
                // With no positions the entry is null.
                charPositions.add(positionCount > 0 ? textPositions.get(Math.min(i, positionCount - 1)) : null);
            }
        }

        @Override
        protected void writeWordSeparator() throws IOException {
            // Separators get a null entry so that later indices stay aligned with the text.
            text.append(' ');
            charPositions.add(null);
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            text.append('\n');
            charPositions.add(null);
        }
    }

    private static final class TextPage {

        private final String text;
        private final List<TextPosition> charPositions;

        private TextPage(String text, List<TextPosition> charPositions) {
            this.text = text == null ? "" : text;
            // A copy of the list is taken, so later resets of the stripper do not change this
            // page.
            this.charPositions = charPositions == null ? new ArrayList<TextPosition>() : new ArrayList<TextPosition>(charPositions);
        }
    }

    private static final class TokenBox {

        private final String token;
        private final TextBox box;

        private TokenBox(String token, TextBox box) {
            this.token = token;
            this.box = box;
        }
    }

    private static final class TextBox {

        /**
         * The extreme starting values mean the first add sets all four bounds; if nothing is
         * added, isValid stays false.
         */
        private float minX = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE;
        private float minY = Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;

        private void add(TextPosition position) {
            float x = position.getXDirAdj();
            float y = position.getYDirAdj();
            // A width of at least 1 lets zero-width glyphs still widen the box.
            float width = Math.max(1f, position.getWidthDirAdj());
            LineMetrics lineMetrics = lineMetrics(position);

            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x + width);
            // Y from getYDirAdj grows downward, so the box extends up by the ascent and down by
            // the descent.
            minY = Math.min(minY, y - lineMetrics.ascent);
            maxY = Math.max(maxY, y + lineMetrics.descent);
        }

        private boolean isValid() {
            return minX < maxX && minY < maxY;
        }

        private float height() {
            return Math.max(1f, maxY - minY);
        }

        private float verticalPadding() {
            // Padding is 6% of the box height with a floor of 0.6: height 12 gives 0.72, and
            // height 8 gives 0.48, which is raised to 0.6.
            return Math.max(MIN_VERTICAL_PADDING, height() * VERTICAL_PADDING_RATIO);
        }
    }

    /**
     * For example, ascent 718, descent −207 and scale 12 give 8.616 and 2.484; their sum of 11.1
     * lies between 8.4 and 19.2, so these metrics are used. Otherwise the fallback for scale 12 is
     * 10.8 and 3.0. Math.abs accepts the descent with either sign.
     */
    private static LineMetrics lineMetrics(TextPosition position) {
        float scale = metricScale(position);
        PDFontDescriptor descriptor = position.getFont() == null ? null : position.getFont().getFontDescriptor();
        if (descriptor != null) {
            float ascent = descriptor.getAscent() / FONT_UNITS * scale;
            float descent = Math.abs(descriptor.getDescent()) / FONT_UNITS * scale;
            if (isUsableLineMetrics(ascent, descent, scale)) {
                return new LineMetrics(ascent, descent);
            }
        }

        return new LineMetrics(scale * FALLBACK_ASCENT_RATIO, scale * FALLBACK_DESCENT_RATIO);
    }

    /**
     * The scale is tried from the Y scale first, then the font size in points, then the glyph
     * height divided by 0.9 (height 9 gives 10). Values below 1 are raised to 1.
     */
    private static float metricScale(TextPosition position) {
        float scale = position.getYScale();
        if (!isPositiveFinite(scale)) {
            scale = position.getFontSizeInPt();
        }
        if (!isPositiveFinite(scale)) {
            scale = position.getHeightDir() / FALLBACK_ASCENT_RATIO;
        }
        return Math.max(1f, scale);
    }

    private static boolean isUsableLineMetrics(float ascent, float descent, float scale) {
        float height = ascent + descent;
        return isPositiveFinite(ascent)
                && isPositiveFinite(descent)
                && height >= scale * MIN_METRIC_RATIO
                && height <= scale * MAX_METRIC_RATIO;
    }

    private static boolean isPositiveFinite(float value) {
        // Rejects zero, negative numbers, NaN (for which the comparison is false) and infinity.
        return value > 0f && Float.isFinite(value);
    }

    private static final class LineMetrics {

        private final float ascent;
        private final float descent;

        private LineMetrics(float ascent, float descent) {
            this.ascent = ascent;
            this.descent = descent;
        }
    }
}
