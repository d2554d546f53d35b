/*
 * Rewrites a loaded PDF so that text shown inside Anon2Tag marked content is replaced by values
 * read from a properties file, then saves the result. restore loads the replacement map and the
 * document. restoreDocument then walks every page, each page's annotation normal appearances and
 * the form XObjects reachable from their resources. All of these share one identity set, so a
 * stream reached twice is rewritten once. Each stream is parsed into tokens, passed through
 * restoreTokens, and written back only when a region was replaced. Fallback fonts and their
 * resource names are cached per restorer, so each fallback font is created once per document and
 * added at most once to each resource dictionary object.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Restores the original values of pseudonymized text in a direct PDF.
 *
 * <p>Text shown inside Anon2Tag marked content on pages, annotation appearances and form XObjects is
 * replaced by the value of its tag from the reconciliation properties file. A marker whose tag has no
 * value in that file causes an {@link IOException}.</p>
 */
public final class Anon2DirectPdfMarkedTokenRestorer {

    /**
     * Deepest nesting level of form XObjects walked from one resource dictionary; depths 0 through
     * 20 are processed and deeper forms are left untouched.
     */
    private static final int MAX_FORM_DEPTH = 20;
    /**
     * Font size used for restored text before any Tf in the stream, or when a Tf has no numeric
     * size.
     */
    private static final float DEFAULT_FONT_SIZE = 12.0f;
    /**
     * Arial is tried as the fallback only when this file exists; otherwise Helvetica from the
     * standard 14 fonts is used.
     */
    private static final Path ARIAL_FONT_PATH = Path.of("C:\\Windows\\Fonts", "arial.ttf");
    /**
     * Cache keys shared by fallbackFonts and fallbackResourceNames.
     */
    private static final String ARIAL_FALLBACK_KEY = "arial";
    private static final String STANDARD_FALLBACK_KEY = "standard-helvetica";

    private final PDDocument document;
    private final Map<String, String> replacements;
    /**
     * Fallback fonts created for this document, by cache key, so each one is loaded or built only
     * once.
     */
    private final Map<String, PDFont> fallbackFonts = new LinkedHashMap<String, PDFont>();
    /**
     * For each fallback key, the name the font got in each resource dictionary, keyed by object
     * identity, so repeated fallbacks in one stream or in shared resources reuse one entry.
     */
    private final Map<String, Map<PDResources, COSName>> fallbackResourceNames =
            new LinkedHashMap<String, Map<PDResources, COSName>>();

    private Anon2DirectPdfMarkedTokenRestorer(PDDocument document, Map<String, String> replacements) {
        this.document = document;
        this.replacements = replacements;
    }

    /**
     * Returns the number of tagged regions whose text was replaced across the whole document. The
     * properties file is read before the PDF is opened, so a bad file fails before any parsing,
     * and the output's parent directories are created before the document is loaded. When nothing
     * is restored, an IOException is thrown and no output file is written; try-with-resources
     * closes the document in every case.
     */
    public static int restore(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        Map<String, String> replacements = loadReplacements(propertiesFile);

        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }

