/*
 * Measures how much of a PDF's text survived conversion to DOCX. `evaluate` extracts the PDF text
 * with PDFBox in position order, and the DOCX text from the run-text elements of the body, header,
 * footer, comment and note parts. Both texts are then stripped of accents and lowercased. It
 * compares their letter-and-digit lengths and the recall of distinct tokens of four or more
 * characters, and returns a `Result` that the round-trip processor reads as sufficient or
 * excellent. Sources under both minimum sizes are never required to meet the ratios.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

final class Anon2PdfTextCoverage {
    /**
     * Coverage is enforced only when the normalized source has at least 500 letters or digits and
     * at least 40 distinct tokens.
     */
    private static final int MIN_SOURCE_TEXT_CHARS = 500;
    private static final int MIN_SOURCE_TOKEN_COUNT = 40;
    /**
     * For example, 1000 source chars against 600 DOCX chars gives a ratio of 0.60, which passes.
     * But 100 source tokens with 50 matched gives a recall of 0.50, which fails, so the result is
     * insufficient.
     */
    private static final double MIN_NORMALIZED_CHAR_RATIO = 0.55d;
    private static final double MIN_TOKEN_RECALL = 0.55d;
    private static final double MIN_EXCELLENT_NORMALIZED_CHAR_RATIO = 0.98d;
    private static final double MIN_EXCELLENT_TOKEN_RECALL = 0.99d;
    /**
     * `(?s)` lets text content span line breaks, and the lazy group stops at the first matching
     * closing tag of the same kinds.
     */
    private static final Pattern OOXML_TEXT_PATTERN =
            Pattern.compile("(?s)<(?:w:t|w:delText|a:t)\\b[^>]*>(.*?)</(?:w:t|w:delText|a:t)>");

    private Anon2PdfTextCoverage() {
    }

    static Result evaluate(Path sourcePdf, Path convertedDocx) throws IOException {
        String sourceText = extractPdfText(sourcePdf);
        String docxText = extractDocxText(convertedDocx);
        String normalizedSource = normalizeForLength(sourceText);
        String normalizedDocx = normalizeForLength(docxText);
        Set<String> sourceTokens = significantTokens(sourceText);
        Set<String> docxTokens = significantTokens(docxText);
        // Tokens are sets, so a word repeated many times counts once, and extra DOCX tokens never
        // lower the recall.
        int matchedTokens = 0;
        for (String token : sourceTokens) {
            if (docxTokens.contains(token)) {
                matchedTokens++;
            }
        }

        // An empty source gives a ratio of 1.0 instead of dividing by zero. The ratio can exceed
        // 1.0 when the DOCX holds more text than the PDF.
        double charRatio = normalizedSource.isEmpty()
                ? 1.0d
                : (double) normalizedDocx.length() / normalizedSource.length();
        double tokenRecall = sourceTokens.isEmpty()
                ? 1.0d
                : (double) matchedTokens / sourceTokens.size();
        boolean requiresCoverage = normalizedSource.length() >= MIN_SOURCE_TEXT_CHARS
                && sourceTokens.size() >= MIN_SOURCE_TOKEN_COUNT;
        boolean sufficient = !requiresCoverage
                || (charRatio >= MIN_NORMALIZED_CHAR_RATIO && tokenRecall >= MIN_TOKEN_RECALL);
        return new Result(normalizedSource.length(),
                normalizedDocx.length(),
                sourceTokens.size(),
                docxTokens.size(),
                matchedTokens,
                charRatio,
                tokenRecall,
                sufficient);
    }

    private static String extractPdfText(Path sourcePdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(sourcePdf.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting orders the extracted text by where it appears on the page rather
            // than by content stream order.
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    private static String extractDocxText(Path convertedDocx) throws IOException {
        StringBuilder text = new StringBuilder();
        // Every archive entry is visited but only the parts accepted by `shouldRead` are decoded
        // as UTF-8 and scanned.
        try (ZipFile zipFile = new ZipFile(convertedDocx.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!shouldRead(entry)) {
                    continue;
                }
                try (InputStream input = zipFile.getInputStream(entry)) {
                    appendXmlText(text, new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return text.toString();
    }

    private static boolean shouldRead(ZipEntry entry) {
        if (entry == null || entry.isDirectory()) {
            return false;
        }
        String name = entry.getName();
        // The prefix checks accept numbered parts such as word/header1.xml and word/footer2.xml.
        return name.equals("word/document.xml")
                || name.startsWith("word/header")
                || name.startsWith("word/footer")
                || name.equals("word/comments.xml")
                || name.equals("word/footnotes.xml")
                || name.equals("word/endnotes.xml");
    }

    private static void appendXmlText(StringBuilder target, String xml) {
        Matcher matcher = OOXML_TEXT_PATTERN.matcher(xml);
        while (matcher.find()) {
            // A space follows each matched text element, so text from separate elements is
            // separated before tokenizing.
            target.append(unescapeXml(matcher.group(1))).append(' ');
        }
    }

    /**
     * Only letters and digits are kept, so spacing and punctuation do not affect the ratio. For
     * example, "Élève, 12!" becomes "eleve12", which is 7 chars.
     */
    private static String normalizeForLength(String text) {
        String normalized = normalize(text);
        StringBuilder result = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Tokens are maximal runs of letters and digits after normalization, kept only when at least
     * four chars long. For example, "Le contrat n 4512" yields {"contrat", "4512"}.
     */
    private static Set<String> significantTokens(String text) {
        String normalized = normalize(text);
        Set<String> tokens = new HashSet<String>();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                token.append(c);
            } else {
                addToken(tokens, token);
            }
        }
        // Flushes a token that runs to the end of the text with no trailing separator.
        addToken(tokens, token);
        return tokens;
    }

    private static void addToken(Set<String> tokens, StringBuilder token) {
        if (token.length() >= 4) {
            tokens.add(token.toString());
        }
        token.setLength(0);
    }

    private static String normalize(String text) {
        String value = text == null ? "" : text;
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        // NFD splits accented letters into base letter plus combining mark, and removing `\p{M}`
        // drops the marks, so "é" and "e" compare equal.
        return decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String unescapeXml(String value) {
        return value == null ? ""
                : value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static final class Result {
        private final int sourceTextChars;
        private final int docxTextChars;
        private final int sourceTokenCount;
        private final int docxTokenCount;
        private final int matchedTokenCount;
        private final double normalizedCharRatio;
        private final double tokenRecall;
        private final boolean sufficient;

        /**
         * Both ratios are 1.0, so this result is excellent as well as sufficient.
         */
        static Result sufficientByDefault() {
            return new Result(0, 0, 0, 0, 0, 1.0d, 1.0d, true);
        }

        private Result(int sourceTextChars,
                       int docxTextChars,
                       int sourceTokenCount,
                       int docxTokenCount,
                       int matchedTokenCount,
                       double normalizedCharRatio,
                       double tokenRecall,
                       boolean sufficient) {
            this.sourceTextChars = sourceTextChars;
            this.docxTextChars = docxTextChars;
            this.sourceTokenCount = sourceTokenCount;
            this.docxTokenCount = docxTokenCount;
            this.matchedTokenCount = matchedTokenCount;
            this.normalizedCharRatio = normalizedCharRatio;
            this.tokenRecall = tokenRecall;
            this.sufficient = sufficient;
        }

        boolean isSufficient() {
            return sufficient;
        }

        /**
         * A short source is always sufficient, but it is excellent only if its ratios also reach
         * 0.98 and 0.99.
         */
        boolean isExcellent() {
            return sufficient
                    && normalizedCharRatio >= MIN_EXCELLENT_NORMALIZED_CHAR_RATIO
                    && tokenRecall >= MIN_EXCELLENT_TOKEN_RECALL;
        }

        String toLogSummary() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, and
            // the ratios are shown to two decimals.
            return String.format(Locale.ROOT,
                    "sourceChars=%d docxChars=%d charRatio=%.2f sourceTokens=%d docxTokens=%d matchedTokens=%d tokenRecall=%.2f",
                    sourceTextChars,
                    docxTextChars,
                    normalizedCharRatio,
                    sourceTokenCount,
                    docxTokenCount,
                    matchedTokenCount,
                    tokenRecall);
        }
    }
}
