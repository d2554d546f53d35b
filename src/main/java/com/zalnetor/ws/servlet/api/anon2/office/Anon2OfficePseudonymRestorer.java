/*
 * Rewrites an Office ZIP package so that pseudonym tags such as <USERNAME_A> are replaced by the
 * values read from a properties file. restore copies each entry in order and passes only entries
 * named *.xml through restoreXml. restoreXml runs two passes. restoreTextContainers works on one
 * w:p, a:p, si or is element at a time and joins its unescaped text runs, so a tag split over
 * several runs is still found. restoreEscapedTokens then replaces any &lt;KEY&gt; still left in
 * the raw XML. Keys are compared after normalizeKey, and findReplacement also accepts 9/G mix-ups
 * when they point to exactly one key.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Restores pseudonyms stored as XML-safe tags such as &lt;USERNAME_A&gt;.
 */
public final class Anon2OfficePseudonymRestorer {

    /**
     * Matches a whole w:p, a:p, si or is element up to the first closing tag of the same name. The
     * \b keeps names such as w:pPr or sig from opening a match, and (?s) lets the body span lines.
     */
    private static final Pattern TEXT_CONTAINER_PATTERN = Pattern.compile("(?s)<((?:w:p)|(?:a:p)|(?:si)|(?:is))\\b.*?</\\1>");
    /**
     * Group 2 is the element name, t or delText with any namespace prefix, so the back-reference
     * closes the same element. Group 3 is the raw, still escaped content, and its offsets are what
     * restoreTextContainer rewrites.
     */
    private static final Pattern TEXT_NODE_PATTERN = Pattern.compile(
            "(?s)(<((?:[A-Za-z0-9]+:)?(?:t|delText))\\b[^>]*>)(.*?)(</\\2>)");
    /**
     * A key must end in an underscore followed by letters. USERNAME_A passes, while USERNAME or
     * USER_1 is dropped by loadReplacements.
     */
    private static final Pattern TAG_KEY_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*_[A-Za-z]+");
    /**
     * The key shape inside literal angle brackets, searched for in the joined, unescaped run text.
     */
    private static final Pattern PLAIN_TAG_PATTERN = Pattern.compile("<([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)>");
    /**
     * The same key shape in escaped form, searched for in the raw XML after the container pass.
     */
    private static final Pattern ESCAPED_TAG_PATTERN = Pattern.compile("&lt;([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)&gt;");
    /**
     * A decimal or hexadecimal character reference, such as &#160; or &#xA0;.
     */
    private static final Pattern CHARACTER_REFERENCE_PATTERN = Pattern.compile("&#(?:x([0-9A-Fa-f]+)|([0-9]+));");

    private Anon2OfficePseudonymRestorer() {
    }

