/*
 * Adds semi-transparent yellow highlight annotations over occurrences of the property-file tokens
 * in a PDF and returns how many boxes it drew. highlight loads the token groups, extracts each
 * page's text with per-character positions, finds the token matches, splits each match into boxes
 * per line segment and appends annotations to that page. The result is saved to a temporary file
 * and moved into place only if some page changed; otherwise the input is copied. A counter per
 * group records matches and feeds the missing-token log.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.text.TextPosition;

/**
 * Draws yellow PDF highlight annotations over the token boxes.
 */
public final class Anon2DirectPdfPseudonymHighlighter {
    /**
     * Prefix of each annotation's name, followed by a hyphen and the matched token.
     */
    public static final String ANON2_DIRECT_HIGHLIGHT_SUBJECT = "Anon2DirectPdfPseudonymHighlight";
    private static final PDColor YELLOW = new PDColor(new float[] { 1f, 1f, 0f }, PDDeviceRGB.INSTANCE);
    private static final float HIGHLIGHT_OPACITY = 0.35f;
    /**
     * Extra width in page units added on each side of a box before clamping to the page.
     */
    private static final float HORIZONTAL_PADDING = 1.0f;

    private Anon2DirectPdfPseudonymHighlighter() {
        // static utility
    }

    /**
     * Returns the number of boxes, not matches, so a token wrapped over two lines counts twice.
     * With no token groups the input is copied and 0 is returned without opening the PDF.
     */
    public static int highlight(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        List<List<String>> tokenGroups = Anon2DirectPdfPseudonymColorTokens.loadTokenGroups(propertiesFile);
        if (tokenGroups.isEmpty()) {
            Anon2DirectPdfPseudonymColorTokens.copyInput(inputFile, outputFile);
            return 0;
        }

        Path tempOutputFile = createTempOutput(outputFile);
        Map<String, Integer> foundCounts = createFoundCounts(tokenGroups);
        boolean changed = false;
        int totalHighlights = 0;

        try {
            try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
                // One stripper is reused for all pages, and extractPage resets its buffers each
                // time.
                Anon2DirectPdfPageStripper extractor = new Anon2DirectPdfPageStripper();
                for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                    PDPage page = document.getPage(pageIndex);
                    Anon2DirectPdfTextPage textPage = extractPage(document, pageIndex, extractor);
                    List<Anon2DirectPdfTokenBox> tokenBoxes = findTokenBoxes(textPage, tokenGroups, foundCounts);
                    if (tokenBoxes.isEmpty()) {
                        continue;
                    }
                    addHighlightAnnotations(page, tokenBoxes);
                    totalHighlights += tokenBoxes.size();
                    changed = true;
                }
                // The document is saved even when nothing changed; that file is then discarded by
                // the finally block.
                document.save(tempOutputFile.toFile());
            }

            // Copying the input instead of keeping the re-saved document leaves an untouched PDF
            // byte-identical.
            if (changed) {
                Files.move(tempOutputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Anon2DirectPdfPseudonymColorTokens.copyInput(inputFile, outputFile);
            }
        } finally {
            // Removes the temp file on failure or when unused; after a successful move it no
            // longer exists and this does nothing.
            Files.deleteIfExists(tempOutputFile);
        }

        logMissingTokens(foundCounts);

