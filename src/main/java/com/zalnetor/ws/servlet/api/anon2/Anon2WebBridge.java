/*
 * Places an uploaded file in the anon2 input directory together with a ".options" JSON sidecar
 * describing how to process it. deposit copies the source to a ".filepart" name, writes the
 * sidecar through its own temp file and move, and only then moves the document to its final name,
 * so the sidecar is present before the document appears. The sidecar text comes from
 * buildOptionsJson, which falls back to the defaults for blank input and otherwise validates
 * through Anon2UserDefaultsUtil. Every move first tries an atomic rename and falls back to a plain
 * replacing move when the file system refuses it.
 */
package com.zalnetor.ws.servlet.api.anon2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Anon2WebBridge {

    private static final String FILEPART_SUFFIX = ".filepart";
    private static final String OPTIONS_SUFFIX = ".options";
    private static final Gson GSON = new Gson();

    private Anon2WebBridge() {
    }

    /**
     * Uses doPseudoAnon = true together with the full default option list.
     */
    public static Path deposit(File sourceFile, String originalFilename) throws IOException {
        return deposit(
                sourceFile,
                originalFilename,
                true,
                Anon2UserDefaultsUtil.DEFAULT_ANON2_OPTIONS_JSON
        );
    }

    public static Path deposit(
            File sourceFile,
            String originalFilename,
            boolean doPseudoAnon,
            String anon2OptionsJson
    ) throws IOException {
        Objects.requireNonNull(sourceFile, "sourceFile cannot be null!");
        Objects.requireNonNull(originalFilename, "originalFilename cannot be null!");

        // isFile is false both for a missing path and for a directory, so either case fails here.
        if (!sourceFile.isFile()) {
            throw new IOException("Anon2 source file does not exist: " + sourceFile);
        }

        // The input directory is read from the configuration defaults on every call and created if
        // it is missing.
        final Path inputDir = Anon2Config.fromDefaults().getInputDir();
        Files.createDirectories(inputDir);

        final String depositName = buildDepositName(originalFilename);
        final Path finalPath = inputDir.resolve(depositName);
        // The temp name sits in the same directory as the final name, which keeps the later move
        // on one file store, where an atomic rename is possible.
        final Path tempPath = inputDir.resolve(depositName + FILEPART_SUFFIX);
        final Path optionsPath = buildOptionsPath(finalPath);

        // REPLACE_EXISTING overwrites any leftover file with the same ".filepart" name.
        Files.copy(
                sourceFile.toPath(),
                tempPath,
                StandardCopyOption.REPLACE_EXISTING
        );

        try {
            // The options file is written before the document is moved. Once the document appears
            // under its final name, its ".options" sibling already exists. On any failure, invalid
            // options included, both the temp copy and the options file are removed.
            writeOptionsFile(finalPath, doPseudoAnon, anon2OptionsJson);
            moveAtomicallyReplace(tempPath, finalPath);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tempPath);
            Files.deleteIfExists(optionsPath);
            throw e;
        }

        // This final check catches a move that returned normally but left no regular file at the
        // target.
        if (!Files.isRegularFile(finalPath)) {
            throw new IOException("Anon2 deposit file was not created: " + finalPath);
        }

        System.out.println(new Date() + " Anon2 deposit created: " + finalPath.toAbsolutePath());

        return finalPath;
    }

    /**
     * Naming is delegated entirely to Anon2FileNameUtil. Because the final move replaces existing
     * files, a name that is already taken replaces the earlier deposit.
     */
    public static String buildDepositName(String originalFilename) {
        return Anon2FileNameUtil.nativeFileName(originalFilename);
    }

    static Path buildOptionsPath(Path documentPath) {
        Objects.requireNonNull(documentPath, "documentPath cannot be null!");
        // For example, /in/report.pdf maps to /in/report.pdf.options in the same directory.
        return documentPath.resolveSibling(documentPath.getFileName().toString() + OPTIONS_SUFFIX);
    }

    static String buildOptionsJson(boolean doPseudoAnon, String anon2OptionsJson) {
        final String normalizedOptionsJson;

        // Null, empty or whitespace-only input falls back to the defaults. Any other input is
        // validated and may throw IllegalArgumentException, which deposit catches as a
        // RuntimeException before cleaning up.
        if (anon2OptionsJson == null || anon2OptionsJson.trim().isEmpty()) {
            normalizedOptionsJson = Anon2UserDefaultsUtil.DEFAULT_ANON2_OPTIONS_JSON;
        } else {
            normalizedOptionsJson =
                    Anon2UserDefaultsUtil.normalizeAnon2OptionsJson(anon2OptionsJson);
        }

        // The normalized JSON is parsed back into a list so that the payload embeds a real JSON
        // array instead of a quoted string, giving for example
        // {"doPseudoAnon":true,"anon2Options":["ADR","URL"]}, with key order kept by the
        // LinkedHashMap.
        final List<String> options = GSON.fromJson(
                normalizedOptionsJson,
                new TypeToken<List<String>>() {}.getType()
        );

        final Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("doPseudoAnon", doPseudoAnon);
        payload.put("anon2Options", options);

        return GSON.toJson(payload);
    }

    static Path writeOptionsFile(
            Path documentPath,
            boolean doPseudoAnon,
            String anon2OptionsJson
    ) throws IOException {
        final Path optionsPath = buildOptionsPath(documentPath);
        final Path tempPath = optionsPath.resolveSibling(
                optionsPath.getFileName().toString() + FILEPART_SUFFIX
        );

        // buildOptionsJson runs before anything is written, so invalid options throw without
        // creating the temp file.
        Files.write(
                tempPath,
                buildOptionsJson(doPseudoAnon, anon2OptionsJson)
                        .getBytes(StandardCharsets.UTF_8)
        );

        try {
            moveAtomicallyReplace(tempPath, optionsPath);
        } finally {
            // After a successful move the temp path is already gone and this is a no-op; after a
            // failed move it removes the leftover.
            Files.deleteIfExists(tempPath);
        }

        return optionsPath;
    }

    /**
     * The fallback move is not atomic, so a reader could observe the target while it is being
     * replaced.
     */
    private static void moveAtomicallyReplace(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }
}
