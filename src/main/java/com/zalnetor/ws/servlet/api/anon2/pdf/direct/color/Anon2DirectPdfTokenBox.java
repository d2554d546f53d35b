/*
 * Pairs a matched token with one of its boxes; a token spanning several lines yields one pair per
 * box.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

final class Anon2DirectPdfTokenBox {
    private final String token;
    private final Anon2DirectPdfTextBox box;

    Anon2DirectPdfTokenBox(String token, Anon2DirectPdfTextBox box) {
        this.token = token;
        this.box = box;
    }

    String getToken() {
        return token;
    }

    Anon2DirectPdfTextBox getBox() {
        return box;
    }
}
