/*
 * Collects the text shows of one logical line in the order they are added, appending each show's
 * text and adding its width in points. The font, font name, size and horizontal scale of the first
 * show with a non-null font serve as the line's reference style. A replacement text can be set
 * later, and isChanged compares it with the accumulated text.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Groupe les affichages de texte d une page PDF en une seule ligne logique.
 */
final class Anon2DirectPdfLine {
    private final String id;
    private final String context;
    private final List<Anon2DirectPdfTextShow> textShows = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    /**
     * Running total of each added show's width, in points.
     */
    private float widthPoints;
    private String replacementText;
    private PDFont firstFont;
    private String firstFontName;
    private float firstFontSize;
    private float firstHorizontalScale;

    Anon2DirectPdfLine(String id, String context) {
        this.id = id;
        this.context = context;
    }

    String getId() {
        return id;
    }

    String getContext() {
        return context;
    }

    String getText() {
        return text.toString();
    }

    float getWidthPoints() {
        return widthPoints;
    }

    String getReplacementText() {
        return replacementText;
    }

    /**
     * Null is stored as an empty string, so a line with text "ab" and a null replacement counts as
     * changed.
     */
    void setReplacementText(String replacementText) {
        this.replacementText = replacementText == null ? "" : replacementText;
    }

    PDFont getFirstFont() {
        return firstFont;
    }

    String getFirstFontName() {
        return firstFontName;
    }

    float getFirstFontSize() {
        return firstFontSize;
    }

    float getFirstHorizontalScale() {
        return firstHorizontalScale;
    }

    Anon2DirectPdfTextShow getFirstShow() {
        return textShows.isEmpty() ? null : textShows.get(0);
    }

    boolean isChanged() {
        // An unset replacement means unchanged; otherwise it is compared with the full
        // concatenated text.
        return replacementText != null && !replacementText.equals(getText());
    }

    /**
     * Lines of only whitespace count as blank.
     */
    boolean isBlank() {
        return getText().trim().isEmpty();
    }

    void addTextShow(Anon2DirectPdfTextShow textShow) {
        // le premier affichage de texte de la ligne fixe la police de reference.
        textShows.add(textShow);
        text.append(textShow.getText());
        widthPoints += textShow.getWidthPoints();
        // The reference fields are overwritten by later shows until one of them has a non-null
        // font.
        if (firstFont == null) {
            firstFont = textShow.getFont();
            firstFontName = textShow.getFontName();
            firstFontSize = textShow.getFontSize();
            firstHorizontalScale = textShow.getHorizontalScale();
        }
    }
}
