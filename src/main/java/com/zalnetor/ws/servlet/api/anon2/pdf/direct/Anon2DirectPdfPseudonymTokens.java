/*
 * Converts pseudonym tags between their forms: a bare upper-case tag such as PER_AB, the canonical
 * angle token <PER_AB>, older bracket and compact forms, and the short visible form PEAB built
 * from a two-letter type alias. The public methods pass tags through normalizeTag, so case, outer
 * spaces and one pair of brackets do not matter. The regexes find tokens in free text, and the
 * alias table, built once at class load, drives visibleToken and the collision check.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the pseudonym tags used inside direct PDF redaction.
 *
 * <p>Canonical tokens wrap the upper-case tag in angle brackets. The visible PDF token is built
 * from the short alias of the tag type followed by the part after its first underscore.</p>
 */
public final class Anon2DirectPdfPseudonymTokens {

    /**
     * Matches a tag in angle brackets whose final underscore is followed by letters only, e.g.
     * <PER_AB>; <PER_12> does not match because its suffix is digits.
     */
    private static final Pattern ANGLE_TOKEN_PATTERN =
            Pattern.compile("<([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)>");

    /**
     * Same tag shape between either < or [ and either > or ], so mismatched pairs such as [PER_AB>
     * also match.
     */
    private static final Pattern ANY_TOKEN_PATTERN =
            Pattern.compile("[<\\[]([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)[>\\]]");

    private static final Map<String, String> TYPE_ALIASES = buildTypeAliases();

    private Anon2DirectPdfPseudonymTokens() {
    }

    public static String canonicalToken(String tag) {
        String normalized = normalizeTag(tag);
        return normalized.isEmpty() ? "" : "<" + normalized + ">";
    }

    /**
     * Splits at the first underscore: SIREN_X_Y gives type SIREN and index X_Y, so the result is
     * SNX_Y. A tag whose first underscore is its first or last character, or that has none, or
     * whose type is not in the alias table, throws IllegalArgumentException; an empty tag gives
     * the empty string.
     */
    public static String visibleToken(String tag) {
        String normalized = normalizeTag(tag);
        if (normalized.isEmpty()) {
            return "";
        }
        int separator = normalized.indexOf('_');
        if (separator <= 0 || separator == normalized.length() - 1) {
            throw new IllegalArgumentException("Invalid pseudonym tag: " + tag);
        }
        String type = normalized.substring(0, separator);
        String index = normalized.substring(separator + 1);
        String alias = TYPE_ALIASES.get(type);
        if (alias == null) {
            throw new IllegalArgumentException("Unsupported direct PDF pseudonym tag type: " + type);
        }
        return alias + index;
    }

    /**
     * Always a one-element list: the visible token, or the empty string for an empty tag.
     */
    public static List<String> visibleTokenCandidates(String tag) {
        String normalized = normalizeTag(tag);
        if (normalized.isEmpty()) {
            return List.of("");
        }
        Set<String> candidates = new LinkedHashSet<String>();
        candidates.add(visibleToken(normalized));
        return new ArrayList<String>(candidates);
    }

