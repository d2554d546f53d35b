/*
 * Checks that the embedded Python runtime on disk is present and usable, and builds a result whose
 * lines form a readable report. inspect picks the runtime root and returns VIDE for an absent or
 * empty root. It then runs validateStructure and, on request, a Python smoke test. The first check
 * that fails throws an IOException, which becomes a KO result. The lines list collects one line
 * per passed check, so a KO report ends just after the last step that succeeded. Failure messages
 * are sorted into a Visual C++ runtime problem or a likely antivirus block, and that choice drives
 * the text of formatFailureMessage.
 */
package com.obvino.anon2desktop.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class RuntimeDiagnostic {
    private static final String EXPECTED_RUNTIME_LAYOUT = "embedded-python";
    private static final String RUNTIME_MANIFEST_FILE_NAME = "runtime-manifest.json";
    private static final String INSTALLED_PACKAGE_FILE_NAME = "installed-package.json";
    private static final String GLINER_MODEL_CACHE_DIR = "models--urchade--gliner_multi_pii-v1";
    private static final String GLINER_TOKENIZER_CACHE_DIR = "models--microsoft--mdeberta-v3-base";
    /**
     * A SHA-256 digest written as 64 hexadecimal characters; used with matches(), so the whole
     * trimmed value must be exactly that.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("\\b[A-Fa-f0-9]{64}\\b");
    /**
     * At most this many trailing lines of the startup log are added to failure messages.
     */
    private static final int STARTUP_LOG_TAIL_LINES = 40;
    /**
     * Six attempts with a 500 ms pause after each failure, so waitForCriticalFilesReady gives up
     * after about three seconds.
     */
    private static final int STABILITY_ATTEMPTS = 6;
    private static final long STABILITY_SLEEP_MILLIS = 500L;

    private RuntimeDiagnostic() {
    }

    public static RuntimeDiagnosticResult inspectStructure() {
        return inspect(false);
    }

    public static RuntimeDiagnosticResult inspectWithSmokeTest() {
        return inspect(true);
    }

    /**
     * With a manual runtime override, the override directory is inspected; otherwise the managed
     * install directory is.
     */
    public static Path diagnosticRuntimeRoot() {
        if (DesktopPaths.hasManualRuntimeOverride()) {
            return DesktopPaths.managedRuntimeDir();
        }
        return DesktopPaths.managedRuntimeInstallDir();
    }

    /**
     * Retries the critical-file check so that files still being written or scanned right after
     * install get time to settle. The pause also follows the last failure. An interrupt during a
     * pause ends the wait at once with its own IOException. When all attempts fail, the last
     * error's message is added to the antivirus notice and the error is kept as the cause.
     */
    public static void waitForCriticalFilesReady(Path runtimeRoot) throws IOException {
        IOException lastError = null;
        for (int attempt = 0; attempt < STABILITY_ATTEMPTS; attempt++) {
            try {
                assertCriticalFilesReadable(runtimeRoot);
                return;
            } catch (IOException exception) {
                lastError = exception;
                sleepStability();
            }
        }
        throw new IOException(
                "Un antivirus semble avoir bloqué ou supprimé un composant Anon2. Autorisez Anon2 Desktop, puis réinstallez les composants. "
                        + (lastError == null ? "" : lastError.getMessage()),
                lastError);
    }

    public static String toMultilineText(RuntimeDiagnosticResult result) {
        if (result == null || result.getLines() == null || result.getLines().isEmpty()) {
            return "";
        }
        return String.join(System.lineSeparator(), result.getLines());
    }

    /**
     * The Visual C++ hint is checked first and excludes the antivirus hint. Detail lines with a
     * null or blank value are left out, so a null result yields only the first sentence.
     */
    public static String formatFailureMessage(RuntimeDiagnosticResult result) {
        StringBuilder message = new StringBuilder();
        message.append("Les composants Anon2 sont incomplets ou incompatibles. Anon2 doit les réinstaller.");
        if (result != null && isVisualCppRuntimeLikely(result.getCause())) {
            message.append(System.lineSeparator())
                    .append("Une DLL native PyTorch ne peut pas démarrer. ")
                    .append("Le runtime Microsoft Visual C++ requis doit être inclus dans les composants Anon2.");
        } else if (result != null && result.isAntivirusSuspected()) {
            message.append(System.lineSeparator())
                    .append("Un antivirus semble avoir bloqué ou supprimé un composant Anon2. ")
                    .append("Autorisez Anon2 Desktop, puis réinstallez les composants.");
        }
        if (result != null) {
            appendDetail(message, "Etat", result.getState() == null ? "" : result.getState().name());
            appendDetail(message, "Runtime", stringValue(result.getRuntimeRoot()));
            appendDetail(message, "Code Python", stringValue(DesktopPaths.anon2PythonRuntimeDir()));
            appendDetail(message, "Cause", result.getCause());
            appendDetail(message, "Log Python", stringValue(result.getStartupLogFile()));
        }
        return message.toString();
    }

    /**
     * Gives at most the last 40 lines of the startup log, or "" when the log is missing, blank or
     * unreadable. readTail may rotate the log first. It reads at most 512 KiB, so fewer lines come
     * back when lines are very long.
     */
    public static String startupLogTail() {
        try {
            String tail = LogFileManager.readTail(DesktopPaths.pythonStartupLogFile());
            if (tail == null || tail.isBlank()) {
                return "";
            }
            // "\\R" matches any line break, including the "\r\n" written on Windows.
            String[] lines = tail.split("\\R");
            int from = Math.max(0, lines.length - STARTUP_LOG_TAIL_LINES);
            List<String> selected = new ArrayList<String>();
            for (int index = from; index < lines.length; index++) {
                selected.add(lines[index]);
            }
            return String.join(System.lineSeparator(), selected);
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * The four header lines are added before any check and appear in every result. The startup log
     * line is always marked OK, whether the file exists or not.
     */
    private static RuntimeDiagnosticResult inspect(boolean smokeTest) {
        Path runtimeRoot = diagnosticRuntimeRoot();
        Path anon2PythonRoot = DesktopPaths.anon2PythonRuntimeDir();
        List<String> lines = new ArrayList<String>();
        lines.add("Etat runtime attendu: embedded-python / v1.0.6");
        lines.add(formatLine("Racine runtime", runtimeRoot, Files.isDirectory(runtimeRoot)));
        lines.add(formatLine("Code Python Anon2 app", anon2PythonRoot, Files.isDirectory(anon2PythonRoot)));
        lines.add(formatLine("Journal démarrage Python", DesktopPaths.pythonStartupLogFile(), true));

        try {
            // An IOException thrown while listing the root is caught below and yields KO, not
            // VIDE.
            if (isRuntimeEmpty(runtimeRoot)) {
                return result(RuntimeDiagnosticState.VIDE, runtimeRoot, "Runtime Anon2 absent.", false, lines);
            }
            validateStructure(runtimeRoot, anon2PythonRoot, lines);
            if (smokeTest) {
                runSmokeTest(runtimeRoot, anon2PythonRoot, lines);
            }
            lines.add("OK    Diagnostic runtime  Conforme");
            return result(RuntimeDiagnosticState.CONFORME, runtimeRoot, "Runtime Anon2 conforme.", false, lines);
        } catch (IOException exception) {
            // The check uses the exception message, so the wording of the messages thrown in this
            // class decides which hint the user sees.
            boolean antivirusSuspected = isAntivirusLikely(exception);
            lines.add("KO    Diagnostic runtime  " + exception.getMessage());
            return result(RuntimeDiagnosticState.KO, runtimeRoot, exception.getMessage(), antivirusSuspected, lines);
        }
    }

    /**
     * A missing root or an empty directory counts as empty. A root that exists as a plain file is
     * not empty, and then fails the directory check in validateStructure.
     */
    private static boolean isRuntimeEmpty(Path runtimeRoot) throws IOException {
        if (!Files.exists(runtimeRoot)) {
            return true;
        }
        if (!Files.isDirectory(runtimeRoot)) {
            return false;
        }
        try (Stream<Path> children = Files.list(runtimeRoot)) {
            return children.findAny().isEmpty();
        }
    }

    /**
     * The checks run in a fixed order: manifest, install marker, Python files, app module, models,
     * then the DLL list. Only the first failure is reported. The install marker is required only
     * for the managed install, not for a manual override.
     */
    private static void validateStructure(Path runtimeRoot, Path anon2PythonRoot, List<String> lines) throws IOException {
        requireDirectory(runtimeRoot, "Runtime Anon2", lines);
        requireFile(runtimeRoot.resolve(RUNTIME_MANIFEST_FILE_NAME), "Manifest runtime", lines);
        validateManifest(runtimeRoot.resolve(RUNTIME_MANIFEST_FILE_NAME), lines);
        if (!DesktopPaths.hasManualRuntimeOverride()) {
            requireFile(runtimeRoot.resolve(INSTALLED_PACKAGE_FILE_NAME), "Marqueur package installé", lines);
            validateInstalledPackage(runtimeRoot.resolve(INSTALLED_PACKAGE_FILE_NAME), lines);
        }

        requireFile(runtimeRoot.resolve("python").resolve("python.exe"), "Python embedded", lines);
        requireFile(runtimeRoot.resolve("python").resolve("python311._pth"), "Python isolation _pth", lines);
        requireDirectory(runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages"), "Packages Python", lines);
        requireFile(anon2PythonRoot.resolve("anon2").resolve("anon2_python_job.py"), "Module Python Anon2 app", lines);
        requireUsableGlinerModel(runtimeRoot, lines);
        requireUsableGlinerTokenizer(runtimeRoot, lines);
        assertCriticalFilesReadable(runtimeRoot);
    }

    /**
     * A missing or null key reads as "". The error message then shows an empty value, for example
     * "obtenue ." for a missing runtimeVersion.
     */
    private static void validateManifest(Path manifestFile, List<String> lines) throws IOException {
        JsonObject manifest = readJsonObject(manifestFile, "Manifest runtime invalide");
        String runtimeVersion = readString(manifest, "runtimeVersion");
        String layout = readString(manifest, "layout");
        if (!"v1.0.6".equals(runtimeVersion)) {
            throw new IOException("Version runtime attendue v1.0.6, obtenue " + runtimeVersion + ".");
        }
        if (!EXPECTED_RUNTIME_LAYOUT.equals(layout)) {
            throw new IOException("Layout runtime attendu " + EXPECTED_RUNTIME_LAYOUT + ", obtenu " + layout + ".");
        }
        lines.add("OK    Version runtime  " + runtimeVersion);
        lines.add("OK    Layout runtime  " + layout);
    }

    private static void validateInstalledPackage(Path markerFile, List<String> lines) throws IOException {
        JsonObject marker = readJsonObject(markerFile, "Marqueur package installé invalide");
        String runtimeVersion = readString(marker, "runtimeVersion");
        String layout = readString(marker, "layout");
        String sha256 = readString(marker, "sha256");
        if (!"v1.0.6".equals(runtimeVersion)) {
            throw new IOException("Marqueur runtime attendu v1.0.6, obtenu " + runtimeVersion + ".");
        }
        if (!EXPECTED_RUNTIME_LAYOUT.equals(layout)) {
            throw new IOException("Marqueur layout attendu " + EXPECTED_RUNTIME_LAYOUT + ", obtenu " + layout + ".");
        }
        if (!SHA256_PATTERN.matcher(sha256).matches()) {
            throw new IOException("Marqueur package sans SHA-256 valide.");
        }
        lines.add("OK    Marqueur package  " + markerFile);
    }

    /**
     * The model is looked for in the Hugging Face hub cache layout under the runtime root:
     * models/huggingface/hub/<repo dir>/snapshots/<revision>.
     */
    private static void requireUsableGlinerModel(Path runtimeRoot, List<String> lines) throws IOException {
        Path snapshotsDir = runtimeRoot
                .resolve("models")
                .resolve("huggingface")
                .resolve("hub")
                .resolve(GLINER_MODEL_CACHE_DIR)
                .resolve("snapshots");
        requireUsableSnapshot(snapshotsDir, "Modèle GLiNER", lines, "gliner_config.json", "pytorch_model.bin");
    }

    private static void requireUsableGlinerTokenizer(Path runtimeRoot, List<String> lines) throws IOException {
        Path snapshotsDir = runtimeRoot
                .resolve("models")
                .resolve("huggingface")
                .resolve("hub")
                .resolve(GLINER_TOKENIZER_CACHE_DIR)
                .resolve("snapshots");
        requireUsableSnapshot(snapshotsDir, "Tokenizer GLiNER", lines, "config.json", "tokenizer_config.json", "spm.model");
    }

    /**
     * Accepts the first snapshot directory, in Files.list order, that holds every required file as
     * a regular file. Snapshots that hold only some of the files are skipped. Only the accepted
     * snapshot is reported in the lines.
     */
    private static void requireUsableSnapshot(
            Path snapshotsDir,
            String label,
            List<String> lines,
            String... requiredFiles) throws IOException {
        requireDirectory(snapshotsDir, label + " snapshots", lines);
        try (Stream<Path> snapshots = Files.list(snapshotsDir)) {
            Path usable = snapshots
                    .filter(Files::isDirectory)
                    .filter(snapshot -> hasAllFiles(snapshot, requiredFiles))
                    .findFirst()
                    .orElse(null);
            if (usable == null) {
                throw new IOException(label + " incomplet: aucun snapshot utilisable dans " + snapshotsDir);
            }
            lines.add("OK    " + label + "  " + usable);
        }
    }

    private static boolean hasAllFiles(Path snapshot, String... requiredFiles) {
        for (String requiredFile : requiredFiles) {
            if (!Files.isRegularFile(snapshot.resolve(requiredFile))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The log is cleared first, so a failure tail shows only this run. stdout and stderr of the
     * child process are merged and appended to the same file. Each import prints a marker with
     * flush=True, so the last marker in the log shows the last import that succeeded before a
     * crash.
     */
    private static void runSmokeTest(Path runtimeRoot, Path anon2PythonRoot, List<String> lines) throws IOException {
        Path startupLog = DesktopPaths.pythonStartupLogFile();
        LogFileManager.clear(startupLog);
        LogFileManager.appendLine(startupLog, "Anon2 Python startup smoke test");
        Path pythonExe = runtimeRoot.resolve("python").resolve("python.exe");
        // The app directory goes first on sys.path because -I isolated mode ignores PYTHONPATH and
        // the user site directory.
        String script = "import sys; sys.path.insert(0, " + pythonStringLiteral(anon2PythonRoot.toString())
                + "); print('python smoke start', flush=True); import torch; print('torch OK', flush=True); "
                + "import gliner; print('gliner OK', flush=True); import spacy; print('spacy OK', flush=True); "
                + "import anon2.anon2_python_job; print('anon2 job OK', flush=True)";
        // -I isolates from the environment, -B stops .pyc files from being written, and "-X utf8"
        // turns on UTF-8 mode for the child.
        ProcessBuilder builder = new ProcessBuilder(
                pythonExe.toString(),
                "-I",
                "-B",
                "-X",
                "utf8",
                "-c",
                script);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(startupLog.toFile()));
        Process process = builder.start();
        try {
            // Waits with no timeout, so a hung interpreter blocks the caller.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // The message contains "Smoke test Python échoué", which isAntivirusLikely
                // matches. A tail naming msvcp140, concrt140, c10.dll or WinError 1114 turns the
                // case into a Visual C++ one.
                throw new IOException("Smoke test Python échoué (code " + exitCode + "). Voir " + startupLog + tailSuffix());
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Smoke test Python interrompu.", exception);
        }
        lines.add("OK    Smoke test Python  " + startupLog);
    }

    /**
     * Checks 21 files: 10 in python/, 9 in torch/lib, and the safetensors and tokenizers native
     * modules. It stops at the first failure and adds no lines, so waitForCriticalFilesReady can
     * call it on its own.
     */
    private static void assertCriticalFilesReadable(Path runtimeRoot) throws IOException {
        List<Path> criticalFiles = List.of(
                runtimeRoot.resolve("python").resolve("python.exe"),
                runtimeRoot.resolve("python").resolve("python311._pth"),
                runtimeRoot.resolve("python").resolve("msvcp140.dll"),
                runtimeRoot.resolve("python").resolve("msvcp140_1.dll"),
                runtimeRoot.resolve("python").resolve("msvcp140_2.dll"),
                runtimeRoot.resolve("python").resolve("msvcp140_atomic_wait.dll"),
                runtimeRoot.resolve("python").resolve("msvcp140_codecvt_ids.dll"),
                runtimeRoot.resolve("python").resolve("concrt140.dll"),
                runtimeRoot.resolve("python").resolve("vcomp140.dll"),
                runtimeRoot.resolve("python").resolve("vcruntime140_threads.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("torch_cpu.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("msvcp140.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("msvcp140_1.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("msvcp140_2.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("msvcp140_atomic_wait.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("msvcp140_codecvt_ids.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("concrt140.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("vcomp140.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("torch").resolve("lib").resolve("vcruntime140_threads.dll"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("safetensors").resolve("_safetensors_rust.pyd"),
                runtimeRoot.resolve("python").resolve("Lib").resolve("site-packages").resolve("tokenizers").resolve("tokenizers.pyd")
        );
        for (Path criticalFile : criticalFiles) {
            requireReadableFile(criticalFile);
        }
    }

    private static void requireDirectory(Path path, String label, List<String> lines) throws IOException {
        if (!Files.isDirectory(path)) {
            throw new IOException(label + " introuvable: " + path);
        }
        lines.add(formatLine(label, path, true));
    }

    private static void requireFile(Path path, String label, List<String> lines) throws IOException {
        requireReadableFile(path);
        lines.add(formatLine(label, path, true));
    }

    /**
     * Files.size makes a real file system access, so a locked or vanishing file shows up here. The
     * "illisible" exception is caught by the same catch, giving for example "Fichier runtime
     * inaccessible: p (Fichier runtime illisible: p)". Both words count toward the antivirus hint.
     */
    private static void requireReadableFile(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Fichier runtime manquant: " + path);
        }
        try {
            Files.size(path);
            if (!Files.isReadable(path)) {
                throw new IOException("Fichier runtime illisible: " + path);
            }
        } catch (IOException exception) {
            throw new IOException("Fichier runtime inaccessible: " + path + " (" + exception.getMessage() + ")", exception);
        }
    }

    /**
     * Gson reports malformed JSON through runtime exceptions, which are wrapped here so that
     * callers only handle IOException. Read failures from Files.readString pass through unchanged.
     */
    private static JsonObject readJsonObject(Path file, String errorMessage) throws IOException {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                throw new IOException(errorMessage + ": " + file);
            }
            return root.getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException(errorMessage + ": " + file, exception);
        }
    }

    /**
     * Returns the trimmed text of the value, or "" when the key is absent or JSON null. A value
     * that Gson cannot turn into a string, such as an object, raises an IOException.
     */
    private static String readString(JsonObject object, String name) throws IOException {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        try {
            return value.getAsString().trim();
        } catch (RuntimeException exception) {
            throw new IOException("Valeur JSON invalide pour " + name + ".", exception);
        }
    }

    private static RuntimeDiagnosticResult result(
            RuntimeDiagnosticState state,
            Path runtimeRoot,
            String cause,
            boolean antivirusSuspected,
            List<String> lines) {
        RuntimeDiagnosticResult result = new RuntimeDiagnosticResult();
        result.setState(state);
        result.setRuntimeRoot(runtimeRoot);
        result.setStartupLogFile(DesktopPaths.pythonStartupLogFile());
        result.setSummary(state.name());
        result.setCause(cause);
        result.setAntivirusSuspected(antivirusSuspected);
        result.setLines(lines);
        return result;
    }

    /**
     * Works on the lowercased message, and a Visual C++ match always returns false. For example, a
     * missing python/msvcp140.dll matches "msvcp140" and gives false, while a missing
     * torch_cpu.dll matches ".dll" and gives true.
     */
    private static boolean isAntivirusLikely(IOException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
        if (isVisualCppRuntimeLikely(message)) {
            return false;
        }
        return message.contains(".dll")
                || message.contains(".pyd")
                || message.contains("inaccessible")
                || message.contains("illisible")
                || message.contains("smoke test python échoué")
                || message.contains("bloqué")
                || message.contains("supprimé");
    }

    /**
     * Takes raw text and lowercases it itself, so formatFailureMessage can pass the cause
     * unchanged.
     */
    private static boolean isVisualCppRuntimeLikely(String message) {
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("c10.dll")
                || normalized.contains("winerror 1114")
                || normalized.contains("msvcp140")
                || normalized.contains("concrt140");
    }

    private static String formatLine(String label, Path path, boolean ok) {
        return (ok ? "OK  " : "TODO") + "  " + label + "  " + path;
    }

    private static void appendDetail(StringBuilder message, String label, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        message.append(System.lineSeparator()).append(label).append(": ").append(value);
    }

    private static String stringValue(Path path) {
        return path == null ? "" : path.toString();
    }

    private static String tailSuffix() {
        String tail = startupLogTail();
        if (tail.isBlank()) {
            return "";
        }
        return System.lineSeparator() + tail;
    }

    /**
     * Builds a single-quoted Python literal by escaping backslash, single quote, CR and LF. For
     * example, C:\Anon2\py becomes 'C:\\Anon2\\py', so a Windows path cannot end the string or the
     * -c statement early.
     */
    private static String pythonStringLiteral(String value) {
        StringBuilder literal = new StringBuilder("'");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\\') {
                literal.append("\\\\");
            } else if (character == '\'') {
                literal.append("\\'");
            } else if (character == '\r') {
                literal.append("\\r");
            } else if (character == '\n') {
                literal.append("\\n");
            } else {
                literal.append(character);
            }
        }
        return literal.append("'").toString();
    }

    /**
     * Restores the thread's interrupt flag before turning the interruption into an IOException.
     */
    private static void sleepStability() throws IOException {
        try {
            Thread.sleep(STABILITY_SLEEP_MILLIS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Attente stabilité runtime interrompue.", exception);
        }
    }
}
