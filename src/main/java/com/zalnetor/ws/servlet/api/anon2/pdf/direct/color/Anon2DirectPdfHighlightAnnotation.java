package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;

/**
 * Standard PDF text markup annotation with the "Highlight" subtype, shown over its quad points.
 */
final class Anon2DirectPdfHighlightAnnotation extends PDAnnotationTextMarkup {
    Anon2DirectPdfHighlightAnnotation() {
        super("Highlight");
    }
}
