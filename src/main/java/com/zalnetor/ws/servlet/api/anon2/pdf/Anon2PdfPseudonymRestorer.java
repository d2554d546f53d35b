/*
 * Puts original values back in place of Anon2 pseudonym tokens in a PDF, taking them from a UTF-8
 * properties file. `restore` loads a map of normalized tag names to replacement text. It copies
 * the PDF unchanged when the map is empty; otherwise it has `Anon2PdfTextOverlayRewriter` rewrite
 * each token the pattern matches, looking up its value through `restoreToken`.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Restaure les pseudonymes Anon2 dans un PDF a partir d'un fichier properties.
 */
public final class Anon2PdfPseudonymRestorer {
    /**
     * The captured group is the tag without angle brackets, and the part after the last underscore
     * must be letters only. For example, `<PERSON_AB>` matches, but `<NAME_12>` does not.
     */
    private static final Pattern PSEUDONYM_TOKEN_PATTERN =
            Pattern.compile("<([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)>");
    /**
     * The same tag shape without brackets, used to discard property keys that could never match a
     * token in the PDF.
     */
    private static final Pattern TAG_KEY_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*_[A-Za-z]+");

    private Anon2PdfPseudonymRestorer() {
    }

    public static void restore(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        Map<String, String> replacements = loadReplacements(propertiesFile);
        // A bare file name has no parent, so no directory is created for it.
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }
        // With nothing to restore, the bytes are copied as they are and the rewriter is not run.
        if (replacements.isEmpty()) {
            Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        Anon2PdfTextOverlayRewriter.rewriteTokens(inputFile.toFile(),
                outputFile.toFile(),
                PSEUDONYM_TOKEN_PATTERN,
                tokenText -> restoreToken(tokenText, replacements));
    }

    private static Map<String, String> loadReplacements(Path propertiesFile) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        Map<String, String> replacements = new LinkedHashMap<String, String>();
        // Keys differing only in case or surrounding brackets normalize to one entry. Which value
        // survives then depends on the iteration order of the property name set.
        for (String key : properties.stringPropertyNames()) {
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            String normalized = normalizeKey(key);
            // For example, the key ` <person_ab> ` becomes `PERSON_AB` and is kept, while `person`
            // has no underscore-letters suffix and is skipped.
            if (TAG_KEY_PATTERN.matcher(normalized).matches()) {
                replacements.put(normalized, normalizeReplacement(properties.getProperty(key)));
            }
        }
        return replacements;
    }

    /**
     * Tokens are normalized the same way as keys, so the lookup ignores case. Null is returned for
     * empty text or a tag with no entry.
     */
    private static String restoreToken(String tokenText, Map<String, String> replacements) {
        if (tokenText == null || tokenText.isEmpty()) {
            return null;
        }
        return replacements.get(normalizeKey(tokenText));
    }

    private static String normalizeKey(String key) {
        String value = key == null ? "" : key.trim();
        if (value.startsWith("<") && value.endsWith(">")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Line breaks become spaces so each replacement is a single line of text. A missing value
     * becomes "".
     */
    private static String normalizeReplacement(String value) {
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }
}
