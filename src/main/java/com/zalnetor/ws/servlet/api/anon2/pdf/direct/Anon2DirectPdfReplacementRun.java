/*
 * Immutable value for one stretch of replacement text drawn in a single font. It pairs the PDFBox
 * font with the resource name it is referenced by, a fallback flag and an optional pseudonym tag.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;

final class Anon2DirectPdfReplacementRun {
    private final PDFont font;
    private final COSName resourceName;
    private final boolean fallbackFont;
    private final String text;
    private final String pseudonymTag;

    Anon2DirectPdfReplacementRun(PDFont font, COSName resourceName, boolean fallbackFont, String text, String pseudonymTag) {
        this.font = font;
        this.resourceName = resourceName;
        this.fallbackFont = fallbackFont;
        // Null text and tag are stored as empty strings, so these getters never return null, and a
        // run counts as a pseudonym token only when a non-empty tag was given.
        this.text = text == null ? "" : text;
        this.pseudonymTag = pseudonymTag == null ? "" : pseudonymTag;
    }

    PDFont getFont() {
        return font;
    }

    COSName getResourceName() {
        return resourceName;
    }

    boolean isFallbackFont() {
        return fallbackFont;
    }

    String getText() {
        return text;
    }

    String getPseudonymTag() {
        return pseudonymTag;
    }

    boolean isPseudonymToken() {
        return !pseudonymTag.isEmpty();
    }
}
