/*
 * Holds per-run choices: whether to pseudo-anonymise, whether to write the pseudonym properties
 * file, and a list of option names. fromOptionsFile reads UTF-8 text and hands it to fromJson,
 * which checks each key and then calls the three-argument constructor. The constructor validates
 * and canonicalises the names against Anon2UserDefaultsUtil.ALLOWED_ANON2_OPTIONS and keeps them
 * in an unmodifiable list. Bad JSON, bad types and unknown names all surface as
 * IllegalArgumentException.
 */
package com.zalnetor.ws.servlet.api.anon2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class Anon2ProcessingOptions {

    public static final boolean DEFAULT_DO_PSEUDO_ANON = true;

    /**
     * Shared instance returned by defaults() and defaultIfNull. Its option list passes through the
     * same normalisation when the class initialises.
     */
    private static final Anon2ProcessingOptions DEFAULT = new Anon2ProcessingOptions(
            DEFAULT_DO_PSEUDO_ANON,
            true,
            Anon2UserDefaultsUtil.DEFAULT_ANON2_OPTIONS);

    private final boolean doPseudoAnon;
    private final boolean writePseudonymProperties;
    private final List<String> anon2Options;

    /**
     * Ties writePseudonymProperties to doPseudoAnon, so disabling pseudonymisation also disables
     * the properties file.
     */
    public Anon2ProcessingOptions(boolean doPseudoAnon, List<String> anon2Options) {
        this(doPseudoAnon, doPseudoAnon, anon2Options);
    }

    public Anon2ProcessingOptions(boolean doPseudoAnon, boolean writePseudonymProperties, List<String> anon2Options) {
        this.doPseudoAnon = doPseudoAnon;
        this.writePseudonymProperties = writePseudonymProperties;
        this.anon2Options = Collections.unmodifiableList(normalizeOptions(anon2Options));
    }

    public boolean isDoPseudoAnon() {
        return doPseudoAnon;
    }

    public boolean isWritePseudonymProperties() {
        return writePseudonymProperties;
    }

    public List<String> getAnon2Options() {
        return anon2Options;
    }

    public static Anon2ProcessingOptions defaults() {
        return DEFAULT;
    }

    public static Anon2ProcessingOptions defaultIfNull(Anon2ProcessingOptions options) {
        return options == null ? DEFAULT : options;
    }

    public static Anon2ProcessingOptions fromOptionsFile(Path optionsFile) throws IOException {
        Objects.requireNonNull(optionsFile, "optionsFile cannot be null!");
        // Read failures, including bytes that are not valid UTF-8, propagate as IOException before
        // any JSON checks run.
        return fromJson(Files.readString(optionsFile, StandardCharsets.UTF_8));
    }

    public static Anon2ProcessingOptions fromJson(String json) {
        // Checked up front so empty input gets its own message instead of a parser error.
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("Anon2 options JSON cannot be empty");
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid Anon2 options JSON", e);
        }
        // Valid JSON that is not an object, such as "[]" or "true", is rejected here.
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("Anon2 options JSON must be an object");
        }
        JsonObject object = root.getAsJsonObject();
        boolean doPseudoAnon = readDoPseudoAnon(object);
        // When the key is absent or null, it follows doPseudoAnon, so {"doPseudoAnon": false}
        // turns both flags off.
        boolean writePseudonymProperties = readWritePseudonymProperties(object, doPseudoAnon);
        List<String> options = readAnon2Options(object);
        return new Anon2ProcessingOptions(doPseudoAnon, writePseudonymProperties, options);
    }

    private static boolean readDoPseudoAnon(JsonObject object) {
        JsonElement value = object.get("doPseudoAnon");
        if (value == null || value.isJsonNull()) {
            return DEFAULT_DO_PSEUDO_ANON;
        }
        try {
            // Conversion failures from Gson are rethrown as IllegalArgumentException so callers
            // see one exception type.
            return value.getAsBoolean();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid doPseudoAnon value", e);
        }
    }

    private static boolean readWritePseudonymProperties(JsonObject object, boolean defaultValue) {
        JsonElement value = object.get("writePseudonymProperties");
        if (value == null || value.isJsonNull()) {
            return defaultValue;
        }
        try {
            return value.getAsBoolean();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid writePseudonymProperties value", e);
        }
    }

    private static List<String> readAnon2Options(JsonObject object) {
        JsonElement value = object.get("anon2Options");
        if (value == null || value.isJsonNull()) {
            // An absent or null key falls back to the default list, which the constructor still
            // normalises.
            return Anon2UserDefaultsUtil.DEFAULT_ANON2_OPTIONS;
        }
        if (!value.isJsonArray()) {
            throw new IllegalArgumentException("anon2Options must be a JSON array");
        }
        JsonArray array = value.getAsJsonArray();
        List<String> options = new ArrayList<>();
        for (JsonElement element : array) {
            // Rejects null entries, numbers, booleans and nested values. An empty array passes
            // here and is rejected later by normalizeOptions.
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("anon2Options must contain only string values");
            }
            options.add(element.getAsString());
        }
        return options;
    }

    /**
     * Trims and upper-cases each name, rejects any that is not allowed, drops duplicates, then
     * rebuilds the list in the allowed set's iteration order. For example, if that order is A then
     * B, the input [" b", "a", "B"] becomes [A, B].
     */
    private static List<String> normalizeOptions(List<String> options) {
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("anon2Options must contain at least one value");
        }
        Set<String> normalized = new LinkedHashSet<>();
        for (String option : options) {
            // A null entry is treated as an empty string before the allowed check.
            String value = option == null ? "" : option.trim().toUpperCase(Locale.ROOT);
            if (!Anon2UserDefaultsUtil.ALLOWED_ANON2_OPTIONS.contains(value)) {
                throw new IllegalArgumentException("Invalid anon2 option: " + value);
            }
            normalized.add(value);
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("anon2Options must contain at least one value");
        }
        // Output order follows ALLOWED_ANON2_OPTIONS rather than the input, so lists with the same
        // names always come out identical.
        List<String> ordered = new ArrayList<>();
        for (String allowedOption : Anon2UserDefaultsUtil.ALLOWED_ANON2_OPTIONS) {
            if (normalized.contains(allowedOption)) {
                ordered.add(allowedOption);
            }
        }
        return ordered;
    }
}
