package com.zalnetor.ws.servlet.api.anon2.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Repairs text corruption in a DOCX converted from a PDF by aligning the
 * PDF text with the document XML text and only fixing known corruption cases.
 */
public final class Anon2ConvertedDocxTextRepairer {

    /**
     * Matches text and deleted-text elements with any namespace prefix, e.g. <w:t
     * xml:space="preserve">. The backreference \2 requires the closing tag to use the same name,
     * (?s) lets content span lines, and the reluctant .*? stops at the nearest closing tag. Group
     * 3 is the raw content.
     */
    private static final Pattern TEXT_NODE_PATTERN = Pattern.compile(
        "(?s)(<((?:[A-Za-z0-9]+:)?(?:t|delText))\\b[^>]*>)(.*?)(</\\2>)"
    );
    /**
     * A decimal or hexadecimal character reference, such as &#160; or &#xA0;.
     */
    private static final Pattern CHARACTER_REFERENCE_PATTERN = Pattern.compile("&#(?:x([0-9A-Fa-f]+)|([0-9]+));");
    /**
     * How many characters ahead each side is searched when resynchronizing after a mismatch.
     */
    private static final int ALIGNMENT_LOOKAHEAD = 12;

    private Anon2ConvertedDocxTextRepairer() {
    }

    /**
     * Repairs the converted DOCX and writes the result to the output path.
     *
     * @param sourcePdf source PDF used as the text ground truth
     * @param inputDocx DOCX converted from the source PDF
     * @param outputDocx repaired output DOCX
     * @return repair result metadata
     * @throws IOException if reading or writing fails
     */
    public static RepairResult repair(Path sourcePdf, Path inputDocx, Path outputDocx) throws IOException {
        Objects.requireNonNull(sourcePdf, "sourcePdf cannot be null!");
        Objects.requireNonNull(inputDocx, "inputDocx cannot be null!");
        Objects.requireNonNull(outputDocx, "outputDocx cannot be null!");

        String sourceText = extractPdfText(sourcePdf);
        // A PDF with no extractable text gives nothing to align against. The input is passed
        // through unchanged with a count of 0.
        if (sourceText.trim().isEmpty()) {
            copyInput(inputDocx, outputDocx);
            return new RepairResult(outputDocx, 0);
        }

        // The result is built in a uniquely named sibling file. It is moved over the output only
        // after the whole archive has been written.
        Path temp = outputDocx
            .resolveSibling(outputDocx.getFileName().toString() + ".filepart." + System.nanoTime());
        RepairCounter repairCounter = new RepairCounter();

        if (outputDocx.getParent() != null) {
            Files.createDirectories(outputDocx.getParent());
        }

        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inputDocx));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // A fresh entry carries only the name and timestamp. Reusing the input entry would
                // carry its sizes and CRC, which no longer fit once document.xml is rewritten.
                ZipEntry outEntry = new ZipEntry(entry.getName());
                outEntry.setTime(entry.getTime());
                out.putNextEntry(outEntry);

                byte[] data = readEntry(in);
                // Only the main body part is repaired; every other entry is copied byte for byte.
                if ("word/document.xml".equals(entry.getName())) {
                    data = repairXml(data, sourceText, repairCounter);
                }
                out.write(data);
                out.closeEntry();
                in.closeEntry();
            }
        } catch (IOException | RuntimeException e) {
            // A failed read or repair leaves no partial file beside the output.
            Files.deleteIfExists(temp);
            throw e;
        }

        // With no repairs the temporary archive is discarded and the input copied, so the output
        // keeps the input's exact bytes.
        if (repairCounter.count == 0) {
            Files.deleteIfExists(temp);
            copyInput(inputDocx, outputDocx);
        } else {
            Files.move(temp, outputDocx, StandardCopyOption.REPLACE_EXISTING);
        }
        return new RepairResult(outputDocx, repairCounter.count);
    }

    /**
     * Repairs text nodes in word/document.xml using the source PDF text as a reference.
     */
    private static byte[] repairXml(byte[] data, String sourceText, RepairCounter repairCounter) {
        // All text nodes are joined into one plain string with no separators. Each node records
        // where its text starts in that string.
        String xml = new String(data, StandardCharsets.UTF_8);
        Matcher matcher = TEXT_NODE_PATTERN.matcher(xml);
        List<TextNodeMatch> textNodes = new ArrayList<TextNodeMatch>();
        StringBuilder docxText = new StringBuilder();

        while (matcher.find()) {
            String text = unescapeXml(matcher.group(3));
            int plainStart = docxText.length();
            docxText.append(text);
            textNodes.add(new TextNodeMatch(matcher.start(3), matcher.end(3), plainStart, text));
        }

        if (textNodes.isEmpty()) {
            return data;
        }

        List<MappedChar> sourceChars = normalizeText(sourceText);
        List<MappedChar> docxChars = normalizeText(docxText.toString());
        if (sourceChars.isEmpty() || docxChars.isEmpty()) {
            return data;
        }

        // Repairs only replace single characters, so every node keeps its length and the
        // plainStart offsets stay valid for rebuildXml.
        char[] repairedText = docxText.toString().toCharArray();
        int repaired = repairAlignedCharacters(sourceChars, docxChars, repairedText);
        if (repaired == 0) {
            return data;
        }

        repairCounter.count += repaired;
        return rebuildXml(xml, textNodes, repairedText).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Aligns normalized source and document text and applies per-character repairs.
     */
    private static int repairAlignedCharacters(List<MappedChar> sourceChars, List<MappedChar> docxChars,
        char[] repairedText) {
        int sourceIndex = 0;
        int docxIndex = 0;
        int repaired = 0;

        // Walks both texts in step. Equal characters, or a source '9' facing a document 'G',
        // advance both; e.g. source "A9B" against "AGB" repairs the G. On a mismatch, the side
        // whose next match is closer is skipped, and a tie skips source: "AXB" against "AB" skips
        // the X. With no match within the lookahead, both sides advance by one.
        while (sourceIndex < sourceChars.size() && docxIndex < docxChars.size()) {
            char source = sourceChars.get(sourceIndex).value;
            char docx = docxChars.get(docxIndex).value;

            if (source == docx || isRepairCandidate(source, docx)) {
                if (isRepairCandidate(source, docx)) {
                    // plainOffset maps the normalized position back into the joined plain text.
                    repairedText[docxChars.get(docxIndex).plainOffset] = source;
                    repaired++;
                }
                sourceIndex++;
                docxIndex++;
                continue;
            }

            int nextSource = findNextSourceMatch(sourceChars, sourceIndex + 1, docx);
            int nextDocx = findNextDocxMatch(docxChars, docxIndex + 1, source);
            if (nextSource >= 0 && (nextDocx < 0 || nextSource - sourceIndex <= nextDocx - docxIndex)) {
                sourceIndex = nextSource;
            } else if (nextDocx >= 0) {
                docxIndex = nextDocx;
            } else {
                sourceIndex++;
                docxIndex++;
            }
        }

        return repaired;
    }

    /**
     * Recognizes the known corruption: a '9' in the source appearing as 'G' in the document.
     */
    private static boolean isRepairCandidate(char source, char docx) {
        return source == '9' && docx == 'G';
    }

    /**
     * Finds the next source position that matches the missing docx character.
     */
    private static int findNextSourceMatch(List<MappedChar> chars, int start, char docx) {
        int max = Math.min(chars.size(), start + ALIGNMENT_LOOKAHEAD);
        for (int i = start; i < max; i++) {
            char source = chars.get(i).value;
            if (source == docx || isRepairCandidate(source, docx)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the next docx position that matches the missing source character.
     */
    private static int findNextDocxMatch(List<MappedChar> chars, int start, char source) {
        int max = Math.min(chars.size(), start + ALIGNMENT_LOOKAHEAD);
        for (int i = start; i < max; i++) {
            char docx = chars.get(i).value;
            if (source == docx || isRepairCandidate(source, docx)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Normalizes text by removing whitespace while retaining plain-text offsets.
     */
    private static List<MappedChar> normalizeText(String text) {
        List<MappedChar> chars = new ArrayList<MappedChar>();
        String value = text == null ? "" : text;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Character.isWhitespace is false for the no-break space, so it is excluded
            // explicitly.
            if (!Character.isWhitespace(c) && c != '\u00A0') {
                chars.add(new MappedChar(c, i));
            }
        }
        return chars;
    }

    /**
     * Rebuilds document.xml with repaired plain text mapped back into the original text nodes.
     */
    private static String rebuildXml(String xml, List<TextNodeMatch> textNodes, char[] repairedText) {
        StringBuilder rebuilt = new StringBuilder(xml.length());
        int cursor = 0;

        for (TextNodeMatch textNode : textNodes) {
            rebuilt.append(xml, cursor, textNode.xmlStart);
            // The node's unescaped length selects its slice of the repaired text, which is then
            // escaped again. Untouched nodes are also re-escaped, so quotes and apostrophes come
            // back as entities.
            rebuilt.append(escapeXml(new String(repairedText, textNode.plainStart, textNode.text.length())));
            cursor = textNode.xmlEnd;
        }

        rebuilt.append(xml, cursor, xml.length());
        return rebuilt.toString();
    }

    /**
     * Extracts source PDF text sorted by position.
     */
    private static String extractPdfText(Path pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting yields text in page reading order rather than content-stream order,
            // which the document text is aligned against.
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    /**
     * Copies the input file to the output location when no repair work is required.
     *
     * @param inputFile source file
     * @param outputFile destination file
     * @throws IOException if the copy cannot be completed
     */
    private static void copyInput(Path inputFile, Path outputFile) throws IOException {
        Path input = inputFile.toAbsolutePath().normalize();
        Path output = outputFile.toAbsolutePath().normalize();
        // Copying a file onto itself is skipped. Both paths are compared in absolute, normalized
        // form.
        if (input.equals(output)) {
            return;
        }
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }
        Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reads the current ZIP entry into memory.
     */
    private static byte[] readEntry(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // ZipInputStream returns -1 at the end of the current entry, so this reads exactly one
        // entry.
        while ((read = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    /**
     * Converts XML entities in a text node payload to plain text.
     */
    private static String unescapeXml(String value) {
        String text = value == null ? "" : value;
        // &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
        String named = text
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'");
        // Character references are decoded just before &amp;, so that escapeXml does not write them
        // back as text.
        return CHARACTER_REFERENCE_PATTERN.matcher(named).replaceAll(reference -> Matcher.quoteReplacement(Character.toString(
            reference.group(1) != null ? Integer.parseInt(reference.group(1), 16) : Integer.parseInt(reference.group(2)))))
            .replace("&amp;", "&");
    }

    /**
     * Escapes plain text before writing it back into document.xml.
     */
    private static String escapeXml(String value) {
        String text = value == null ? "" : value;
        // & is escaped first, so the ampersands of entities added afterwards are not escaped
        // again.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    /**
     * Result produced by the DOCX repair step.
     */
    public static final class RepairResult {
        private final Path outputFile;
        private final int repairedCharacterCount;

        /**
         * Creates a repair result.
         *
         * @param outputFile repaired output file
         * @param repairedCharacterCount number of repaired characters
         */
        private RepairResult(Path outputFile, int repairedCharacterCount) {
            this.outputFile = outputFile;
            this.repairedCharacterCount = repairedCharacterCount;
        }

        /**
         * Returns the repaired output file.
         *
         * @return output file
         */
        public Path getOutputFile() {
            return outputFile;
        }

        /**
         * Returns the number of repaired characters.
         *
         * @return repaired character count
         */
        public int getRepairedCharacterCount() {
            return repairedCharacterCount;
        }
    }

    /**
     * Mutable repair counter shared during ZIP rewriting.
     */
    private static final class RepairCounter {
        /**
         * Running total across repairXml calls, because repairXml returns the rewritten bytes
         * rather than a count.
         */
        private int count;
    }

    /**
     * Normalized character with original plain-text offset.
     */
    private static final class MappedChar {
        private final char value;
        private final int plainOffset;

        /**
         * Creates a mapped normalized character.
         *
         * @param value normalized character
         * @param plainOffset offset in the original plain text
         */
        private MappedChar(char value, int plainOffset) {
            this.value = value;
            this.plainOffset = plainOffset;
        }
    }

    /**
     * Location and plain-text content of one XML text node.
     */
    private static final class TextNodeMatch {
        private final int xmlStart;
        private final int xmlEnd;
        private final int plainStart;
        private final String text;

        /**
         * Creates a text node match.
         *
         * @param xmlStart raw XML content start
         * @param xmlEnd raw XML content end
         * @param plainStart plain-text offset
         * @param text unescaped text node content
         */
        private TextNodeMatch(int xmlStart, int xmlEnd, int plainStart, String text) {
            this.xmlStart = xmlStart;
            this.xmlEnd = xmlEnd;
            this.plainStart = plainStart;
            this.text = text;
        }
    }
}
