/*
 * Checks a plain-text version published at VERSION_URL against VersionValues.getVersion() and
 * reports the outcome in Swing dialogs owned by the parent window. activeCheck runs checkNow on a
 * daemon thread. checkNow downloads the text and compares it segment by segment with the running
 * version. Each dialog is queued onto the event dispatch thread with invokeLater. checkNow can
 * also be called directly for a CheckResult without dialogs. Accepting the new-version prompt
 * opens DOWNLOAD_URL through DesktopUtil.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.util.DesktopUtil;
import com.obvino.anon2desktop.version.VersionValues;

import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class NewVersionChecker {

    /**
     * Resolved once, when the class loads; if it is not a valid URI, URI.create throws
     * IllegalArgumentException, which the background check reports like a network failure.
     */
    private static final String VERSION_URL = DesktopPaths.versionCheckUrl();
    private static final String DOWNLOAD_URL = "https://www.desktop-vendor.example";

    /**
     * An expired timeout surfaces as an IOException and ends in the error dialog rather than a
     * hung thread.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final Window parent;

    public NewVersionChecker(Window parent) {
        this.parent = Objects.requireNonNull(parent, "parent cannot be null!");
    }

    /**
     * Returns at once; the daemon thread does not keep the JVM alive at exit, and the result shows
     * up later as a dialog.
     */
    public void activeCheck() {

        Thread thread = new Thread(
                this::activeCheckNewVersionInThread,
                "anon2-version-check"
        );
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs off the event dispatch thread, so it only queues dialogs. IllegalArgumentException also
     * covers Integer.parseInt overflow, since NumberFormatException extends it.
     */
    private void activeCheckNewVersionInThread() {
        CheckResult result;
        try {
            result = checkNow();
        } catch (IOException | IllegalArgumentException e) {
            showError("Impossible de vérifier la version disponible.\n\n" + e.getMessage());
            return;
        }

        if (result.isNewVersionAvailable()) {
            showNewVersion(result.getServerVersion());
        } else {
            showInfo("Vous disposez de la dernière version: " + VersionValues.getVersion());
        }
    }

    /**
     * Blocks the caller. It reports an update only when the server version compares strictly
     * greater, so "1.2" against "1.2.0" is not one.
     */
    public CheckResult checkNow() throws IOException {
        String serverVersion = fetchServerVersion();
        boolean newVersionAvailable = compareVersions(
                serverVersion,
                VersionValues.getVersion()
        ) > 0;

        return new CheckResult(
                serverVersion,
                VersionValues.getVersion(),
                newVersionAvailable
        );
    }

    private String fetchServerVersion() throws IOException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        HttpRequest request = HttpRequest.newBuilder(URI.create(VERSION_URL))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, then reports
            // the interruption as an IOException so callers handle a single failure type.
            Thread.currentThread().interrupt();
            throw new IOException("Vérification de version interrompue.", e);
        }

        int statusCode = response.statusCode();
        // Any status outside 200-299 counts as failure instead of parsing an error page as a
        // version.
        if (statusCode < 200 || statusCode >= 300) {
            throw new IOException("HTTP " + statusCode + " sur " + VERSION_URL);
        }

        // Drops surrounding whitespace such as a trailing newline; a blank body becomes an I/O
        // error.
        String version = response.body().trim();
        if (version.isEmpty()) {
            throw new IOException("La version distante est vide.");
        }

        return version;
    }

    /**
     * The confirm dialog is modal on the event dispatch thread, and Yes opens the page from that
     * thread; No or closing does nothing.
     */
    private void showNewVersion(String serverVersion) {
        SwingUtilities.invokeLater(() -> {
            String message =
                    "Une nouvelle version est disponible: " + serverVersion + ".\n\n"
                            + "Voulez-vous ouvrir la page de téléchargement ?";

            int response = JOptionPane.showConfirmDialog(
                    parent,
                    message,
                    "Anon2 Desktop",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE
            );

            if (response == JOptionPane.YES_OPTION) {
                openDownloadPageWithErrorDialog();
            }
        });
    }

    public static void openDownloadPage() throws IOException {
        DesktopUtil.openUrl(DOWNLOAD_URL);
    }

    private void openDownloadPageWithErrorDialog() {
        try {
            openDownloadPage();
        } catch (IOException | IllegalArgumentException e) {
            showError("Impossible d'ouvrir la page de téléchargement.\n\n" + e.getMessage());
        }
    }

    private void showInfo(String message) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                parent,
                message,
                "Anon2 Desktop",
                JOptionPane.INFORMATION_MESSAGE
        ));
    }

    private void showError(String message) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                parent,
                message,
                "Anon2 Desktop",
                JOptionPane.ERROR_MESSAGE
        ));
    }

    /**
     * Compares numerically from the left, treating missing segments as 0: "1.10" against "1.9" is
     * positive because 10 > 9, and "2" against "2.0.0" is 0.
     */
    private static int compareVersions(String left, String right) {
        int[] leftSegments = parseVersionSegments(left);
        int[] rightSegments = parseVersionSegments(right);

        int length = Math.max(leftSegments.length, rightSegments.length);
        for (int i = 0; i < length; i++) {
            int leftValue = i < leftSegments.length ? leftSegments[i] : 0;
            int rightValue = i < rightSegments.length ? rightSegments[i] : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }

        return 0;
    }

    /**
     * Trims and drops one leading "v" or "V". It skips characters before the first digit or dot
     * and stops at the first other character after that, so "v1.2.3-beta" yields [1, 2, 3].
     */
    private static int[] parseVersionSegments(String version) {
        Objects.requireNonNull(version, "version cannot be null!");

        String text = version.trim();
        if (text.startsWith("v") || text.startsWith("V")) {
            text = text.substring(1);
        }

        // Keep the leading run of digits and dots, stopping at the first other character after it
        StringBuilder numericVersion = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (Character.isDigit(current) || current == '.') {
                numericVersion.append(current);
            } else if (numericVersion.length() > 0) {
                break;
            }
        }

        String normalized = numericVersion.toString();
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Version invalide: " + version);
        }

        // split drops trailing empty strings, so "1.2." gives [1, 2], while "1..2" or ".5" fails
        // the check below.
        String[] parts = normalized.split("\\.");
        int[] segments = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isBlank()) {
                throw new IllegalArgumentException("Version invalide: " + version);
            }
            segments[i] = Integer.parseInt(parts[i]);
        }

        return segments;
    }

    /**
     * Immutable result of checkNow; only this class can construct it.
     */
    public static final class CheckResult {
        private final String serverVersion;
        private final String currentVersion;
        private final boolean newVersionAvailable;

        private CheckResult(
                String serverVersion,
                String currentVersion,
                boolean newVersionAvailable
        ) {
            this.serverVersion = serverVersion;
            this.currentVersion = currentVersion;
            this.newVersionAvailable = newVersionAvailable;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public boolean isNewVersionAvailable() {
            return newVersionAvailable;
        }
    }
}
