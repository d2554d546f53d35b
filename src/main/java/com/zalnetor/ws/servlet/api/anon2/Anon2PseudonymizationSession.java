/*
 * Accumulates, for one pseudonymisation run, the mapping from pseudonym tags to the original text
 * they replace. reserveExistingTags scans office text for tokens already shaped like tags and
 * records them as reserved. acceptPythonResponse merges mappings returned from the Python side,
 * rejecting a tag bound to two different values, and only ever raises nextIndex.
 * retainMappingsByTag prunes the map to tags still in use, and writeProperties saves it through a
 * temp file and a rename. Every public method is synchronized, so one session can be shared across
 * threads, and every tag is stored bracket-free and upper-case.
 */
package com.zalnetor.ws.servlet.api.anon2;

import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeTextNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Anon2PseudonymizationSession {

    /**
     * A letter, then letters, digits or underscores, ending in an underscore and letters:
     * "PERSON_A" and "ORG_1_X" match, while "PERSON_1" does not because the last segment is a
     * digit.
     */
    private static final Pattern PSEUDONYM_TAG_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]*_[A-Z]+");
    /**
     * The same tag shape wrapped in an opening < or [ and a closing > or ]. Group 1 captures the
     * bare tag.
     */
    private static final Pattern PSEUDONYM_TOKEN_PATTERN = Pattern.compile("[<\\[]([A-Z][A-Z0-9_]*_[A-Z]+)[>\\]]");

    /**
     * Insertion-ordered, so writeProperties emits entries in the order tags were first accepted.
     */
    private final Map<String, String> mappings = new LinkedHashMap<>();
    /**
     * Holds tags found in document text plus every accepted tag; retainMappingsByTag never removes
     * from it.
     */
    private final Set<String> reservedTags = new LinkedHashSet<>();
    /**
     * Starts at 1 and is only ever raised, never lowered.
     */
    private int nextIndex = 1;

    public synchronized int getNextIndex() {
        return nextIndex;
    }

    public synchronized List<String> getReservedTags() {
        return new ArrayList<>(reservedTags);
    }

    /**
     * A null list is ignored and null nodes are skipped.
     */
    public synchronized void reserveExistingTags(List<Anon2OfficeTextNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (Anon2OfficeTextNode node : nodes) {
            if (node != null) {
                reserveExistingTags(node.getText());
            }
        }
    }

    /**
     * Entries with a null or blank tag are skipped silently, while a non-matching tag throws.
     * Re-sending the same tag with the same original is a no-op. The index only moves forward:
     * with nextIndex at 5, a Python value of 3 leaves 5 and a value of 8 sets 8.
     */
    public synchronized void acceptPythonResponse(List<PseudonymMapping> pythonMappings, int pythonNextIndex) {
        if (pythonMappings != null) {
            for (PseudonymMapping mapping : pythonMappings) {
                if (mapping == null || mapping.getTag() == null || mapping.getTag().trim().isEmpty()) {
                    continue;
                }
                // Normalising before the pattern check means "<person_a>" is accepted and stored
                // as "PERSON_A".
                String tag = normalizeTag(mapping.getTag());
                if (!PSEUDONYM_TAG_PATTERN.matcher(tag).matches()) {
                    throw new IllegalArgumentException("Invalid pseudonym tag: " + mapping.getTag());
                }
                // A null original is stored as an empty string, so the conflict check compares
                // non-null strings.
                String original = mapping.getOriginal() == null ? "" : mapping.getOriginal();
                String previous = mappings.get(tag);
                if (previous != null && !previous.equals(original)) {
                    throw new IllegalArgumentException("Duplicate pseudonym tag with different value: " + tag);
                }
                mappings.put(tag, original);
                reservedTags.add(tag);
            }
        }
        if (pythonNextIndex > nextIndex) {
            nextIndex = pythonNextIndex;
        }
    }

    public synchronized boolean hasMappings() {
        return !mappings.isEmpty();
    }

    public synchronized Map<String, String> getMappingsSnapshot() {
        return new LinkedHashMap<>(mappings);
    }

    /**
     * Caller tags are normalised the same way as stored keys, and blank ones are dropped. For
     * example, with keys {A_X, B_X} and tags {"<a_x>"}, B_X is removed and 1 is returned.
     */
    public synchronized int retainMappingsByTag(Set<String> tags) {
        Objects.requireNonNull(tags, "tags cannot be null!");
        Set<String> normalizedTags = new LinkedHashSet<>();
        for (String tag : tags) {
            String normalized = normalizeTag(tag == null ? "" : tag);
            if (!normalized.isEmpty()) {
                normalizedTags.add(normalized);
            }
        }
        int before = mappings.size();
        mappings.keySet().removeIf(tag -> !normalizedTags.contains(tag));
        return before - mappings.size();
    }

    public synchronized void writeProperties(Path propertiesFile) throws IOException {
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        if (propertiesFile.getParent() != null) {
            Files.createDirectories(propertiesFile.getParent());
        }
        // The temp file sits beside the target so the move is a rename in the same directory, and
        // the nanoTime suffix keeps concurrent writers from sharing a temp name.
        Path temp = propertiesFile.resolveSibling(propertiesFile.getFileName().toString()
                + ".filepart." + System.nanoTime());
        try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                writer.write(escapeProperty(entry.getKey(), true));
                writer.write(" = ");
                writer.write(escapeProperty(entry.getValue(), false));
                writer.newLine();
            }
        }
        try {
            // Readers see either the old file or the complete new one, never a half-written file.
            Files.move(temp, propertiesFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move where the filesystem cannot rename atomically.
            Files.move(temp, propertiesFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void reserveExistingTags(String text) {
        // Null text is scanned as empty. Only bracketed tokens count, so a bare "PERSON_A" in the
        // text is not reserved.
        Matcher matcher = PSEUDONYM_TOKEN_PATTERN.matcher(text == null ? "" : text);
        while (matcher.find()) {
            reservedTags.add(normalizeTag(matcher.group(1)));
        }
    }

    /**
     * Trims, strips one pair of matching outer brackets, trims again and upper-cases, so " [ org_a
     * ] " becomes "ORG_A". The caller must not pass null.
     */
    private static String normalizeTag(String tag) {
        String value = tag.trim();
        if ((value.startsWith("<") && value.endsWith(">")) || (value.startsWith("[") && value.endsWith("]"))) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Escapes per java.util.Properties line syntax, and the file is written in UTF-8. Keys escape
     * =, : and every space; values escape only a leading space. For example, key "A:B" becomes
     * "A\:B", and value " x=y" becomes "\ x=y".
     */
    private static String escapeProperty(String value, boolean key) {
        String text = value == null ? "" : value;
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '=':
                case ':':
                    // Only keys need these escaped, because the loader ends the key at the first
                    // unescaped separator and reads the rest of the line as the value.
                    if (key) {
                        out.append('\\');
                    }
                    out.append(c);
                    break;
                case ' ':
                    // The loader strips leading whitespace from a value, so only its first space
                    // needs escaping to survive.
                    if (i == 0 || key) {
                        out.append('\\');
                    }
                    out.append(' ');
                    break;
                case '#':
                case '!':
                    // At the start of a key, # or ! would make the loader treat the line as a
                    // comment. In a value, the backslash is simply dropped on load.
                    if (i == 0) {
                        out.append('\\');
                    }
                    out.append(c);
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Holds one tag/original pair. An instance from the no-arg constructor has a null tag, which
     * acceptPythonResponse skips.
     */
    public static final class PseudonymMapping {
        private String tag;
        private String original;

        public PseudonymMapping() {
        }

        public PseudonymMapping(String tag, String original) {
            this.tag = tag;
            this.original = original;
        }

        public String getTag() {
            return tag;
        }

        public String getOriginal() {
            return original;
        }
    }
}
