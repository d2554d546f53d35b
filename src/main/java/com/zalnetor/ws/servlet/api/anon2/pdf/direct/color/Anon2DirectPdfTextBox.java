/*
 * Grows a rectangle in top-down text coordinates around consecutive glyphs of one line segment,
 * taking its vertical extent from font ascent and descent. buildBoxes adds glyphs one by one and
 * calls isDifferentVisualSegment before each to decide whether to start a new box. isValid then
 * filters out boxes that never received a glyph.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.TextPosition;

final class Anon2DirectPdfTextBox {
    private static final float MIN_VERTICAL_PADDING = 0.6f;
    private static final float VERTICAL_PADDING_RATIO = 0.06f;
    private static final float FONT_UNITS = 1000f;
    private static final float FALLBACK_ASCENT_RATIO = 0.9f;
    private static final float FALLBACK_DESCENT_RATIO = 0.25f;
    private static final float MIN_METRIC_RATIO = 0.7f;
    private static final float MAX_METRIC_RATIO = 1.6f;
    private float minX = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;
    /**
     * Baseline of the first glyph added, NaN until then.
     */
    private float baselineY = Float.NaN;

    void add(TextPosition position) {
        float x = position.getXDirAdj();
        float baseline = position.getYDirAdj();
        // Width is at least 1, so a zero-width glyph still gives minX below maxX.
        float width = Math.max(1f, position.getWidthDirAdj());
        Anon2DirectPdfLineMetrics lineMetrics = lineMetrics(position);

        if (!Float.isFinite(baselineY)) {
            baselineY = baseline;
        }

        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x + width);
        // Example with baseline 700 and fallback metrics at size 10: minY is 691 and maxY 702.5.
        minY = Math.min(minY, baseline - lineMetrics.getAscent());
        maxY = Math.max(maxY, baseline + lineMetrics.getDescent());
    }

    /**
     * Starts a new box when the baseline moves more than max(2, half the height), e.g. height 12.5
     * allows 6.25, or when the glyph starts more than 1 unit left of the box, as after a wrap.
     */
    boolean isDifferentVisualSegment(TextPosition position) {
        if (!isValid() || !Float.isFinite(baselineY)) {
            return false;
        }
        float baselineDistance = Math.abs(position.getYDirAdj() - baselineY);
        if (baselineDistance > Math.max(2f, height() * 0.5f)) {
            return true;
        }
        return position.getXDirAdj() + 1f < minX;
    }

    boolean isValid() {
        return minX < maxX && minY < maxY;
    }

    float getMinX() {
        return minX;
    }

    float getMaxX() {
        return maxX;
    }

    float getMinY() {
        return minY;
    }

    float getMaxY() {
        return maxY;
    }

    /**
     * Example: height 11.5 gives max(0.6, 0.69) = 0.69.
     */
    float verticalPadding() {
        return Math.max(MIN_VERTICAL_PADDING, height() * VERTICAL_PADDING_RATIO);
    }

    private float height() {
        return Math.max(1f, maxY - minY);
    }

    /**
     * Font descriptor metrics are in thousandths of the font size, and the descent is taken as its
     * absolute value. Example: ascent 800 and descent -200 at scale 10 give 8 and 2, whose sum of
     * 10 lies within 7 to 16, so they are used; otherwise 0.9 and 0.25 of the scale apply.
     */
    private static Anon2DirectPdfLineMetrics lineMetrics(TextPosition position) {
        float fontSize = metricScale(position);
        PDFontDescriptor fontDescriptor = position.getFont() == null ? null : position.getFont().getFontDescriptor();
        if (fontDescriptor != null) {
            float ascent = fontDescriptor.getAscent() / FONT_UNITS * fontSize;
            float descent = Math.abs(fontDescriptor.getDescent()) / FONT_UNITS * fontSize;
            if (isUsableLineMetrics(ascent, descent, fontSize)) {
                return new Anon2DirectPdfLineMetrics(ascent, descent);
            }
        }

        return new Anon2DirectPdfLineMetrics(fontSize * FALLBACK_ASCENT_RATIO, fontSize * FALLBACK_DESCENT_RATIO);
    }

    /**
     * Tries the vertical scale, then the font size in points, then the glyph height divided by
     * 0.9, and never returns less than 1.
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
        return value > 0f && Float.isFinite(value);
    }
}
