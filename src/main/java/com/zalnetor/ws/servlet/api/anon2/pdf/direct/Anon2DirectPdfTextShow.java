/*
 * Immutable record of one text-showing operator. It stores where the operator sits in the token
 * list, its name and operands, the font, size and horizontal scale, the decoded text, its width in
 * points and the line it belongs to.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

final class Anon2DirectPdfTextShow {
    private final int operatorIndex;
    private final String operatorName;
    private final List<Object> operands;
    private final PDFont font;
    private final String fontName;
    private final float fontSize;
    private final float horizontalScale;
    private final String text;
    private final float widthPoints;
    private final Anon2DirectPdfLine line;

    Anon2DirectPdfTextShow(int operatorIndex,
                           String operatorName,
                           List<Object> operands,
                           PDFont font,
                           String fontName,
                           float fontSize,
                           float horizontalScale,
                           String text,
                           float widthPoints,
                           Anon2DirectPdfLine line) {
        this.operatorIndex = operatorIndex;
        this.operatorName = operatorName;
        // Operands are copied here and again by each getOperands call, so the stored list cannot
        // be changed from outside; the operand objects themselves are shared.
        this.operands = new ArrayList<>(operands);
        this.font = font;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.horizontalScale = horizontalScale;
        // Null text is stored as an empty string.
        this.text = text == null ? "" : text;
        this.widthPoints = widthPoints;
        this.line = line;
    }

    int getOperatorIndex() {
        return operatorIndex;
    }

    String getOperatorName() {
        return operatorName;
    }

    List<Object> getOperands() {
        return new ArrayList<>(operands);
    }

    PDFont getFont() {
        return font;
    }

    String getFontName() {
        return fontName;
    }

    float getFontSize() {
        return fontSize;
    }

    float getHorizontalScale() {
        return horizontalScale;
    }

    String getText() {
        return text;
    }

    float getWidthPoints() {
        return widthPoints;
    }

    Anon2DirectPdfLine getLine() {
        return line;
    }

    /**
     * Compares by identity, so only the exact object the line reports as its first show returns
     * true; line must be non-null for this call.
     */
    boolean isFirstInLine() {
        return line.getFirstShow() == this;
    }
}
