/*
 * Pairs one page's text with its per-character positions. Null inputs become empty values and the
 * position list is copied, so the stripper's list can change without affecting it.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.TextPosition;

final class Anon2DirectPdfTextPage {
    private final String text;
    private final List<TextPosition> charPositions;

    Anon2DirectPdfTextPage(String text, List<TextPosition> charPositions) {
        this.text = text == null ? "" : text;
        this.charPositions = charPositions == null ? new ArrayList<>() : new ArrayList<>(charPositions);
    }

    String getText() {
        return text;
    }

    List<TextPosition> getCharPositions() {
        return charPositions;
    }
}
