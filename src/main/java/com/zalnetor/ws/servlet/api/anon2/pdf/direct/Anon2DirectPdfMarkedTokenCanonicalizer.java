/*
 * Replaces the visible text inside tagged marked-content sections of a PDF with canonical token
 * text and saves the result; it also offers two read-only checks for tagged markers or compact
 * visible tokens. Rewriting and counting walk the same graph: each page's content stream, each
 * annotation's normal appearance stream, and every form XObject reachable from those resources.
 * One identity-based visited set per document ensures that a form shared by several pages or
 * appearances is handled once. Inside a stream, rewriteTokens keeps the running font state and a
 * stack of open marker tags, then decides for each text-show operator whether to copy it, replace
 * it or drop it.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Replaces marked content token text with canonical Anon2 tokens.
 */
public final class Anon2DirectPdfMarkedTokenCanonicalizer {

    /**
     * Caps nested form recursion: each top-level walk starts at depth 0, so levels 0 through 20
     * are processed and anything deeper contributes 0. The visited set separately stops cycles.
     */
    private static final int MAX_FORM_DEPTH = 20;
    /**
     * Used when a Tf operator lacks a numeric size operand, and also before any Tf is seen.
     */
    private static final float DEFAULT_FONT_SIZE = 12f;
    /**
     * Percentage for Tz. It replaces missing, zero or negative scale operands.
     */
    private static final float DEFAULT_HORIZONTAL_SCALE = 100f;

    private Anon2DirectPdfMarkedTokenCanonicalizer() {
    }

