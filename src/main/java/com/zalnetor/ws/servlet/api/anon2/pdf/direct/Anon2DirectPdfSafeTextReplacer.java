/*
 * Text replacement helpers that edit plain text but leave pseudonym tokens such as <NAME_A> or
 * [NAME_A] untouched. Each non-private replace method turns null text and replacement into empty
 * strings and returns the text unchanged when there is nothing to search for. Otherwise it hands
 * each stretch between tokens to a segment function through replaceOutsidePseudonymTokens. The
 * safe variants replace a match only when it is not glued to neighbouring letters or digits,
 * either directly or through a connector such as a hyphen or apostrophe. The joined variant
 * replaces every occurrence and inserts spaces instead, while detachPseudonymTokensFromWords
 * removes tokens that are glued to a word.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Anon2DirectPdfSafeTextReplacer {
    /**
     * Matches a letter-led identifier that contains an underscore and ends in letters, wrapped in
     * < or [ on the left and > or ] on the right; the brackets need not pair, so <NAME_A] also
     * matches, while <NAME_1> does not because it ends in a digit.
     */
    private static final Pattern PSEUDONYM_TOKEN_SPAN_PATTERN = Pattern.compile("[<\\[]([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)[>\\]]");

    private Anon2DirectPdfSafeTextReplacer() {
    }

    /**
     * Replaces each non-overlapping occurrence outside tokens that has safe boundaries on both
     * sides; occurrences glued to a word are copied unchanged.
     */
    static String replaceAllLiteral(String text, String search, String replacement) {
        String value = text == null ? "" : text;
        if (search == null || search.isEmpty()) {
            return value;
        }
        String safeReplacement = replacement == null ? "" : replacement;
        return replaceOutsidePseudonymTokens(value, segment -> replaceAllSafe(segment, search, safeReplacement));
    }

    /**
     * Replaces every occurrence outside tokens, even one inside a word, and separates the
     * replacement from glued letters or digits with spaces.
     */
    static String replaceAllLiteralAllowingJoinedWords(String text, String search, String replacement) {
        String value = text == null ? "" : text;
        if (search == null || search.isEmpty()) {
            return value;
        }
        String safeReplacement = replacement == null ? "" : replacement;
        return replaceOutsidePseudonymTokens(value, segment -> replaceAllJoined(segment, search, safeReplacement));
    }

    static String replaceFirstLiteral(String text, String search, String replacement) {
        String value = text == null ? "" : text;
        if (search == null || search.isEmpty()) {
            return value;
        }
        String safeReplacement = replacement == null ? "" : replacement;
        // This one-element array lets the lambda record that a replacement happened. Segments are
        // processed left to right, so only the first safe match in the whole text is replaced and
        // later segments pass through untouched.
        boolean[] replaced = new boolean[1];
        Pattern pattern = Pattern.compile(Pattern.quote(search));
        return replaceOutsidePseudonymTokens(value, segment -> {
            if (replaced[0]) {
                return segment;
            }
            return replaceFirstSafe(segment, pattern, safeReplacement, replaced);
        });
    }

    static String replaceFirstOrderedParts(String text, List<String> parts, String replacement) {
        String value = text == null ? "" : text;
        if (parts == null || parts.isEmpty()) {
            return value;
        }
        // Each part is quoted and the parts are joined by \s+, so parts John and Smith match John
        // Smith, John  Smith or John followed by a line break; as in replaceFirstLiteral, only the
        // first safe match is replaced.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                regex.append("\\s+");
            }
            regex.append(Pattern.quote(parts.get(i)));
        }
        String safeReplacement = replacement == null ? "" : replacement;
        boolean[] replaced = new boolean[1];
        Pattern pattern = Pattern.compile(regex.toString());
        return replaceOutsidePseudonymTokens(value, segment -> {
            if (replaced[0]) {
                return segment;
            }
            return replaceFirstSafe(segment, pattern, safeReplacement, replaced);
        });
    }

    /**
     * Drops, rather than keeps, any token glued to a word on either side and keeps free-standing
     * tokens. For example, Ann<NAME_A> becomes Ann, Dr.<NAME_A> becomes Dr., and Ann <NAME_A> is
     * unchanged.
     */
    static String detachPseudonymTokensFromWords(String text) {
        String value = text == null ? "" : text;
        Matcher matcher = PSEUDONYM_TOKEN_SPAN_PATTERN.matcher(value);
        StringBuilder out = new StringBuilder(value.length());
        int position = 0;
        while (matcher.find()) {
            if (matcher.start() > position) {
                out.append(value, position, matcher.start());
            }
            boolean joinedBefore = isTokenJoinedBefore(value, matcher.start());
            boolean joinedAfter = isTokenJoinedAfter(value, matcher.end());
            // A dropped token moves position past itself without being copied, so the text on
            // either side of it becomes adjacent.
            if (joinedBefore || joinedAfter) {
                position = matcher.end();
                continue;
            }
            out.append(matcher.group());
            position = matcher.end();
        }
        if (position < value.length()) {
            out.append(value, position, value.length());
        }
        return out.toString();
    }

    /**
     * Relies on search being non-empty, which the callers check, because an empty search would
     * never advance position. Example: searching Ann in Anna Ann with replacement X first finds
     * index 0, but the following a joins a word, so Anna is copied; the match at 5 ends the text
     * and is replaced, giving Anna X.
     */
    private static String replaceAllSafe(String text, String search, String replacement) {
        StringBuilder out = new StringBuilder(text.length());
        int position = 0;
        while (position < text.length()) {
            int found = text.indexOf(search, position);
            if (found < 0) {
                out.append(text, position, text.length());
                break;
            }
            int end = found + search.length();
            out.append(text, position, found);
            if (hasSafeBoundaries(text, found, end)) {
                out.append(replacement);
            } else {
                out.append(text, found, end);
            }
            // Scanning resumes after the whole match even when that match was kept, so overlapping
            // occurrences are never considered.
            position = end;
        }
        return out.toString();
    }

    private static String replaceAllJoined(String text, String search, String replacement) {
        StringBuilder out = new StringBuilder(text.length());
        int position = 0;
        while (position < text.length()) {
            int found = text.indexOf(search, position);
            if (found < 0) {
                out.append(text, position, text.length());
                break;
            }
            int end = found + search.length();
            out.append(text, position, found);
            appendReplacementWithWordSpacing(out, text, found, end, replacement);
            position = end;
        }
        return out.toString();
    }

    /**
     * Glue is judged from the original text and only letters and digits count, not connectors. The
     * leading space is skipped when the output is empty or already ends in whitespace. Example: A
     * in AA with X gives X X, because the second match sees the space the first one appended after
     * itself; Smith in MrSmithJr gives Mr X Jr.
     */
    private static void appendReplacementWithWordSpacing(StringBuilder out, String text, int start, int end, String replacement) {
        boolean joinedBefore = start > 0 && isWordChar(text.charAt(start - 1));
        boolean joinedAfter = end < text.length() && isWordChar(text.charAt(end));
        if (joinedBefore && out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
            out.append(' ');
        }
        out.append(replacement);
        if (joinedAfter) {
            out.append(' ');
        }
    }

    /**
     * Walks the matches in order and skips any without safe boundaries. The first safe one is
     * substituted through quoteReplacement, so $ and \ in the replacement stay literal, and the
     * shared flag is set. With no safe match, the original text is returned as it was.
     */
    private static String replaceFirstSafe(String text, Pattern pattern, String replacement, boolean[] changed) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer out = new StringBuffer(text.length());
        while (matcher.find()) {
            if (!hasSafeBoundaries(text, matcher.start(), matcher.end())) {
                continue;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
            changed[0] = true;
            break;
        }
        if (!changed[0]) {
            return text;
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Splits the text at token matches: each non-empty gap goes through the function in
     * left-to-right order and tokens are appended verbatim, so no replacement can alter or span a
     * token. Because each gap is handled alone, its ends count as free boundaries, so the safe
     * variants still replace Ann when it sits directly before <NAME_A>.
     */
    private static String replaceOutsidePseudonymTokens(String text, Function<String, String> replacementFunction) {
        Matcher matcher = PSEUDONYM_TOKEN_SPAN_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int position = 0;
        while (matcher.find()) {
            if (matcher.start() > position) {
                out.append(replacementFunction.apply(text.substring(position, matcher.start())));
            }
            out.append(matcher.group());
            position = matcher.end();
        }
        if (position < text.length()) {
            out.append(replacementFunction.apply(text.substring(position)));
        }
        return out.toString();
    }

    private static boolean hasSafeBoundaries(String text, int start, int end) {
        return !hasWordJoinBefore(text, start) && !hasWordJoinAfter(text, end);
    }

    /**
     * A match is glued at its start when there are letters or digits on both sides of the start,
     * when a connector sits between the match and a preceding word (Paul in Jean-Paul), or when
     * the match itself starts with a connector right after a word. A match at the start of the
     * text is never glued.
     */
    private static boolean hasWordJoinBefore(String text, int start) {
        if (start <= 0 || start >= text.length()) {
            return false;
        }
        char previous = text.charAt(start - 1);
        char current = text.charAt(start);
        if (isWordChar(previous) && isWordChar(current)) {
            return true;
        }
        if (isConnectorChar(previous) && isWordChar(current)) {
            return start >= 2 && isWordChar(text.charAt(start - 2));
        }
        return isWordChar(previous) && isConnectorChar(current);
    }

    /**
     * Mirrors hasWordJoinBefore at the match end. Paul in Paul-Smith is glued, but Paul in a text
     * ending Paul. is not, because no word follows the period.
     */
    private static boolean hasWordJoinAfter(String text, int end) {
        if (end <= 0 || end >= text.length()) {
            return false;
        }
        char previous = text.charAt(end - 1);
        char current = text.charAt(end);
        if (isWordChar(previous) && isWordChar(current)) {
            return true;
        }
        if (isWordChar(previous) && isConnectorChar(current)) {
            return end + 1 < text.length() && isWordChar(text.charAt(end + 1));
        }
        return isConnectorChar(previous) && isWordChar(current);
    }

    /**
     * Unlike hasWordJoinBefore, this checks only the character before the token, and the one
     * before a connector, since the token's own first character is a bracket.
     */
    private static boolean isTokenJoinedBefore(String text, int start) {
        if (start <= 0) {
            return false;
        }
        char previous = text.charAt(start - 1);
        if (isWordChar(previous)) {
            return true;
        }
        return isConnectorChar(previous) && start >= 2 && isWordChar(text.charAt(start - 2));
    }

    private static boolean isTokenJoinedAfter(String text, int end) {
        if (end >= text.length()) {
            return false;
        }
        char current = text.charAt(end);
        if (isWordChar(current)) {
            return true;
        }
        return isConnectorChar(current) && end + 1 < text.length() && isWordChar(text.charAt(end + 1));
    }

    /**
     * Hyphen, underscore, period, at sign, both slashes, straight and curly apostrophes, and the
     * Unicode hyphen and dash characters all count as glue between words.
     */
    private static boolean isConnectorChar(char value) {
        return value == '-'
                || value == '_'
                || value == '.'
                || value == '@'
                || value == '/'
                || value == '\\'
                || value == '\''
                || value == '\u2019'
                || value == '\u2010'
                || value == '\u2011'
                || value == '\u2012'
                || value == '\u2013'
                || value == '\u2014';
    }

    /**
     * Letters and digits of any script are word characters; whitespace, connectors and other
     * punctuation are not.
     */
    private static boolean isWordChar(char value) {
        return Character.isLetterOrDigit(value);
    }
}
