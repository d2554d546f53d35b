/*
 * Holds one piece of replacement text and an optional pseudonym tag. Null values become empty
 * strings, and a piece is a pseudonym token exactly when its tag is non-empty.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

final class Anon2DirectPdfReplacementPiece {

    private final String text;
    private final String pseudonymTag;

    Anon2DirectPdfReplacementPiece(String text, String pseudonymTag) {
        this.text = text == null ? "" : text;
        this.pseudonymTag = pseudonymTag == null ? "" : pseudonymTag;
    }

    String getText() {
        return text;
    }

    boolean isPseudonymToken() {
        return !pseudonymTag.isEmpty();
    }

    String getPseudonymTag() {
        return pseudonymTag;
    }
}
