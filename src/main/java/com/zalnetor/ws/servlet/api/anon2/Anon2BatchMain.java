/*
 * Entry point of the standalone batch service. It parses the arguments into Anon2Config, binds a
 * loopback server socket as a single-instance lock, then runs processing passes forever, pausing
 * between passes. A pass that throws is only logged and the loop goes on. Only startup failures
 * end the process: exit code 2 for bad arguments, and 1 when the lock is held or the socket cannot
 * open.
 */
package com.zalnetor.ws.servlet.api.anon2;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The batch service: processes the documents deposited in the input directory (for example by
 * Anon2WebBridge.deposit) every poll interval, until the process is stopped. The loopback lock
 * keeps a second instance from running.
 */
public final class Anon2BatchMain {

    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Anon2BatchMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        Anon2Config config;
        try {
            config = Anon2Config.fromArgs(args);
        } catch (Anon2ProcessingException | NumberFormatException e) {
            System.out.println(e.getMessage());
            System.exit(2);
            // The return lets the compiler see that config is always assigned past this block.
            return;
        }

        // Nothing ever accepts on this socket; keeping it bound for the whole loop is the lock
        // itself. It is released only when an exception leaves the loop, for example an interrupt
        // during the sleep.
        try (ServerSocket lock = new ServerSocket(Anon2Config.DEFAULT_JAVA_LOCK_PORT, 1,
                InetAddress.getByName(Anon2Config.DEFAULT_JAVA_LOCK_HOST))) {
            log("Anon2 batch started: input=" + config.getInputDir() + " output=" + config.getOutputDir());
            while (true) {
                try {
                    // A new processor is built for each pass with the never-cancel token, so only
                    // ending the process stops the loop.
                    int failures = new Anon2BatchProcessor(config).processInputDirectory();
                    if (failures > 0) {
                        log("Anon2 batch pass finished with " + failures + " failed document(s), see " + config.getErrorDir());
                    }
                } catch (Anon2ProcessingException | IOException e) {
                    log("Anon2 batch pass failed: " + e.getMessage());
                }
                // The pause between passes reuses the Python poll interval from the config.
                Thread.sleep(config.getPythonPollIntervalMs());
            }
        } catch (BindException e) {
            System.out.println("Anon2 batch already running: lock " + Anon2Config.DEFAULT_JAVA_LOCK_HOST + ":"
                    + Anon2Config.DEFAULT_JAVA_LOCK_PORT + " is held.");
            System.exit(1);
        } catch (IOException e) {
            System.out.println("Anon2 batch cannot start: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Logs to stdout and to the Java batch log file; a log file that cannot be written only loses
     * the file copy.
     */
    private static void log(String message) {
        String line = LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT) + " INFO Anon2BatchMain " + message;
        System.out.println(line);
        // This path is the config default, not one taken from the parsed arguments.
        Path logFile = Path.of(Anon2Config.DEFAULT_JAVA_LOG_FILE);
        try {
            Files.createDirectories(logFile.getParent());
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("Unable to append Java batch log " + logFile + ": " + e.getMessage());
        }
    }
}
