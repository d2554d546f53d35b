/*
 * Reads a UTF-8 properties file and turns each key that looks like a tag into a group of search
 * tokens. It also copies a PDF unchanged when there is nothing to mark. Keys are trimmed, stripped
 * of one pair of enclosing angle or square brackets, sorted and filtered by the tag pattern;
 * property values are not used. loadTokens flattens the groups that loadTokenGroups returns.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct.color;

import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfPseudonymTokens;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Token sources of the direct PDF pseudonym highlighting.
 */
final class Anon2DirectPdfPseudonymColorTokens {
    /**
     * Accepts keys like Anna_DE: a letter, then letters, digits or underscores, ending in an
     * underscore and letters only, so Anna_1 is rejected.
     */
    private static final Pattern TAG_KEY_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*_[A-Za-z]+");

    private Anon2DirectPdfPseudonymColorTokens() {
        // static utility
    }

    static List<String> loadTokens(Path propertiesFile) throws IOException {
        List<List<String>> tokenGroups = loadTokenGroups(propertiesFile);
        List<String> tokens = new ArrayList<>();
        for (List<String> tokenGroup : tokenGroups) {
            tokens.addAll(tokenGroup);
        }
        return tokens;
    }

    static List<List<String>> loadTokenGroups(Path propertiesFile) throws IOException {
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        List<String> sortedPropertyKeys = new ArrayList<>(properties.stringPropertyNames());
        // Sorting makes the group order, and with it the caller's counting and logging order,
        // independent of the Properties hash order.
        Collections.sort(sortedPropertyKeys);

        List<List<String>> tokenGroups = new ArrayList<>();
        for (String propertyKey : sortedPropertyKeys) {
            String normalizedKey = normalizeKey(propertyKey);
            if (!TAG_KEY_PATTERN.matcher(normalizedKey).matches()) {
                continue;
            }
            // The LinkedHashSet drops duplicate candidates while keeping their order, so the first
            // candidate stays first and serves as the group's key.
            Set<String> tokens = new LinkedHashSet<>(Anon2DirectPdfPseudonymTokens.visibleTokenCandidates(normalizedKey));
            tokenGroups.add(new ArrayList<>(tokens));
        }

        return tokenGroups;
    }

    static void copyInput(Path inputFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");
        Path normalizedInput = inputFile.toAbsolutePath().normalize();
        Path normalizedOutput = outputFile.toAbsolutePath().normalize();
        // Copying a file onto itself is skipped, so equal paths leave the file as it is.
        if (normalizedInput.equals(normalizedOutput)) {
            return;
        }
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }
        Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Example: " <Anna_DE> " becomes Anna_DE, while a null key becomes the empty string; both ends
     * must match for brackets to be removed.
     */
    private static String normalizeKey(String key) {
        String normalizedKey = key == null ? "" : key.trim();
        if ((normalizedKey.startsWith("<") && normalizedKey.endsWith(">"))
                || (normalizedKey.startsWith("[") && normalizedKey.endsWith("]"))) {
            normalizedKey = normalizedKey.substring(1, normalizedKey.length() - 1).trim();
        }
        return normalizedKey;
    }
}