    /**
     * Fails on a null path before any file is touched, and creates the output's parent directories
     * first. The output is replaced if it already exists.
     */
    public static void restore(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        Map<String, String> replacements = loadReplacements(propertiesFile);
        if (outputFile.getParent() != null) {
            Files.createDirectories(outputFile.getParent());
        }

        // With no usable keys nothing can change, so the input is copied byte for byte, even if it
        // is not a ZIP.
        if (replacements.isEmpty()) {
            Files.copy(inputFile, outputFile, StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inputFile));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(outputFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // A fresh entry is built so that size and CRC come from the rewritten bytes; only
                // the name and time carry over.
                ZipEntry outEntry = new ZipEntry(entry.getName());
                outEntry.setTime(entry.getTime());
                out.putNextEntry(outEntry);

                byte[] data = readEntry(in);
                // Only names ending in lower-case .xml are restored. Other entries, such as .rels
                // files or media, pass through unchanged.
                if (entry.getName().endsWith(".xml")) {
                    data = restoreXml(data, replacements);
                }
                out.write(data);
                out.closeEntry();
                in.closeEntry();
            }
        }
    }

    /**
     * Reads the file as UTF-8 and keeps only keys whose normalized form fits TAG_KEY_PATTERN. Keys
     * that normalize alike, such as <user_a> and USER_A, collapse into one entry, and which value
     * is kept depends on the set's iteration order.
     */
    private static Map<String, String> loadReplacements(Path propertiesFile) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }

        Map<String, String> replacements = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            String normalized = normalizeKey(key);
            if (TAG_KEY_PATTERN.matcher(normalized).matches()) {
                replacements.put(normalized, properties.getProperty(key));
            }
        }
        return replacements;
    }

    /**
     * Trims, strips one pair of surrounding angle brackets and upper-cases with the root locale,
     * so " <user_a> " becomes USER_A. A null key yields the empty string.
     */
    private static String normalizeKey(String key) {
        String value = key == null ? "" : key.trim();
        if (value.startsWith("<") && value.endsWith(">")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Treats the part as UTF-8. The container pass runs first, so tags split across runs are
     * handled before the plain search over the whole part.
     */
    private static byte[] restoreXml(byte[] data, Map<String, String> replacements) {
        String xml = new String(data, StandardCharsets.UTF_8);
        xml = restoreTextContainers(xml, replacements);
        return restoreEscapedTokens(xml, replacements).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies the text between matches unchanged and splices each rewritten container in its place.
     * With no container at all, the original string is returned as is.
     */
    private static String restoreTextContainers(String xml, Map<String, String> replacements) {
        Matcher matcher = TEXT_CONTAINER_PATTERN.matcher(xml);
        StringBuilder restored = new StringBuilder(xml.length());
        int cursor = 0;
        boolean found = false;
        while (matcher.find()) {
            found = true;
            restored.append(xml, cursor, matcher.start());
            restored.append(restoreTextContainer(matcher.group(), replacements));
            cursor = matcher.end();
        }
        if (!found) {
            return xml;
        }
        restored.append(xml, cursor, xml.length());
        return restored.toString();
    }

    /**
     * Joins the unescaped content of the container's text nodes into one plain string and records
     * where each node lies, both in the raw XML and in that plain string. Tags are found in the
     * plain string, applied to per-node buffers, and the container is rebuilt from the re-escaped
     * buffers. With no text node or no known tag, the container is returned untouched.
     */
    private static String restoreTextContainer(String containerXml, Map<String, String> replacements) {
        Matcher matcher = TEXT_NODE_PATTERN.matcher(containerXml);
        StringBuilder plainText = new StringBuilder();
        List<TextNodeMatch> textNodes = new ArrayList<>();

        while (matcher.find()) {
            // Text is unescaped so that a tag stored as &lt;...&gt; matches. Plain offsets count
            // unescaped characters, while the XML offsets count raw ones.
            String text = unescapeXml(matcher.group(3));
            int plainStart = plainText.length();
            plainText.append(text);
            textNodes.add(new TextNodeMatch(
                    matcher.start(3),
                    matcher.end(3),
                    plainStart,
                    plainText.length(),
                    text));
        }
        if (textNodes.isEmpty()) {
            return containerXml;
        }

        List<TokenReplacement> tokenReplacements = findTokenReplacements(plainText.toString(), replacements);
        if (tokenReplacements.isEmpty()) {
            return containerXml;
        }

        List<StringBuilder> restoredNodeTexts = new ArrayList<>(textNodes.size());
        for (TextNodeMatch textNode : textNodes) {
            restoredNodeTexts.add(new StringBuilder(textNode.text));
        }
        // Tokens are applied from last to first, so each edit leaves untouched the earlier part of
        // a buffer, which the offsets of the remaining tokens refer to.
        for (int i = tokenReplacements.size() - 1; i >= 0; i--) {
            applyTokenReplacement(textNodes, restoredNodeTexts, tokenReplacements.get(i));
        }

        StringBuilder restored = new StringBuilder(containerXml.length());
        int cursor = 0;
        for (int i = 0; i < textNodes.size(); i++) {
            TextNodeMatch textNode = textNodes.get(i);
            restored.append(containerXml, cursor, textNode.xmlStart);
            // Every node is re-escaped, not just the changed ones, so &#160; comes back as a
            // literal character and a raw quote as &quot;.
            restored.append(escapeXml(restoredNodeTexts.get(i).toString()));
            cursor = textNode.xmlEnd;
        }
        restored.append(containerXml, cursor, containerXml.length());
        return restored.toString();
    }

    /**
     * Lists each <KEY> in the joined text that has a replacement, using half-open offsets that
     * include the brackets. Unknown tags are left out and stay as written.
     */
    private static List<TokenReplacement> findTokenReplacements(String text, Map<String, String> replacements) {
        List<TokenReplacement> tokenReplacements = new ArrayList<>();
        Matcher matcher = PLAIN_TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            String replacement = findReplacement(matcher.group(1), replacements);
            if (replacement != null) {
                tokenReplacements.add(new TokenReplacement(matcher.start(), matcher.end(), replacement));
            }
        }
        tokenReplacements.sort((left, right) -> Integer.compare(left.start, right.start));
        return tokenReplacements;
    }

    /**
     * Catches tags still escaped in the raw XML, such as those in attributes or in elements
     * outside the container pass. Unknown tags are written back as matched. Known values are
     * XML-escaped and quoted, so a $ or \ in a value stays literal.
     */
    private static String restoreEscapedTokens(String xml, Map<String, String> replacements) {
        Matcher matcher = ESCAPED_TAG_PATTERN.matcher(xml);
        StringBuffer restored = new StringBuffer(xml.length());
        while (matcher.find()) {
            String replacement = findReplacement(matcher.group(1), replacements);
            if (replacement == null) {
                matcher.appendReplacement(restored, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            matcher.appendReplacement(restored, Matcher.quoteReplacement(escapeXml(replacement)));
        }
        matcher.appendTail(restored);
        return restored.toString();
    }

    /**
     * Tries the exact normalized key first. Otherwise it looks for keys that differ only by 9/G
     * swaps. Exactly one such key gives its value; none, or two or more, give null, so an
     * ambiguous token is left alone. For example, LO9IN_A resolves to LOGIN_A if no other key
     * fits.
     */
    private static String findReplacement(String tokenKey, Map<String, String> replacements) {
        String normalized = normalizeKey(tokenKey);
        if (replacements.containsKey(normalized)) {
            return replacements.get(normalized);
        }

        String matchedKey = null;
        for (String replacementKey : replacements.keySet()) {
            if (isSameKeyWithKnownGlyphConfusions(normalized, replacementKey)) {
                if (matchedKey != null) {
                    return null;
                }
                matchedKey = replacementKey;
            }
        }
        return matchedKey == null ? null : replacements.get(matchedKey);
    }

    /**
     * True only for strings of equal length that differ in at least one position, where every
     * difference is a 9/G pair. Identical strings return false.
     */
    private static boolean isSameKeyWithKnownGlyphConfusions(String left, String right) {
        if (left == null || right == null || left.length() != right.length()) {
            return false;
        }

        boolean hasConfusion = false;
        for (int i = 0; i < left.length(); i++) {
            char leftChar = left.charAt(i);
            char rightChar = right.charAt(i);
            if (leftChar == rightChar) {
                continue;
            }
            if (!isKnownGlyphConfusion(leftChar, rightChar)) {
                return false;
            }
            hasConfusion = true;
        }
        return hasConfusion;
    }

    private static boolean isKnownGlyphConfusion(char left, char right) {
        return (left == '9' && right == 'G') || (left == 'G' && right == '9');
    }

    /**
     * Maps the token's first and last plain offsets to their nodes. Within one node, the token is
     * replaced in place. Across nodes, the value replaces the first node's text from the token
     * start to its end, middle nodes are emptied, and the token's tail is cut from the last node.
     * Example: runs "<USER" (plain 0–5) and "NAME_A>" (5–12) with a token at 0–12; node 0 becomes
     * the value and node 1 loses 12−5=7 characters, leaving it empty.
     */
    private static void applyTokenReplacement(
            List<TextNodeMatch> textNodes,
            List<StringBuilder> restoredNodeTexts,
            TokenReplacement tokenReplacement) {
        int firstNodeIndex = findTextNodeIndex(textNodes, tokenReplacement.start);
        int lastNodeIndex = findTextNodeIndex(textNodes, tokenReplacement.end - 1);
        if (firstNodeIndex < 0 || lastNodeIndex < 0) {
            return;
        }

        TextNodeMatch firstNode = textNodes.get(firstNodeIndex);
        TextNodeMatch lastNode = textNodes.get(lastNodeIndex);
        String replacement = tokenReplacement.replacement == null ? "" : tokenReplacement.replacement;

        if (firstNodeIndex == lastNodeIndex) {
            restoredNodeTexts.get(firstNodeIndex).replace(
                    tokenReplacement.start - firstNode.plainStart,
                    tokenReplacement.end - firstNode.plainStart,
                    replacement);
            return;
        }

        restoredNodeTexts.get(firstNodeIndex).replace(
                tokenReplacement.start - firstNode.plainStart,
                restoredNodeTexts.get(firstNodeIndex).length(),
                replacement);
        for (int i = firstNodeIndex + 1; i < lastNodeIndex; i++) {
            restoredNodeTexts.get(i).setLength(0);
        }
        restoredNodeTexts.get(lastNodeIndex).delete(0, tokenReplacement.end - lastNode.plainStart);
    }

    /**
     * Linear scan over half-open ranges. An empty node never contains an offset, and -1 means no
     * node does.
     */
    private static int findTextNodeIndex(List<TextNodeMatch> textNodes, int plainOffset) {
        for (int i = 0; i < textNodes.size(); i++) {
            TextNodeMatch textNode = textNodes.get(i);
            if (plainOffset >= textNode.plainStart && plainOffset < textNode.plainEnd) {
                return i;
            }
        }
        return -1;
    }

    private static String unescapeXml(String value) {
        // &amp; is decoded last, so "&amp;lt;" yields "&lt;" and not "<". Character references are
        // decoded just before it, so that escapeXml does not write them back as text.
        String text = value == null ? "" : value;
        String named = text
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'");
        // quoteReplacement stops a decoded $ or \, such as one from &#36;, from being read by
        // replaceAll as a group reference.
        return CHARACTER_REFERENCE_PATTERN.matcher(named).replaceAll(reference -> Matcher.quoteReplacement(Character.toString(
                reference.group(1) != null ? Integer.parseInt(reference.group(1), 16) : Integer.parseInt(reference.group(2)))))
                .replace("&amp;", "&");
    }

    /**
     * & is escaped first so the entities added after it are not escaped again; "a<b" becomes
     * "a&lt;b".
     */
    private static String escapeXml(String value) {
        String text = value == null ? "" : value;
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Reads until read returns -1, which for a ZipInputStream marks the end of the current entry,
     * not of the archive.
     */
    private static byte[] readEntry(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    /**
     * One text node: xmlStart and xmlEnd are raw offsets within the container string, plainStart
     * and plainEnd are a half-open range in the joined unescaped text, and text holds the
     * unescaped content.
     */
    private static final class TextNodeMatch {
        private final int xmlStart;
        private final int xmlEnd;
        private final int plainStart;
        private final int plainEnd;
        private final String text;

        private TextNodeMatch(int xmlStart, int xmlEnd, int plainStart, int plainEnd, String text) {
            this.xmlStart = xmlStart;
            this.xmlEnd = xmlEnd;
            this.plainStart = plainStart;
            this.plainEnd = plainEnd;
            this.text = text;
        }
    }

    /**
     * A tag found in the joined text. start and end are a half-open range that covers both angle
     * brackets, and replacement is the value to put there.
     */
    private static final class TokenReplacement {
        private final int start;
        private final int end;
        private final String replacement;

        private TokenReplacement(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }
    }
}
