/*
 * Immutable result for a chosen replacement. It holds the ordered font runs that draw it, its raw
 * width, the render font size and scale, the visible text and the chosen variant index, plus
 * whether a fallback font is used and the recorded font name that goes with it.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.List;

final class Anon2DirectPdfSelectedReplacement {
    private final List<Anon2DirectPdfReplacementRun> runs;
    private final float rawWidth;
    private final float renderFontSize;
    private final float fontSizeScale;
    private final String visibleText;
    private final int variantIndex;
    private final boolean usesFallbackFont;
    private final String firstFallbackOriginalFontName;

    Anon2DirectPdfSelectedReplacement(List<Anon2DirectPdfReplacementRun> runs,
                                      float rawWidth,
                                      float renderFontSize,
                                      float fontSizeScale,
                                      String visibleText,
                                      int variantIndex,
                                      boolean usesFallbackFont,
                                      String firstFallbackOriginalFontName) {
        // The run list is copied here and again by each getRuns call, so callers cannot change the
        // stored order or membership; the run objects themselves are shared.
        this.runs = new ArrayList<>(runs);
        this.rawWidth = rawWidth;
        this.renderFontSize = renderFontSize;
        this.fontSizeScale = fontSizeScale;
        // Only visibleText is turned into an empty string when null; firstFallbackOriginalFontName
        // may stay null.
        this.visibleText = visibleText == null ? "" : visibleText;
        this.variantIndex = variantIndex;
        this.usesFallbackFont = usesFallbackFont;
        this.firstFallbackOriginalFontName = firstFallbackOriginalFontName;
    }

    List<Anon2DirectPdfReplacementRun> getRuns() {
        return new ArrayList<>(runs);
    }

    float getRawWidth() {
        return rawWidth;
    }

    float getRenderFontSize() {
        return renderFontSize;
    }

    float getFontSizeScale() {
        return fontSizeScale;
    }

    String getVisibleText() {
        return visibleText;
    }

    int getVariantIndex() {
        return variantIndex;
    }

    boolean usesFallbackFont() {
        return usesFallbackFont;
    }

    String getFirstFallbackOriginalFontName() {
        return firstFallbackOriginalFontName;
    }
}
