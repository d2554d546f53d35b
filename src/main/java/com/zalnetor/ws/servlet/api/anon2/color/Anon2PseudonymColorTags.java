/*
 * Turns the keys of a UTF-8 properties file into pseudonym tag tokens and provides helpers that
 * work with them. loadTokens sorts the keys, strips optional surrounding angle brackets, keeps
 * only keys matching the tag pattern and returns each one wrapped as "<key>" with duplicates
 * removed; the property values are never read. buildTokenPattern and containsAnyToken test text
 * against such tokens, and copyInput copies a file unless source and target resolve to the same
 * path.
 */
package com.zalnetor.ws.servlet.api.anon2.color;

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

final class Anon2PseudonymColorTags {

    /**
     * A key must start with a letter and end with an underscore followed by letters only: "ab_cd"
     * matches, while "ab" and "ab_12" do not.
     */
    private static final Pattern TAG_KEY_PATTERN =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*_[A-Za-z]+");

    private Anon2PseudonymColorTags() {
    }

    static List<String> loadTokens(Path propertiesFile) throws IOException {
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        final List<String> keys = new ArrayList<String>(properties.stringPropertyNames());
        // Properties has no order, so sorting makes the token order stable between runs.
        Collections.sort(keys);

        final Set<String> tokens = new LinkedHashSet<String>();
        for (String key : keys) {
            // "<ab_cd>" and "ab_cd" both normalize to "ab_cd", and the set keeps a single
            // "<ab_cd>".
            String normalized = normalizeKey(key);
            if (TAG_KEY_PATTERN.matcher(normalized).matches()) {
                tokens.add("<" + normalized + ">");
            }
        }

        return new ArrayList<String>(tokens);
    }

    static Pattern buildTokenPattern(List<String> tokens) {
        Objects.requireNonNull(tokens, "tokens cannot be null!");
        if (tokens.isEmpty()) {
            // Pattern that never matches
            return Pattern.compile("(?!x)x");
        }

        final List<String> sorted = new ArrayList<String>(tokens);
        // Regex alternation takes the first branch that matches, so longer tokens come first; ties
        // are sorted alphabetically to keep the pattern stable.
        Collections.sort(sorted, (left, right) -> {
            int length = Integer.compare(right.length(), left.length());
            return length != 0 ? length : left.compareTo(right);
        });

        final StringBuilder regex = new StringBuilder();
        for (String token : sorted) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            // Quoting makes each token match literally, including any regex metacharacters.
            regex.append(Pattern.quote(token));
        }

        return Pattern.compile(regex.toString());
    }

    static boolean containsAnyToken(String text, List<String> tokens) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String token : tokens) {
            if (text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    static void copyInput(Path inputFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        Path input = inputFile.toAbsolutePath().normalize();
        Path output = outputFile.toAbsolutePath().normalize();
        // Paths are compared after conversion to absolute, normalized form, so "a/../out.pdf" and
        // "out.pdf" count as the same file and no copy onto itself is attempted.
        if (input.equals(output)) {
            return;
        }

        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }
        Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String normalizeKey(String key) {
        // A null key becomes empty. Only one enclosing bracket pair is removed and the inner text
        // is trimmed, so " < ab_cd > " becomes "ab_cd".
        String value = key == null ? "" : key.trim();
        if (value.startsWith("<") && value.endsWith(">")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }
}
