/*
 * Holds the ascent above and the descent below a glyph's baseline, both positive distances scaled
 * to the font size.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

final class Anon2DirectPdfLineMetrics {
    private final float ascent;
    private final float descent;

    Anon2DirectPdfLineMetrics(float ascent, float descent) {
        this.ascent = ascent;
        this.descent = descent;
    }

    float getAscent() {
        return ascent;
    }

    float getDescent() {
        return descent;
    }
}
