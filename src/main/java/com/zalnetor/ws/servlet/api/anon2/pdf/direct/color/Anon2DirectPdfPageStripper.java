/*
 * Collects one page's extracted text together with a parallel list that holds the text position
 * behind each character, so an index found in the text maps straight to a glyph. PDFBox calls the
 * overridden callbacks during writeText. resetForPage must run before each page so the buffers
 * start empty.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

final class Anon2DirectPdfPageStripper extends PDFTextStripper {
    private StringBuilder text = new StringBuilder();
    private List<TextPosition> charPositions = new ArrayList<>();

    Anon2DirectPdfPageStripper() throws IOException {
        // Common PDFTextStripper state is shared, page-specific buffers are replaced by resetForPage().
    }

    void resetForPage() {
        text = new StringBuilder();
        charPositions = new ArrayList<>();
    }

    String getText() {
        return text.toString();
    }

    List<TextPosition> getCharPositions() {
        return charPositions;
    }

    @Override
    protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
        if (string == null) {
            return;
        }
        int positionCount = textPositions == null ? 0 : textPositions.size();
        for (int i = 0; i < string.length(); i++) {
            text.append(string.charAt(i));
            charPositions.add(positionCount > 0 ? textPositions.get(Math.min(i, positionCount - 1)) : null);
        }
    }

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