    /**
     * Returns true as soon as at least one BDC marker with a nonempty tag exists in any page,
     * appearance or reachable form stream. It does not require that marker to contain text.
     */
    public static boolean hasMarkedTokens(Path inputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
            return countMarkedTokens(document) > 0;
        }
    }

    /**
     * Detects any compact visible token literal in the extracted text.
     */
    public static boolean containsCompactTokens(Path inputFile, Path propertiesFile)
            throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        // A missing or non-regular properties file counts as "no tokens" rather than an error.
        if (!Files.isRegularFile(propertiesFile)) {
            return false;
        }
        List<String> compactTokens = loadCompactTokens(propertiesFile);
        if (compactTokens.isEmpty()) {
            return false;
        }
        try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting puts the extracted text in visual reading order, so a token drawn
            // in several runs can still appear as one contiguous substring.
            stripper.setSortByPosition(true);
            String text = stripper.getText(document);
            for (String token : compactTokens) {
                if (!token.isEmpty() && text.contains(token)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static int rewriteMarkedTokensToCanonical(Path inputFile, Path outputFile)
            throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");
        // A bare relative file name has no parent, so no directories are created for it.
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }
        try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
            int rewritten = rewriteDocument(document);
            // The count covers replaced text shows, not markers. A document whose tagged sections
            // draw no text therefore fails here even though hasMarkedTokens returns true, and in
            // that case the output file is not written.
            if (rewritten <= 0) {
                throw new IOException("Direct PDF reconciliation requires Anon2Tag markers, "
                        + "but none were found: " + inputFile);
            }
            document.save(outputFile.toFile());
            return rewritten;
        }
    }

    private static int rewriteDocument(PDDocument document) throws IOException {
        int count = 0;
        // Identity semantics keyed on the underlying COS objects, shared across all pages, so a
        // form drawn on pages 1 and 2 is rewritten only on page 1.
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            // Guarantees non-null page resources, so a fallback font can always be registered for
            // page-level tokens.
            PDResources pageResources = ensurePageResources(page);
            count += rewritePage(document, page, pageResources);
            count += rewriteAnnotationAppearances(document, page, pageResources, visitedForms);
            count += rewriteForms(document, pageResources, pageResources, visitedForms, 0);
        }
        return count;
    }

    private static int rewritePage(PDDocument document, PDPage page, PDResources resources)
            throws IOException {
        // Parses the page contents into a flat list of operand objects, each followed by its
        // Operator.
        List<Object> tokens = new PDFStreamParser(page).parse();
        Anon2DirectPdfMarkedTokenRewriteResult result = rewriteTokens(tokens, resources);
        if (result.changed) {
            // A single new Flate-compressed stream replaces whatever contents the page had before,
            // and only when at least one show was replaced.
            PDStream replacement = new PDStream(document);
            try (OutputStream output = replacement.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(output).writeTokens(result.tokens);
            }
            page.setContents(replacement);
        }
        return result.rewrittenTokenCount;
    }

    private static int rewriteAnnotationAppearances(PDDocument document, PDPage page,
            PDResources inheritedResources, Set<COSBase> visitedForms) throws IOException {
        int count = 0;
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return count;
        }

        for (PDAnnotation annotation : annotations) {
            PDAppearanceStream appearance = annotation == null
                    ? null : annotation.getNormalAppearanceStream();
            // Set.add returns false for an appearance already handled by an earlier page or
            // annotation, and that appearance is skipped.
            if (appearance == null || !visitedForms.add(appearance.getCOSObject())) {
                continue;
            }
            PDResources appearanceResources = appearance.getResources();
            // An appearance without its own resources resolves fonts against the page resources.
            PDResources effectiveResources = appearanceResources == null
                    ? inheritedResources : appearanceResources;
            count += rewriteForm(document, appearance, effectiveResources);
            // Forms referenced by the appearance's resources are walked with depth restarting at
            // 0.
            count += rewriteForms(document, effectiveResources, effectiveResources, visitedForms, 0);
        }
        return count;
    }

    private static int rewriteForms(PDDocument document, PDResources resources,
            PDResources inheritedResources, Set<COSBase> visitedForms, int depth) throws IOException {
        if (resources == null || depth > MAX_FORM_DEPTH) {
            return 0;
        }

        int count = 0;
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(name);
            // Image XObjects and any other non-form XObjects have no content stream to rewrite.
            if (!(xObject instanceof PDFormXObject form)) {
                continue;
            }
            if (!visitedForms.add(form.getCOSObject())) {
                continue;
            }
            PDResources formResources = form.getResources();
            // A form without its own resources inherits its parent's effective resources. The
            // recursive call then rescans those same resources, where already-visited forms are
            // skipped.
            PDResources effectiveResources = formResources == null
                    ? inheritedResources : formResources;
            count += rewriteForm(document, form, effectiveResources);
            count += rewriteForms(document, effectiveResources, effectiveResources,
                    visitedForms, depth + 1);
        }
        return count;
    }

    private static int rewriteForm(PDDocument document, PDFormXObject form, PDResources resources)
            throws IOException {
        List<Object> tokens = new PDFStreamParser(form).parse();
        Anon2DirectPdfMarkedTokenRewriteResult result = rewriteTokens(tokens, resources);
        if (result.changed) {
            // Overwrites the form's existing stream data in place with Flate-encoded output. The
            // form object itself is kept, so references to it stay valid.
            try (OutputStream output = form.getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(output).writeTokens(result.tokens);
            }
        }
        return result.rewrittenTokenCount;
    }

    /**
     * Operands accumulate until their operator arrives, and then the group is copied, replaced or
     * dropped as a unit. tagStack and replacedStack always have equal size and record, for each
     * open BDC, its tag and whether its first text show has been replaced. Returns the new token
     * list, the number of replacements and whether anything changed.
     */
    private static Anon2DirectPdfMarkedTokenRewriteResult rewriteTokens(List<Object> tokens,
            PDResources resources) throws IOException {
        List<Object> out = new ArrayList<>();
        List<Object> operands = new ArrayList<>();
        List<String> tagStack = new ArrayList<>();
        List<Boolean> replacedStack = new ArrayList<>();
        PDFont currentFont = null;
        COSName currentFontName = null;
        float currentFontSize = DEFAULT_FONT_SIZE;
        float currentHorizontalScale = DEFAULT_HORIZONTAL_SCALE;
        // One fallback instance per stream, added to these resources only if a token needs it. A
        // font object is neither shared between documents nor used by two threads at once.
        PDFont fallbackFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        int rewritten = 0;
        boolean changed = false;

        for (Object token : tokens) {
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }
            String name = operator.getName();
            // Font state is captured before the Tf operator itself falls through to the final
            // branch and is copied unchanged.
            if ("Tf".equals(name)) {
                currentFont = resolveFont(resources, operands);
                currentFontName = currentFontName(operands);
                currentFontSize = readFontSize(operands);
            } else if ("Tz".equals(name)) {
                currentHorizontalScale = readHorizontalScale(operands);
            }
            if ("BDC".equals(name)) {
                // Markers whose properties yield no tag push an empty string, so every EMC still
                // pops its own BDC and untagged sections nested in tagged ones stop replacement.
                String tag = readMarkerTag(operands);
                tagStack.add(tag);
                replacedStack.add(Boolean.FALSE);
                appendOriginal(out, operands, operator);
            } else if ("EMC".equals(name)) {
                // An EMC without an open BDC is copied without touching the stacks.
                if (!tagStack.isEmpty()) {
                    tagStack.remove(tagStack.size() - 1);
                    replacedStack.remove(replacedStack.size() - 1);
                }
                appendOriginal(out, operands, operator);
            } else if (isTextShowOperator(name) && isInsideAnon2Tag(tagStack)) {
                // Only the first text show inside a tagged section is replaced; the rest are dropped.
                // A next-line show keeps its line move and spacing either way.
                Anon2DirectPdfMarkedToken.appendNextLineMove(out, operands, name);
                // Only the innermost open section decides. For example, BDC(tag) Tj(a) Tj(b) EMC
                // becomes BDC(tag) [canonical] TJ EMC, with rewritten = 1.
                int current = tagStack.size() - 1;
                if (!replacedStack.get(current)) {
                    appendCanonicalToken(out, resources, tagStack.get(current), currentFont,
                            currentFontName, currentFontSize, currentHorizontalScale, fallbackFont);
                    replacedStack.set(current, Boolean.TRUE);
                    rewritten++;
                    changed = true;
                }
            } else {
                appendOriginal(out, operands, operator);
            }
            // Clearing here also discards the string operands of dropped text shows.
            operands.clear();
        }

        // Trailing operands with no operator after them are kept as they were.
        out.addAll(operands);
        return new Anon2DirectPdfMarkedTokenRewriteResult(out, rewritten, changed);
    }

    private static void appendCanonicalToken(List<Object> out, PDResources resources,
            String tag, PDFont currentFont, COSName currentFontName, float currentFontSize,
            float currentHorizontalScale, PDFont fallbackFont)
            throws IOException {
        String canonical = Anon2DirectPdfPseudonymTokens.canonicalToken(tag);
        PDFont font = currentFont;
        COSName effectiveFontName = currentFontName;
        boolean usingFallbackFont = false;
        // Encoding fails when no Tf was seen, when the font name is not in the resources, or when
        // the font cannot encode some character of the token.
        if (!canEncode(font, canonical)) {
            if (resources == null) {
                throw new IOException("Cannot add fallback font for direct PDF reconciliation token "
                        + tag);
            }
            font = fallbackFont;
            // Registers the fallback font in these resources and returns the name under which the
            // new Tf must refer to it.
            effectiveFontName = resources.add(fallbackFont);
            usingFallbackFont = true;
            // Switches to the fallback at the current size, so the token keeps the surrounding
            // text's size.
            appendFontSelection(out, effectiveFontName, currentFontSize);
        }
        out.add(buildTextArray(font, canonical));
        out.add(Operator.getOperator("TJ"));
        // Switches back to the original font so later shows in the stream draw as before. With no
        // prior Tf name, the fallback stays selected.
        if (usingFallbackFont && currentFontName != null) {
            appendFontSelection(out, currentFontName, currentFontSize);
        }
    }

    private static COSArray buildTextArray(PDFont font, String token) throws IOException {
        COSArray array = new COSArray();
        // The bytes come from the chosen font's own encoding, and hex form writes them exactly
        // whatever their values.
        COSString text = new COSString(font.encode(token));
        text.setForceHexForm(true);
        array.add(text);
        return array;
    }

    /**
     * Mirrors rewriteDocument but reads page resources without creating them and modifies nothing.
     * It counts tagged BDC markers rather than text shows.
     */
    private static int countMarkedTokens(PDDocument document) throws IOException {
        int count = 0;
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            PDResources pageResources = page.getResources();
            count += countMarkedTokens(new PDFStreamParser(page).parse());
            count += countAnnotationAppearanceTokens(page, pageResources, visitedForms);
            count += countFormTokens(pageResources, pageResources, visitedForms, 0);
        }
        return count;
    }

    private static int countAnnotationAppearanceTokens(PDPage page,
            PDResources inheritedResources, Set<COSBase> visitedForms) throws IOException {
        int count = 0;
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return count;
        }

        for (PDAnnotation annotation : annotations) {
            PDAppearanceStream appearance = annotation == null
                    ? null : annotation.getNormalAppearanceStream();
            if (appearance == null || !visitedForms.add(appearance.getCOSObject())) {
                continue;
            }
            PDResources appearanceResources = appearance.getResources();
            PDResources effectiveResources = appearanceResources == null
                    ? inheritedResources : appearanceResources;
            count += countMarkedTokens(new PDFStreamParser(appearance).parse());
            count += countFormTokens(effectiveResources, effectiveResources, visitedForms, 0);
        }
        return count;
    }

    private static int countFormTokens(PDResources resources, PDResources inheritedResources,
            Set<COSBase> visitedForms, int depth) throws IOException {
        if (resources == null || depth > MAX_FORM_DEPTH) {
            return 0;
        }

        int count = 0;
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(name);
            if (!(xObject instanceof PDFormXObject form)) {
                continue;
            }
            if (!visitedForms.add(form.getCOSObject())) {
                continue;
            }
            PDResources formResources = form.getResources();
            PDResources effectiveResources = formResources == null
                    ? inheritedResources : formResources;
            count += countMarkedTokens(new PDFStreamParser(form).parse());
            count += countFormTokens(effectiveResources, effectiveResources, visitedForms, depth + 1);
        }
        return count;
    }

    private static int countMarkedTokens(List<Object> tokens) {
        int count = 0;
        List<Object> operands = new ArrayList<>();
        for (Object token : tokens) {
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }
            if ("BDC".equals(operator.getName())
                    && !readMarkerTag(operands).isEmpty()) {
                count++;
            }
            operands.clear();
        }
        return count;
    }

    /**
     * A BDC takes a tag name followed by a property list, either an inline dictionary or a
     * resource name. The second operand is handed over unchanged, and fewer than two operands or a
     * non-COS operand yield an empty tag.
     */
    private static String readMarkerTag(List<Object> operands) {
        if (operands.size() < 2) {
            return "";
        }
        Object properties = operands.get(1);
        if (!(properties instanceof COSBase propertiesBase)) {
            return "";
        }
        return Anon2DirectPdfMarkedToken.tagFromProperties(propertiesBase);
    }

    private static boolean isInsideAnon2Tag(List<String> tagStack) {
        // Only the top of the stack matters, so an untagged section nested inside a tagged one is
        // not rewritten.
        return !tagStack.isEmpty() && !tagStack.get(tagStack.size() - 1).isEmpty();
    }

    private static void appendOriginal(List<Object> out, List<Object> operands, Operator operator) {
        out.addAll(operands);
        out.add(operator);
    }

    private static boolean isTextShowOperator(String name) {
        // The four PDF text-show operators are covered: Tj, TJ, ' (next line, then show) and "
        // (set spacing, next line, then show).
        return "Tj".equals(name) || "TJ".equals(name) || "'".equals(name) || "\"".equals(name);
    }

    private static void appendFontSelection(List<Object> out, COSName fontName, float fontSize) {
        out.add(fontName);
        out.add(new COSFloat(fontSize));
        out.add(Operator.getOperator("Tf"));
    }

    private static PDResources ensurePageResources(PDPage page) {
        PDResources resources = page.getResources();
        // Pages without any resources get an empty dictionary attached, so additions later persist
        // with the page.
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    private static PDFont resolveFont(PDResources resources, List<Object> operands) throws IOException {
        COSName fontName = currentFontName(operands);
        // A null result means "unknown font" and forces the fallback path in appendCanonicalToken.
        if (resources == null || fontName == null) {
            return null;
        }
        return resources.getFont(fontName);
    }

    private static COSName currentFontName(List<Object> operands) {
        // The Tf operand order is name then size, so the name must be the first operand.
        if (operands == null || operands.isEmpty() || !(operands.get(0) instanceof COSName fontName)) {
            return null;
        }
        return fontName;
    }

    private static float readHorizontalScale(List<Object> operands) {
        if (operands == null || operands.isEmpty() || !(operands.get(0) instanceof COSNumber number)) {
            return DEFAULT_HORIZONTAL_SCALE;
        }
        float value = number.floatValue();
        // For example, "0 Tz" or "-50 Tz" is read as 100.
        return value <= 0f ? DEFAULT_HORIZONTAL_SCALE : value;
    }

    private static float readFontSize(List<Object> operands) {
        // For "/F1 9 Tf" this returns 9. A missing size or a non-numeric size gives 12.
        if (operands == null || operands.size() <= 1 || !(operands.get(1) instanceof COSNumber number)) {
            return DEFAULT_FONT_SIZE;
        }
        return number.floatValue();
    }

    private static boolean canEncode(PDFont font, String text) {
        if (font == null || text == null) {
            return false;
        }
        // A trial encode is the test, so any font that throws IOException or
        // IllegalArgumentException on some character of the text is rejected.
        try {
            font.encode(text);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only the property keys matter and their values are ignored. Keys whose normalized tag is
     * empty are skipped, and the order of the result follows the unordered key set.
     */
    private static List<String> loadCompactTokens(Path propertiesFile) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        List<String> tokens = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(key);
            if (!tag.isEmpty()) {
                tokens.add(Anon2DirectPdfPseudonymTokens.visibleToken(tag));
            }
        }
        return tokens;
    }
}
