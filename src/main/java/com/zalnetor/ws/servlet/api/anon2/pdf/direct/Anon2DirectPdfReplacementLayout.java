/*
 * Holds the outcome of laying out one replacement: its runs plus width, font-size, visible-token
 * and fallback-font details. The runs list is copied on construction and again by getRuns, so
 * neither the caller's list nor a returned list can change the stored runs.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.List;

final class Anon2DirectPdfReplacementLayout {

    private final List<Anon2DirectPdfReplacementRun> runs;
    private final float rawWidth;
    private final float renderFontSize;
    private final float fontSizeScale;
    private final String visibleToken;
    private final boolean fontSizeReduced;
    private final boolean usesFallbackFont;
    /**
     * Stored exactly as given and may be null, unlike visibleToken.
     */
    private final String firstFallbackOriginalFontName;

    Anon2DirectPdfReplacementLayout(
            List<Anon2DirectPdfReplacementRun> runs,
            float rawWidth,
            float renderFontSize,
            float fontSizeScale,
            String visibleToken,
            boolean fontSizeReduced,
            boolean usesFallbackFont,
            String firstFallbackOriginalFontName) {
        this.runs = new ArrayList<Anon2DirectPdfReplacementRun>(runs);
        this.rawWidth = rawWidth;
        this.renderFontSize = renderFontSize;
        this.fontSizeScale = fontSizeScale;
        // A null visible token is stored as the empty string, so getVisibleToken never returns
        // null.
        this.visibleToken = visibleToken == null ? "" : visibleToken;
        this.fontSizeReduced = fontSizeReduced;
        this.usesFallbackFont = usesFallbackFont;
        this.firstFallbackOriginalFontName = firstFallbackOriginalFontName;
    }

    /**
     * Returns a fresh copy on each call; changes to it are not seen by later calls.
     */
    List<Anon2DirectPdfReplacementRun> getRuns() {
        return new ArrayList<Anon2DirectPdfReplacementRun>(runs);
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

    String getVisibleToken() {
        return visibleToken;
    }

    boolean isFontSizeReduced() {
        return fontSizeReduced;
    }

    boolean usesFallbackFont() {
        return usesFallbackFont;
    }

    String getFirstFallbackOriginalFontName() {
        return firstFallbackOriginalFontName;
    }
}
