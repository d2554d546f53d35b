package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Main stand-alone produisant une copie .out.pdf du PDF d entree.
 *
 * Test direct PDFBox : remplace chaque a minuscule dans le content stream de
 * chaque page et de chaque Form XObject, en compensant l avance du texte afin
 * que les glyphes suivants restent alignes sans gap.
 */
public final class Anon2DirectPdfLetterReplacementMain {
    private static final Path PDF_IN = Path.of("C:\\tmp\\in\\ACTE DE CESSION.pdf");

    private static final String SOURCE_TEXT = "a";
    private static final String REPLACEMENT_TEXT = "Z";
    private static final String PDF_EXTENSION = ".pdf";
    private static final String OUTPUT_SUFFIX = ".out.pdf";

    private static final int COUNTER_PAGES = 0;
    private static final int COUNTER_STREAMS = 1;
    private static final int COUNTER_FORMS = 2;
    private static final int COUNTER_REPLACEMENTS = 3;

    /** Profondeur maximale de recursion dans les formulaire XObjects. */
    private static final int MAX_FORM_DEPTH = 20;

    private Anon2DirectPdfLetterReplacementMain() {
        // classe utilitaire
    }

    public static void main(String[] args) throws IOException {
        // args ignores.
        Path output = buildOutputPath(PDF_IN);
        // Size 4 covers the COUNTER_ indices 0 to 3. A new counter needs a larger array.
        long[] counters = new long[4];

        replacePdfText(PDF_IN, output, counters);
        // Validation runs after the file is saved, so when it throws, the output is still on disk
        // and no counts are printed.
        validateNoExtractableSourceText(output);

        System.out.println("Input PDF: " + PDF_IN);
        System.out.println("Output PDF: " + output);
        System.out.println("Pages scanned: " + counters[COUNTER_PAGES]);
        System.out.println("Streams rewritten: " + counters[COUNTER_STREAMS]);
        System.out.println("Form XObjects scanned: " + counters[COUNTER_FORMS]);
        System.out.println("Replacements: " + counters[COUNTER_REPLACEMENTS]);
    }

    private static void replacePdfText(Path input, Path output, long[] counters) throws IOException {
        // parcourt chaque page, re-ecrit les streams de contenu compenses,
        // puis traite recursivement les XObjects Form imbriques.
        Objects.requireNonNull(input, "input cannot be null!");
        Objects.requireNonNull(output, "output cannot be null!");
        Objects.requireNonNull(counters, "counters cannot be null!");

        if (!Files.isRegularFile(input)) {
            // PDF d entree absent sur le disque.
            throw new IOException("Input PDF does not exist: " + input);
        }

        Path parent = output.getParent();
        if (parent != null) {
            // cree le repertoire de sortie s il manque.
            Files.createDirectories(parent);
        }

        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            // IdentityHashMap evite de reecrire deux fois le meme Form XObject.
            Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());

            for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                PDPage page = document.getPage(pageIndex);
                PDResources resources = page.getResources();
                counters[COUNTER_PAGES]++;

