/*
 * Replaces chosen text in PDF pages by removing the original glyphs from the content streams and
 * drawing new text over the same spot. There are two entry points. rewritePdf hands each page's
 * extracted lines to a LineTransformer. rewriteTokens hands each regex match to a TokenTransformer
 * and paints a sampled background under the new text. Both follow the same steps: extract page
 * text with a parallel list of glyph positions, compute top-down bounding boxes for the changed
 * spans, and filter the page and its nested form XObjects by those boxes. After that they append
 * the replacement text in a fresh content stream.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Stateless utility holder; every method is static and per-call state lives in locals or the
 * helper objects created for one document.
 */
public final class Anon2PdfTextOverlayRewriter {

    private Anon2PdfTextOverlayRewriter() {
    }

    /**
     * Line mode. Each page is processed independently, and pages whose lines all come back
     * unchanged are left untouched. The output file is written only after every page succeeds, so
     * any exception leaves fileOut unwritten by this call. The transformer must return exactly one
     * entry per input line, in the same order, because entries are matched to lines by index.
     */
    public static void rewritePdf(
            File fileIn,
            File fileOut,
            long jobId,
            final LineTransformer transformer) throws IOException {
        if (fileIn == null)
            throw new NullPointerException("fileIn cannot be null!");
        if (fileOut == null)
            throw new NullPointerException("fileOut cannot be null!");
        if (transformer == null)
            throw new NullPointerException("transformer cannot be null!");

        try (PDDocument doc = Loader.loadPDF(fileIn)) {
            PageStripper stripper = new PageStripper();
            for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
                PDPage page = doc.getPage(pageIndex);
                // Both heights feed the conversion between the top-down glyph coordinates and PDF
                // user space, so the crop box is preferred and the media box is only a fallback.
                PDRectangle cropBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
                float pageHeight = cropBox.getHeight();

                // Pages without extractable text produce no lines and are skipped, so scanned or
                // image-only pages pass through unchanged.
                List<ExtractedLine> lines = extractPageLines(doc, pageIndex, stripper);
                if (lines.isEmpty())
                    continue;

                List<String> sourceLines = new ArrayList<>(lines.size());
                for (ExtractedLine line : lines) {
                    sourceLines.add(line.text);
                }

                // The key passed to the transformer is the input path plus a four-digit one-based
                // page number, for example "/data/a.pdf_anon2_pdf_page_0003" for the third page.
                String pageNodePath = fileIn.getAbsolutePath() + "_anon2_pdf_page_" + String.format("%04d", (pageIndex + 1));
                List<String> rewrittenLines = transformer.transform(pageNodePath, sourceLines, jobId);
                // A size mismatch cannot be aligned back to the line boxes, so the whole run fails
                // instead of guessing.
                if (rewrittenLines == null || rewrittenLines.size() != sourceLines.size())
                    throw new IOException("Rewritten line count mismatch on page " + (pageIndex + 1));

                // Only lines whose text differs and whose box has a real extent are kept; the
                // boxes of these lines are exactly what gets scrubbed.
                List<OverlayLine> changedLines = buildChangedLines(lines, rewrittenLines);
                if (changedLines.isEmpty())
                    continue;

                List<RedactionBox> boxes = new ArrayList<>(changedLines.size());
                for (OverlayLine changed : changedLines) {
                    boxes.add(changed.box);
                }

                // Scrubbing must come before drawing, because the scrub replaces the page contents
                // and would otherwise also filter out the newly drawn text that sits inside the
                // same boxes.
                scrubPage(doc, page, boxes, pageHeight);
                drawRewrittenLines(doc, page, changedLines, pageHeight);
            }

            doc.save(fileOut);
        }
    }

    /**
     * Token mode. The regex runs over the whole page text, which includes the newline and space
     * separators, so a pattern can match across word gaps. Matches the transformer keeps unchanged
     * (or maps to null) are ignored, and neighbouring replacements on one line are merged into a
     * single overlay.
     */
    public static void rewriteTokens(
            File fileIn,
            File fileOut,
            Pattern tokenPattern,
            final TokenTransformer transformer) throws IOException {
        if (fileIn == null)
            throw new NullPointerException("fileIn cannot be null!");
        if (fileOut == null)
            throw new NullPointerException("fileOut cannot be null!");
        if (tokenPattern == null)
            throw new NullPointerException("tokenPattern cannot be null!");
        if (transformer == null)
            throw new NullPointerException("transformer cannot be null!");

        try (PDDocument doc = Loader.loadPDF(fileIn)) {
            PageStripper stripper = new PageStripper();
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
                PDPage page = doc.getPage(pageIndex);
                PDRectangle cropBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
                float pageHeight = cropBox.getHeight();
                float pageWidth = cropBox.getWidth();

                // Unlike line mode, the raw page text and position list are kept so regex offsets
                // can be mapped straight back to glyph positions.
                ExtractedPage pageData = extractPage(doc, pageIndex, stripper);
                if (pageData.text == null || pageData.text.isEmpty())
                    continue;

                // An empty result means no match changed on this page, so the page is neither
                // rendered nor rewritten.
                List<OverlayLine> changedTokens = buildChangedTokens(pageData.text, pageData.charPositions, tokenPattern, transformer);
                if (changedTokens.isEmpty())
                    continue;

                // Rendered before scrubbing so the original background can be sampled
                BufferedImage renderedPage = renderer.renderImageWithDPI(pageIndex, BACKGROUND_SAMPLE_DPI, ImageType.RGB);

                List<RedactionBox> boxes = new ArrayList<>(changedTokens.size());
                for (OverlayLine changed : changedTokens) {
                    boxes.add(changed.box);
                }

                // The background colours were already taken from the image rendered above, so the
                // scrub here no longer affects them.
                scrubPage(doc, page, boxes, pageHeight);
                drawTokenBackgroundsAndRewrittenLines(doc, page, changedTokens, pageWidth, pageHeight, renderedPage);
            }

            doc.save(fileOut);
        }
    }

    /**
     * Splits one page's extracted text at newline characters into lines, each carrying its
     * bounding box and dominant font.
     */
    private static List<ExtractedLine> extractPageLines(PDDocument doc, int pageIndex, PageStripper stripper) throws IOException {
        ExtractedPage page = extractPage(doc, pageIndex, stripper);
        return toExtractedLines(page.text, page.charPositions);
    }

    /**
     * The stripper is reused across pages, so its buffers are reset first; restricting start and
     * end page to the same one-based number limits extraction to a single page. Sorting by
     * position makes the text order follow reading order instead of content-stream order.
     */
    private static ExtractedPage extractPage(PDDocument doc, int pageIndex, PageStripper stripper) throws IOException {
        stripper.resetForPage();
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        // The writer's bytes are discarded; the overridden write callbacks fill the stripper's own
        // buffers, which are read back after the writer closes.
        try (OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream())) {
            stripper.writeText(doc, writer);
        }
        return new ExtractedPage(stripper.getText(), stripper.getCharPositions());
    }

    /**
     * Relies on the invariant that character i of pageText corresponds to entry i of
     * charPositions, with null entries for separators.
     */
    private static List<ExtractedLine> toExtractedLines(String pageText, List<TextPosition> charPositions) {
        List<ExtractedLine> lines = new ArrayList<>();
        if (pageText == null || pageText.isEmpty() || charPositions == null || charPositions.isEmpty())
            return lines;

        int start = 0;
        for (int i = 0; i < pageText.length(); i++) {
            if (pageText.charAt(i) == '\n') {
                lines.add(buildLine(pageText, charPositions, start, i));
                start = i + 1;
            }
        }
        // This condition always holds, so a final segment is always added; when the text ends with
        // a newline that segment is empty, has an invalid box, and is dropped later by
        // buildChangedLines.
        if (start <= pageText.length())
            lines.add(buildLine(pageText, charPositions, start, pageText.length()));
        return lines;
    }

    /**
     * Builds the box from the positions in the half-open range [start, end), skipping separator
     * nulls. The font used for the overlay is the one covering the most characters. With no usable
     * positions the result has a null font, size 10 and an invalid box.
     */
    private static ExtractedLine buildLine(String pageText, List<TextPosition> charPositions, int start, int end) {
        String text = pageText.substring(Math.max(0, start), Math.max(start, end));
        RedactionBox box = new RedactionBox();
        Map<PDFont, FontStats> fontStats = new IdentityHashMap<>();
        // The second bound guards against a range that runs past the position list, as the extra
        // checks at the substring call also do for reversed ranges.
        for (int i = start; i < end && i < charPositions.size(); i++) {
            TextPosition position = charPositions.get(i);
            if (position == null)
                continue;
            box.add(position);
            PDFont font = position.getFont();
            if (font != null) {
                FontStats stats = fontStats.get(font);
                if (stats == null) {
                    stats = new FontStats(font);
                    fontStats.put(font, stats);
                }
                stats.add(position);
            }
        }
        // Fonts are keyed by identity, so two PDFont objects for the same font file count
        // separately.
        FontStats dominantFont = selectDominantFont(fontStats);
        return new ExtractedLine(
                text,
                box,
                dominantFont == null ? null : dominantFont.font,
                dominantFont == null ? 10f : dominantFont.averageFontSizePt(),
                dominantFont == null ? 0f : dominantFont.maxDirection());
    }

    /**
     * Picks the FontStats with the highest weight; on a tie the entry met first in map iteration
     * order wins.
     */
    private static FontStats selectDominantFont(Map<PDFont, FontStats> fontStats) {
        FontStats dominant = null;
        for (FontStats stats : fontStats.values()) {
            if (dominant == null || stats.weight > dominant.weight)
                dominant = stats;
        }
        return dominant;
    }

    /**
     * A null rewrite counts as an empty line, so it still triggers a scrub but fitText later draws
     * nothing for it.
     */
    private static List<OverlayLine> buildChangedLines(List<ExtractedLine> lines, List<String> rewrittenLines) {
        List<OverlayLine> changedLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            ExtractedLine line = lines.get(i);
            String rewritten = rewrittenLines.get(i);
            if (rewritten == null)
                rewritten = "";
            if (!Objects.equals(line.text, rewritten) && line.box.isValid())
                changedLines.add(new OverlayLine(line, rewritten));
        }
        return changedLines;
    }

    /**
     * Works in two passes. The first collects the changed matches with their own boxes, in
     * ascending text order because Matcher.find moves forward. The second groups consecutive
     * matches into runs and builds one OverlayLine per run.
     */
    private static List<OverlayLine> buildChangedTokens(String pageText, List<TextPosition> charPositions, Pattern tokenPattern, TokenTransformer transformer) throws IOException {
        List<OverlayLine> changedTokens = new ArrayList<>();
        List<TokenReplacement> tokenReplacements = new ArrayList<>();
        Matcher matcher = tokenPattern.matcher(pageText);
        while (matcher.find()) {
            String source = matcher.group();
            String replacement = transformer.transform(source);
            if (replacement == null || Objects.equals(source, replacement))
                continue;
            // buildLine is used here only for the box covering the match's characters; its text,
            // font and size are discarded.
            ExtractedLine token = buildLine(pageText, charPositions, matcher.start(), matcher.end());
            if (!token.box.isValid())
                continue;
            tokenReplacements.add(new TokenReplacement(matcher.start(), matcher.end(), replacement, token.box));
        }

        // Neighbouring replaced tokens on the same line are merged into one overlay run
        for (int i = 0; i < tokenReplacements.size(); i++) {
            // The loop index also advances inside the inner while, so each TokenReplacement joins
            // exactly one run.
            TokenReplacement first = tokenReplacements.get(i);
            int runStart = first.start;
            int runEnd = first.end;
            RedactionBox runBox = first.box.copy();
            List<TokenReplacement> runTokens = new ArrayList<>();
            runTokens.add(first);

            // A run grows only while the next match passes every check in canJoinTokenRun. For
            // example, two names separated by ", " on one baseline, 10 points apart, end up in one
            // overlay.
            while (i + 1 < tokenReplacements.size()) {
                TokenReplacement next = tokenReplacements.get(i + 1);
                if (!canJoinTokenRun(pageText, first.start, runEnd, runBox, next))
                    break;
                runEnd = next.end;
                runBox.add(next.box);
                runTokens.add(next);
                i++;
            }

            // The text between joined tokens is copied unchanged, so the overlay redraws the
            // separator as well as the replacements.
            String rewritten = rewriteTokenRun(pageText, runStart, runEnd, runTokens);
            ExtractedLine tokenRun = buildLine(pageText, charPositions, runStart, runEnd);
            if (!tokenRun.box.isValid())
                continue;
            // For merged runs the drawable width may exceed the run's own box, reaching up to the
            // next glyph on the line.
            float maxTextWidth = computeAvailableTextWidth(pageText, charPositions, runEnd, tokenRun.box);
            changedTokens.add(new OverlayLine(tokenRun, rewritten, maxTextWidth));
        }
        return changedTokens;
    }

    /**
     * runStart is the start of the run's first token. The checks are: same extracted line, no
     * newline between run and next token, at most 24 separator characters, baselines within
     * MAX_TOKEN_RUN_Y_DELTA, and a horizontal gap from -1 (slight overlap) to MAX_TOKEN_RUN_GAP
     * points.
     */
    private static boolean canJoinTokenRun(String pageText, int runStart, int runEnd, RedactionBox runBox, TokenReplacement next) {
        // lastIndexOf returns -1 when there is no earlier newline, so the +1 yields line start 0
        // for the first line.
        int lineStart = pageText.lastIndexOf('\n', next.start - 1) + 1;
        if (lineStart > runStart)
            return false;

        // Redundant with the line-start check for normally ordered tokens, but it also rejects a
        // newline sitting inside the separator.
        if (pageText.indexOf('\n', runEnd) >= 0 && pageText.indexOf('\n', runEnd) < next.start)
            return false;

        // The max calls turn a reversed range into an empty separator instead of throwing.
        String separator = pageText.substring(Math.max(0, runEnd), Math.max(runEnd, next.start));
        if (separator.length() > 24)
            return false;

        // Box coordinates are top-down, so the vertical check compares middles. For example, boxes
        // spanning 100–110 and 101–112 give 105 and 106.5, a delta of 1.5.
        float yDelta = Math.abs(runBox.middleY() - next.box.middleY());
        float xGap = next.box.minX - runBox.maxX;
        return yDelta <= MAX_TOKEN_RUN_Y_DELTA && xGap >= -1f && xGap <= MAX_TOKEN_RUN_GAP;
    }

    /**
     * Splices the replacements into the original text of the run. For example, run "Ann, Bob" with
     * tokens [0,3) and [5,8) replaced by "X" and "Y" gives "X, Y". Tokens must be in ascending,
     * non-overlapping order.
     */
    private static String rewriteTokenRun(String pageText, int runStart, int runEnd, List<TokenReplacement> runTokens) {
        StringBuilder rewritten = new StringBuilder();
        int cursor = runStart;
        for (TokenReplacement token : runTokens) {
            rewritten.append(pageText, cursor, token.start);
            rewritten.append(token.replacement);
            cursor = token.end;
        }
        rewritten.append(pageText, cursor, runEnd);
        return rewritten.toString();
    }

    /**
     * Filters the page's own content stream and then every form XObject reachable from the page
     * resources, using the same top-down boxes and page height for all.
     */
    private static void scrubPage(PDDocument doc, PDPage page, List<RedactionBox> boxes, float pageHeight) throws IOException {
        spatialScrubStream(doc, page, boxes, pageHeight);
        if (page.getResources() != null)
            scrubXObjectsRecursively(doc, page.getResources(), boxes, pageHeight, 0);
    }

    /**
     * Appends one text object per changed line in a single new content stream. The reset-context
     * flag wraps the existing content in save/restore, so its leftover graphics state does not
     * shift the overlay.
     */
    private static void drawRewrittenLines(PDDocument doc, PDPage page, List<OverlayLine> changedLines, float pageHeight) throws IOException {
        try (PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            contentStream.setNonStrokingColor(OVERLAY_TEXT_COLOR);
            for (OverlayLine overlay : changedLines) {
                drawRewrittenLine(contentStream, overlay, pageHeight);
            }
        }
    }

    /**
     * All background rectangles are painted first and all text afterwards, so a rectangle from one
     * run cannot hide text drawn for a neighbouring run.
     */
    private static void drawTokenBackgroundsAndRewrittenLines(PDDocument doc, PDPage page, List<OverlayLine> changedTokens, float pageWidth, float pageHeight, BufferedImage renderedPage) throws IOException {
        try (PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            for (OverlayLine overlay : changedTokens) {
                drawTokenBackground(contentStream, overlay, pageWidth, pageHeight, renderedPage);
            }
            contentStream.setNonStrokingColor(OVERLAY_TEXT_COLOR);
            for (OverlayLine overlay : changedTokens) {
                drawRewrittenLine(contentStream, overlay, pageHeight);
            }
        }
    }

    /**
     * Covers the original area plus padding, widened to the right when the fitted replacement is
     * wider than the source box. The right edge is capped at the page width.
     */
    private static void drawTokenBackground(PDPageContentStream contentStream, OverlayLine overlay, float pageWidth, float pageHeight, BufferedImage renderedPage) throws IOException {
        RedactionBox box = overlay.box;
        Color background = sampleDominantBackground(box, pageWidth, pageHeight, renderedPage);
        // Padding is 4% of the box size, clamped to [1, 2] points. A 100-point-wide box gets 2, a
        // 20-point box gets 1 (0.8 raised to the minimum).
        float padX = Math.min(Math.max((box.maxX - box.minX) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
        float padY = Math.min(Math.max((box.maxY - box.minY) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
        FittedText fittedText = fitText(overlay);
        float coverWidth = fittedText == null ? 0f : fittedText.width;
        // For example, a box from 100 to 150 with fitted text 70 points wide covers up to 170;
        // with fitted text 30 points wide it still covers up to 150.
        float coverMaxX = Math.min(pageWidth, Math.max(box.maxX, box.minX + coverWidth));
        contentStream.setNonStrokingColor(background);
        contentStream.addRect(
                box.minX - padX,
                pageHeight - box.maxY - padY,
                (coverMaxX - box.minX) + padX * 2f,
                (box.maxY - box.minY) + padY * 2f);
        contentStream.fill();
    }

    /**
     * Places the baseline at the bottom of the source box, converted from top-down coordinates.
     * Nothing is drawn when fitText finds no renderable text.
     */
    private static void drawRewrittenLine(PDPageContentStream contentStream, OverlayLine overlay, float pageHeight) throws IOException {
        FittedText fittedText = fitText(overlay);
        if (fittedText == null)
            return;

        float x = overlay.sourceLine.box.minX;
        // box.maxY is the largest top-down y, that is the bottom edge, so subtracting it from the
        // page height gives the PDF y of the lowest glyph baseline.
        float yPdf = pageHeight - overlay.sourceLine.box.maxY;
        contentStream.beginText();
        contentStream.setFont(fittedText.font, fittedText.fontSize);
        contentStream.setHorizontalScaling(fittedText.horizontalScale);
        contentStream.newLineAtOffset(x, yPdf);
        contentStream.showText(fittedText.text);
        contentStream.endText();
        // Horizontal scaling belongs to the graphics state and outlives ET, so it is reset before
        // the next overlay in the same stream.
        contentStream.setHorizontalScaling(100f);
    }

    /**
     * Chooses font, text, size and horizontal scale for an overlay. Leading and trailing
     * whitespace is trimmed, characters the font cannot encode become '?' (or are dropped when '?'
     * is also unencodable), and Helvetica replaces the source font whenever that font would alter
     * the text. Returns null when nothing renderable remains.
     */
    private static FittedText fitText(OverlayLine overlay) {
        String renderedText = overlay.rewrittenText == null ? "" : overlay.rewrittenText.trim();
        if (renderedText.isEmpty())
            return null;

        String originalRenderedText = renderedText;
        // The font comes from the original glyphs; embedded subsets often lack characters of the
        // replacement, which is why the comparison below can switch to the fallback.
        PDFont font = overlay.sourceLine.font == null ? FALLBACK_FONT : overlay.sourceLine.font;
        renderedText = sanitizeForFont(originalRenderedText, font);
        if (!originalRenderedText.equals(renderedText)) {
            String fallbackText = sanitizeForFont(originalRenderedText, FALLBACK_FONT);
            if (!fallbackText.isEmpty()) {
                font = FALLBACK_FONT;
                renderedText = fallbackText;
            }
        }
        // Covers the case where the source font reduced the text to nothing and the fallback
        // attempt above was not taken.
        if (renderedText.isEmpty()) {
            font = FALLBACK_FONT;
            renderedText = sanitizeForFont(originalRenderedText, font);
        }
        if (renderedText.isEmpty())
            return null;

        // Floors of 6 points and 8 points keep tiny or degenerate source boxes from producing
        // unreadable text.
        float originalFontSize = Math.max(overlay.sourceLine.fontSizePt, 6f);
        float maxWidth = Math.max(overlay.maxTextWidth, 8f);
        float fontSize = fitFontSize(font, renderedText, originalFontSize, maxWidth);
        float renderedWidth = computeTextWidth(font, renderedText, fontSize);
        // Shrinking stops at the minimum font size; any remaining overflow is squeezed
        // horizontally. For example, text 120 points wide at minimum size in a 90-point slot gets
        // 75% scaling and a final width of 90.
        float horizontalScale = renderedWidth <= maxWidth
                ? 100f
                : Math.max(MIN_HORIZONTAL_SCALE_PERCENT, (maxWidth / renderedWidth) * 100f);
        float width = (renderedWidth * horizontalScale) / 100f;
        return new FittedText(font, renderedText, fontSize, horizontalScale, width);
    }

    /**
     * Returns the most frequent colour in the padded box on the rendered page, or white when the
     * image or page size is unusable. Page points map to pixels by ratio. For example, at 120 DPI
     * a 612-point page renders 1020 pixels wide, so x = 99 maps to pixel 165.
     */
    private static Color sampleDominantBackground(RedactionBox box, float pageWidth, float pageHeight, BufferedImage image) {
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0 || pageWidth <= 0f || pageHeight <= 0f)
            return Color.WHITE;

        float padX = Math.min(Math.max((box.maxX - box.minX) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
        float padY = Math.min(Math.max((box.maxY - box.minY) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);

        // The top-down box y maps directly to image rows because image row 0 is the top; each
        // bound is clamped into the image, and each max is kept at least as large as its min.
        int minX = clampPixel((int) Math.floor(((box.minX - padX) / pageWidth) * image.getWidth()), 0, image.getWidth() - 1);
        int maxX = clampPixel((int) Math.ceil(((box.maxX + padX) / pageWidth) * image.getWidth()), minX, image.getWidth() - 1);
        int minY = clampPixel((int) Math.floor(((box.minY - padY) / pageHeight) * image.getHeight()), 0, image.getHeight() - 1);
        int maxY = clampPixel((int) Math.ceil(((box.maxY + padY) / pageHeight) * image.getHeight()), minY, image.getHeight() - 1);

        // Colours are quantized to 4 bits per channel and the most frequent bucket wins
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                int key = ((r / 16) << 8) | ((g / 16) << 4) | (b / 16);
                counts.put(key, counts.getOrDefault(key, 0) + 1);
            }
        }

        // The initial key is the brightest bucket; it is only returned if no pixels were counted,
        // which the clamped ranges prevent.
        int bestKey = 0xFFF;
        int bestCount = -1;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                bestKey = entry.getKey();
                bestCount = entry.getValue();
            }
        }

        // Each 4-bit bucket is widened back to the middle of its 16-value range. For example,
        // (250, 250, 250) falls in bucket 0xFFF and returns as (248, 248, 248).
        int r = ((bestKey >> 8) & 0xF) * 16 + 8;
        int g = ((bestKey >> 4) & 0xF) * 16 + 8;
        int b = (bestKey & 0xF) * 16 + 8;
        return new Color(r, g, b);
    }

    /**
     * Bounds value to [min, max]; when min exceeds max the result is min.
     */
    private static int clampPixel(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Measures how far overlay text may extend: up to 2 points before the next glyph to the right
     * on the same extracted line, or 220 points past the token when none follows. The result is
     * never narrower than the token. For example, a box from 100 to 150 with the next glyph at 160
     * allows 58 points.
     */
    private static float computeAvailableTextWidth(String pageText, List<TextPosition> charPositions, int tokenEnd, RedactionBox tokenBox) {
        int lineEnd = pageText.indexOf('\n', tokenEnd);
        if (lineEnd < 0)
            lineEnd = pageText.length();

        float nextX = Float.MAX_VALUE;
        // Glyphs starting within 1 point of the token's right edge are treated as touching and
        // skipped.
        for (int i = tokenEnd; i < lineEnd && i < charPositions.size(); i++) {
            TextPosition position = charPositions.get(i);
            if (position == null)
                continue;
            float x = position.getXDirAdj();
            if (x > tokenBox.maxX + 1f) {
                nextX = x;
                break;
            }
        }

        // Float.MAX_VALUE marks that no later glyph was found.
        float maxX = nextX == Float.MAX_VALUE ? tokenBox.maxX + 220f : Math.max(tokenBox.maxX, nextX - 2f);
        return Math.max(maxX - tokenBox.minX, tokenBox.maxX - tokenBox.minX);
    }

    /**
     * Works per code point, so surrogate pairs are tested and kept as a whole. The result is
     * trimmed, so replaced edges may still shorten it.
     */
    private static String sanitizeForFont(String text, PDFont font) {
        if (text == null || text.isEmpty() || font == null)
            return "";

        StringBuilder safe = new StringBuilder(text.length());
        // Mutating the builder from the lambda is fine because codePoints() here is a sequential
        // stream.
        text.codePoints().forEach(codePoint -> {
            String chunk = new String(Character.toChars(codePoint));
            if (canRender(font, chunk))
                safe.append(chunk);
            else if (canRender(font, "?"))
                safe.append('?');
        });
        return safe.toString().trim();
    }

    /**
     * A character counts as renderable when the font can measure it; PDFBox signals unencodable
     * characters with one of the caught exceptions.
     */
    private static boolean canRender(PDFont font, String text) {
        try {
            font.getStringWidth(text);
            return true;
        }
        catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Steps the size down by 0.5 points from the original until the text fits or the floor is
     * reached. The floor is 60% of the original size but never below 4 points; for example an
     * original of 10 gives a floor of 6, and 5 gives a floor of 4.
     */
    private static float fitFontSize(PDFont font, String text, float originalFontSize, float maxWidth) {
        float fontSize = originalFontSize;
        float minFontSize = Math.max(4f, originalFontSize * MIN_FONT_SIZE_RATIO);
        while (fontSize > minFontSize && computeTextWidth(font, text, fontSize) > maxWidth)
            fontSize -= 0.5f;
        return Math.max(fontSize, minFontSize);
    }

    /**
     * Glyph widths are in thousandths of the font size. Failures return Float.MAX_VALUE, so
     * unmeasurable text is treated as never fitting.
     */
    private static float computeTextWidth(PDFont font, String text, float fontSize) {
        try {
            return (font.getStringWidth(text) / 1000f) * fontSize;
        }
        catch (IOException | IllegalArgumentException e) {
            return Float.MAX_VALUE;
        }
    }

    /**
     * The parsed tokens cover all of the page's content streams, so the single new
     * Flate-compressed stream replaces all of them.
     */
    private static void spatialScrubStream(PDDocument doc, PDPage page, List<RedactionBox> boxes, float pageHeight) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(page);
        List<Object> tokens = parser.parse();
        List<Object> cleaned = spatialFilterTokens(tokens, boxes, pageHeight);
        // The filter only drops or substitutes tokens, so the cleaned list is never longer than
        // the input and the page contents are always replaced.
        if (cleaned.size() <= tokens.size()) {
            PDStream newStream = new PDStream(doc);
            try (OutputStream out = newStream.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(out).writeTokens(cleaned);
            }
            page.setContents(newStream);
        }
    }

    /**
     * Filters a form XObject's content the same way as a page. Positions inside the form are
     * computed from identity starting matrices, as for page content.
     */
    private static void spatialScrubFormXObject(PDDocument doc, PDFormXObject form, List<RedactionBox> boxes, float pageHeight) throws IOException {
        PDFStreamParser parser = new PDFStreamParser(form);
        List<Object> tokens = parser.parse();
        List<Object> cleaned = spatialFilterTokens(tokens, boxes, pageHeight);
        if (cleaned.size() <= tokens.size()) {
            // The cleaned tokens replace the form's own data, Flate-compressed with no decode
            // parameters left from the old data, so every use of the form sees them.
            form.getCOSObject().removeItem(COSName.getPDFName("DecodeParms"));
            try (OutputStream out = form.getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(out).writeTokens(cleaned);
            }
        }
    }

    /**
     * Walks forms nested inside forms. The depth limit stops at eleven levels of nesting, which
     * also ends self-referencing resources. Failures are rethrown with the XObject name to
     * identify the failing form.
     */
    private static void scrubXObjectsRecursively(PDDocument doc, PDResources resources, List<RedactionBox> boxes, float pageHeight, int depth) throws IOException {
        if (resources == null || depth > 10)
            return;
        for (COSName name : resources.getXObjectNames()) {
            try {
                // Image XObjects are skipped; only forms carry content streams to filter.
                if (!(resources.getXObject(name) instanceof PDFormXObject form))
                    continue;
                spatialScrubFormXObject(doc, form, boxes, pageHeight);
                scrubXObjectsRecursively(doc, form.getResources(), boxes, pageHeight, depth + 1);
            }
            catch (IOException e) {
                throw new IOException("XObject could not be scrubbed " + name + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Tracks the text and graphics matrices while walking the content stream and drops or blanks
     * text-showing operations whose position falls inside one of the redaction boxes.
     */
    private static List<Object> spatialFilterTokens(List<Object> tokens, List<RedactionBox> boxes, float pageHeight) {
        // The matrices are stored in PDF order [a b c d e f]. The CTM starts as identity and is
        // saved on q and restored on Q; the text and line matrices reset at each BT.
        double[] ctm = {1, 0, 0, 1, 0, 0};
        double[] tm = {1, 0, 0, 1, 0, 0};
        double[] tlm = {1, 0, 0, 1, 0, 0};
        double textLeading = 0;
        double fontSize = 12;
        // The CTM saved by each q, which the matching Q restores.
        List<double[]> ctmStack = new ArrayList<>();
        List<Object> result = new ArrayList<>(tokens.size());
        // Operands collect here until the next operator consumes them, and are also added to
        // result, so removing a text operator also means removing its trailing operands from
        // result.
        List<Object> stack = new ArrayList<>();

        for (Object token : tokens) {
            // Anything that is not an operator is an operand; it is copied through immediately and
            // only interpreted when its operator arrives.
            if (!(token instanceof Operator operator)) {
                stack.add(token);
                result.add(token);
                continue;
            }
            String operatorName = operator.getName();

            switch (operatorName) {
                case "cm":
                    // A concatenated matrix is applied before the current CTM, matching PDF's
                    // row-vector convention.
                    if (stack.size() >= 6)
                        ctm = multiplyMatrix(stackTo6(stack), ctm);
                    result.add(token);
                    stack.clear();
                    break;
                case "q":
                    // The current array is saved by reference; this holds because every update
                    // below assigns a new array and none mutates one in place.
                    ctmStack.add(ctm);
                    result.add(token);
                    stack.clear();
                    break;
                case "Q":
                    if (!ctmStack.isEmpty())
                        ctm = ctmStack.remove(ctmStack.size() - 1);
                    result.add(token);
                    stack.clear();
                    break;
                case "BT":
                    // BT starts each text object with identity text and line matrices.
                    tm = new double[] {1, 0, 0, 1, 0, 0};
                    tlm = new double[] {1, 0, 0, 1, 0, 0};
                    result.add(token);
                    stack.clear();
                    break;
                case "ET":
                    result.add(token);
                    stack.clear();
                    break;
                case "Tm":
                    if (stack.size() >= 6) {
                        tm = stackTo6(stack);
                        tlm = tm.clone();
                    }
                    result.add(token);
                    stack.clear();
                    break;
                case "Td":
                    if (stack.size() >= 2) {
                        // Td offsets the start of the current line, and the text matrix restarts
                        // there.
                        tlm = multiplyMatrix(new double[] {1, 0, 0, 1, toDouble(stack.get(stack.size() - 2)), toDouble(stack.get(stack.size() - 1))}, tlm);
                        tm = tlm.clone();
                    }
                    result.add(token);
                    stack.clear();
                    break;
                case "TD":
                    if (stack.size() >= 2) {
                        double ty = toDouble(stack.get(stack.size() - 1));
                        // TD also sets the leading to the negated y offset, so a later T* moves by
                        // the same step.
                        textLeading = -ty;
                        tlm = multiplyMatrix(new double[] {1, 0, 0, 1, toDouble(stack.get(stack.size() - 2)), ty}, tlm);
                        tm = tlm.clone();
                    }
                    result.add(token);
                    stack.clear();
                    break;
                case "T*":
                    // T* moves down by the current leading to the start of the next line.
                    tlm = multiplyMatrix(new double[] {1, 0, 0, 1, 0, -textLeading}, tlm);
                    tm = tlm.clone();
                    result.add(token);
                    stack.clear();
                    break;
                case "TL":
                    if (!stack.isEmpty())
                        textLeading = toDouble(stack.get(stack.size() - 1));
                    result.add(token);
                    stack.clear();
                    break;
                case "Tf":
                    if (stack.size() >= 2)
                        fontSize = Math.abs(toDouble(stack.get(stack.size() - 1)));
                    result.add(token);
                    stack.clear();
                    break;
                case "Tw":
                case "Tc":
                case "Tz":
                    result.add(token);
                    stack.clear();
                    break;
                case "Tj": {
                    // The show position is the origin of the text matrix mapped through the CTM,
                    // then flipped into top-down y to match the boxes.
                    double[] position = transformPoint(tm, ctm, 0, 0);
                    float xPdf = (float) position[0];
                    float yScreen = pageHeight - (float) position[1];
                    // When the start point lies inside a padded box, the string operand already in
                    // result is removed and the operator is not added, so the whole show
                    // disappears.
                    if (inRedactionZone(xPdf, yScreen, boxes)) {
                        if (!result.isEmpty())
                            result.remove(result.size() - 1);
                    } else if (anyBoxSameYBand(yScreen, boxes)) {
                        // When the show only shares a box's vertical band, overlapping bytes of
                        // the string are blanked and the show itself is kept.
                        Object lastInResult = result.isEmpty() ? null : result.get(result.size() - 1);
                        if (lastInResult instanceof COSString lastString) {
                            COSString scrubbed = scrubStringInZone(lastString, xPdf, yScreen, fontSize, boxes, ctm, tm);
                            result.set(result.size() - 1, scrubbed);
                        }
                        result.add(token);
                    } else {
                        result.add(token);
                    }
                    // The pen moves whether or not the show was removed, so later shows in the
                    // same text object are still located correctly.
                    tm = advanceTextMatrix(tm, stack, fontSize);
                    stack.clear();
                    break;
                }
                case "TJ": {
                    // TJ arrays are handled like Tj, except that a partial overlap edits the
                    // array's strings in place.
                    double[] startPosition = transformPoint(tm, ctm, 0, 0);
                    float xStart = (float) startPosition[0];
                    float yScreen = pageHeight - (float) startPosition[1];
                    if (inRedactionZone(xStart, yScreen, boxes)) {
                        if (!result.isEmpty())
                            result.remove(result.size() - 1);
                    } else if (anyBoxSameYBand(yScreen, boxes)) {
                        Object lastInResult = result.isEmpty() ? null : result.get(result.size() - 1);
                        if (lastInResult instanceof COSArray lastArray)
                            scrubArrayInZone(lastArray, xStart, yScreen, fontSize, boxes, ctm, tm);
                        result.add(token);
                    } else {
                        result.add(token);
                    }
                    tm = advanceTextMatrix(tm, stack, fontSize);
                    stack.clear();
                    break;
                }
                case "'":
                    // The single-quote operator first moves to the next line, exactly like T*,
                    // then shows its string.
                    tlm = multiplyMatrix(new double[] {1, 0, 0, 1, 0, -textLeading}, tlm);
                    tm = tlm.clone();
                    if (!removeQuotedText(result, boxes, pageHeight, ctm, tm))
                        result.add(token);
                    tm = advanceTextMatrix(tm, stack, fontSize);
                    stack.clear();
                    break;
                case "\"":
                    tlm = multiplyMatrix(new double[] {1, 0, 0, 1, 0, -textLeading}, tlm);
                    tm = tlm.clone();
                    // The double-quote operator takes word spacing, character spacing and the
                    // string, so removing it has to drop all three operands.
                    if (!removeDoubleQuotedText(result, stack, boxes, pageHeight, ctm, tm))
                        result.add(token);
                    tm = advanceTextMatrix(tm, stack, fontSize);
                    stack.clear();
                    break;
                default:
                    result.add(token);
                    stack.clear();
                    break;
            }
        }
        return result;
    }

    /**
     * Moves the text matrix past the shown string or TJ array, the last operand, with the same
     * half-font-size width per byte that the scrubbing assumes; TJ numbers move by thousandths of
     * the font size. A following show without repositioning is then located after it.
     */
    private static double[] advanceTextMatrix(double[] tm, List<Object> operands, double fontSize) {
        Object shown = operands.isEmpty() ? null : operands.get(operands.size() - 1);
        double advance = 0;
        if (shown instanceof COSString shownString)
            advance = shownString.getBytes().length * fontSize * 0.5;
        else if (shown instanceof COSArray shownArray) {
            for (COSBase element : shownArray)
                advance += element instanceof COSString elementString
                        ? elementString.getBytes().length * fontSize * 0.5
                        : -toDouble(element) / 1000.0 * fontSize;
        }
        return multiplyMatrix(new double[] {1, 0, 0, 1, advance, 0}, tm);
    }

    /**
     * Returns true and drops the string operand when the next-line position is inside a box; false
     * tells the caller to keep the operator.
     */
    private static boolean removeQuotedText(List<Object> result, List<RedactionBox> boxes, float pageHeight, double[] ctm, double[] tm) {
        double[] position = transformPoint(tm, ctm, 0, 0);
        float yScreen = pageHeight - (float) position[1];
        if (!inRedactionZone((float) position[0], yScreen, boxes))
            return false;
        if (!result.isEmpty())
            result.remove(result.size() - 1);
        return true;
    }

    private static boolean removeDoubleQuotedText(List<Object> result, List<Object> stack, List<RedactionBox> boxes, float pageHeight, double[] ctm, double[] tm) {
        double[] position = transformPoint(tm, ctm, 0, 0);
        float yScreen = pageHeight - (float) position[1];
        if (!inRedactionZone((float) position[0], yScreen, boxes))
            return false;
        // At most three operands are dropped, and never more than were collected for this
        // operator.
        int removeCount = Math.min(3, stack.size());
        for (int i = 0; i < removeCount; i++) {
            if (!result.isEmpty())
                result.remove(result.size() - 1);
        }
        return true;
    }

    /**
     * Walks the TJ array with an estimated pen position and blanks any string whose estimated span
     * touches a padded box. Numbers move the pen left by thousandths of the font size times the
     * horizontal scale; for example -250 at size 12 and scale 1 moves it right by 3.
     */
    private static void scrubArrayInZone(COSArray array, float curX, float yScreen, double fontSize, List<RedactionBox> boxes, double[] ctm, double[] tm) {
        // This is the horizontal scale of text space mapped into device space through both
        // matrices; values near zero (for example from rotated text) fall back to 1 so the width
        // estimate stays usable.
        double scaleX = Math.abs(tm[0] * ctm[0] + tm[1] * ctm[2]);
        if (scaleX < 0.01)
            scaleX = 1.0;
        // Glyph widths are approximated as half the font size
        double charWidth = fontSize * scaleX * 0.5;

        float xCursor = curX;
        for (int i = 0; i < array.size(); i++) {
            COSBase element = array.get(i);
            if (element instanceof COSString string) {
                // Byte count stands in for glyph count, which matches single-byte font encodings;
                // for two-byte encodings each glyph takes two slots.
                int glyphCount = string.getBytes().length;
                float xEnd = xCursor + (float) (glyphCount * charWidth);
                boolean overlap = false;
                for (RedactionBox box : boxes) {
                    float padY = Math.min(Math.max((box.maxY - box.minY) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
                    float padX = Math.min(Math.max((box.maxX - box.minX) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
                    if (yScreen >= box.minY - padY && yScreen <= box.maxY + padY && xEnd >= box.minX - padX && xCursor <= box.maxX + padX) {
                        overlap = true;
                        break;
                    }
                }
                if (overlap)
                    array.set(i, scrubStringInZone(string, xCursor, yScreen, fontSize, boxes, ctm, tm));
                xCursor = xEnd;
            } else if (element instanceof COSInteger || element instanceof COSFloat) {
                double kern = toDouble(element);
                // The pen is advanced whether or not the string was blanked, because blanking
                // keeps the byte count.
                xCursor -= (float) ((kern / 1000.0) * fontSize * scaleX);
            }
        }
    }

    /**
     * Replaces each byte whose estimated slot overlaps a padded box with a space byte, keeping the
     * length. For example, at size 10 and scale 1 each slot is 5 points wide, so byte 3 of a
     * string starting at x=100 covers 115–120.
     */
    private static COSString scrubStringInZone(COSString string, float curX, float yScreen, double fontSize, List<RedactionBox> boxes, double[] ctm, double[] tm) {
        byte[] bytes = string.getBytes();
        if (bytes.length == 0)
            return string;

        double scaleX = Math.abs(tm[0] * ctm[0] + tm[1] * ctm[2]);
        if (scaleX < 0.01)
            scaleX = 1.0;
        double charWidth = fontSize * scaleX * 0.5;
        // The operand is left untouched; a new COSString holds the edited bytes.
        byte[] scrubbed = bytes.clone();
        for (int i = 0; i < scrubbed.length; i++) {
            float xStart = curX + (float) (i * charWidth);
            float xEnd = curX + (float) ((i + 1) * charWidth);
            if (overlapsAnyBox(xStart, xEnd, yScreen, boxes))
                scrubbed[i] = 0x20;
        }
        return new COSString(scrubbed);
    }

    /**
     * Tests whether the horizontal span [xStart, xEnd] and the point yScreen meet any padded box.
     */
    private static boolean overlapsAnyBox(float xStart, float xEnd, float yScreen, List<RedactionBox> boxes) {
        for (RedactionBox box : boxes) {
            float padY = Math.min(Math.max((box.maxY - box.minY) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
            float padX = Math.min(Math.max((box.maxX - box.minX) * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
            if (yScreen >= box.minY - padY && yScreen <= box.maxY + padY && xEnd >= box.minX - padX && xStart <= box.maxX + padX)
                return true;
        }
        return false;
    }

    /**
     * Point test against the padded boxes; this decides whether a whole show operation is dropped.
     */
    private static boolean inRedactionZone(float x, float yScreen, List<RedactionBox> boxes) {
        for (RedactionBox box : boxes) {
            float w = box.maxX - box.minX;
            float h = box.maxY - box.minY;
            float padX = Math.min(Math.max(w * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
            float padY = Math.min(Math.max(h * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
            if (x >= box.minX - padX && x <= box.maxX + padX && yScreen >= box.minY - padY && yScreen <= box.maxY + padY)
                return true;
        }
        return false;
    }

    /**
     * Matches on vertical position alone; it selects the shows that need the partial per-byte
     * checks.
     */
    private static boolean anyBoxSameYBand(float yScreen, List<RedactionBox> boxes) {
        for (RedactionBox box : boxes) {
            float h = box.maxY - box.minY;
            float padY = Math.min(Math.max(h * BBOX_PADDING_RATIO, 1f), MAX_BOX_PADDING);
            if (yScreen >= box.minY - padY && yScreen <= box.maxY + padY)
                return true;
        }
        return false;
    }

    /**
     * Multiplies two affine matrices stored as [a b c d e f], with m1 applied first. For example,
     * translating by (5, 0) and then scaling by 2 moves the origin to (10, 0).
     */
    private static double[] multiplyMatrix(double[] m1, double[] m2) {
        return new double[] {
                m1[0] * m2[0] + m1[1] * m2[2],
                m1[0] * m2[1] + m1[1] * m2[3],
                m1[2] * m2[0] + m1[3] * m2[2],
                m1[2] * m2[1] + m1[3] * m2[3],
                (m1[4] * m2[0] + m1[5] * m2[2]) + m2[4],
                (m1[4] * m2[1] + m1[5] * m2[3]) + m2[5]
        };
    }

    /**
     * Maps a point from text space through the text matrix and then through the CTM.
     */
    private static double[] transformPoint(double[] tm, double[] ctm, double lx, double ly) {
        double px = tm[0] * lx + tm[2] * ly + tm[4];
        double py = tm[1] * lx + tm[3] * ly + tm[5];
        return new double[] {
                ctm[0] * px + ctm[2] * py + ctm[4],
                ctm[1] * px + ctm[3] * py + ctm[5]
        };
    }

    /**
     * Reads the last six operands as a matrix, so extra leading operands are ignored; callers
     * check that at least six are present.
     */
    private static double[] stackTo6(List<Object> stack) {
        int n = stack.size();
        return new double[] {
                toDouble(stack.get(n - 6)),
                toDouble(stack.get(n - 5)),
                toDouble(stack.get(n - 4)),
                toDouble(stack.get(n - 3)),
                toDouble(stack.get(n - 2)),
                toDouble(stack.get(n - 1))
        };
    }

    /**
     * Operands that are not numbers, such as names or strings, read as 0.
     */
    private static double toDouble(Object value) {
        if (value instanceof COSFloat cosFloat)
            return cosFloat.floatValue();
        if (value instanceof COSInteger cosInteger)
            return cosInteger.intValue();
        return 0.0;
    }

    /**
     * Receives the page key, the page's lines in reading order and the job id, and must return a
     * list of the same size; a null entry counts as an empty line.
     */
    @FunctionalInterface
    public interface LineTransformer {
        List<String> transform(String nodePath, List<String> lines, long jobId) throws IOException;
    }

    /**
     * Returns the replacement for one matched token; returning null or the same text leaves the
     * token unchanged.
     */
    @FunctionalInterface
    public interface TokenTransformer {
        String transform(String token) throws IOException;
    }

    /**
     * Collects page text alongside one position entry per character, keeping the two lists the
     * same length so text offsets index positions directly.
     */
    private static final class PageStripper extends PDFTextStripper {
        private StringBuilder text = new StringBuilder();
        private List<TextPosition> charPositions = new ArrayList<>();

        private PageStripper() throws IOException {
        }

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

        /**
         * When a string has more characters than positions, the extra characters reuse the last
         * position; with no positions every character maps to null.
         */
        @Override
        protected void writeString(String string, List<TextPosition> positions) throws IOException {
            if (string == null)
                return;
            int count = positions == null ? 0 : positions.size();
            for (int i = 0; i < string.length(); i++) {
                text.append(string.charAt(i));
                // Adding exactly one entry per appended character keeps the text and position
                // lists aligned.
                charPositions.add(count > 0 ? positions.get(Math.min(i, count - 1)) : null);
            }
        }

        /**
         * Separators get null positions so they extend no box.
         */
        @Override
        protected void writeWordSeparator() throws IOException {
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
     * One page's extracted text and its parallel position list.
     */
    private static final class ExtractedPage {
        private final String text;
        private final List<TextPosition> charPositions;

        private ExtractedPage(String text, List<TextPosition> charPositions) {
            this.text = text;
            this.charPositions = charPositions;
        }
    }

    /**
     * A span of page text with its top-down bounding box, dominant font and average size; the font
     * may be null when no glyph had one.
     */
    private static final class ExtractedLine {
        private final String text;
        private final RedactionBox box;
        private final PDFont font;
        private final float fontSizePt;
        private final float direction;

        private ExtractedLine(String text, RedactionBox box, PDFont font, float fontSizePt, float direction) {
            this.text = text;
            this.box = box;
            this.font = font;
            this.fontSizePt = fontSizePt;
            this.direction = direction;
        }
    }

    /**
     * Per-font totals for one span. The weight counts the Unicode characters each position
     * produced, at least one per position; the font sizes are summed once per position.
     */
    private static final class FontStats {
        private final PDFont font;
        private int weight;
        private float totalFontSizePt;
        private float direction;

        private FontStats(PDFont font) {
            this.font = font;
        }

        /**
         * Sizes below 1 point are raised to 1, so a glyph with a zero size still counts in the
         * average.
         */
        private void add(TextPosition position) {
            weight += Math.max(1, position.getUnicode() == null ? 1 : position.getUnicode().length());
            totalFontSizePt += Math.max(position.getFontSizeInPt(), 1f);
            direction = Math.max(direction, position.getDir());
        }

        /**
         * A weight of zero cannot occur after add, but it is guarded with the default size of 10.
         */
        private float averageFontSizePt() {
            return weight == 0 ? 10f : totalFontSizePt / weight;
        }

        private float maxDirection() {
            return direction;
        }
    }

    /**
     * Pairs a source span with the text to draw over it. The box is shared with the source span,
     * and maxTextWidth bounds the fitted text width.
     */
    private static final class OverlayLine {
        private final ExtractedLine sourceLine;
        private final String rewrittenText;
        private final RedactionBox box;

        private final float maxTextWidth;

        /**
         * Line mode limits the replacement to the original line's width.
         */
        private OverlayLine(ExtractedLine sourceLine, String rewrittenText) {
            this(sourceLine, rewrittenText, sourceLine.box.maxX - sourceLine.box.minX);
        }

        private OverlayLine(ExtractedLine sourceLine, String rewrittenText, float maxTextWidth) {
            this.sourceLine = sourceLine;
            this.rewrittenText = rewrittenText;
            this.box = sourceLine.box;
            this.maxTextWidth = maxTextWidth;
        }
    }

    /**
     * One changed regex match. start and end are offsets into the page text, with end exclusive.
     */
    private static final class TokenReplacement {
        private final int start;
        private final int end;
        private final String replacement;
        private final RedactionBox box;

        private TokenReplacement(int start, int end, String replacement, RedactionBox box) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
            this.box = box;
        }
    }

    /**
     * Result of fitText; width is the drawn width after horizontal scaling, used to size the
     * background cover.
     */
    private static final class FittedText {
        private final PDFont font;
        private final String text;
        private final float fontSize;

        private final float horizontalScale;
        private final float width;

        private FittedText(PDFont font, String text, float fontSize, float horizontalScale, float width) {
            this.font = font;
            this.text = text;
            this.fontSize = fontSize;
            this.horizontalScale = horizontalScale;
            this.width = width;
        }
    }

    /**
     * Axis-aligned bounds in top-down page coordinates. It starts inverted (min at the largest
     * float, max at the smallest) so isValid is false until something is added.
     */
    private static final class RedactionBox {
        private float minX = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE;
        private float minY = Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;

        /**
         * Each glyph adds a rectangle from its baseline up by its height, with width and height at
         * least 1 point so zero-size glyphs still give a valid box.
         */
        private void add(TextPosition position) {
            float x = position.getXDirAdj();
            float y = position.getYDirAdj();
            float width = Math.max(1f, position.getWidthDirAdj());
            float height = Math.max(1f, position.getHeightDir());
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x + width);
            // y is the baseline measured from the top, so subtracting the height gives the glyph's
            // top edge.
            minY = Math.min(minY, y - height);
            maxY = Math.max(maxY, y);
        }

        /**
         * Invalid or null boxes are ignored so they cannot widen a run to infinite bounds.
         */
        private void add(RedactionBox box) {
            if (box == null || !box.isValid())
                return;
            minX = Math.min(minX, box.minX);
            maxX = Math.max(maxX, box.maxX);
            minY = Math.min(minY, box.minY);
            maxY = Math.max(maxY, box.maxY);
        }

        private RedactionBox copy() {
            RedactionBox copy = new RedactionBox();
            copy.minX = minX;
            copy.maxX = maxX;
            copy.minY = minY;
            copy.maxY = maxY;
            return copy;
        }

        private float middleY() {
            return (minY + maxY) / 2f;
        }

        /**
         * Requires positive width and height; an empty box, or one built only from null positions,
         * fails this.
         */
        private boolean isValid() {
            return minX < maxX && minY < maxY;
        }
    }

    private static final Color OVERLAY_TEXT_COLOR = Color.BLACK;
    /**
     * Padding fraction applied to box size before the 1-point floor and MAX_BOX_PADDING cap.
     */
    private static final float BBOX_PADDING_RATIO = 0.04f;
    /**
     * Overlay font sizes shrink to at most 60% of the source size before horizontal squeezing
     * starts.
     */
    private static final float MIN_FONT_SIZE_RATIO = 0.60f;
    /**
     * Lowest horizontal scale fitText will use, in percent.
     */
    private static final float MIN_HORIZONTAL_SCALE_PERCENT = 1f;
    private static final float MAX_BOX_PADDING = 2f;
    /**
     * Resolution for the background sample render; at 120 DPI each point is about 1.67 pixels.
     */
    private static final float BACKGROUND_SAMPLE_DPI = 120f;

    /**
     * Largest horizontal gap in points between tokens that still merge into one run.
     */
    private static final float MAX_TOKEN_RUN_GAP = 36f;
    /**
     * Largest difference in box middles, in points, for tokens to count as one line.
     */
    private static final float MAX_TOKEN_RUN_Y_DELTA = 3f;

    /**
     * Standard 14 Helvetica, used when the source font is missing or cannot encode the replacement
     * text.
     */
    private static final PDFont FALLBACK_FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
}
