/*
 * Replaces original values with their mapped pseudonyms in the catalog's XMP metadata and in every
 * COS string reachable from the trailer, and counts how many originals still appear in those same
 * places. The rewrite and count passes share the same shape: metadata first, then a depth-first
 * walk from the trailer. That walk follows indirect references and marks objects as visited by
 * identity, so shared or cyclic objects are handled once.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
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

final class Anon2DirectPdfMappingApplicator {

    private Anon2DirectPdfMappingApplicator() {
    }

    /**
     * Null or empty mappings return 0 without touching the document. Otherwise the result sums one
     * for a changed XMP packet and one per changed COS string; for example, changed metadata plus
     * 3 strings gives 4.
     */
    static int apply(PDDocument document, Map<String, String> mappings) throws IOException {
        if (mappings == null || mappings.isEmpty()) {
            return 0;
        }
        int changed = 0;
        changed += rewriteXmpMetadata(document, mappings);
        changed += rewriteCosStrings(document, mappings);
        return changed;
    }

    /**
     * Counts pairs of place and original, not occurrences. A string holding two originals adds 2,
     * and one original found in three strings adds 3. The fresh int[] { 0 } keeps each call's
     * tally separate.
     */
    static int countCosStringLeaks(PDDocument document, List<String> originals) throws IOException {
        if (originals == null || originals.isEmpty()) {
            return 0;
        }
        int leaks = 0;
        leaks += countXmpMetadataLeaks(document, originals);
        leaks += countCosStringLeaks(document, originals, new int[] { 0 });
        return leaks;
    }

    private static int rewriteXmpMetadata(PDDocument document, Map<String, String> mappings) throws IOException {
        if (document.getDocumentCatalog() == null) {
            return 0;
        }
        final PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            return 0;
        }
        // The whole XMP packet is decoded as UTF-8 and replaced as text. It is re-imported only
        // when something changed, so untouched metadata keeps its original bytes.
        try (InputStream input = metadata.exportXMPMetadata()) {
            final String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            final String replaced = replaceMappedText(text, mappings);
            if (replaced.equals(text)) {
                return 0;
            }
            metadata.importXMPMetadata(replaced.getBytes(StandardCharsets.UTF_8));
            return 1;
        }
    }

    private static int rewriteCosStrings(PDDocument document, Map<String, String> mappings) {
        final COSDocument cosDocument = document.getDocument();
        if (cosDocument == null) {
            return 0;
        }
        // A one-element array lets every recursive call add to the same counter.
        final int[] changed = new int[] { 0 };
        // Identity rather than equals, because COSString equality compares content: two distinct
        // strings with the same text would collapse in a HashSet and the second would be skipped.
        // Identity keeps them apart while still stopping cycles.
        final Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        rewriteBase(cosDocument.getTrailer(), mappings, visited, changed);
        return changed[0];
    }

    private static COSBase rewriteBase(COSBase base, Map<String, String> mappings, Set<COSBase> visited,
            int[] changed) {
        if (base == null || visited.contains(base)) {
            return base;
        }
        // The object is marked before its children are visited, so a back-reference to an ancestor
        // ends at the second visit instead of recursing forever.
        visited.add(base);

        // The indirect reference is returned unchanged so the parent keeps pointing at it; only
        // the target object is rewritten.
        if (base instanceof COSObject object) {
            rewriteBase(object.getObject(), mappings, visited, changed);
            return object;
        }
        if (base instanceof COSString string) {
            final String text = string.getString();
            final String replaced = replaceMappedText(text, mappings);
            if (!replaced.equals(text)) {
                // Counts changed strings, not replacements: a string with three hits adds 1, and a
                // string shared by many entries is visited and counted once.
                changed[0]++;
                // COS strings are edited in place, so every entry that holds this string, directly
                // or through an indirect object, sees the new value.
                string.setValue(new COSString(replaced).getBytes());
            }
            return base;
        }
        if (base instanceof COSDictionary dictionary) {
            for (COSName key : dictionary.keySet()) {
                // getDictionaryObject dereferences indirect values, whose strings are edited in
                // place like direct ones.
                final COSBase value = dictionary.getDictionaryObject(key);
                final COSBase replacement = rewriteBase(value, mappings, visited, changed);
                if (replacement != value && replacement != null) {
                    dictionary.setItem(key, replacement);
                }
            }
            return base;
        }
        if (base instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                // array.get returns the raw element, which may be a COSObject; the COSObject
                // branch then dereferences it.
                final COSBase value = array.get(i);
                final COSBase replacement = rewriteBase(value, mappings, visited, changed);
                if (replacement != value && replacement != null) {
                    array.set(i, replacement);
                }
            }
        }
        return base;
    }

    private static int countXmpMetadataLeaks(PDDocument document, List<String> originals) throws IOException {
        if (document.getDocumentCatalog() == null) {
            return 0;
        }
        final PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            return 0;
        }
        try (InputStream input = metadata.exportXMPMetadata()) {
            return countLeakedOriginals(new String(input.readAllBytes(), StandardCharsets.UTF_8), originals);
        }
    }

    private static int countCosStringLeaks(PDDocument document, List<String> originals, int[] leaks) {
        final COSDocument cosDocument = document.getDocument();
        if (cosDocument == null) {
            return 0;
        }
        final Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        countBaseLeaks(cosDocument.getTrailer(), originals, visited, leaks);
        return leaks[0];
    }

    private static void countBaseLeaks(COSBase base, List<String> originals, Set<COSBase> visited, int[] leaks) {
        if (base == null || visited.contains(base)) {
            return;
        }
        visited.add(base);
        if (base instanceof COSObject object) {
            countBaseLeaks(object.getObject(), originals, visited, leaks);
            return;
        }
        if (base instanceof COSString string) {
            leaks[0] += countLeakedOriginals(string.getString(), originals);
            return;
        }
        if (base instanceof COSDictionary dictionary) {
            for (COSName key : dictionary.keySet()) {
                countBaseLeaks(dictionary.getDictionaryObject(key), originals, visited, leaks);
            }
            return;
        }
        if (base instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                countBaseLeaks(array.get(i), originals, visited, leaks);
            }
        }
    }

    /**
     * Null text becomes "". Mappings apply in the map's iteration order, each on the result of the
     * previous one, so a pseudonym that contains a later key is replaced again. For example, with
     * {"Ann"→"X1", "X1"→"Y"}, "Ann" can end as "Y".
     */
    private static String replaceMappedText(String text, Map<String, String> mappings) {
        String replaced = text == null ? "" : text;
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            replaced = Anon2DirectPdfSafeTextReplacer.replaceAllLiteral(replaced, entry.getKey(), entry.getValue());
        }
        return replaced;
    }

    private static int countLeakedOriginals(String text, List<String> originals) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int leaks = 0;
        for (String original : originals) {
            // Originals of length 0 or 1 are skipped. contains tests presence only, so "Ann Ann"
            // checked against ["Ann"] adds 1.
            if (original != null && original.length() > 1 && text.contains(original)) {
                leaks++;
            }
        }
        return leaks;
    }
}
