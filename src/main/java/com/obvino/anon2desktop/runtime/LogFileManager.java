/*
 * Keeps one append-only text log per path, bounded by size rotation into numbered sibling
 * archives, and reads back its last part. Writers call appendLine and readers call readTail. Both
 * first run rotateIfNeededInternal, so a log at or above MAX_LOG_BYTES is shifted to ".1" before
 * it is used. Every public method is static synchronized on the class, so appends, reads, clears
 * and rotations in one JVM never overlap.
 */
package com.obvino.anon2desktop.runtime;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public final class LogFileManager {
    /**
     * 10 MiB (10,485,760 bytes). The size is checked before a write, so a file can pass this limit
     * by the line that is written next.
     */
    public static final long MAX_LOG_BYTES = 10L * 1024L * 1024L;
    /**
     * Archives go from ".1" (newest) to ".5" (oldest); a sixth generation is deleted.
     */
    public static final int MAX_ARCHIVES = 5;
    public static final int TAIL_BYTES = 512 * 1024;

    private LogFileManager() {
    }

    /**
     * Creates missing parent directories, then appends the line plus the platform line separator
     * as UTF-8, creating the file if needed.
     */
    public static synchronized void appendLine(Path logFile, String line) throws IOException {
        Objects.requireNonNull(logFile, "logFile cannot be null!");
        Objects.requireNonNull(line, "line cannot be null!");
        Path parent = logFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        rotateIfNeededInternal(logFile);
        Files.writeString(
                logFile,
                line + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    public static synchronized String readTail(Path logFile) throws IOException {
        Objects.requireNonNull(logFile, "logFile cannot be null!");
        boolean rotated = rotateIfNeededInternal(logFile);
        Path readableFile = logFile;
        // A rotation has just moved the live log to ".1", so the text just written is read from
        // there.
        if (!Files.isRegularFile(readableFile) && rotated) {
            Path latestArchive = archivePath(logFile, 1);
            if (Files.isRegularFile(latestArchive)) {
                readableFile = latestArchive;
            }
        }
        if (!Files.isRegularFile(readableFile)) {
            return null;
        }
        try (SeekableByteChannel channel = Files.newByteChannel(readableFile, StandardOpenOption.READ)) {
            long size = channel.size();
            // For example, a 600,000-byte file gives offset 75,712 and length 524,288. The length
            // is at most TAIL_BYTES, so the int cast cannot overflow.
            long offset = Math.max(0L, size - TAIL_BYTES);
            int length = (int) (size - offset);
            ByteBuffer buffer = ByteBuffer.allocate(length);
            channel.position(offset);
            // A single read may return fewer bytes, so the loop runs until the buffer is full or
            // end of file (-1).
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            buffer.flip();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            // When reading starts mid-file, the cut first line is dropped. UTF-8 never uses the
            // byte '\n' inside a multibyte character.
            int start = offset == 0L ? 0 : firstLineStart(data);
            return new String(data, start, data.length - start, StandardCharsets.UTF_8);
        }
    }

    public static synchronized void clear(Path logFile) throws IOException {
        Objects.requireNonNull(logFile, "logFile cannot be null!");
        Path parent = logFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(
                logFile,
                "",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    public static synchronized void rotateIfNeeded(Path logFile) {
        rotateIfNeededInternal(logFile);
    }

    /**
     * Returns true only when a rotation took place. I/O and runtime failures are swallowed and
     * count as "not rotated", so logging never fails because of rotation. A null path still
     * throws, because the check sits outside the try.
     */
    private static boolean rotateIfNeededInternal(Path logFile) {
        Objects.requireNonNull(logFile, "logFile cannot be null!");
        try {
            if (!Files.isRegularFile(logFile) || Files.size(logFile) < MAX_LOG_BYTES) {
                return false;
            }
            rotate(logFile);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Frees slot 5, then moves 4→5, 3→4, 2→3 and 1→2 from the oldest down so no archive is
     * overwritten, then renames the live file to ".1". For example, app.log becomes app.log.1.
     */
    private static void rotate(Path logFile) throws IOException {
        Path lastArchive = archivePath(logFile, MAX_ARCHIVES);
        Files.deleteIfExists(lastArchive);
        for (int index = MAX_ARCHIVES - 1; index >= 1; index--) {
            Path source = archivePath(logFile, index);
            if (Files.exists(source)) {
                Files.move(source, archivePath(logFile, index + 1), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(logFile, archivePath(logFile, 1), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Path archivePath(Path logFile, int index) {
        return logFile.resolveSibling(logFile.getFileName().toString() + "." + index);
    }

    /**
     * Returns the index just after the first '\n', or 0 when there is none, so a tail without a
     * newline is kept whole.
     */
    private static int firstLineStart(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                return i + 1;
            }
        }
        return 0;
    }
}
