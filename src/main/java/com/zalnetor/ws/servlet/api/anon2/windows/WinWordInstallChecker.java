/*
 * Runs reg query for the default value of one App Paths key and looks only at the exit code.
 * Output and errors are discarded, and the call blocks for at most ten seconds before giving up
 * with an IOException.
 */
package com.zalnetor.ws.servlet.api.anon2.windows;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Asks the Windows registry, through the reg command, whether Microsoft Word is registered.
 */
public final class WinWordInstallChecker {

    private static final String WORD_APP_PATH_KEY =
            "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Winword.exe";
    private static final long TIMEOUT_MS = 10_000L;

    private WinWordInstallChecker() {
    }

    /**
     * True when the key is found (reg exits 0). IOException when reg cannot run.
     */
    public static boolean checkInstalled() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("reg", "query", WORD_APP_PATH_KEY, "/ve");
        builder.redirectErrorStream(true);
        // Discarding the merged output means the child can never block on a full pipe while
        // waitFor runs.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        try {
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("reg query n'a pas répondu à temps.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing as IOException, so callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Vérification de Microsoft Word interrompue.", e);
        }
        return process.exitValue() == 0;
    }
}