                rewritePageContentStream(document, page, resources, "page " + (pageIndex + 1), counters);
                rewriteFormXObjects(resources, resources, visitedForms, "page " + (pageIndex + 1), 0, counters);
            }

            document.save(output.toFile());
        }
    }

    private static void rewritePageContentStream(PDDocument document, PDPage page, PDResources resources,
                                                 String context, long[] counters) throws IOException {
        // parse le content stream de page, applique les remplacements, et si
        // quelque chose de modifie reecrit le stream compressé en FlateDecode.
        PDFStreamParser parser = new PDFStreamParser(page);
        List<Object> tokens = parser.parse();
        List<Object> rewritten = rewriteTokens(tokens, resources, context, counters);

        if (rewritten == null) {
            // aucun changement -> reecrit pas.
            return;
        }

        PDStream stream = new PDStream(document);
        // encapsule le contenu reecrit dans un OutputStream compressé.
        try (OutputStream output = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(output).writeTokens(rewritten);
        }
        // The parser reads all of the page's contents as one sequence, so this single new stream
        // replaces them all.
        page.setContents(stream);
        counters[COUNTER_STREAMS]++;
    }

    private static void rewriteFormContentStream(PDFormXObject form, PDResources effectiveResources, String context,
                                                 long[] counters) throws IOException {
        // meme logique que pour les pages, mais applique au stream de contenu d un Form XObject.
        PDFStreamParser parser = new PDFStreamParser(form);
        List<Object> tokens = parser.parse();
        List<Object> rewritten = rewriteTokens(tokens, effectiveResources, context, counters);

        if (rewritten == null) {
            // aucun changement -> reecrit pas.
            return;
        }

        // This writes into the form's own stream object, so every page that references the form
        // sees the change. That is why each form is processed only once.
        try (OutputStream output = form.getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(output).writeTokens(rewritten);
        }
        counters[COUNTER_STREAMS]++;
    }

    private static void rewriteFormXObjects(PDResources resources, PDResources inheritedResources,
                                            Set<COSBase> visitedForms, String context,
                                            int depth, long[] counters) throws IOException {
        // descend dans chaque Form XObject (ou Form imbrique dans un Form) pour
        // re-ecrire leur content stream avec les memes remplacements.
        if (resources == null || depth > MAX_FORM_DEPTH) {
            // depth > MAX_FORM_DEPTH borne la profondeur de recursion.
            return;
        }

        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (!(xObject instanceof PDFormXObject form)) {
                // n est pas un formulaire -> on passe au suivant.
                continue;
            }

            // The identity set also stops reference cycles between forms. The depth limit covers
            // chains of distinct forms nested very deeply.
            if (!visitedForms.add(form.getCOSObject())) {
                // deja traite et reecrit -> on skip (meme COSObject dans Map identity).
                continue;
            }

            counters[COUNTER_FORMS]++;
            PDResources formResources = form.getResources();
            // si le form n a pas son dictionnaire de ressources, on herite de la page.
            PDResources effectiveResources = formResources == null ? inheritedResources : formResources;
            String formContext = context + " form " + xObjectName.getName();

            rewriteFormContentStream(form, effectiveResources, formContext, counters);
            // When the form has no resources, the inherited ones are scanned again. The forms
            // found there, including this one, are skipped by the visited set.
            rewriteFormXObjects(effectiveResources, effectiveResources, visitedForms, formContext,
                    depth + 1, counters);
        }
    }

    private static List<Object> rewriteTokens(List<Object> tokens, PDResources resources, String context,
                                              long[] counters) throws IOException {
        // parse les tokens du content stream, detecte les operateurs de texte
        // (Tf, Tj, TJ, ', ") et remplace les a minuscules.
        List<Object> rewritten = new ArrayList<>(tokens.size());
        List<Object> operands = new ArrayList<>();
        // Font state starts empty for each stream, so a form that shows non-empty text before its
        // own Tf makes replaceCosString throw.
        PDFont currentFont = null;
        String currentFontName = null;
        boolean changed = false;

        for (Object token : tokens) {
            // les operandes arrivent avant leur operateur(ex: /F1 12 Tf).
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }

            String operatorName = operator.getName();

            if ("Tf".equals(operatorName)) {
                // Tf : definit la police courante pour les prochains operateurs text.
                currentFont = resolveCurrentFont(operands, resources, context);
                currentFontName = currentFontName(operands);
                appendOriginal(rewritten, operands, operator);
                operands.clear();
                continue;
            }

            if ("Tj".equals(operatorName)) {
                // Tj : une chaine de texte unique -> remplace si contient des a minuscules.
                COSArray replacement = replaceSingleStringOperand(operands, currentFont,
                        context + " Tj font " + currentFontName, counters);
                if (replacement != null) {
                    // reecrit en TJ car le Tj d origine ne supporte pas d array de compensation.
                    rewritten.add(replacement);
                    // Tj cannot carry adjustment numbers, but TJ with an array of strings and
                    // numbers can.
                    rewritten.add(Operator.getOperator("TJ"));
                    changed = true;
                } else {
                    appendOriginal(rewritten, operands, operator);
                }
                operands.clear();
                continue;
            }

            if ("TJ".equals(operatorName)) {
                // TJ : array de chaines et de nombres -> compense chaque chaine qui contient
                // des a minuscules sans modifier les autres elements.
                COSArray replacement = replaceArrayOperand(operands, currentFont,
                        context + " TJ font " + currentFontName, counters);
                if (replacement != null) {
                    rewritten.add(replacement);
                    rewritten.add(operator);
                    changed = true;
                } else {
                    appendOriginal(rewritten, operands, operator);
                }
                operands.clear();
                continue;
            }

            if ("'".equals(operatorName)) {
                // Cette variante avance une ligne puis affiche une chaine de texte.
                // On reutilise la meme compensation que TJ, avec T* suivi du TJ re-ecrit.
                COSArray replacement = replaceSingleStringOperand(operands, currentFont,
                        context + " quote font " + currentFontName, counters);
                if (replacement != null) {
                    // T* avance d une ligne, puis TJ re-affiche l array compensé.
                    rewritten.add(Operator.getOperator("T*"));
                    rewritten.add(replacement);
                    rewritten.add(Operator.getOperator("TJ"));
                    changed = true;
                } else {
                    appendOriginal(rewritten, operands, operator);
                }
                operands.clear();
                continue;
            }

            if ("\"".equals(operatorName)) {
                // Cette variante definit aussi les espacements de mot/caractere avant la ligne.
                COSArray replacement = replaceDoubleQuoteStringOperand(operands, currentFont,
                        context + " double quote font " + currentFontName, counters);
                if (replacement != null) {
                    // preserve Tw et Tc en les re-emettant puis avance la ligne.
                    rewritten.add(operands.get(0));
                    rewritten.add(Operator.getOperator("Tw"));
                    rewritten.add(operands.get(1));
                    rewritten.add(Operator.getOperator("Tc"));
                    rewritten.add(Operator.getOperator("T*"));
                    rewritten.add(replacement);
                    rewritten.add(Operator.getOperator("TJ"));
                    changed = true;
                } else {
                    appendOriginal(rewritten, operands, operator);
                }
                operands.clear();
                continue;
            }

            // operateur non text -> recopie tel quel.
            appendOriginal(rewritten, operands, operator);
            operands.clear();
        }

        // Operands with no following operator are kept, so the stream ends with the same trailing
        // tokens.
        rewritten.addAll(operands);
        // renvoie null si aucun token n est change -> le stream original est conserve.
        return changed ? rewritten : null;
    }

    private static PDFont resolveCurrentFont(List<Object> operands, PDResources resources, String context)
            throws IOException {
        // extrait la police du Tf courant a partir des operandes.
        if (operands.size() >= 2 && operands.get(0) instanceof COSName fontName) {
            if (resources == null) {
                // page/form sans bloc ressources -> le Tf est orphelin, on ne peut pas continuer.
                throw new IOException("Text font resources are missing in " + context);
            }
            PDFont font = resources.getFont(fontName);
            if (font == null) {
                // nom de police absent des ressources -> le content stream est invalide.
                throw new IOException("Font resource not found in " + context + ": " + fontName.getName());
            }
            return font;
        }
        throw new IOException("Invalid Tf operator in " + context);
    }

    private static String currentFontName(List<Object> operands) {
        // retourne le nom de police sinon <invalid> pour les messages d erreur.
        if (operands.size() >= 2 && operands.get(0) instanceof COSName fontName) {
            return fontName.getName();
        }
        return "<invalid>";
    }

    private static COSArray replaceSingleStringOperand(List<Object> operands, PDFont currentFont, String context,
                                                       long[] counters) throws IOException {
        // extrait l unique operande chaine de Tj / quote puis applique le remplacement.
        if (operands.size() == 1 && operands.get(0) instanceof COSString string) {
            return replaceCosString(string, currentFont, context, counters);
        }
        return null;
    }

    private static COSArray replaceDoubleQuoteStringOperand(List<Object> operands, PDFont currentFont,
                                                            String context, long[] counters) throws IOException {
        // extrait la chaine de l operateur double-apostrophe laquelle a Tw, Tc en operandes.
        // ["..." deux nombres et une chaine] -> index 0 et 1 sont les espacements.
        if (operands.size() == 3
                && operands.get(0) instanceof COSNumber
                && operands.get(1) instanceof COSNumber
                && operands.get(2) instanceof COSString string) {
            return replaceCosString(string, currentFont, context, counters);
        }
        return null;
    }

    private static COSArray replaceArrayOperand(List<Object> operands, PDFont currentFont, String context,
                                                long[] counters) throws IOException {
        // scanne un array TJ, remplace les a dans chaque fragment de chaine.
        if (operands.size() == 1 && operands.get(0) instanceof COSArray sourceArray) {
            COSArray replacementArray = new COSArray();
            boolean changed = false;

            for (int i = 0; i < sourceArray.size(); i++) {
                COSBase element = sourceArray.get(i);
                if (element instanceof COSString string) {
                    COSArray replacement = replaceCosString(string, currentFont, context + " array element " + i,
                            counters);
                    if (replacement == null) {
                        // cet element ne contient pas de a -> reemis tel quel.
                        replacementArray.add(element);
                    } else {
                        appendArray(replacementArray, replacement);
                        changed = true;
                    }
                } else {
                    // element non chaine (nombre de kerning) : toujours conserve.
                    replacementArray.add(element);
                }
            }

            // Null when no string element held an "a", so the caller re-emits the original
            // operator untouched.
            return changed ? replacementArray : null;
        }
        return null;
    }

    private static COSArray replaceCosString(COSString source, PDFont currentFont, String context, long[] counters)
            throws IOException {
        // remplace chaque a par Z tout en compensant l avance de chaque glyphe.
        if (currentFont == null) {
            // Without a font, only an empty string can be skipped, because the bytes cannot be
            // split into codes.
            if (source.getBytes().length == 0) {
                // chaine vide sans police active : ne rien faire.
                return null;
            }
            throw new IOException("Cannot decode text without an active font in " + context);
        }

        byte[] bytes = source.getBytes();
        if (bytes.length == 0) {
            // un COSString vide est valide -> ignorer.
            return null;
        }

        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        COSArray replacementArray = new COSArray();
        boolean changed = false;

        while (input.available() > 0) {
            // readCode avance l input d un code complet selon l encodage de la police.
            int availableBefore = input.available();
            int offset = bytes.length - availableBefore;
            // The offset must be taken before readCode, because the read moves the stream.
            // Composite fonts may use several bytes per code, so slicing by the consumed count
            // keeps each code's exact original bytes.
            int code = currentFont.readCode(input);
            int consumed = availableBefore - input.available();
            // A read that consumes nothing would loop forever on the same bytes, so the whole run
            // aborts instead.
            if (consumed <= 0) {
                throw new IOException("Unable to consume a PDF text code in " + context);
            }

            byte[] originalBytes = Arrays.copyOfRange(bytes, offset, offset + consumed);
            // A code with no Unicode mapping gives null here, never matches, and is kept
            // unchanged.
            String unicode = currentFont.toUnicode(code);

            if (Anon2DirectPdfLetterReplacementMain.SOURCE_TEXT.equals(unicode)) {
                byte[] replacementBytes = currentFont.encode(Anon2DirectPdfLetterReplacementMain.REPLACEMENT_TEXT);
                // verifie que le remplacement est un seul code, sinon le format TJ est corrompu.
                int replacementCode = decodeSingleCode(currentFont, replacementBytes, context);
                // Each code becomes its own string in the array. Consecutive TJ strings advance as
                // if they were joined, so splitting them does not move any glyph.
                appendStringBytes(replacementArray, replacementBytes);
                // insere une valeur de kerning pour compenser la largeur du glyphe.
                appendWidthCompensation(replacementArray, currentFont, code, replacementCode);
                counters[COUNTER_REPLACEMENTS]++;
                changed = true;
                continue;
            }

            // A glyph mapping to several characters, one of them "a", cannot be split, so the
            // whole run fails rather than leaving the letter behind.
            if (unicode != null && unicode.contains(Anon2DirectPdfLetterReplacementMain.SOURCE_TEXT)) {
                // glyphe multi-caracteres contenant un a (ligature) -> impossible a diviser.
                throw new IOException("Cannot partially replace multi-character glyph \"" + unicode
                        + "\" in " + context);
            }
            // glyphe non remplace -> conserve les octets d origine.
            appendStringBytes(replacementArray, originalBytes);
        }

        return changed ? replacementArray : null;
    }

    private static int decodeSingleCode(PDFont font, byte[] bytes, String context) throws IOException {
        // s assure que les octets de remplacement se decode en un seul glyphe.
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        int code = font.readCode(input);
        if (input.available() != 0) {
            // plus d'un code -> le format TJ ne sait pas reconstruire correctement.
            throw new IOException("Replacement text produced more than one font code in " + context);
        }
        return code;
    }

    private static void appendWidthCompensation(COSArray array, PDFont font, int originalCode, int replacementCode)
            throws IOException {
        // ajoute une valeur de kerning dans l array TJ pour compenser la difference de largeur de glyphe.
        // sans cela, le texte qui suit chevauche le Z ou laisse un gap visible.
        float originalWidth = font.getWidth(originalCode);
        float replacementWidth = font.getWidth(replacementCode);
        // TJ numbers are subtracted from the advance in thousandths of text space, so the width
        // difference compensates directly. For example, if the original glyph is 500 wide and the
        // replacement is 600, adding 100 pulls the following text back by 0.1 times the font size.
        float adjustment = replacementWidth - originalWidth;
        if (Math.abs(adjustment) > 0.001f) {
            // un ajustement < 0.001 en espace texte n est pas perceptible.
            array.add(new COSFloat(adjustment));
        }
    }

    private static void appendStringBytes(COSArray array, byte[] bytes) {
        // ajoute des octets bruts comme un COSString a l array TJ en hex forcé.
        COSString string = new COSString(bytes);
        // Hex form writes the code bytes as they are, with no literal-string escaping of
        // parentheses or backslashes.
        string.setForceHexForm(true);
        array.add(string);
    }

    private static void appendArray(COSArray target, COSArray source) {
        // copie tous les elements source en fin de target.
        for (int i = 0; i < source.size(); i++) {
            target.add(source.get(i));
        }
    }

    private static void appendOriginal(List<Object> target, List<Object> operands, Operator operator) {
        // recopie un operateur et ses operandes exactement comme dans l original.
        target.addAll(operands);
        target.add(operator);
    }

    private static void validateNoExtractableSourceText(Path output) throws IOException {
        // relit le PDF de sortie et verifie qu aucun a ne reste extractible.
        // detecte les remplacements silencieusement ignores.
        try (PDDocument document = Loader.loadPDF(output.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            String text = stripper.getText(document);
            // Extraction covers every page, so a lowercase a left anywhere fails the run, even in
            // text never shown through a rewritten operator.
            if (text != null && text.contains(Anon2DirectPdfLetterReplacementMain.SOURCE_TEXT)) {
                throw new IOException("Output PDF still contains extractable lowercase \"" + SOURCE_TEXT + "\" text: " + output);
            }
        }
    }

    private static Path buildOutputPath(Path input) {
        // produit le nom de sortie en remplacant l extension du PDF par OUTPUT_SUFFIX.
        String fileName = input.getFileName().toString();
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        // The extension test ignores case, but the stem keeps its case. For example, "Acte.PDF"
        // becomes "Acte.out.pdf", and a name without .pdf gets the suffix appended, so "acte"
        // becomes "acte.out.pdf".
        String outputName = lowerName.endsWith(PDF_EXTENSION)
                ? fileName.substring(0, fileName.length() - PDF_EXTENSION.length()) + OUTPUT_SUFFIX
                : fileName + OUTPUT_SUFFIX;
        Path parent = input.getParent();
        return parent == null ? Path.of(outputName) : parent.resolve(outputName);
    }
}
