/*
 * Holds the fixed list of anon2 option codes and checks user-supplied option JSON against it.
 * normalizeAnon2OptionsJson parses a JSON array of strings, trims and uppercases each entry,
 * rejects anything outside the allowed list, drops duplicates and re-emits the result as a JSON
 * array in the allowed list's order. Every rejection is an IllegalArgumentException whose message
 * carries one shared prefix, built by a single helper. DEFAULT_ANON2_OPTIONS_JSON is serialized
 * once when the class initializes, and normalizeUsername independently lowercases and trims a
 * username.
 */
package com.zalnetor.ws.servlet.api.anon2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class Anon2UserDefaultsUtil {

    /**
     * The order of this list fixes the output order of normalizeAnon2OptionsJson. Input is
     * uppercased before it is compared with these entries, so an entry only ever matches if it is
     * itself uppercase.
     */
    public static final List<String> ALLOWED_ANON2_OPTIONS =
            Collections.unmodifiableList(Arrays.asList(
                    "ADR",
                    "DAT",
                    "EML",
                    "IBA",
                    "IDN",
                    "JOB",
                    "LOC",
                    "ORG",
                    "PER",
                    "PII",
                    "PRO",
                    "TEL",
                    "URL"
            ));

    public static final List<String> DEFAULT_ANON2_OPTIONS =
            Collections.unmodifiableList(Arrays.asList(
                    "ADR",
                    "DAT",
                    "EML",
                    "IBA",
                    "IDN",
                    "JOB",
                    "LOC",
                    "ORG",
                    "PER",
                    "PII",
                    "PRO",
                    "TEL",
                    "URL"
            ));

    /**
     * Must stay below DEFAULT_ANON2_OPTIONS because static initializers run in textual order;
     * placed above it, the list would still be null when serialized.
     */
    public static final String DEFAULT_ANON2_OPTIONS_JSON =
            new Gson().toJson(DEFAULT_ANON2_OPTIONS);

    private Anon2UserDefaultsUtil() {
    }

    /**
     * Validates and normalizes an anon2 options JSON value.
     *
     * Accepted examples:
     * ["ADR","EML","PER"]
     * ["URL"]
     *
     * Rules:
     * - must be a JSON array
     * - array must contain at least 1 value
     * - values must be strings
     * - values are trimmed and uppercased
     * - values must be in ALLOWED_ANON2_OPTIONS
     * - duplicates are removed
     * - output order follows ALLOWED_ANON2_OPTIONS order
     */
    public static String normalizeAnon2OptionsJson(String anon2OptionsJson) {
        if (anon2OptionsJson == null) {
            throw invalidAnon2OptionsJson("cannot be null");
        }

        final JsonElement root;
        try {
            // Any parse failure is reported only as "invalid JSON", and the cause is not attached.
            root = JsonParser.parseString(anon2OptionsJson);
        } catch (RuntimeException e) {
            throw invalidAnon2OptionsJson("invalid JSON");
        }

        // A top-level object, number, string or JSON null is rejected here, before any element is
        // examined.
        if (root == null || !root.isJsonArray()) {
            throw invalidAnon2OptionsJson("must be a JSON array");
        }

        final JsonArray array = root.getAsJsonArray();

        if (array.size() == 0) {
            throw invalidAnon2OptionsJson("must contain at least 1 value");
        }

        // The LinkedHashSet collapses repeats after normalization, so [" eml", "EML"] contributes
        // "EML" once.
        final Set<String> normalizedValues = new LinkedHashSet<String>();

        for (JsonElement element : array) {
            if (element == null
                    || !element.isJsonPrimitive()
                    || !element.getAsJsonPrimitive().isString()) {
                throw invalidAnon2OptionsJson("must contain only string values");
            }

            final String value = element.getAsString();

            if (value == null) {
                throw invalidAnon2OptionsJson("must contain only non-null string values");
            }

            // Locale.ROOT keeps the result independent of the server's default locale; " per "
            // becomes "PER".
            final String normalizedValue = value.trim().toUpperCase(Locale.ROOT);

            // The message shows the normalized value, not the raw input.
            if (!ALLOWED_ANON2_OPTIONS.contains(normalizedValue)) {
                throw invalidAnon2OptionsJson("invalid value: " + normalizedValue);
            }

            normalizedValues.add(normalizedValue);
        }

        if (normalizedValues.isEmpty()) {
            throw invalidAnon2OptionsJson("must contain at least 1 distinct value");
        }

        // Walking the allowed list rather than the set makes the output order independent of the
        // input order: ["URL","ADR"] comes out as ["ADR","URL"].
        final List<String> ordered = new ArrayList<String>();

        for (String allowedOption : ALLOWED_ANON2_OPTIONS) {
            if (normalizedValues.contains(allowedOption)) {
                ordered.add(allowedOption);
            }
        }

        return new Gson().toJson(ordered);
    }

    public static String normalizeUsername(String username) {
        Objects.requireNonNull(username, "username cannot be null!");
        // Lowercases first and then trims, using Locale.ROOT so that the default locale cannot
        // change the result.
        return username.toLowerCase(Locale.ROOT).trim();
    }
    /**
     * The exception is returned rather than thrown, so each call site writes "throw" itself and
     * the compiler treats that branch as ending there.
     */
    private static IllegalArgumentException invalidAnon2OptionsJson(String reason) {
        return new IllegalArgumentException(
                "Invalid Anon2 options JSON: " + reason
        );
    }
}
