/*
 * Installs a managed Python runtime into per-user runtime storage, either by downloading a zip
 * described by a remote JSON manifest or by copying a runtime seed shipped with the application.
 * Both routes stage the runtime in a runtime.installing directory, rewrite the venv config, write
 * an installed-package.json marker and validate the layout and manifest version. They then swap
 * the staged runtime into the managed install directory, keeping the previous runtime as a backup
 * until the swap validates. SHA-256 checks guard downloaded and cached zips, progress goes to a
 * ProgressListener on the calling thread, and a polled CancellationToken surfaces as
 * RuntimeInstallCancelledException.
 */
package com.obvino.anon2desktop.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Downloads or copies, validates and installs the managed Python runtime.
 */
public final class ManagedVenvInstaller {

    /**
     * Used with matches(), so the whole string must be exactly 64 hex digits; digests are compared
     * case-insensitively, so upper- or lower-case manifest values both pass.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("\\b[A-Fa-f0-9]{64}\\b");
    private static final String PYTHON_VENV_DIR_NAME = "python";
    private static final String PYTHON_BASE_DIR_NAME = "python-base";
    private static final String RUNTIME_MANIFEST_FILE_NAME = "runtime-manifest.json";
    private static final String INSTALLED_PACKAGE_FILE_NAME = "installed-package.json";
    /**
     * Staging directory beside the final runtime; it is cleared before use and removed on a failed
     * install, so a leftover from an earlier run never mixes into a new one.
     */
    private static final String RUNTIME_INSTALLING_DIR_NAME = "runtime.installing";
    /**
     * Preferred name for the backup of the prior runtime during the swap;
     * availableRuntimeBackupPath falls back to a time-suffixed sibling when this one cannot be
     * deleted.
     */
    private static final String RUNTIME_PREVIOUS_DIR_NAME = "runtime.previous";
    private static final String RUNTIME_SEED_PACKAGE_PREFIX = "runtime-seed-";
    private static final String EXPECTED_RUNTIME_LAYOUT = "embedded-python";
    private static final String RUNTIME_SOURCE_DOWNLOAD = "download";
    private static final String RUNTIME_SOURCE_PACKAGED_SEED = "packaged-runtime-seed";
    /**
     * Per-user (HKCU) registry key that rememberInstalledRuntimeRoot writes the final install path
     * under, using the value name below.
     */
    private static final String WINDOWS_REGISTRY_KEY = "HKCU\\Software\\ObviNo\\Anon2Desktop";
    private static final String WINDOWS_RUNTIME_ROOT_VALUE = "RuntimeRoot";
    /**
     * One mebibyte; each download, extraction, copy and hashing loop allocates its own buffer of
     * this size and publishes progress once per read.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * Null-object defaults substituted for null listener or token arguments, so internal code
     * never null-checks them.
     */
    private static final ProgressListener NO_PROGRESS = progress -> { };
    private static final CancellationToken NEVER_CANCEL = () -> false;

    /**
     * The check is purely structural, through RuntimeDiagnostic; as a side effect, a conforming
     * managed runtime (not a manual override) has its path re-recorded in the registry on Windows.
     * A registry failure is only logged, so the result still reflects the structure alone.
     */
    public boolean isInstalled() {
        boolean installed = RuntimeDiagnostic.inspectStructure().getState() == RuntimeDiagnosticState.CONFORME;
        if (installed && !DesktopPaths.hasManualRuntimeOverride()) {
            try {
                rememberInstalledRuntimeRoot(DesktopPaths.managedRuntimeInstallDir());
            } catch (IOException rememberError) {
                logRuntimeInstall("Impossible d'enregistrer le chemin runtime pour desinstallation: " + rememberError.getMessage());
            }
        }
        return installed;
    }

    /**
     * Convenience overload that reports no progress and cannot be cancelled.
     */
    public void downloadAndInstall() throws IOException {
        downloadAndInstall(NO_PROGRESS, NEVER_CANCEL);
    }

    /**
     * Only checks that the seed directory exists; its contents are validated later by
     * installPackagedRuntimeSeed.
     */
    public boolean hasPackagedRuntimeSeed() {
        return Files.isDirectory(DesktopPaths.packagedRuntimeSeedDir());
    }

    public void installPackagedRuntimeSeed(
        ProgressListener progressListener,
        CancellationToken cancellationToken
    ) throws IOException {
        ProgressListener progress = progressListener == null ? NO_PROGRESS : progressListener;
        CancellationToken cancellation = cancellationToken == null ? NEVER_CANCEL : cancellationToken;
        Path seedRoot = DesktopPaths.packagedRuntimeSeedDir();
        // A total of -1 marks progress as indeterminate until copyDirectory publishes a real byte
        // count.
        publish(progress, RuntimeInstallPhase.INSTALL, "Anon2 installe ses composants locaux.", 0L, -1L);
        checkCancelled(cancellation);

        if (!Files.isDirectory(seedRoot)) {
            throw new IOException("Runtime local packagé introuvable: " + seedRoot);
        }

        // The payload is the seed's runtime subdirectory if one exists, otherwise the seed root
        // itself; validation comes next, before any staging work.
        Path seedPayload = findRuntimeSeedPayload(seedRoot);
        validateRuntimePayload(seedPayload, "Runtime local packagé invalide");
        // The package info is synthesized (hash of the seed manifest, seed package name), so the
        // marker written later passes the seed-name branch of hasExpectedInstalledPackage.
        RuntimePackageInfo packageInfo = readPackagedSeedPackageInfo(seedPayload, cancellation);
        logRuntimeInstall("Installation depuis runtime local package: " + seedPayload);
        installRuntimePayloadCopy(
            seedPayload,
            packageInfo,
            progress,
            cancellation,
            "Anon2 installe ses composants locaux."
        );
        // Re-runs the structural diagnostic against the final location, which on Windows also
        // re-records the registry path.
        if (!isInstalled()) {
            throw new IOException("Runtime installe invalide apres installation locale: "
                + DesktopPaths.managedRuntimeInstallDir());
        }

        publish(progress, RuntimeInstallPhase.COMPLETE, "Composants Anon2 installés", 1L, 1L);
        logRuntimeInstall("Runtime local package installe et valide: " + DesktopPaths.managedRuntimeInstallDir());
    }

    /**
     * Deletes the entire runtime storage tree, including downloads, staging and backups, but only
     * after the guard confirms it is exactly the expected directory.
     */
    public void resetManagedRuntimeStorage() throws IOException {
        Path storage = DesktopPaths.runtimeStorageDir();
        assertSafeRuntimeStorageRoot(storage);
        deleteTreeIfExists(storage);
    }