    /**
     * Replaces each token found by ANY_TOKEN_PATTERN with its visible form and returns that single
     * text in a list, so "see <per_ab>" gives ["see PEAB"]. Null text is treated as empty, and a
     * token with an unknown type makes visibleToken throw.
     */
    public static List<String> visibleTextCandidates(String text) {
        String safeText = text == null ? "" : text;
        List<String> candidates = new ArrayList<String>();
        String candidate = replaceTokensWithVariant(safeText, 0);
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
        }
        if (candidates.isEmpty()) {
            candidates.add(safeText);
        }
        return candidates;
    }

    /**
     * Distinct normalized tags in order of first appearance: "[per_a] then <PER_A> and <ORG_B>"
     * gives [PER_A, ORG_B].
     */
    public static List<String> tagsInText(String text) {
        String safeText = text == null ? "" : text;
        List<String> tags = new ArrayList<String>();
        Matcher matcher = ANY_TOKEN_PATTERN.matcher(safeText);
        while (matcher.find()) {
            String tag = normalizeTag(matcher.group(1));
            if (!tag.isEmpty() && !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Rewrites each bracketed or mixed-bracket token to canonical form, e.g. [per_ab] becomes
     * <PER_AB>, and null gives empty. quoteReplacement makes the replacement literal, so $ or
     * backslashes are not read as group references.
     */
    public static String normalizeVisibleTokens(String text) {
        if (text == null || text.isEmpty()) {
            return text == null ? "" : text;
        }
        Matcher matcher = ANY_TOKEN_PATTERN.matcher(text);
        StringBuffer out = new StringBuffer(text.length());
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(canonicalToken(matcher.group(1))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Older forms of one tag in a fixed order: PER_AB gives [PER_AB], [PERAB], PERAB and <PER_AB>,
     * where the compact forms drop every underscore. Empty input gives an empty list.
     */
    public static List<String> deprecatedVisibleTokens(String tag) {
        String normalized = normalizeTag(tag);
        if (normalized.isEmpty()) {
            return List.of();
        }
        String compactLong = normalized.replace("_", "");
        List<String> tokens = new ArrayList<String>();
        tokens.add("[" + normalized + "]");
        tokens.add("[" + compactLong + "]");
        tokens.add(compactLong);
        tokens.add("<" + normalized + ">");
        return tokens;
    }

    /**
     * Throws when two different normalized tags render to the same visible token; the same tag
     * repeated in any case or bracket form passes, and empty tags are skipped. Invalid or unknown
     * tags throw from visibleToken.
     */
    public static void validateDistinctVisibleTokens(Collection<String> tags) {
        Map<String, String> seen = new LinkedHashMap<String, String>();
        for (String tag : tags) {
            String normalized = normalizeTag(tag);
            if (normalized.isEmpty()) {
                continue;
            }
            String visible = visibleToken(normalized);
            String previous = seen.putIfAbsent(visible, normalized);
            if (previous != null && !previous.equals(normalized)) {
                throw new IllegalArgumentException("Direct PDF visible tag collision: "
                        + previous + " and " + normalized + " both render as " + visible);
            }
        }
    }

    /**
     * Trims, strips one matching pair of < > or [ ], trims again and upper-cases with Locale.ROOT,
     * so the result does not depend on the default locale. For example, " <per_a> " gives PER_A,
     * <<a>> gives <A>, and a mismatched <a] keeps its brackets as <A].
     */
    public static String normalizeTag(String tag) {
        String value = tag == null ? "" : tag.trim();
        if ((value.startsWith("<") && value.endsWith(">"))
                || (value.startsWith("[") && value.endsWith("]"))) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * The variant index is clamped into the candidate range, so any index is accepted; with one
     * candidate per tag, it always selects index 0.
     */
    private static String replaceTokensWithVariant(String text, int variantIndex) {
        Matcher matcher = ANY_TOKEN_PATTERN.matcher(text);
        StringBuffer out = new StringBuffer(text.length());
        while (matcher.find()) {
            List<String> candidates = visibleTokenCandidates(matcher.group(1));
            int safeIndex = Math.min(Math.max(0, variantIndex), candidates.size() - 1);
            matcher.appendReplacement(out, Matcher.quoteReplacement(candidates.get(safeIndex)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Maps type prefixes to two-letter aliases; putAlias rejects a second type with the same alias
     * at class load, so each visible prefix names one type.
     */
    private static Map<String, String> buildTypeAliases() {
        Map<String, String> aliases = new LinkedHashMap<String, String>();
        putAlias(aliases, "ADR", "AD");
        putAlias(aliases, "DAT", "DA");
        putAlias(aliases, "EML", "EM");
        putAlias(aliases, "IBA", "IB");
        putAlias(aliases, "IDN", "ID");
        putAlias(aliases, "JOB", "JO");
        putAlias(aliases, "LOC", "LO");
        putAlias(aliases, "NIR", "NI");
        putAlias(aliases, "ORG", "OR");
        putAlias(aliases, "PER", "PE");
        putAlias(aliases, "PII", "PI");
        putAlias(aliases, "PRO", "PR");
        putAlias(aliases, "SIREN", "SN");
        putAlias(aliases, "SIRET", "ST");
        putAlias(aliases, "TEL", "TE");
        putAlias(aliases, "URL", "UR");
        return aliases;
    }

    /**
     * Only alias values are checked; a repeated type key would replace the earlier alias.
     */
    private static void putAlias(Map<String, String> aliases, String type, String alias) {
        if (aliases.containsValue(alias)) {
            throw new IllegalStateException("Duplicate direct PDF tag alias: " + alias);
        }
        aliases.put(type, alias);
    }
}