        return totalHighlights;
    }

    /**
     * Limits extraction to one page (the stripper counts pages from 1, hence +1), with position
     * sorting so reading order follows the layout. Text arrives through the stripper's callbacks,
     * and whatever reaches the in-memory writer is thrown away.
     */
    private static Anon2DirectPdfTextPage extractPage(PDDocument document, int pageIndex,
            Anon2DirectPdfPageStripper extractor) throws IOException {
        extractor.resetForPage();
        extractor.setSortByPosition(true);
        extractor.setStartPage(pageIndex + 1);
        extractor.setEndPage(pageIndex + 1);
        try (OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream(), StandardCharsets.UTF_8)) {
            extractor.writeText(document, writer);
        }
        return new Anon2DirectPdfTextPage(extractor.getText(), extractor.getCharPositions());
    }

    /**
     * Groups are processed in order, and each group's tokens in candidate order. A match that
     * overlaps an earlier match of the same group is skipped, so earlier candidates win, while
     * matches of different groups may overlap. The search resumes at the end of each match, e.g.
     * token aa in aaaa matches at 0 and 2. A match counts only if it yields at least one valid
     * box.
     */
    private static List<Anon2DirectPdfTokenBox> findTokenBoxes(Anon2DirectPdfTextPage textPage,
            List<List<String>> tokenGroups, Map<String, Integer> foundCounts) {
        List<Anon2DirectPdfTokenBox> tokenBoxes = new ArrayList<>();
        if (textPage.getText().isEmpty() || textPage.getCharPositions().isEmpty()) {
            return tokenBoxes;
        }

        for (List<String> tokenGroup : tokenGroups) {
            String groupKey = tokenGroupKey(tokenGroup);
            List<int[]> foundRanges = new ArrayList<>();
            for (String token : tokenGroup) {
                int index = textPage.getText().indexOf(token);
                while (index >= 0) {
                    int endIndex = index + token.length();
                    if (!overlaps(foundRanges, index, endIndex)) {
                        List<Anon2DirectPdfTextBox> boxes = buildBoxes(textPage.getCharPositions(), index, endIndex);
                        if (!boxes.isEmpty()) {
                            foundRanges.add(new int[] { index, endIndex });
                            // createFoundCounts made an entry for every group key, so get never
                            // returns null here.
                            foundCounts.put(groupKey, foundCounts.get(groupKey) + 1);
                            for (Anon2DirectPdfTextBox box : boxes) {
                                tokenBoxes.add(new Anon2DirectPdfTokenBox(token, box));
                            }
                        }
                    }
                    index = textPage.getText().indexOf(token, index + token.length());
                }
            }
        }

        return tokenBoxes;
    }

    /**
     * Ranges are half-open, so [2,5) and [5,8) touch but do not overlap.
     */
    private static boolean overlaps(List<int[]> foundRanges, int startIndex, int endIndex) {
        for (int[] range : foundRanges) {
            if (startIndex < range[1] && endIndex > range[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null position (word or line separator) closes the current box, and a glyph on another
     * baseline or further left starts a new one; indexes are clamped to the position list.
     * Example: a token broken by a line separator gives two boxes, one per line.
     */
    private static List<Anon2DirectPdfTextBox> buildBoxes(List<TextPosition> charPositions, int startIndex, int endIndex) {
        List<Anon2DirectPdfTextBox> boxes = new ArrayList<>();
        Anon2DirectPdfTextBox currentBox = null;
        int safeEndIndex = Math.min(endIndex, charPositions.size());
        for (int i = Math.max(0, startIndex); i < safeEndIndex; i++) {
            TextPosition position = charPositions.get(i);
            if (position == null) {
                addValidBox(boxes, currentBox);
                currentBox = null;
                continue;
            }
            if (currentBox == null || currentBox.isDifferentVisualSegment(position)) {
                addValidBox(boxes, currentBox);
                currentBox = new Anon2DirectPdfTextBox();
            }
            currentBox.add(position);
        }
        addValidBox(boxes, currentBox);
        return boxes;
    }

    private static void addValidBox(List<Anon2DirectPdfTextBox> boxes, Anon2DirectPdfTextBox box) {
        if (box != null && box.isValid()) {
            boxes.add(box);
        }
    }

    private static void addHighlightAnnotations(PDPage page, List<Anon2DirectPdfTokenBox> tokenBoxes) throws IOException {
        // Falls back to the media box when no crop box is set; its width and height bound the
        // clamped coordinates.
        PDRectangle cropBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
        float pageHeight = cropBox.getHeight();
        float pageWidth = cropBox.getWidth();
        // Existing annotations are kept; the new ones are appended and the whole list is written
        // back.
        List<PDAnnotation> annotations = new ArrayList<>(page.getAnnotations());

        for (Anon2DirectPdfTokenBox tokenBox : tokenBoxes) {
            annotations.add(buildHighlightAnnotation(page, tokenBox, pageWidth, pageHeight));
        }

        page.setAnnotations(annotations);
    }

    /**
     * Each clamp uses the previous edge as its lower bound, so right is never left of left and
     * bottom never above top. Example: minX 10 and maxX 50 on a page 612 wide give left 9 and
     * right 51.
     */
    private static PDAnnotationHighlight buildHighlightAnnotation(PDPage page,
            Anon2DirectPdfTokenBox tokenBox, float pageWidth, float pageHeight) {
        Anon2DirectPdfTextBox box = tokenBox.getBox();
        float verticalPadding = box.verticalPadding();
        float left = clamp(box.getMinX() - HORIZONTAL_PADDING, 0, pageWidth);
        float right = clamp(box.getMaxX() + HORIZONTAL_PADDING, left, pageWidth);
        float top = clamp(box.getMinY() - verticalPadding, 0, pageHeight);
        float bottom = clamp(box.getMaxY() + verticalPadding, top, pageHeight);

        // Text y grows downward and PDF y grows upward, e.g. with height 792, top 100 and bottom
        // 112, lowerY is 680 and upperY is 692. Text positions are relative to the crop box, so
        // its lower-left corner, off the origin on trimmed or scanned pages, is added back.
        PDRectangle cropBox = page.getCropBox();
        left += cropBox.getLowerLeftX();
        right += cropBox.getLowerLeftX();
        float lowerY = cropBox.getLowerLeftY() + pageHeight - bottom;
        float upperY = cropBox.getLowerLeftY() + pageHeight - top;

        PDAnnotationHighlight annotation = new PDAnnotationHighlight();
        annotation.setPage(page);
        // These flags ask viewers to print the highlight and not let users move, edit or delete
        // it.
        annotation.setPrinted(true);
        annotation.setReadOnly(true);
        annotation.setLocked(true);
        annotation.setLockedContents(true);
        annotation.setNoZoom(true);
        annotation.setNoRotate(true);
        annotation.setAnnotationName(ANON2_DIRECT_HIGHLIGHT_SUBJECT + "-" + tokenBox.getToken());
        annotation.setColor(YELLOW);
        annotation.setConstantOpacity(HIGHLIGHT_OPACITY);
        // A zero-width border keeps viewers from drawing an outline around the highlight.
        PDBorderStyleDictionary borderStyle = new PDBorderStyleDictionary();
        borderStyle.setWidth(0);
        annotation.setBorderStyle(borderStyle);
        annotation.setRectangle(new PDRectangle(left, lowerY, right - left, upperY - lowerY));
        // Quad points run upper-left, upper-right, lower-left, lower-right, the order highlight
        // annotations use, and they cover the same area as the rectangle.
        annotation.setQuadPoints(new float[] {
                left, upperY,
                right, upperY,
                left, lowerY,
                right, lowerY
        });
        return annotation;
    }

    private static Map<String, Integer> createFoundCounts(List<List<String>> tokenGroups) {
        // Insertion order follows the sorted group order, so the log's first missing token belongs
        // to the first unmatched group by key.
        Map<String, Integer> foundCounts = new LinkedHashMap<>();
        for (List<String> tokenGroup : tokenGroups) {
            foundCounts.put(tokenGroupKey(tokenGroup), 0);
        }
        return foundCounts;
    }

    /**
     * A group is keyed by its first token, and an empty group gets the empty key.
     */
    private static String tokenGroupKey(List<String> tokenGroup) {
        return tokenGroup == null || tokenGroup.isEmpty() ? "" : tokenGroup.get(0);
    }

    /**
     * Prints to standard output only when some group had no match, e.g. three unmatched groups out
     * of ten print count 3 and the first of them.
     */
    private static void logMissingTokens(Map<String, Integer> foundCounts) {
        int missingTokenCount = 0;
        String firstMissingToken = null;
        for (Map.Entry<String, Integer> entry : foundCounts.entrySet()) {
            if (entry.getValue() == 0) {
                missingTokenCount++;
                if (firstMissingToken == null) {
                    firstMissingToken = entry.getKey();
                }
            }
        }
        if (missingTokenCount > 0) {
            System.out.println("Direct PDF yellow highlight missing tokens: " + missingTokenCount + " first="
                    + firstMissingToken);
        }
    }

    /**
     * Example: clamp(-3, 0, 612) is 0 and clamp(700, 0, 612) is 612.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reserves a unique name in the output directory, creating the directory if needed, then
     * deletes the empty file so only the path remains for document.save to create. Without a
     * parent directory the system temp directory is used.
     */
    private static Path createTempOutput(Path outputFile) throws IOException {
        Path parent = outputFile.getParent();
        Path tempFile;
        if (parent != null) {
            Files.createDirectories(parent);
            tempFile = Files.createTempFile(parent, outputFile.getFileName().toString(), ".tmp");
        } else {
            tempFile = Files.createTempFile(outputFile.getFileName().toString(), ".tmp");
        }
        Files.deleteIfExists(tempFile);
        return tempFile;
    }
}