    /**
     * Flow: manifest (remote, or cached-zip fallback), then reuse or download the zip, a mandatory
     * SHA-256 check, extraction and staging, the swap, and a final structural check. Cancellation
     * is checked between phases and inside every byte loop.
     */
    public void downloadAndInstall(ProgressListener progressListener, CancellationToken cancellationToken)
        throws IOException {
        ProgressListener progress = progressListener == null ? NO_PROGRESS : progressListener;
        CancellationToken cancellation = cancellationToken == null ? NEVER_CANCEL : cancellationToken;
        Files.createDirectories(DesktopPaths.runtimeDownloadsDir());
        // Fixed name for this runtime version; it is used only to find a cached zip when the
        // remote manifest cannot be read, while the download target uses the manifest's file name.
        Path expectedZipFile = DesktopPaths.runtimeDownloadsDir().resolve(expectedRuntimePackageFileName());
        publish(progress, RuntimeInstallPhase.MANIFEST, "Lecture du manifest runtime", 0L, -1L);
        checkCancelled(cancellation);
        RuntimePackageInfo packageInfo = readPackageInfo(expectedZipFile, progress, cancellation);
        logRuntimeInstall("Manifest runtime OK: version=" + packageInfo.runtimeVersion
            + ", file=" + packageInfo.fileName + ", url=" + packageInfo.downloadUrl);
        checkCancelled(cancellation);
        Path zipFile = resolveDownloadTarget(DesktopPaths.runtimeDownloadsDir(), packageInfo.fileName);
        // A present file whose hash matches the manifest is reused, so a repeat install after a
        // later failure skips the download; a mismatching file is overwritten by download.
        if (Files.isRegularFile(zipFile) && sha256Matches(zipFile, packageInfo.sha256, progress, cancellation)) {
            logRuntimeInstall("Package runtime deja telecharge et valide: " + zipFile);
            publish(progress, RuntimeInstallPhase.INSTALL, "Installation des composants deja telecharges", 0L, -1L);
        } else {
            logRuntimeInstall("Telechargement du package runtime: " + packageInfo.downloadUrl);
            download(packageInfo, zipFile, progress, cancellation);
        }
        // Runs after either branch, so a fresh download is checked before extraction; on the reuse
        // branch the same file is hashed a second time.
        verifySha256(zipFile, packageInfo.sha256, progress, cancellation);
        logRuntimeInstall("SHA-256 runtime OK: " + zipFile);
        installVerifiedZip(zipFile, packageInfo, progress, cancellation);
        if (!isInstalled()) {
            throw new IOException("Runtime installe invalide apres installation: "
                + DesktopPaths.managedRuntimeInstallDir());
        }

        publish(progress, RuntimeInstallPhase.COMPLETE, "Composants Anon2 installés", 1L, 1L);
        logRuntimeInstall("Runtime installe et valide: " + DesktopPaths.managedRuntimeInstallDir());
    }

