/*
 * Pairs a decoded text, with null stored as an empty string, and its width in points; the width is
 * stored as given, with no check on sign or range.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

final class Anon2DirectPdfDecodedText {
    private final String text;
    private final float widthPoints;

    Anon2DirectPdfDecodedText(String text, float widthPoints) {
        this.text = text == null ? "" : text;
        this.widthPoints = widthPoints;
    }

    String getText() {
        return text;
    }

    float getWidthPoints() {
        return widthPoints;
    }
}
