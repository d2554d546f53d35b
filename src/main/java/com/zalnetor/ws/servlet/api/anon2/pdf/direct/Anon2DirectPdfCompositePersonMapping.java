/*
 * Holds a partial token, a suffix and a full token, storing any null as an empty string.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

final class Anon2DirectPdfCompositePersonMapping {
    private final String partialToken;
    private final String suffix;
    private final String fullToken;

    Anon2DirectPdfCompositePersonMapping(String partialToken, String suffix, String fullToken) {
        this.partialToken = partialToken == null ? "" : partialToken;
        this.suffix = suffix == null ? "" : suffix;
        this.fullToken = fullToken == null ? "" : fullToken;
    }

    String getJoinedSearch() {
        // Joins the parts with no separator: partial "ab" and suffix "c" give "abc", while the
        // spaced form gives "ab c".
        return partialToken + suffix;
    }

    String getSpacedSearch() {
        return partialToken + " " + suffix;
    }

    String getFullToken() {
        return fullToken;
    }
}