        try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
            Anon2DirectPdfMarkedTokenRestorer restorer =
                    new Anon2DirectPdfMarkedTokenRestorer(document, replacements);
            int restored = restorer.restoreDocument();
            if (restored <= 0) {
                throw new IOException(
                        "Direct PDF reconciliation requires Anon2Tag marked text, but none was restored: "
                        + inputFile);
            }
            document.save(outputFile.toFile());
            return restored;
        }
    }

    /**
     * Sums the counts page by page. visitedForms compares COS objects by identity, so an
     * appearance or form XObject shared by several pages or annotations is rewritten and counted
     * once, on the first page that reaches it.
     */
    private int restoreDocument() throws IOException {
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        int count = 0;
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            // Resources are created when a page has none, so a fallback font always has a
            // dictionary to be added to.
            PDResources pageResources = ensurePageResources(page);
            count += restorePage(page, pageResources);
            count += restoreAnnotationAppearances(page, pageResources, visitedForms);
            // Forms are walked after the page stream itself, and the page resources also serve as
            // the inherited set for forms that have none of their own.
            count += restoreForms(pageResources, pageResources, visitedForms, 0);
        }
        return count;
    }

    /**
     * PDFStreamParser reads the tokens of all the page's content streams together. When something
     * changed, the page contents are replaced by one new Flate-compressed stream holding the
     * rewritten tokens; unchanged pages keep their original contents.
     */
    private int restorePage(PDPage page, PDResources resources) throws IOException {
        List<Object> tokens = new PDFStreamParser(page).parse();
        Anon2DirectPdfMarkedTokenRewriteResult result = restoreTokens(tokens, resources);
        if (result.changed) {
            PDStream stream = new PDStream(document);
            try (OutputStream output = stream.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(output).writeTokens(result.tokens);
            }
            page.setContents(stream);
        }
        return result.rewrittenTokenCount;
    }

    /**
     * Only each annotation's normal appearance stream is handled. An appearance without its own
     * resources is rewritten against the page resources, and the form XObjects in the resources it
     * used are then walked from depth 0.
     */
    private int restoreAnnotationAppearances(
            PDPage page,
            PDResources inheritedResources,
            Set<COSBase> visitedForms) throws IOException {
        int count = 0;
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return 0;
        }
        for (PDAnnotation annotation : annotations) {
            PDAppearanceStream appearance = annotation == null
                    ? null
                    : annotation.getNormalAppearanceStream();
            // Null annotations, annotations without a normal appearance, and appearances already
            // handled through the shared set are all skipped.
            if (appearance == null || !visitedForms.add(appearance.getCOSObject())) {
                continue;
            }
            PDResources resources = appearance.getResources();
            PDResources effectiveResources = resources == null ? inheritedResources : resources;
            count += restoreForm(appearance, effectiveResources);
            count += restoreForms(effectiveResources, effectiveResources, visitedForms, 0);
        }
        return count;
    }

    /**
     * Depth-first walk over the form XObjects named in resources; image XObjects are skipped. Each
     * form is rewritten, then its own resources, or the inherited ones when it has none, are
     * walked at depth + 1. When a form inherits, the walk revisits the same dictionary, and only
     * the visited set stops it from looping.
     */
    private int restoreForms(
            PDResources resources,
            PDResources inheritedResources,
            Set<COSBase> visitedForms,
            int depth) throws IOException {
        // Example: page resources → form A → form B are walked at depths 0 and 1; a call past
        // depth 20 returns 0.
        if (resources == null || depth > MAX_FORM_DEPTH) {
            return 0;
        }
        int count = 0;
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (!(xObject instanceof PDFormXObject form)) {
                continue;
            }
            if (!visitedForms.add(form.getCOSObject())) {
                continue;
            }
            PDResources formResources = form.getResources();
            PDResources effectiveResources = formResources == null ? inheritedResources : formResources;
            count += restoreForm(form, effectiveResources);
            count += restoreForms(effectiveResources, effectiveResources, visitedForms, depth + 1);
        }
        return count;
    }

    /**
     * Rewrites the form's own stream object in place, so every reference to that form sees the
     * restored text.
     */
    private int restoreForm(PDFormXObject form, PDResources resources) throws IOException {
        List<Object> tokens = new PDFStreamParser(form).parse();
        Anon2DirectPdfMarkedTokenRewriteResult result = restoreTokens(tokens, resources);
        if (result.changed) {
            try (OutputStream output = form.getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(output).writeTokens(result.tokens);
            }
        }
        return result.rewrittenTokenCount;
    }

    /**
     * Operands are buffered until their operator arrives, then emitted with it. Tf updates the
     * current font, name and size. BDC pushes its tag, which is empty for marked content that is
     * not Anon2Tag, together with a not-yet-replaced flag, and EMC pops both. Text-show operators
     * are rewritten only when the innermost open region has a tag, so text in an untagged BDC
     * nested inside a tagged one is kept. Example: BDC, (AB) Tj, (CD) Tj, EMC becomes BDC,
     * [replacement] TJ, EMC, with a count of 1.
     */
    private Anon2DirectPdfMarkedTokenRewriteResult restoreTokens(
            List<Object> tokens,
            PDResources resources) throws IOException {
        List<Object> restored = new ArrayList<Object>();
        List<Object> operands = new ArrayList<Object>();
        List<String> tagStack = new ArrayList<String>();
        List<Boolean> replacedStack = new ArrayList<Boolean>();
        PDFont currentFont = null;
        COSName currentFontName = null;
        float currentFontSize = DEFAULT_FONT_SIZE;
        int restoredTokenCount = 0;
        boolean changed = false;

        for (Object token : tokens) {
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }

            String operatorName = operator.getName();

            // Tf is tracked before the branch below, so it still reaches appendOriginal and is
            // kept in the output.
            if ("Tf".equals(operatorName)) {
                currentFont = resolveFont(resources, operands);
                currentFontName = currentFontName(operands);
                currentFontSize = readFontSize(operands);
            }

            if ("BDC".equals(operatorName)) {
                String tag = readMarkerTag(operands);
                // A non-empty tag with no value fails as soon as its region opens, before any of
                // its text is handled.
                if (!tag.isEmpty() && !replacements.containsKey(tag)) {
                    throw new IOException("Missing reconciliation value for direct PDF marker " + tag);
                }
                tagStack.add(tag);
                replacedStack.add(Boolean.FALSE);
                appendOriginal(restored, operands, operator);
            } else if ("EMC".equals(operatorName)) {
                // An EMC with no open BDC is copied without touching the stacks.
                if (!tagStack.isEmpty()) {
                    tagStack.remove(tagStack.size() - 1);
                    replacedStack.remove(replacedStack.size() - 1);
                }
                appendOriginal(restored, operands, operator);
            } else if (isTextShowOperator(operatorName) && isInsideAnon2Tag(tagStack)) {
                // The first text-show operator of a tagged region is replaced; later ones are dropped.
                // A next-line show keeps its line move and spacing either way.
                Anon2DirectPdfMarkedToken.appendNextLineMove(restored, operands, operatorName);
                int top = tagStack.size() - 1;
                // The flag belongs to one region, so each nested tagged region restores its own
                // text once.
                if (!replacedStack.get(top)) {
                    appendRestoredText(
                            restored,
                            resources,
                            tagStack.get(top),
                            currentFont,
                            currentFontName,
                            currentFontSize);
                    replacedStack.set(top, Boolean.TRUE);
                    restoredTokenCount++;
                    changed = true;
                }
            } else {
                appendOriginal(restored, operands, operator);
            }
            // Operands are cleared after every operator, including the operands of dropped
            // text-show operators.
            operands.clear();
        }

        // Operands left after the last operator are kept at the end rather than lost.
        restored.addAll(operands);
        return new Anon2DirectPdfMarkedTokenRewriteResult(restored, restoredTokenCount, changed);
    }

    /**
     * Writes the replacement as a single TJ. If the current font cannot encode it, including when
     * no Tf has been seen, a Tf selecting a fallback font at the current size is written just
     * before the TJ. The original font is selected again afterwards only when its resource name is
     * known; otherwise later text in the stream stays in the fallback font.
     */
    private void appendRestoredText(
            List<Object> target,
            PDResources resources,
            String tag,
            PDFont currentFont,
            COSName currentFontName,
            float currentFontSize) throws IOException {
        String replacement = replacements.get(tag);
        if (replacement == null) {
            throw new IOException("Missing reconciliation value for direct PDF marker " + tag);
        }

        PDFont font = currentFont;
        COSName fontName = currentFontName;
        boolean fallback = false;
        if (!canEncode(font, replacement)) {
            // A fallback font needs a resource dictionary to be registered in.
            if (resources == null) {
                throw new IOException("Cannot add fallback font for direct PDF reconciliation marker " + tag);
            }
            font = fallbackFont(replacement);
            fontName = fallbackResourceName(resources, font);
            fallback = true;
            appendFontSelection(target, fontName, currentFontSize);
        }

        target.add(buildTextArray(font, replacement));
        target.add(Operator.getOperator("TJ"));

        if (fallback && currentFontName != null) {
            appendFontSelection(target, currentFontName, currentFontSize);
        }
    }

    /**
     * Prefers Arial, loaded once per document from the file as a Type0 font, when that file exists
     * and can encode the text. Otherwise it uses standard Helvetica, built once. Text that neither
     * font can encode raises an IOException.
     */
    private PDFont fallbackFont(String text) throws IOException {
        if (Files.isRegularFile(ARIAL_FONT_PATH)) {
            PDFont arial = fallbackFonts.get(ARIAL_FALLBACK_KEY);
            if (arial == null) {
                arial = PDType0Font.load(document, ARIAL_FONT_PATH.toFile());
                fallbackFonts.put(ARIAL_FALLBACK_KEY, arial);
            }
            if (canEncode(arial, text)) {
                return arial;
            }
        }

        PDFont standard = fallbackFonts.get(STANDARD_FALLBACK_KEY);
        if (standard == null) {
            standard = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            fallbackFonts.put(STANDARD_FALLBACK_KEY, standard);
        }
        if (canEncode(standard, text)) {
            return standard;
        }
        throw new IOException("No direct PDF reconciliation fallback font can encode restored value.");
    }

    /**
     * Chooses the cache key by identity with the cached Arial instance, so any other font is filed
     * under the Helvetica key. The font is added to a given resource dictionary at most once;
     * later calls for the same dictionary object return the name it got the first time.
     */
    private COSName fallbackResourceName(PDResources resources, PDFont font) {
        String key = font == fallbackFonts.get(ARIAL_FALLBACK_KEY)
                ? ARIAL_FALLBACK_KEY
                : STANDARD_FALLBACK_KEY;
        Map<PDResources, COSName> names = fallbackResourceNames.get(key);
        if (names == null) {
            names = new IdentityHashMap<PDResources, COSName>();
            fallbackResourceNames.put(key, names);
        }
        COSName name = names.get(resources);
        if (name == null) {
            name = resources.add(font);
            names.put(resources, name);
        }
        return name;
    }

    /**
     * Encodes the text with the chosen font and wraps it in a one-element array for TJ; the string
     * is written as hex digits, so the encoded bytes need no escaping in the content stream. Null
     * text encodes as empty.
     */
    private static COSArray buildTextArray(PDFont font, String text) throws IOException {
        COSArray array = new COSArray();
        COSString string = new COSString(font.encode(text == null ? "" : text));
        string.setForceHexForm(true);
        array.add(string);
        return array;
    }

    /**
     * Reads the properties as UTF-8 and keys the map by normalized tag, so <per_a>, [PER_A] and
     * PER_A all name the same marker; keys that normalize to empty are skipped. If two keys
     * normalize to the same tag, the value that survives depends on the iteration order of
     * stringPropertyNames, which is not defined.
     */
    private static Map<String, String> loadReplacements(Path propertiesFile) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(key);
            if (tag.isEmpty()) {
                continue;
            }
            values.put(tag, normalizeReplacement(properties.getProperty(key)));
        }
        return values;
    }

    /**
     * Line breaks become spaces and outer whitespace is trimmed, so "a\r\nb " becomes "a  b" with
     * two spaces; a missing value becomes empty.
     */
    private static String normalizeReplacement(String value) {
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }

    /**
     * BDC takes a tag name and then a property list, so the property list is operand 1. With fewer
     * operands, or a non-COS operand, the region counts as untagged and gets the empty tag.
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

    /**
     * Looks only at the innermost open region.
     */
    private static boolean isInsideAnon2Tag(List<String> tagStack) {
        return !tagStack.isEmpty() && !tagStack.get(tagStack.size() - 1).isEmpty();
    }

    /**
     * These are the four text-showing operators; ' and " also move to the next line first, and "
     * sets word and character spacing as well.
     */
    private static boolean isTextShowOperator(String operatorName) {
        return "Tj".equals(operatorName)
                || "TJ".equals(operatorName)
                || "'".equals(operatorName)
                || "\"".equals(operatorName);
    }

    private static void appendOriginal(List<Object> target, List<Object> operands, Operator operator) {
        target.addAll(operands);
        target.add(operator);
    }

    private static void appendFontSelection(List<Object> target, COSName resourceName, float fontSize) {
        target.add(resourceName);
        target.add(new COSFloat(fontSize));
        target.add(Operator.getOperator("Tf"));
    }

    private static PDResources ensurePageResources(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    /**
     * Returns null when there are no resources or the Tf has no name operand; appendRestoredText
     * then treats the font as unable to encode and uses a fallback.
     */
    private static PDFont resolveFont(PDResources resources, List<Object> operands) throws IOException {
        COSName name = currentFontName(operands);
        if (resources == null || name == null) {
            return null;
        }
        return resources.getFont(name);
    }

    private static COSName currentFontName(List<Object> operands) {
        if (operands == null || operands.isEmpty() || !(operands.get(0) instanceof COSName fontName)) {
            return null;
        }
        return fontName;
    }

    /**
     * Tf operands are a name and then a size; a missing or non-numeric size gives 12.
     */
    private static float readFontSize(List<Object> operands) {
        if (operands == null || operands.size() <= 1 || !(operands.get(1) instanceof COSNumber number)) {
            return DEFAULT_FONT_SIZE;
        }
        return number.floatValue();
    }

    /**
     * Trial-encodes the whole text, and any IOException or IllegalArgumentException from the font
     * counts as unable to encode. A null font or null text is never encodable.
     */
    private static boolean canEncode(PDFont font, String text) {
        if (font == null || text == null) {
            return false;
        }
        try {
            font.encode(text);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
