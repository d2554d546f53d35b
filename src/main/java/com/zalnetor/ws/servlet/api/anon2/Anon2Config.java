/*
 * Holds the batch settings: six working directories, a profile name, a strict-blocking flag, and
 * the timeout and poll interval used when waiting on the Python side. fromArgs reads "--key value"
 * pairs into the private Builder, then applyDefaults fills every field still unset, and build
 * passes the Builder to the constructor, which copies it into final fields. fromDefaults skips
 * parsing and goes straight to defaults. A help request, an unknown flag or a missing value all
 * surface as Anon2ProcessingException with CONFIGURATION_ERROR. The log-file and lock constants
 * appear only in the usage text, not in instances.
 */
package com.zalnetor.ws.servlet.api.anon2;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public final class Anon2Config {

    public static final String DEFAULT_BASE_DIR = "/home/anon2";
    public static final String DEFAULT_INPUT_DIR = DEFAULT_BASE_DIR + "/anon2-in";
    public static final String DEFAULT_OUTPUT_DIR = DEFAULT_BASE_DIR + "/anon2-out";
    public static final String DEFAULT_ERROR_DIR = DEFAULT_BASE_DIR + "/anon2-error";
    public static final String DEFAULT_WORK_DIR = DEFAULT_BASE_DIR + "/anon2-work";
    public static final String DEFAULT_PYTHON_DEPOSIT_DIR = DEFAULT_BASE_DIR + "/anon2-python-deposit";
    public static final String DEFAULT_ARCHIVE_DIR = DEFAULT_BASE_DIR + "/anon2-archive";
    public static final String DEFAULT_JAVA_LOG_FILE = DEFAULT_BASE_DIR + "/anon2-java.log";
    public static final String DEFAULT_PROFILE = "cnoec_sandbox";
    public static final boolean DO_DELETE_ANON_FILES = true;
    public static final boolean DEFAULT_STRICT_BLOCKING = true;
    /**
     * 20 minutes: 20 * 60 * 1000 = 1,200,000 ms; the long suffix keeps the product in long
     * arithmetic.
     */
    public static final long DEFAULT_PYTHON_WAIT_TIMEOUT_MS = 20 * 60 * 1000L;
    public static final long DEFAULT_PYTHON_POLL_INTERVAL_MS = 100L;
    /**
     * Shown only in usage(); no instance field carries the lock host or port.
     */
    public static final String DEFAULT_JAVA_LOCK_HOST = "127.0.0.1";
    public static final int DEFAULT_JAVA_LOCK_PORT = 13348;

    private final Path inputDir;
    private final Path outputDir;
    private final Path errorDir;
    private final Path workDir;
    private final Path pythonDepositDir;
    private final Path archiveDir;
    private final String profile;
    private final boolean strictBlocking;
    private final long pythonWaitTimeoutMs;
    private final long pythonPollIntervalMs;

    /**
     * Paths and profile must be non-null, and a null one throws NullPointerException rather than
     * Anon2ProcessingException. The two longs are copied unchecked, so both factories call
     * applyDefaults first to keep them positive.
     */
    private Anon2Config(Builder builder) {
        this.inputDir = Objects.requireNonNull(builder.inputDir, "inputDir cannot be null!");
        this.outputDir = Objects.requireNonNull(builder.outputDir, "outputDir cannot be null!");
        this.errorDir = Objects.requireNonNull(builder.errorDir, "errorDir cannot be null!");
        this.workDir = Objects.requireNonNull(builder.workDir, "workDir cannot be null!");
        this.pythonDepositDir = Objects.requireNonNull(builder.pythonDepositDir, "pythonDepositDir cannot be null!");
        this.archiveDir = Objects.requireNonNull(builder.archiveDir, "archiveDir cannot be null!");
        this.profile = Objects.requireNonNull(builder.profile, "profile cannot be null!");
        this.strictBlocking = builder.strictBlocking;
        this.pythonWaitTimeoutMs = builder.pythonWaitTimeoutMs;
        this.pythonPollIntervalMs = builder.pythonPollIntervalMs;
    }

    /**
     * build declares the checked exception, so it is rethrown here as an unchecked
     * IllegalStateException to keep this factory's signature free of throws.
     */
    public static Anon2Config fromDefaults() {
        Builder builder = new Builder();
        builder.applyDefaults();
        try {
            return builder.build();
        } catch (Anon2ProcessingException e) {
            throw new IllegalStateException("Unable to build default Anon2 configuration", e);
        }
    }

    /**
     * Each value-taking flag advances i with ++i, so the value is consumed and skipped by the
     * loop. A repeated flag overwrites the earlier value, and an empty array yields pure defaults.
     * Long.parseLong throws NumberFormatException, which is unchecked and not wrapped, for input
     * such as "--python-poll-ms abc".
     */
    public static Anon2Config fromArgs(String[] args) throws Anon2ProcessingException {
        Builder builder = new Builder();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--input-dir".equals(arg)) {
                builder.inputDir = requirePathValue(args, ++i, arg);
            } else if ("--output-dir".equals(arg)) {
                builder.outputDir = requirePathValue(args, ++i, arg);
            } else if ("--error-dir".equals(arg)) {
                builder.errorDir = requirePathValue(args, ++i, arg);
            } else if ("--work-dir".equals(arg)) {
                builder.workDir = requirePathValue(args, ++i, arg);
            } else if ("--python-deposit-dir".equals(arg)) {
                builder.pythonDepositDir = requirePathValue(args, ++i, arg);
            } else if ("--archive-dir".equals(arg)) {
                builder.archiveDir = requirePathValue(args, ++i, arg);
            } else if ("--profile".equals(arg)) {
                builder.profile = requireValue(args, ++i, arg);
            } else if ("--strict-blocking".equals(arg)) {
                // Boolean.parseBoolean returns true only for "true" in any case, so
                // "--strict-blocking yes" sets false without an error.
                builder.strictBlocking = Boolean.parseBoolean(requireValue(args, ++i, arg));
            } else if ("--python-timeout-ms".equals(arg)) {
                // Zero or negative values are stored but later replaced by applyDefaults, so
                // "--python-timeout-ms 0" ends up as 1,200,000.
                builder.pythonWaitTimeoutMs = Long.parseLong(requireValue(args, ++i, arg));
            } else if ("--python-poll-ms".equals(arg)) {
                builder.pythonPollIntervalMs = Long.parseLong(requireValue(args, ++i, arg));
            } else if ("--help".equals(arg) || "-h".equals(arg)) {
                // Help is reported through the same exception type, with the usage text as the
                // message, so parsing stops at the first -h.
                throw new Anon2ProcessingException(Anon2ErrorCode.CONFIGURATION_ERROR, usage());
            } else {
                throw new Anon2ProcessingException(Anon2ErrorCode.CONFIGURATION_ERROR, "Unknown argument: " + arg);
            }
        }
        // Runs after the loop so only flags that were not given receive defaults. Default paths
        // stay as written, while flag paths have been made absolute.
        builder.applyDefaults();
        return builder.build();
    }

    public static String usage() {
        return "Usage:\n"
                + "  java ... com.zalnetor.ws.servlet.api.anon2.Anon2BatchMain [options]\n\n"
                + "Options:\n"
                + "  --input-dir <dir>             Default: " + DEFAULT_INPUT_DIR + "\n"
                + "  --output-dir <dir>            Default: " + DEFAULT_OUTPUT_DIR + "\n"
                + "  --error-dir <dir>             Default: " + DEFAULT_ERROR_DIR + "\n"
                + "  --work-dir <dir>              Default: " + DEFAULT_WORK_DIR + "\n"
                + "  --python-deposit-dir <dir>    Default: " + DEFAULT_PYTHON_DEPOSIT_DIR + "\n"
                + "  --archive-dir <dir>           Default: " + DEFAULT_ARCHIVE_DIR + "\n"
                + "  --profile <name>              Default: " + DEFAULT_PROFILE + "\n"
                + "  --strict-blocking <true|false> Default: " + DEFAULT_STRICT_BLOCKING + "\n"
                + "  --python-timeout-ms <ms>      Default: " + DEFAULT_PYTHON_WAIT_TIMEOUT_MS + "\n"
                + "  --python-poll-ms <ms>         Default: " + DEFAULT_PYTHON_POLL_INTERVAL_MS + "\n"
                + "  Java batch log file:          " + DEFAULT_JAVA_LOG_FILE + "\n"
                + "  Java batch lock:              " + DEFAULT_JAVA_LOCK_HOST + ":" + DEFAULT_JAVA_LOCK_PORT + "\n"
                + "  -h, --help                    Show this help.\n\n"
                + "Default Anon2 directories:\n"
                + "  base:           " + DEFAULT_BASE_DIR + "\n"
                + "  input:          " + DEFAULT_INPUT_DIR + "\n"
                + "  output:         " + DEFAULT_OUTPUT_DIR + "\n"
                + "  error:          " + DEFAULT_ERROR_DIR + "\n"
                + "  work:           " + DEFAULT_WORK_DIR + "\n"
                + "  python deposit: " + DEFAULT_PYTHON_DEPOSIT_DIR + "\n"
                + "  archive:        " + DEFAULT_ARCHIVE_DIR;
    }

    /**
     * Relative values resolve against the process working directory, and normalize drops "." and
     * ".." segments, for example "out/../in" becomes "<cwd>/in".
     */
    private static Path requirePathValue(String[] args, int index, String key) throws Anon2ProcessingException {
        return Paths.get(requireValue(args, index, key)).toAbsolutePath().normalize();
    }

    /**
     * Rejects an index past the end and a whitespace-only value. The returned value is trimmed.
     */
    private static String requireValue(String[] args, int index, String key) throws Anon2ProcessingException {
        if (index >= args.length || args[index].trim().isEmpty()) {
            throw new Anon2ProcessingException(Anon2ErrorCode.CONFIGURATION_ERROR, "Missing value for " + key);
        }
        return args[index].trim();
    }

    public Path getInputDir() {
        return inputDir;
    }

    public Path getOutputDir() {
        return outputDir;
    }

    public Path getErrorDir() {
        return errorDir;
    }

    public Path getWorkDir() {
        return workDir;
    }

    public Path getPythonDepositDir() {
        return pythonDepositDir;
    }

    public Path getArchiveDir() {
        return archiveDir;
    }

    public String getProfile() {
        return profile;
    }

    public boolean isStrictBlocking() {
        return strictBlocking;
    }

    public long getPythonWaitTimeoutMs() {
        return pythonWaitTimeoutMs;
    }

    public long getPythonPollIntervalMs() {
        return pythonPollIntervalMs;
    }

    /**
     * Mutable holder written directly by fromArgs; a null field or non-positive number means "not
     * given".
     */
    private static final class Builder {
        private Path inputDir;
        private Path outputDir;
        private Path errorDir;
        private Path workDir;
        private Path pythonDepositDir;
        private Path archiveDir;
        private String profile;
        /**
         * Starts at the default because a boolean has no unset marker, so applyDefaults cannot
         * tell an unset flag from an explicit false.
         */
        private boolean strictBlocking = DEFAULT_STRICT_BLOCKING;
        private long pythonWaitTimeoutMs;
        private long pythonPollIntervalMs;

        /**
         * Fills only null paths and profile and non-positive numbers, leaving values given by
         * flags untouched.
         */
        private void applyDefaults() {
            if (inputDir == null) {
                inputDir = Paths.get(DEFAULT_INPUT_DIR);
            }
            if (outputDir == null) {
                outputDir = Paths.get(DEFAULT_OUTPUT_DIR);
            }
            if (errorDir == null) {
                errorDir = Paths.get(DEFAULT_ERROR_DIR);
            }
            if (workDir == null) {
                workDir = Paths.get(DEFAULT_WORK_DIR);
            }
            if (pythonDepositDir == null) {
                pythonDepositDir = Paths.get(DEFAULT_PYTHON_DEPOSIT_DIR);
            }
            if (archiveDir == null) {
                archiveDir = Paths.get(DEFAULT_ARCHIVE_DIR);
            }
            if (profile == null) {
                profile = DEFAULT_PROFILE;
            }
            if (pythonWaitTimeoutMs <= 0) {
                pythonWaitTimeoutMs = DEFAULT_PYTHON_WAIT_TIMEOUT_MS;
            }
            if (pythonPollIntervalMs <= 0) {
                pythonPollIntervalMs = DEFAULT_PYTHON_POLL_INTERVAL_MS;
            }
        }

        private Anon2Config build() throws Anon2ProcessingException {
            return new Anon2Config(this);
        }
    }
}
