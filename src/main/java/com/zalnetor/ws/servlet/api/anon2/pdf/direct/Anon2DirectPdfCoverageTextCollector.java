/*
 * Gathers readable text from a loaded PDF into text nodes from three sources in a fixed order: the
 * text extracted from each page, the catalog's XMP metadata, and every string reachable from the
 * trailer through the object graph. All three passes share one set of trimmed texts, so a text
 * already taken from a page is not added again from metadata or objects. Each node's id names its
 * source.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeTextNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.text.PDFTextStripper;

final class Anon2DirectPdfCoverageTextCollector {
    private static final String CONTENT_TYPE = "pdf-direct-coverage";
    private static final int MAX_CONTEXT_LENGTH = 80;

    private Anon2DirectPdfCoverageTextCollector() {
    }

    static List<Anon2OfficeTextNode> collect(PDDocument document) throws IOException {
        List<Anon2OfficeTextNode> nodes = new ArrayList<>();
        // Keyed by trimmed text and shared by all three passes, so the first source to yield a
        // text keeps it and later duplicates are skipped.
        Set<String> seenTexts = new LinkedHashSet<>();
        collectPageText(document, nodes, seenTexts);
        collectXmpMetadata(document, nodes, seenTexts);
        collectCosStrings(document, nodes, seenTexts);
        return nodes;
    }

    private static void collectPageText(PDDocument document, List<Anon2OfficeTextNode> nodes, Set<String> seenTexts)
            throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            // The stripper counts pages from one, so pageIndex 0 extracts page 1 only; the id
            // keeps the zero-based index while the label uses the one-based number.
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            addNode(nodes, seenTexts, "pdf-direct-coverage-page-" + pageIndex, stripper.getText(document),
                    "page " + (pageIndex + 1) + " reconstructed text");
        }
    }

    private static void collectXmpMetadata(PDDocument document, List<Anon2OfficeTextNode> nodes, Set<String> seenTexts)
            throws IOException {
        if (document.getDocumentCatalog() == null) {
            return;
        }
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            return;
        }
        // The exported XMP bytes are read in full and decoded as UTF-8, and try-with-resources
        // closes the stream even if reading fails.
        try (InputStream input = metadata.exportXMPMetadata()) {
            addNode(nodes, seenTexts, "pdf-direct-coverage-xmp",
                    new String(input.readAllBytes(), StandardCharsets.UTF_8), "document xmp metadata");
        }
    }

    private static void collectCosStrings(PDDocument document, List<Anon2OfficeTextNode> nodes, Set<String> seenTexts) {
        COSDocument cosDocument = document.getDocument();
        if (cosDocument == null) {
            return;
        }
        // Identity-based set guards against cycles in the COS object graph
        Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // The walk starts at the trailer under the label "cos trailer"; the one-element array lets
        // every recursive call share and advance the same counter.
        collectCosStrings(cosDocument.getTrailer(), "cos trailer", nodes, seenTexts, visited, new int[] { 0 });
    }

    private static void collectCosStrings(COSBase base, String context, List<Anon2OfficeTextNode> nodes,
            Set<String> seenTexts, Set<COSBase> visited, int[] counter) {
        if (base == null || visited.contains(base)) {
            return;
        }
        // Marked before descending, so an object reached again through a reference or a loop is
        // skipped instead of being walked forever.
        visited.add(base);
        if (base instanceof COSObject object) {
            collectCosStrings(object.getObject(), context, nodes, seenTexts, visited, counter);
        } else if (base instanceof COSString string) {
            String text = string.getString();
            if (isUsableText(text)) {
                // The counter advances for every usable string, but addNode may still drop a
                // duplicate, so cos ids can have gaps, for example cos-0 then cos-2.
                addNode(nodes, seenTexts, "pdf-direct-coverage-cos-" + counter[0]++, text, context);
            }
        } else if (base instanceof COSDictionary dictionary) {
            for (COSName key : dictionary.keySet()) {
                // Each level appends its key to the label, so a string under the Info dictionary's
                // Title entry is labelled "cos trailer /Info /Title".
                collectCosStrings(dictionary.getDictionaryObject(key), context + " /" + key.getName(), nodes,
                        seenTexts, visited, counter);
            }
        } else if (base instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                collectCosStrings(array.get(i), context + "[" + i + "]", nodes, seenTexts, visited, counter);
            }
        }
    }

    private static void addNode(List<Anon2OfficeTextNode> nodes, Set<String> seenTexts, String id, String text,
            String context) {
        if (!isUsableText(text)) {
            return;
        }
        // The trimmed text drives the duplicate check and the preview, while the node keeps the
        // original text with its surrounding whitespace.
        String normalized = text.trim();
        if (!seenTexts.add(normalized)) {
            return;
        }
        nodes.add(new Anon2OfficeTextNode(id, text, context + " | " + preview(normalized), context,
                CONTENT_TYPE));
    }

    // Rejects text without letters/digits or with too many non-whitespace control characters (likely binary)
    private static boolean isUsableText(String text) {
        // Text that trims to zero or one character is rejected.
        if (text == null || text.trim().length() <= 1) {
            return false;
        }
        int useful = 0;
        int controls = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                useful++;
            } else if (Character.isISOControl(c) && !Character.isWhitespace(c)) {
                controls++;
            }
        }
        // Needs at least one letter or digit, and allows non-whitespace control characters up to a
        // twentieth of the length, with a floor of two: a 100-character text may hold 5, a
        // 30-character text only 2.
        return useful > 0 && controls <= Math.max(2, text.length() / 20);
    }

    private static String preview(String text) {
        if (text.length() <= MAX_CONTEXT_LENGTH) {
            return text;
        }
        // Keeps only the first 80 characters and adds no marker that text was cut.
        return text.substring(0, MAX_CONTEXT_LENGTH);
    }
}