    /**
     * The manifest supplies the file name, so it is confined to the downloads directory:
     * "../x.zip" normalizes outside the base and "." normalizes to the base itself; both are
     * rejected. The unnormalized target is returned.
     */
    private static Path resolveDownloadTarget(Path downloadsDir, String fileName) throws IOException {
        Path base = downloadsDir.toAbsolutePath().normalize();
        Path target = downloadsDir.resolve(fileName);
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(base) || normalizedTarget.equals(base)) {
            throw new IOException("Nom de fichier runtime invalide: " + fileName);
        }
        return target;
    }

    /**
     * Fetches the manifest as UTF-8 text with a 30-second connect timeout and a two-minute request
     * timeout; a non-2xx status becomes HttpStatusIOException, and parsing and version checks
     * happen in fromJson.
     */
    private static RuntimePackageInfo readRemotePackageInfo() throws IOException {
        URI manifestUri = URI.create(DesktopPaths.runtimePackageManifestUrl());
        HttpClient client = newHttpClient(Duration.ofSeconds(30));
        HttpRequest request = HttpRequest.newBuilder(manifestUri)
            .timeout(Duration.ofMinutes(2))
            .GET()
            .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting to IOException so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Téléchargement du manifest runtime interrompu.", exception);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new HttpStatusIOException(
                "Manifest runtime indisponible: HTTP " + response.statusCode(),
                response.statusCode(),
                manifestUri
            );
        }
        return RuntimePackageInfo.fromJson(response.body());
    }

    /**
     * Any IOException from the remote path (network error, HTTP status, bad or incompatible JSON)
     * falls back to the cached zip, but only if the expected zip exists; otherwise the original
     * remote error is rethrown.
     */
    private static RuntimePackageInfo readPackageInfo(
        Path expectedZipFile,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        try {
            return readRemotePackageInfo();
        } catch (IOException remoteError) {
            logRuntimeInstall("ERREUR lecture manifest remote: " + remoteError.getMessage());
            if (!Files.isRegularFile(expectedZipFile)) {
                throw remoteError;
            }
            logRuntimeInstall("Manifest remote indisponible. Tentative depuis le ZIP local: " + expectedZipFile);
            return readCachedPackageInfo(expectedZipFile, progress, cancellation);
        }
    }

    /**
     * Checks the zip's inner manifest for the expected version and layout, then builds package
     * info from the zip's current hash, the fixed file name and a download URL derived from the
     * manifest URL's directory.
     */
    private static RuntimePackageInfo readCachedPackageInfo(
        Path zipFile,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        assertCachedZipRuntimeVersion(zipFile);
        String sha256 = sha256(zipFile, progress, cancellation);
        return new RuntimePackageInfo(
            "v1.0.6",
            defaultDownloadUrl(expectedRuntimePackageFileName()),
            expectedRuntimePackageFileName(),
            sha256,
            Files.size(zipFile),
            EXPECTED_RUNTIME_LAYOUT,
            RUNTIME_SOURCE_DOWNLOAD
        );
    }

    /**
     * Seed variant: the recorded hash is of the seed's runtime-manifest.json rather than an
     * archive, the size is the sum of all regular files, and the URI uses its own scheme and is
     * only written into the marker.
     */
    private static RuntimePackageInfo readPackagedSeedPackageInfo(Path seedPayload, CancellationToken cancellation)
        throws IOException {
        Path manifestFile = seedPayload.resolve(RUNTIME_MANIFEST_FILE_NAME);
        String sha256 = sha256(manifestFile, NO_PROGRESS, cancellation);
        return new RuntimePackageInfo(
            "v1.0.6",
            URI.create("packaged-runtime-seed:runtime-seed"),
            expectedRuntimeSeedPackageFileName(),
            sha256,
            directoryBytes(seedPayload),
            EXPECTED_RUNTIME_LAYOUT,
            RUNTIME_SOURCE_PACKAGED_SEED
        );
    }

    /**
     * Streams into a sibling ".filepart" file and renames it over the destination only after the
     * stream ends without cancellation, so the final name never holds a partial download that a
     * later run could treat as cached.
     */
    private static void download(
        RuntimePackageInfo packageInfo,
        Path destination,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        Path part = destination.resolveSibling(destination.getFileName().toString() + ".filepart");
        Files.deleteIfExists(part);
        publish(progress, RuntimeInstallPhase.DOWNLOAD, "Téléchargement du runtime technique Anon2", 0L, packageInfo.sizeBytes);
        HttpClient client = newHttpClient(Duration.ofSeconds(30));
        // The two-hour request timeout bounds the whole transfer of a large package; the 30-second
        // limit applies only to connecting.
        HttpRequest request = HttpRequest.newBuilder(packageInfo.downloadUrl)
            .timeout(Duration.ofHours(2))
            .GET()
            .build();
        HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Téléchargement du pack runtime interrompu.", exception);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // Error responses still carry an open body stream; closing it releases the connection
            // before throwing.
            response.body().close();
            throw new HttpStatusIOException(
                "Pack runtime indisponible: HTTP " + response.statusCode(),
                response.statusCode(),
                packageInfo.downloadUrl
            );
        }
        // The progress total prefers Content-Length, then the manifest's sizeBytes; with neither
        // (the manifest default -1) progress stays indeterminate.
        long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(packageInfo.sizeBytes);
        long downloaded = 0L;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(part)) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    checkCancelled(cancellation);
                    output.write(buffer, 0, read);
                    downloaded += read;
                    publish(progress, RuntimeInstallPhase.DOWNLOAD, "Téléchargement du runtime technique Anon2", downloaded, totalBytes);
                }
            }
            checkCancelled(cancellation);
            Files.move(part, destination, StandardCopyOption.REPLACE_EXISTING);
        } catch (RuntimeInstallCancelledException exception) {
            // RuntimeInstallCancelledException extends IOException, so it is caught first and
            // rethrown unchanged; both branches remove the partial file.
            Files.deleteIfExists(part);
            throw exception;
        } catch (IOException exception) {
            Files.deleteIfExists(part);
            throw exception;
        }
    }

    /**
     * Extracts into a fresh temp directory under runtime storage, moves the payload to
     * runtime.installing, prepares and validates it there, then swaps it in. The temp directory is
     * removed in every outcome; the staging directory only on failure, since success moves it
     * away.
     */
    private static void installVerifiedZip(
        Path zipFile,
        RuntimePackageInfo packageInfo,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        Path runtimeStorage = DesktopPaths.runtimeStorageDir();
        Files.createDirectories(runtimeStorage);
        Path installingRuntime = runtimeStorage.resolve(RUNTIME_INSTALLING_DIR_NAME);
        // The temp directory sits inside runtime storage rather than the system temp directory, so
        // moving the payload to runtime.installing stays on the same file store.
        Path extractRoot = Files.createTempDirectory(runtimeStorage, "runtime-extract-");
        try {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("Extraction runtime depuis: " + zipFile);
            extractZip(zipFile, extractRoot, progress, cancellation);
            // The payload may be extractRoot itself when the zip has no runtime folder; it is then
            // moved away whole and the final cleanup finds nothing left.
            Path runtimePayload = findRuntimePayload(extractRoot);
            checkCancelled(cancellation);
            publish(progress, RuntimeInstallPhase.INSTALL, "Installation du runtime technique Anon2", 0L, 1L);
            prepareInstallingRuntime(runtimePayload, installingRuntime, packageInfo);
            checkCancelled(cancellation);
            replaceManagedRuntime(installingRuntime, packageInfo);
        } catch (RuntimeInstallCancelledException exception) {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("Installation runtime annulee.");
            throw exception;
        } catch (IOException exception) {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("ERREUR installation runtime: " + exception.getMessage());
            throw exception;
        } finally {
            deleteTreeIfExists(extractRoot);
        }
    }

    /**
     * Same staging steps as the zip path, but copies instead of moving, so the packaged seed
     * directory is left unchanged. Order matters: venv repair and the marker must precede
     * validation, and validation must precede the swap.
     */
    private static void installRuntimePayloadCopy(
        Path runtimePayload,
        RuntimePackageInfo packageInfo,
        ProgressListener progress,
        CancellationToken cancellation,
        String progressMessage
    ) throws IOException {
        Path runtimeStorage = DesktopPaths.runtimeStorageDir();
        Files.createDirectories(runtimeStorage);
        Path installingRuntime = runtimeStorage.resolve(RUNTIME_INSTALLING_DIR_NAME);
        try {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("Copie runtime temporaire depuis: " + runtimePayload);
            copyDirectory(runtimePayload, installingRuntime, progress, cancellation, progressMessage);
            repairRuntimeVenv(installingRuntime);
            writeInstalledPackageMarker(installingRuntime, packageInfo);
            validateInstalledRuntime(installingRuntime, packageInfo);
            RuntimeDiagnostic.waitForCriticalFilesReady(installingRuntime);
            checkCancelled(cancellation);
            replaceManagedRuntime(installingRuntime, packageInfo);
        } catch (RuntimeInstallCancelledException exception) {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("Installation runtime locale annulee.");
            throw exception;
        } catch (IOException exception) {
            deleteTreeIfExists(installingRuntime);
            logRuntimeInstall("ERREUR installation runtime locale: " + exception.getMessage());
            throw exception;
        }
    }

    /**
     * Entries are written in archive order; directories are created as encountered and each file
     * gets its parent directories on demand, so archives without explicit directory entries still
     * extract.
     */
    private static void extractZip(
        Path zipFile,
        Path destinationRoot,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        publish(progress, RuntimeInstallPhase.UNZIP, "Préparation de la décompression", 0L, -1L);
        try (ZipFile zip = new ZipFile(zipFile.toFile(), StandardCharsets.UTF_8)) {
            // The total is -1 when any entry size is unknown, which keeps unzip progress
            // indeterminate.
            long totalBytes = totalUncompressedBytes(zip);
            long extractedBytes = 0L;
            byte[] buffer = new byte[BUFFER_SIZE];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                checkCancelled(cancellation);
                ZipEntry entry = entries.nextElement();
                // An entry such as "../x" normalizes outside destinationRoot and aborts the
                // extraction with an IOException before anything is written for it.
                Path destination = destinationRoot.resolve(entry.getName()).normalize();
                if (!destination.startsWith(destinationRoot)) {
                    throw new IOException("Entrée ZIP invalide: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                    continue;
                }
                Path parent = destination.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                try (InputStream input = zip.getInputStream(entry); OutputStream output = Files.newOutputStream(destination)) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        checkCancelled(cancellation);
                        output.write(buffer, 0, read);
                        extractedBytes += read;
                        publish(progress, RuntimeInstallPhase.UNZIP, "Décompression du venv applicatif Anon2", extractedBytes, totalBytes);
                    }
                }
            }
        }
    }

    /**
     * Sums declared sizes of file entries, skipping directories; entries of 10 and 20 bytes give
     * 30, but a single unknown size (-1) makes the whole result -1 rather than an undercount.
     */
    private static long totalUncompressedBytes(ZipFile zip) {
        long total = 0L;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            long size = entry.getSize();
            if (size < 0L) {
                return -1L;
            }
            total += size;
        }
        return total;
    }

    /**
     * Walk results are sorted so each directory precedes its contents ("a" before "a/b"); entries
     * that are neither directories nor regular files are skipped. The progress total comes from a
     * separate walk done once before copying.
     */
    private static void copyDirectory(
        Path sourceRoot,
        Path destinationRoot,
        ProgressListener progress,
        CancellationToken cancellation,
        String progressMessage
    ) throws IOException {
        long totalBytes = directoryBytes(sourceRoot);
        long copiedBytes = 0L;
        byte[] buffer = new byte[BUFFER_SIZE];
        publish(progress, RuntimeInstallPhase.INSTALL, progressMessage, 0L, totalBytes);
        try (Stream<Path> paths = Files.walk(sourceRoot)) {
            for (Path source : paths.sorted().toList()) {
                checkCancelled(cancellation);
                Path relative = sourceRoot.relativize(source);
                Path destination = destinationRoot.resolve(relative).normalize();
                // Mirrors the zip entry check: paths derived from the walk must stay inside the
                // destination.
                if (!destination.startsWith(destinationRoot)) {
                    throw new IOException("Chemin runtime local invalide: " + source);
                }
                if (Files.isDirectory(source)) {
                    Files.createDirectories(destination);
                    continue;
                }
                if (!Files.isRegularFile(source)) {
                    continue;
                }
                Path parent = destination.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                try (InputStream input = Files.newInputStream(source); OutputStream output = Files.newOutputStream(destination)) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        checkCancelled(cancellation);
                        output.write(buffer, 0, read);
                        copiedBytes += read;
                        publish(progress, RuntimeInstallPhase.INSTALL, progressMessage, copiedBytes, totalBytes);
                    }
                }
            }
        }
    }

    /**
     * Sums the sizes of regular files only; an empty tree yields 0, which RuntimeInstallProgress
     * treats as indeterminate.
     */
    private static long directoryBytes(Path root) throws IOException {
        long total = 0L;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.toList()) {
                if (Files.isRegularFile(path)) {
                    total += Files.size(path);
                }
            }
        }
        return total;
    }

    /**
     * Accepts either a runtime folder or a runtime at the archive root, preferring the nested one;
     * each candidate must pass isRuntimePayload.
     */
    private static Path findRuntimePayload(Path extractRoot) throws IOException {
        Path nestedRuntime = extractRoot.resolve("runtime");
        if (isRuntimePayload(nestedRuntime)) {
            return nestedRuntime;
        }
        if (isRuntimePayload(extractRoot)) {
            return extractRoot;
        }
        throw new IOException("Le ZIP ne contient pas un runtime technique Anon2 valide.");
    }

    /**
     * Unlike findRuntimePayload, this picks the runtime subdirectory on mere existence;
     * validateRuntimePayload then decides whether it is usable.
     */
    private static Path findRuntimeSeedPayload(Path seedRoot) throws IOException {
        Path nestedRuntime = seedRoot.resolve("runtime");
        if (Files.exists(nestedRuntime)) {
            return nestedRuntime;
        }
        return seedRoot;
    }

    /**
     * Two checks in order: the executable layout, then the runtime-manifest.json version and
     * layout. The first message lists every path probed, so a missing file can be located from the
     * log.
     */
    private static void validateRuntimePayload(Path runtimePayload, String errorPrefix) throws IOException {
        if (!isRuntimePayload(runtimePayload)) {
            throw new IOException(errorPrefix + ": " + runtimePayload
                + ". Python=" + runtimePythonFile(runtimePayload)
                + ", Python base=" + runtimePayload.resolve(PYTHON_BASE_DIR_NAME).resolve("python.exe")
                + ", Python embeddable=" + runtimePayload.resolve(PYTHON_VENV_DIR_NAME).resolve("python311._pth"));
        }
        if (!hasExpectedRuntimeManifest(runtimePayload)) {
            throw new IOException(errorPrefix + ": manifest absent ou incompatible: "
                + runtimePayload.resolve(RUNTIME_MANIFEST_FILE_NAME)
                + ". Version attendue: v1.0.6");
        }
    }

    /**
     * Moves rather than copies the payload into the staging directory, then repairs pyvenv.cfg,
     * writes the marker, validates, and waits on RuntimeDiagnostic before the caller swaps.
     */
    private static void prepareInstallingRuntime(
        Path runtimePayload,
        Path installingRuntime,
        RuntimePackageInfo packageInfo
    ) throws IOException {
        logRuntimeInstall("Preparation runtime temporaire: " + installingRuntime);
        deleteTreeIfExists(installingRuntime);
        Files.move(runtimePayload, installingRuntime, StandardCopyOption.REPLACE_EXISTING);
        repairRuntimeVenv(installingRuntime);
        writeInstalledPackageMarker(installingRuntime, packageInfo);
        validateInstalledRuntime(installingRuntime, packageInfo);
        RuntimeDiagnostic.waitForCriticalFilesReady(installingRuntime);
    }

    /**
     * Moves the existing runtime aside, moves the prepared one in and revalidates at the final
     * path. On any IOException the new target is deleted and the backup moved back; the backup is
     * deleted only after success, and a failed deletion is just logged.
     */
    private static void replaceManagedRuntime(Path preparedRuntime, RuntimePackageInfo packageInfo) throws IOException {
        Path target = DesktopPaths.managedRuntimeInstallDir();
        Path backup = availableRuntimeBackupPath(target.resolveSibling(RUNTIME_PREVIOUS_DIR_NAME));
        logRuntimeInstall("Remplacement runtime final: " + target);
        boolean backupCreated = false;
        // With no existing runtime no backup is made, so a failed swap leaves nothing at the
        // target.
        if (Files.exists(target)) {
            logRuntimeInstall("Sauvegarde ancien runtime: " + backup);
            Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
            backupCreated = true;
        }
        try {
            Files.move(preparedRuntime, target, StandardCopyOption.REPLACE_EXISTING);
            validateInstalledRuntime(target, packageInfo);
            RuntimeDiagnostic.waitForCriticalFilesReady(target);
            // The registry write is inside the try, so on Windows a failed registry write also
            // rolls back to the previous runtime.
            rememberInstalledRuntimeRoot(target);
        } catch (IOException exception) {
            deleteTreeIfExists(target);
            if (backupCreated && Files.exists(backup)) {
                Files.move(backup, target, StandardCopyOption.REPLACE_EXISTING);
            }
            logRuntimeInstall("ERREUR remplacement runtime final: " + exception.getMessage());
            throw exception;
        }
        if (backupCreated) {
            deleteRuntimeBackupBestEffort(backup);
        }
    }

    /**
     * Returns the preferred path when it is absent or can be deleted; if deletion fails, a sibling
     * with an epoch-millisecond suffix is used and the old backup stays where it is.
     */
    private static Path availableRuntimeBackupPath(Path preferredBackup) throws IOException {
        if (!Files.exists(preferredBackup)) {
            return preferredBackup;
        }
        try {
            deleteTreeIfExists(preferredBackup);
            return preferredBackup;
        } catch (IOException lockedBackup) {
            Path alternateBackup = preferredBackup.resolveSibling(
                preferredBackup.getFileName().toString() + "-" + Instant.now().toEpochMilli()
            );
            logRuntimeInstall("Ancien backup runtime conserve car verrouille: "
                + preferredBackup + ". Nouveau backup: " + alternateBackup);
            return alternateBackup;
        }
    }

    private static void deleteRuntimeBackupBestEffort(Path backup) {
        try {
            deleteTreeIfExists(backup);
        } catch (IOException cleanupError) {
            logRuntimeInstall("Ancien runtime conserve car verrouille: "
                + backup + " (" + cleanupError.getMessage() + ")");
        }
    }

    /**
     * Three checks in order: executables present, runtime manifest at the expected version and
     * layout, then the installed-package marker. packageInfo only names the expected file in the
     * error message.
     */
    private static void validateInstalledRuntime(Path runtimeRoot, RuntimePackageInfo packageInfo) throws IOException {
        if (!isRuntimePayload(runtimeRoot)) {
            throw new IOException("Runtime incomplet: " + runtimeRoot
                + ". Python=" + runtimePythonFile(runtimeRoot)
                + ", Python base=" + runtimeRoot.resolve(PYTHON_BASE_DIR_NAME).resolve("python.exe")
                + ", Python embeddable=" + runtimeRoot.resolve(PYTHON_VENV_DIR_NAME).resolve("python311._pth"));
        }
        if (!hasExpectedRuntimeManifest(runtimeRoot)) {
            throw new IOException("Manifest runtime absent ou incompatible: "
                + runtimeRoot.resolve(RUNTIME_MANIFEST_FILE_NAME)
                + ". Version attendue: v1.0.6");
        }
        if (!hasExpectedInstalledPackage(runtimeRoot)) {
            throw new IOException("Marqueur runtime absent ou incompatible: "
                + runtimeRoot.resolve(INSTALLED_PACKAGE_FILE_NAME)
                + ". Package attendu: " + packageInfo.fileName);
        }
    }

    /**
     * A missing, unreadable or non-object manifest counts as a mismatch rather than an error.
     */
    private static boolean hasExpectedRuntimeManifest(Path runtimeRoot) {
        Path manifestFile = runtimeRoot.resolve(RUNTIME_MANIFEST_FILE_NAME);
        JsonObject manifest = readJsonObjectOrNull(manifestFile);
        if (manifest == null) {
            return false;
        }
        return "v1.0.6".equals(readString(manifest, "runtimeVersion"))
            && EXPECTED_RUNTIME_LAYOUT.equals(readString(manifest, "layout"));
    }

    /**
     * Accepts either the zip package name or the seed package name, so a runtime from either
     * install path validates; the recorded hash must also be a 64-digit hex string.
     */
    private static boolean hasExpectedInstalledPackage(Path runtimeRoot) {
        Path installedPackageFile = runtimeRoot.resolve(INSTALLED_PACKAGE_FILE_NAME);
        JsonObject marker = readJsonObjectOrNull(installedPackageFile);
        if (marker == null) {
            return false;
        }
        String expectedFileName = expectedRuntimePackageFileName();
        String expectedSeedFileName = expectedRuntimeSeedPackageFileName();
        String actualFileName = readString(marker, "fileName");
        return "v1.0.6".equals(readString(marker, "runtimeVersion"))
            && (expectedFileName.equals(actualFileName)
            || expectedSeedFileName.equals(actualFileName))
            && SHA256_PATTERN.matcher(readString(marker, "sha256")).matches();
    }

    /**
     * Collapses a missing file, a read error, malformed JSON and a non-object root into null, so
     * callers treat them all as absent.
     */
    private static JsonObject readJsonObjectOrNull(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return null;
            }
            return root.getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads runtime/runtime-manifest.json straight from the archive without extracting it. Both
     * separators are tried because an archive may store backslash paths. Any version or layout
     * mismatch rejects the cached zip.
     */
    private static void assertCachedZipRuntimeVersion(Path zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile(), StandardCharsets.UTF_8)) {
            ZipEntry manifestEntry = zip.getEntry("runtime/" + RUNTIME_MANIFEST_FILE_NAME);
            if (manifestEntry == null) {
                manifestEntry = zip.getEntry("runtime\\" + RUNTIME_MANIFEST_FILE_NAME);
            }
            if (manifestEntry == null) {
                throw new IOException("ZIP runtime local sans " + RUNTIME_MANIFEST_FILE_NAME + ": " + zipFile);
            }
            JsonElement root;
            try (InputStream input = zip.getInputStream(manifestEntry)) {
                root = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!root.isJsonObject()
                || !"v1.0.6".equals(readString(root.getAsJsonObject(), "runtimeVersion"))
                || !EXPECTED_RUNTIME_LAYOUT.equals(readString(root.getAsJsonObject(), "layout"))) {
                throw new IOException("ZIP runtime local incompatible avec v1.0.6"
                    + " / " + EXPECTED_RUNTIME_LAYOUT + ": " + zipFile);
            }
        }
    }

    /**
     * Overwrites installed-package.json with the package facts plus an ISO-8601 UTC install time;
     * hasExpectedInstalledPackage later reads back runtimeVersion, fileName and sha256.
     */
    private static void writeInstalledPackageMarker(Path runtimeRoot, RuntimePackageInfo packageInfo) throws IOException {
        JsonObject marker = new JsonObject();
        marker.addProperty("schemaVersion", 1);
        marker.addProperty("runtimeVersion", packageInfo.runtimeVersion);
        marker.addProperty("fileName", packageInfo.fileName);
        marker.addProperty("downloadUrl", packageInfo.downloadUrl.toString());
        marker.addProperty("sha256", packageInfo.sha256);
        marker.addProperty("layout", packageInfo.layout);
        marker.addProperty("source", packageInfo.source);
        marker.addProperty("installedUtc", Instant.now().toString());
        Files.writeString(runtimeRoot.resolve(INSTALLED_PACKAGE_FILE_NAME), marker.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Requires a venv Python (Scripts/python.exe or python/python.exe) plus either
     * python-base/python.exe or the embeddable layout; a root with only python/python.exe, no
     * python311._pth and no python-base fails.
     */
    private static boolean isRuntimePayload(Path root) {
        Path pythonBase = root.resolve(PYTHON_BASE_DIR_NAME);
        boolean pythonExe = Files.isRegularFile(runtimePythonFile(root));
        boolean pythonBaseExe = Files.isRegularFile(pythonBase.resolve("python.exe"));
        boolean embeddedPython = isEmbeddedPythonRuntime(root);
        return pythonExe && (pythonBaseExe || embeddedPython);
    }

    private static boolean isEmbeddedPythonRuntime(Path root) {
        Path venv = root.resolve(PYTHON_VENV_DIR_NAME);
        return Files.isRegularFile(venv.resolve("python.exe"))
            && Files.isRegularFile(venv.resolve("python311._pth"))
            && Files.isDirectory(venv.resolve("Lib").resolve("site-packages"));
    }

    /**
     * Prefers the venv's Scripts/python.exe and otherwise returns python/python.exe, the
     * embeddable layout's location, even when that file is missing.
     */
    private static Path runtimePythonFile(Path runtimeRoot) {
        Path venv = runtimeRoot.resolve(PYTHON_VENV_DIR_NAME);
        Path scriptsPython = venv.resolve("Scripts").resolve("python.exe");
        if (Files.isRegularFile(scriptsPython)) {
            return scriptsPython;
        }
        return venv.resolve("python.exe");
    }

    /**
     * Makes a portable venv independent from the build machine path.
     *
     * <p>Rewrites {@code pyvenv.cfg} so that the venv points at the bundled {@code python-base}.
     * Embedded Python runtimes are left untouched.</p>
     */
    static void repairRuntimeVenv(Path runtimeRoot) throws IOException {
        Path root = runtimeRoot.toAbsolutePath().normalize();
        Path venv = root.resolve(PYTHON_VENV_DIR_NAME);
        if (isEmbeddedPythonRuntime(root)) {
            return;
        }

        Path pythonBase = root.resolve(PYTHON_BASE_DIR_NAME);
        Path venvPython = venv.resolve("Scripts").resolve("python.exe");
        Path basePython = pythonBase.resolve("python.exe");
        // A root with no venv Python at all is left alone here; structural validation reports it
        // later.
        if (!Files.isRegularFile(venvPython) && !Files.isRegularFile(venv.resolve("python.exe"))) {
            return;
        }
        // A venv without its base interpreter is an error, because the rewritten home would point
        // at nothing.
        if (!Files.isRegularFile(basePython)) {
            throw new IOException("Base Python portable absente pour le venv Anon2: " + pythonBase);
        }

        // The line list, including readVenvVersion's read of the old file, is built before
        // Files.write truncates it, so the existing version survives the rewrite. Every path
        // written is an absolute path under the root passed in.
        Files.write(
            venv.resolve("pyvenv.cfg"),
            List.of(
                "home = " + pythonBase,
                "include-system-site-packages = false",
                "version = " + readVenvVersion(venv),
                "executable = " + basePython,
                "command = " + basePython + " -m venv " + venv
            ),
            StandardCharsets.UTF_8
        );
    }

    /**
     * Takes the first non-empty "version = " value; a missing file, no such line or a read error
     * yields "3.11".
     */
    private static String readVenvVersion(Path venv) {
        Path config = venv.resolve("pyvenv.cfg");
        if (!Files.isRegularFile(config)) {
            return "3.11";
        }
        try (Stream<String> lines = Files.lines(config, StandardCharsets.UTF_8)) {
            return lines
                .filter(line -> line.startsWith("version = "))
                .map(line -> line.substring("version = ".length()).trim())
                .filter(version -> !version.isEmpty())
                .findFirst()
                .orElse("3.11");
        } catch (IOException ignored) {
            return "3.11";
        }
    }

    /**
     * A missing or malformed expected value fails before hashing; otherwise the file is hashed and
     * compared case-insensitively, with both values in the error message.
     */
    private static void verifySha256(
        Path file,
        String expectedSha256,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        if (expectedSha256 == null || !SHA256_PATTERN.matcher(expectedSha256).matches()) {
            throw new IOException("SHA-256 attendu invalide.");
        }
        String actual = sha256(file, progress, cancellation);
        if (!actual.equalsIgnoreCase(expectedSha256)) {
            throw new IOException(
                "SHA-256 invalide pour " + file.getFileName() + ". Attendu " + expectedSha256 + ", obtenu " + actual + "."
            );
        }
    }

    /**
     * Same preconditions as verifySha256, but a mismatch returns false, letting the caller
     * download instead of failing.
     */
    private static boolean sha256Matches(
        Path file,
        String expectedSha256,
        ProgressListener progress,
        CancellationToken cancellation
    ) throws IOException {
        if (expectedSha256 == null || !SHA256_PATTERN.matcher(expectedSha256).matches()) {
            return false;
        }
        return sha256(file, progress, cancellation).equalsIgnoreCase(expectedSha256);
    }

    /**
     * Streams the file in BUFFER_SIZE chunks, publishing VERIFY progress against the file size,
     * and renders the digest as lowercase hex: 32 bytes give 64 characters, and a byte of -1
     * formats as "ff", so the result always matches SHA256_PATTERN.
     */
    private static String sha256(Path file, ProgressListener progress, CancellationToken cancellation) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 indisponible.", exception);
        }
        long totalBytes = Files.size(file);
        long readBytes = 0L;
        publish(progress, RuntimeInstallPhase.VERIFY, "Vérification SHA-256", 0L, totalBytes);
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = Files.newInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                checkCancelled(cancellation);
                digest.update(buffer, 0, read);
                readBytes += read;
                publish(progress, RuntimeInstallPhase.VERIFY, "Vérification SHA-256", readBytes, totalBytes);
            }
        }
        StringBuilder value = new StringBuilder();
        for (byte b : digest.digest()) {
            value.append(String.format(Locale.ROOT, "%02x", b));
        }
        return value.toString();
    }

    /**
     * Only the exact directory obvino-runtime under the user home passes. Any other path,
     * including a subdirectory of it, is refused before deletion.
     */
    private static void assertSafeRuntimeStorageRoot(Path root) throws IOException {
        Path expected = Path.of(System.getProperty("user.home"), "obvino-runtime").toAbsolutePath().normalize();
        Path actual = root.toAbsolutePath().normalize();
        if (!actual.equals(expected)) {
            throw new IOException("Refus de supprimer un dossier runtime inattendu: " + root);
        }
        if (!"obvino-runtime".equalsIgnoreCase(expected.getFileName().toString())) {
            throw new IOException("Racine runtime invalide: " + expected);
        }
    }

    /**
     * A reverse-sorted walk deletes children before parents ("a/b" before "a"); a failure partway
     * leaves the remainder in place and propagates. A missing root is a no-op.
     */
    private static void deleteTreeIfExists(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * A no-op off Windows. Both the storage root and the runtime path must equal their expected
     * locations before reg.exe runs with /f, which overwrites any existing value without
     * prompting; a non-zero exit becomes an IOException carrying the tool's output.
     */
    private static void rememberInstalledRuntimeRoot(Path runtimeRoot) throws IOException {
        if (!isWindows()) {
            return;
        }
        Path storage = DesktopPaths.runtimeStorageDir();
        assertSafeRuntimeStorageRoot(storage);
        Path expectedRuntime = DesktopPaths.managedRuntimeInstallDir().toAbsolutePath().normalize();
        Path actualRuntime = runtimeRoot.toAbsolutePath().normalize();
        if (!actualRuntime.equals(expectedRuntime)) {
            throw new IOException("Refus d'enregistrer un chemin runtime inattendu: " + runtimeRoot);
        }
        ProcessBuilder builder = new ProcessBuilder(
            "reg.exe",
            "add",
            WINDOWS_REGISTRY_KEY,
            "/v",
            WINDOWS_RUNTIME_ROOT_VALUE,
            "/t",
            "REG_SZ",
            "/d",
            actualRuntime.toString(),
            "/f"
        );
        // Merging stderr into stdout leaves one stream to read, which supplies the error text for
        // the exception.
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            // The process's pipes are closed once read, so repeated checks leave no handles open.
            process.getOutputStream().close();
            int exitCode = process.waitFor();
            String output;
            try (InputStream processOutput = process.getInputStream()) {
                output = new String(processOutput.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (exitCode != 0) {
                throw new IOException("Impossible d'enregistrer le chemin runtime pour la désinstallation: " + output);
            }
            logRuntimeInstall("Chemin runtime enregistre pour desinstallation: " + actualRuntime);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Enregistrement du chemin runtime interrompu.", exception);
        }
    }

    /**
     * Substring match on os.name, lower-cased with the root locale so locale-specific casing rules
     * cannot change the result.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static void logRuntimeInstall(String message) {
        DesktopJavaLog.info("Runtime install - " + message);
    }

    /**
     * On Windows the client trusts the Windows root certificate store; elsewhere, or when that
     * store cannot be loaded, it keeps the JDK's default trust.
     */
    private static HttpClient newHttpClient(Duration connectTimeout) {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(connectTimeout);
        SSLContext windowsContext = windowsRootSslContext();
        if (windowsContext != null) {
            builder.sslContext(windowsContext);
        }
        return builder.build();
    }

    /**
     * Loading the Windows-ROOT keystore with a null stream and password reads the current user's
     * trusted roots through the JDK's Windows provider; the context built from it uses only those
     * roots, not the JDK cacerts file.
     */
    private static SSLContext windowsRootSslContext() {
        String osName = System.getProperty("os.name", "");
        if (!osName.toLowerCase(Locale.ROOT).contains("win")) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-ROOT");
            keyStore.load(null, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), null);
            return context;
        } catch (IOException | GeneralSecurityException exception) {
            logRuntimeInstall("Magasin certificats Windows indisponible pour HTTPS Java: " + exception.getMessage());
            return null;
        }
    }

    /**
     * The zip name this build expects; the cached fallback and the installed marker both carry it.
     */
    private static String expectedRuntimePackageFileName() {
        return "anon2-runtime-v1.0.6.zip";
    }

    /**
     * Package name recorded by the seed path; hasExpectedInstalledPackage accepts it as an
     * alternative to the zip name.
     */
    private static String expectedRuntimeSeedPackageFileName() {
        return RUNTIME_SEED_PACKAGE_PREFIX + "v1.0.6";
    }

    /**
     * Replaces the last path segment of the manifest URL: "a/b/m.json" with "f.zip" gives
     * "a/b/f.zip". Without any slash, the bare file name becomes a relative URI.
     */
    private static URI defaultDownloadUrl(String fileName) {
        String manifestUrl = DesktopPaths.runtimePackageManifestUrl();
        int lastSlash = manifestUrl.lastIndexOf('/');
        if (lastSlash >= 0) {
            return URI.create(manifestUrl.substring(0, lastSlash + 1) + fileName);
        }
        return URI.create(fileName);
    }

    /**
     * The listener runs synchronously on the installing thread, once per buffer, so a slow
     * listener slows the install.
     */
    private static void publish(ProgressListener listener, RuntimeInstallPhase phase, String message, long processedBytes, long totalBytes) {
        listener.onProgress(new RuntimeInstallProgress(phase, message, processedBytes, totalBytes));
    }

    /**
     * Polled between phases and per buffer; the exception is an IOException, so every cleanup
     * catch also handles cancellation.
     */
    private static void checkCancelled(CancellationToken cancellationToken) throws RuntimeInstallCancelledException {
        if (cancellationToken.isCancellationRequested()) {
            throw new RuntimeInstallCancelledException();
        }
    }

    /**
     * Missing or JSON-null values read as "", which fails every equality and pattern check;
     * present values are trimmed.
     */
    private static String readString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    /**
     * Receives immutable snapshots, once per buffer read during transfers, so implementations see
     * many calls per phase.
     */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(RuntimeInstallProgress progress);
    }

    /**
     * Polled cooperatively; returning true stops the install at the next check, not immediately.
     */
    @FunctionalInterface
    public interface CancellationToken {
        boolean isCancellationRequested();
    }

    /**
     * Phases are not strictly sequential: VERIFY can appear before and after DOWNLOAD, and the
     * seed path publishes only INSTALL and COMPLETE.
     */
    public enum RuntimeInstallPhase {
        MANIFEST,
        DOWNLOAD,
        VERIFY,
        UNZIP,
        INSTALL,
        COMPLETE
    }

    /**
     * Immutable snapshot; the private constructor means only the installer creates them.
     */
    public static final class RuntimeInstallProgress {
        private final RuntimeInstallPhase phase;
        private final String message;
        private final long processedBytes;
        private final long totalBytes;

        private RuntimeInstallProgress(RuntimeInstallPhase phase, String message, long processedBytes, long totalBytes) {
            this.phase = phase;
            this.message = message;
            this.processedBytes = processedBytes;
            this.totalBytes = totalBytes;
        }

        public RuntimeInstallPhase getPhase() {
            return phase;
        }

        public String getMessage() {
            return message;
        }

        public long getProcessedBytes() {
            return processedBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        /**
         * Totals of 0 and -1 both mean an unknown size.
         */
        public boolean isDeterminate() {
            return totalBytes > 0L;
        }

        /**
         * Clamped to 0..100: 50 of 200 bytes gives 25, and if more bytes arrive than
         * Content-Length announced, the value stays at 100.
         */
        public int percent() {
            if (!isDeterminate()) {
                return 0;
            }
            long percent = Math.min(100L, Math.max(0L, (processedBytes * 100L) / totalBytes));
            return (int) percent;
        }
    }

    /**
     * An IOException subclass so existing throws clauses carry it; callers can tell cancellation
     * from failure by its type.
     */
    public static final class RuntimeInstallCancelledException extends IOException {
        private RuntimeInstallCancelledException() {
            super("Installation des composants Anon2 annulée.");
        }
    }

    /**
     * Raised for non-2xx manifest or package responses, carrying the status and URI so callers can
     * react to specific codes.
     */
    public static final class HttpStatusIOException extends IOException {
        private final int statusCode;
        private final URI uri;

        private HttpStatusIOException(String message, int statusCode, URI uri) {
            super(message);
            this.statusCode = statusCode;
            this.uri = uri;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public URI getUri() {
            return uri;
        }
    }

    /**
     * Immutable description of one package, read from the remote manifest or built for the
     * cached-zip and seed paths; source records which.
     */
    private static final class RuntimePackageInfo {
        private final String runtimeVersion;
        private final URI downloadUrl;
        private final String fileName;
        private final String sha256;
        /**
         * -1 when the manifest omits sizeBytes or gives a non-numeric value.
         */
        private final long sizeBytes;
        private final String layout;
        private final String source;

        private RuntimePackageInfo(
            String runtimeVersion,
            URI downloadUrl,
            String fileName,
            String sha256,
            long sizeBytes,
            String layout,
            String source
        ) {
            this.runtimeVersion = runtimeVersion;
            this.downloadUrl = downloadUrl;
            this.fileName = fileName;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.layout = layout;
            this.source = source;
        }

        /**
         * Rejects, in order: non-JSON, a non-object root, a blank required field or malformed
         * hash, an unexpected version, then a layout mismatch. Each rejection is an IOException,
         * so readPackageInfo can fall back to a cached zip.
         */
        private static RuntimePackageInfo fromJson(String json) throws IOException {
            JsonElement root;
            try {
                root = JsonParser.parseString(json);
            } catch (JsonParseException exception) {
                // A body that is not JSON, such as a proxy's page, fails like any other unreadable
                // manifest, so the cached zip can still be used.
                throw new IOException("Manifest runtime invalide.", exception);
            }
            if (!root.isJsonObject()) {
                throw new IOException("Manifest runtime invalide.");
            }
            JsonObject object = root.getAsJsonObject();
            String runtimeVersion = readString(object, "runtimeVersion");
            String downloadUrl = readString(object, "downloadUrl");
            String fileName = readString(object, "fileName");
            String sha256 = readString(object, "sha256");
            String layout = readString(object, "layout");
            // sizeBytes is optional; readLong turns absence or a bad value into -1.
            long sizeBytes = readLong(object, "sizeBytes", -1L);
            if (runtimeVersion.isBlank() || downloadUrl.isBlank() || fileName.isBlank()
                || !SHA256_PATTERN.matcher(sha256).matches()) {
                throw new IOException("Manifest runtime incomplet.");
            }
            if (!"v1.0.6".equals(runtimeVersion)) {
                throw new IOException("Manifest runtime incompatible. Attendu v1.0.6"
                    + ", obtenu " + runtimeVersion + ".");
            }
            if (!EXPECTED_RUNTIME_LAYOUT.equals(layout)) {
                throw new IOException("Manifest runtime incompatible. Layout attendu " + EXPECTED_RUNTIME_LAYOUT
                    + ", obtenu " + layout + ".");
            }
            return new RuntimePackageInfo(
                runtimeVersion,
                URI.create(downloadUrl),
                fileName,
                sha256,
                sizeBytes,
                layout,
                RUNTIME_SOURCE_DOWNLOAD
            );
        }

        /**
         * Gson's getAsLong throws a RuntimeException for non-numeric strings or non-primitive
         * values; those cases return the default.
         */
        private static long readLong(JsonObject object, String name, long defaultValue) {
            JsonElement value = object.get(name);
            if (value == null || value.isJsonNull()) {
                return defaultValue;
            }
            try {
                return value.getAsLong();
            } catch (RuntimeException ignored) {
                return defaultValue;
            }
        }
    }
}
