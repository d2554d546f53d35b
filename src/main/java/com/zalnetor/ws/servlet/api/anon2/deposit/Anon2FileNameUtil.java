/*
 * Builds "_anon" file names and paths and checks that a single file name is legal on Windows.
 * getAnonPath keeps the input's directory and changes only the last path element, using
 * getAnonFilename. The two nativeFileName overloads return their input unchanged or throw
 * IllegalArgumentException, and neither touches the file system.
 */
package com.zalnetor.ws.servlet.api.anon2.deposit;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

// File name helpers, including checks against Windows file name rules.
public final class Anon2FileNameUtil {

    /**
     * These are the printable characters Windows forbids; control characters below 0x20 are
     * rejected separately in the loop.
     */
    private static final String WINDOWS_INVALID_FILENAME_CHARS = "<>:\"|?*";

    private Anon2FileNameUtil() {}

    // Inserts "_anon" before the extension, or appends it when there is none.
    public static String getAnonFilename(String inFileName) {
        Objects.requireNonNull(inFileName, "inFileName cannot be null!");
        int dot = inFileName.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name whole, so ".env" becomes ".env_anon", and a
        // trailing dot gives "a._anon"; "report.pdf" becomes "report_anon.pdf" and "a.tar.gz"
        // becomes "a.tar_anon.gz".
        if (dot > 0 && dot != inFileName.length() - 1) {
            return inFileName.substring(0, dot) + "_anon" + inFileName.substring(dot);
        }
        return inFileName + "_anon";
    }

    // Resolves the anonymized file name next to the input path.
    public static Path getAnonPath(Path inputPath) {
        Objects.requireNonNull(inputPath, "inputPath cannot be null!");
        Path parent = inputPath.getParent();
        String anonName = getAnonFilename(inputPath.getFileName().toString());
        // A path with no parent yields a bare relative name rather than one resolved against any
        // directory.
        return parent == null ? Path.of(anonName) : parent.resolve(anonName);
    }

    // Returns the name unchanged if Windows accepts it as a plain file name, otherwise throws.
    public static String nativeFileName(String fileName) {
        Objects.requireNonNull(fileName, "fileName cannot be null!");
        if (fileName.isEmpty()) {
            throw new IllegalArgumentException("fileName cannot be empty!");
        }
        if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("fileName cannot contain path separators: " + fileName);
        }
        if (".".equals(fileName) || "..".equals(fileName)) {
            throw new IllegalArgumentException("fileName cannot be a relative path segment: " + fileName);
        }
        // Windows drops trailing dots and spaces when it stores a name, so such a name would not
        // round-trip.
        if (fileName.endsWith(".") || fileName.endsWith(" ")) {
            throw new IllegalArgumentException("fileName cannot end with a dot or space: " + fileName);
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (c < 0x20 || WINDOWS_INVALID_FILENAME_CHARS.indexOf(c) >= 0) {
                throw new IllegalArgumentException("fileName contains a character forbidden by Windows: " + fileName);
            }
        }
        // The device name check uses the trimmed stem before the first dot, as Windows does.
        // "con.txt", "Nul .log" and "com1.tar.gz" are rejected.
        int firstDot = fileName.indexOf('.');
        String stem = (firstDot < 0 ? fileName : fileName.substring(0, firstDot)).trim().toUpperCase(Locale.ROOT);
        if (isWindowsReservedDeviceName(stem)) {
            throw new IllegalArgumentException("fileName is reserved by Windows: " + fileName);
        }
        return fileName;
    }

    /**
     * Only the last path element is validated; the parent directories are not checked.
     */
    public static String nativeFileName(Path path) {
        Objects.requireNonNull(path, "path cannot be null!");
        Path fileName = path.getFileName();
        if (fileName == null) {
            throw new IllegalArgumentException("path has no file name: " + path);
        }
        return nativeFileName(fileName.toString());
    }

    public static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is removed, so "a.tar.gz" gives "a.tar"; a name whose only dot
        // is at index 0 is returned as is.
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    private static boolean isWindowsReservedDeviceName(String stem) {
        if ("CON".equals(stem) || "PRN".equals(stem) || "AUX".equals(stem) || "NUL".equals(stem)) {
            return true;
        }
        // After the four fixed names, only a four-letter stem can be reserved, so "COM0" and
        // "LPT10" are allowed while "LPT9" is rejected.
        if (stem.length() != 4) {
            return false;
        }
        String prefix = stem.substring(0, 3);
        char suffix = stem.charAt(3);
        return ("COM".equals(prefix) || "LPT".equals(prefix))
                && suffix >= '1'
                && suffix <= '9';
    }
}
