/*
 * Keeps one Python watcher process running in the background and stops it on request, coordinating
 * with it through a loopback port it holds as a lock and through JSON control files in a deposit
 * directory. A start request checks the tracked child, then any other holder of the lock, and
 * launches a new child only when neither is serving, optionally waiting for the ready file the
 * watcher writes. A stop request writes a stop file and waits for the port to be released,
 * escalating to destroying processes and, on Windows, taskkill. The three instance fields are
 * shared state guarded by the synchronized public methods of the singleton, and they are cleared
 * together whenever a child is dropped.
 */
package com.obvino.anon2desktop.runtime;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class Anon2PythonProcessManager {
    /**
     * Loopback address and port the watcher binds while it runs; isPythonLockHeld probes them and
     * pythonLockOwnerPid searches netstat output for the same host:port pair.
     */
    private static final String LOCK_HOST = "127.0.0.1";
    private static final int LOCK_PORT = 12344;
    /**
     * Each cache folder name is looked up under every model hub root; the matching model id only
     * appears in the error raised when no usable snapshot exists.
     */
    private static final String GLINER_MODEL_CACHE_DIR = "models--urchade--gliner_multi_pii-v1";
    private static final String GLINER_MODEL_NAME = "urchade/gliner_multi_pii-v1";
    private static final String GLINER_TOKENIZER_CACHE_DIR = "models--microsoft--mdeberta-v3-base";
    private static final String GLINER_TOKENIZER_NAME = "microsoft/mdeberta-v3-base";
    /**
     * Control files live in the deposit directory; the stop file is first written as a .filepart
     * sibling, and the delete helpers remove both names.
     */
    private static final String STOP_CONTROL_FILE_NAME = "__anon2_python_stop__.json";
    private static final String READY_CONTROL_FILE_NAME = "__anon2_python_ready__.json";
    private static final String GLINER_CACHE_FILE_NAME = "gliner-cache.json";
    /**
     * Timeouts and poll intervals in milliseconds: readiness waits up to three minutes, polling
     * every 200 ms, and a graceful stop waits 30 seconds before escalating.
     */
    private static final long READY_TIMEOUT_MILLIS = 180_000;
    private static final long READY_POLL_MILLIS = 200;
    private static final long EXTERNAL_READY_TIMEOUT_MILLIS = 180_000;
    private static final long STALE_READY_MISSING_PROCESS_AGE_MILLIS = 180_000;
    private static final long STALE_READY_MISSING_LOCK_RELEASE_MILLIS = 5_000;
    private static final long STOP_TIMEOUT_MILLIS = 30_000;
    private static final long FORCE_STOP_TIMEOUT_MILLIS = 5_000;
    private static final long STOP_POLL_MILLIS = 200;

    /**
     * Eagerly created singleton; every public method that touches the fields is synchronized on
     * it, so the fields below are only read or changed under that monitor.
     */
    private static final Anon2PythonProcessManager INSTANCE = new Anon2PythonProcessManager();

    /**
     * Child started by this instance, or null; it is cleared together with processReady and
     * processStartedAtMillis, where a start time of 0 means no tracked start.
     */
    private Process process;
    /**
     * True once the ready file was seen for the tracked child; a child marked ready whose ready
     * file later disappears is treated as stale and restarted.
     */
    private boolean processReady;
    private long processStartedAtMillis;

    private Anon2PythonProcessManager() {
    }

    public static Anon2PythonProcessManager getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until a watcher is ready and discards whether a new process was started.
     */
    public synchronized void ensureRunning() throws IOException {
        ensureRunningIfMissing();
    }

    /**
     * Returns true only when this call launched a new child; returns false when an already running
     * watcher, tracked or external, was found ready or waited on until ready.
     */
    public synchronized boolean ensureRunningIfMissing() throws IOException {
        return startIfMissing(true);
    }

    /**
     * Launches a child without waiting; returns false at once if the tracked child is alive or the
     * lock is held, even when that watcher is not ready yet.
     */
    public synchronized boolean startIfMissingWithoutWaiting() throws IOException {
        return startIfMissing(false);
    }

    /**
     * Requires both the held port and the ready file, because a ready file alone can be left
     * behind by a watcher that has since exited.
     */
    public synchronized boolean isReadyWithoutStarting() throws IOException {
        Path depositDir = DesktopPaths.pythonDepositDir();
        return isPythonLockHeld() && hasReadyControlFile(depositDir);
    }

    /**
     * The tracked child is checked first: alive and ready returns false, alive and still inside
     * its start timeout is waited on, and otherwise it is force-stopped. Next, any other lock
     * holder gets up to three minutes to become ready before being killed, and only then is a new
     * child launched. Example: a child started 100 s ago without a ready file is waited on for up
     * to another full 180 s, while one started 200 s ago is restarted.
     */
    private boolean startIfMissing(boolean waitUntilReady) throws IOException {
        Path depositDir = DesktopPaths.pythonDepositDir();
        if (process != null && process.isAlive()) {
            if (!waitUntilReady) {
                return false;
            }
            // A ready file seen now marks the child ready, even when an earlier call started it
            // without waiting.
            if (hasReadyControlFile(depositDir)) {
                processReady = true;
                return false;
            }
            // Still starting and younger than READY_TIMEOUT_MILLIS, so wait; waitForPythonReady
            // throws if the child exits or the new deadline passes, and processReady then stays
            // false.
            if (!processReady && !isTrackedProcessPastReadyTimeout()) {
                waitForPythonReady(depositDir);
                processReady = true;
                return false;
            }
            // Reached when the child is alive but past its timeout, or marked ready while its
            // ready file is missing; after the restart the fields are clear and the lock check
            // below runs next.
            restartStalePythonWatcher(depositDir);
        } else {
            // A dead tracked child is forgotten, so the lock check decides whether another watcher
            // is serving.
            if (process != null) {
                process = null;
                processReady = false;
                processStartedAtMillis = 0;
            }
        }
        // The lock can be held by a process this instance does not track; its ready file is
        // honoured the same way as the tracked child's.
        if (isPythonLockHeld()) {
            if (hasReadyControlFile(depositDir)) {
                return false;
            }
            if (!waitUntilReady) {
                return false;
            }
            // Returns false both on timeout and when the lock is released without a ready file;
            // either case falls through to a restart.
            if (waitForExternalPythonReady(depositDir)) {
                return false;
            }
            // Throws if the port is still held 5 seconds after the force stop, so this path does
            // not reach the launch while the port is taken.
            restartStalePythonWatcher(depositDir);
        }
        Path pythonExe = DesktopPaths.pythonExe();
        Path runtimeDir = DesktopPaths.anon2PythonRuntimeDir();
        Path moduleFile = runtimeDir.resolve("anon2").resolve("anon2_python_job.py");
        // Both files are checked before any venv or directory work, so a missing install fails
        // without touching the deposit directory.
        if (!Files.isRegularFile(pythonExe)) {
            throw new IOException("Python executable not found: " + pythonExe);
        }
        if (!Files.isRegularFile(moduleFile)) {
            throw new IOException("Anon2 Python module not found: " + moduleFile);
        }
        // Runs before directories are created and control files cleared, so a failure here leaves
        // any previous control files in place.
        ManagedVenvInstaller.repairRuntimeVenv(DesktopPaths.managedRuntimeDir());
        Files.createDirectories(DesktopPaths.workspaceDir());
        Files.createDirectories(DesktopPaths.logDir());
        Files.createDirectories(depositDir);
        // Clears leftover ready and stop files, so the readiness wait only sees a file written
        // after this launch and no old stop file remains for the new child.
        deleteControlFiles(depositDir);
        // Resolved before the builder is created; either lookup throws when no usable snapshot
        // exists, so no process is started without local model files.
        Path glinerModelDir = localGlinerModelDir();
        Path glinerTokenizerDir = localGlinerTokenizerDir();
        ProcessBuilder builder = new ProcessBuilder(command(pythonExe, runtimeDir, glinerModelDir, glinerTokenizerDir));
        // Stderr is merged into stdout and both are appended to the startup log, which
        // startupLogTailSuffix reads back into readiness errors.
        builder.redirectErrorStream(true);
        // The main log passed as --log-file is rotated here too, before the child starts.
        LogFileManager.rotateIfNeeded(DesktopPaths.logFile());
        Path startupLogFile = DesktopPaths.pythonStartupLogFile();
        Files.createDirectories(startupLogFile.getParent());
        LogFileManager.rotateIfNeeded(startupLogFile);
        // Marker line written before the child starts appending, separating successive launches in
        // the startup log.
        LogFileManager.appendLine(startupLogFile, "Anon2 Python watcher startup");
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(startupLogFile.toFile()));
        process = builder.start();
        processReady = false;
        // The start time feeds isTrackedProcessPastReadyTimeout; processReady stays false when not
        // waiting, so a later waiting call performs the readiness wait.
        processStartedAtMillis = System.currentTimeMillis();
        if (waitUntilReady) {
            waitForPythonReady(depositDir);
            processReady = true;
        }
        return true;
    }

    public synchronized void reload() throws IOException {
        reload(DesktopPaths.pythonDepositDir());
    }

    public synchronized void stop() throws IOException {
        stop(DesktopPaths.pythonDepositDir());
    }

    public synchronized void forceStopForCancellation() throws IOException {
        forceStopForCancellation(DesktopPaths.pythonDepositDir());
    }

    /**
     * Stops using the given deposit directory for the stop file but restarts through
     * ensureRunning, which uses the default deposit directory.
     */
    public synchronized void reload(Path stopDepositDir) throws IOException {
        stop(stopDepositDir);
        ensureRunning();
    }

    /**
     * The cache files are deleted only once stop has returned, so no watcher is running during the
     * deletion; if stop throws, nothing is deleted and no restart happens.
     */
    public synchronized void clearGlinerCacheAndReload() throws IOException {
        stop(DesktopPaths.pythonDepositDir());
        deleteGlinerCacheFiles();
        ensureRunning();
    }

    public synchronized void stop(Path stopDepositDir) throws IOException {
        Objects.requireNonNull(stopDepositDir, "stopDepositDir cannot be null!");
        requestStopIfRunning(stopDepositDir);
    }

    public synchronized void forceStopForCancellation(Path stopDepositDir) throws IOException {
        Objects.requireNonNull(stopDepositDir, "stopDepositDir cannot be null!");
        forceStopIfRunning(stopDepositDir);
    }

    /**
     * The glob gliner-cache.json* also matches names such as gliner-cache.jsonx, so the name test
     * keeps only the exact file and dotted variants such as gliner-cache.json.tmp.
     */
    private static void deleteGlinerCacheFiles() throws IOException {
        Path workDir = DesktopPaths.workDir();
        Files.createDirectories(workDir);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(workDir, GLINER_CACHE_FILE_NAME + "*")) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                if (fileName.equals(GLINER_CACHE_FILE_NAME) || fileName.startsWith(GLINER_CACHE_FILE_NAME + ".")) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Builds the argument list: -I runs Python in isolated mode, ignoring its environment
     * variables and user site directory, -B stops bytecode files from being written, and -X utf8
     * enables UTF-8 mode. The -c snippet puts runtimeDir first on sys.path and runs the job module
     * as __main__, and everything after the snippet becomes that module's sys.argv arguments.
     */
    private static List<String> command(Path pythonExe, Path runtimeDir, Path glinerModelDir, Path glinerTokenizerDir) {
        List<String> command = new ArrayList<>();
        command.add(pythonExe.toString());
        command.add("-I");
        command.add("-B");
        command.add("-X");
        command.add("utf8");
        command.add("-c");
        // runtimeDir is quoted with pythonStringLiteral so that backslashes in Windows paths, and
        // any quotes, survive inside the Python source.
        command.add("import runpy, sys; "
                + "sys.path.insert(0, " + pythonStringLiteral(runtimeDir.toString()) + "); "
                + "runpy.run_module('anon2.anon2_python_job', run_name='__main__')");
        command.add("--input-dir");
        command.add(DesktopPaths.inputDir().toString());
        command.add("--output-dir");
        command.add(DesktopPaths.outputDir().toString());
        command.add("--error-dir");
        command.add(DesktopPaths.errorDir().toString());
        command.add("--work-dir");
        command.add(DesktopPaths.workDir().toString());
        command.add("--python-deposit-dir");
        command.add(DesktopPaths.pythonDepositDir().toString());
        command.add("--archive-dir");
        command.add(DesktopPaths.archiveDir().toString());
        command.add("--log-file");
        command.add(DesktopPaths.logFile().toString());
        command.add("--gliner-model");
        command.add(glinerModelDir.toString());
        command.add("--gliner-tokenizer");
        command.add(glinerTokenizerDir.toString());
        // Flag with no value; the poll interval of 0.1 s and the heartbeat of 0 are passed as
        // literal strings.
        command.add("--gliner-local-files-only");
        command.add("--poll-seconds");
        command.add("0.1");
        command.add("--heartbeat-seconds");
        command.add("0");
        command.add("--prepare-workers");
        // Prepare workers scale with CPU count, while the GLiNER side gets one worker with two
        // torch threads and one interop thread.
        command.add(String.valueOf(prepareWorkerCount()));
        command.add("--gliner-workers");
        command.add("1");
        command.add("--torch-threads");
        command.add(String.valueOf(torchThreadCount()));
        command.add("--torch-interop-threads");
        command.add("1");
        return command;
    }

    /**
     * Two-stage stop: write the stop file, wait 30 s for the port to close, and only if that times
     * out destroy the tracked child and the matched watcher processes, then wait another 30 s. The
     * second wait and waitForTrackedProcessExit throw on timeout, and in that case the control
     * files and fields are left as they are.
     */
    private void requestStopIfRunning(Path stopDepositDir) throws IOException {
        boolean trackedProcessRunning = process != null && process.isAlive();
        boolean lockHeld = isPythonLockHeld();
        // Nothing is running, so only stale control files are removed, and a later start does not
        // see an old ready file.
        if (!trackedProcessRunning && !lockHeld) {
            deleteControlFiles(stopDepositDir);
            return;
        }
        writeStopControlFile(stopDepositDir);
        try {
            waitForPythonLockRelease();
        } catch (IOException exception) {
            // Escalation order: the tracked child gets destroy and 5 s before a forced kill, then
            // each matching watcher process gets the same treatment.
            stopTrackedProcess();
            stopLegacyPythonWatchers();
            waitForPythonLockRelease();
        }
        // The port can close before the process itself ends, so the tracked child's exit is
        // awaited separately before its fields are cleared.
        waitForTrackedProcessExit();
        deleteControlFiles(stopDepositDir);
        process = null;
        processReady = false;
        processStartedAtMillis = 0;
    }

    /**
     * Only the initial checks can throw; every later step logs a warning and moves on, and the
     * fields are cleared at the end in all cases. The graceful window is 5 s, after which the
     * tracked tree, each matching watcher and the port owner, if it is a Python process, are
     * killed, and the port then gets 1 s more.
     */
    private void forceStopIfRunning(Path stopDepositDir) throws IOException {
        boolean trackedProcessRunning = process != null && process.isAlive();
        boolean lockHeld = isPythonLockHeld();
        // Unlike the graceful stop, matching watcher processes alone also count as running, so
        // they are killed even when the port is free and no child is tracked.
        boolean legacyWatcherRunning = !anon2PythonWatcherProcesses().isEmpty();
        if (!trackedProcessRunning && !lockHeld && !legacyWatcherRunning) {
            try {
                deleteControlFiles(stopDepositDir);
            } catch (IOException exception) {
                DesktopJavaLog.warning("Cancellation cleanup could not delete Python control files: " + exception.getMessage());
            }
            process = null;
            processReady = false;
            processStartedAtMillis = 0;
            return;
        }
        try {
            writeStopControlFile(stopDepositDir);
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation could not write Python stop control file: " + exception.getMessage());
        }
        try {
            waitForPythonLockRelease(FORCE_STOP_TIMEOUT_MILLIS);
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation graceful Python stop timed out: " + exception.getMessage());
        }
        try {
            forceStopTrackedProcess();
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation could not force tracked Python process: " + exception.getMessage());
        }
        try {
            forceStopLegacyPythonWatchers();
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation could not force legacy Python watchers: " + exception.getMessage());
        }
        try {
            forceStopPythonLockOwnerIfPython();
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation could not force Python lock owner: " + exception.getMessage());
        }
        try {
            waitForPythonLockRelease(1_000);
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation left Python lock held after force stop: " + exception.getMessage());
        }
        try {
            deleteControlFiles(stopDepositDir);
        } catch (IOException exception) {
            DesktopJavaLog.warning("Cancellation cleanup could not delete Python control files: " + exception.getMessage());
        }
        process = null;
        processReady = false;
        processStartedAtMillis = 0;
    }

    /**
     * Writes to a .filepart sibling and then renames it, so a reader polling for the control file
     * never sees a partially written file. If the file system refuses an atomic move, a plain
     * replacing move is tried, and an error from that second move propagates.
     */
    private static void writeStopControlFile(Path stopDepositDir) throws IOException {
        Files.createDirectories(stopDepositDir);
        Path controlFile = stopDepositDir.resolve(STOP_CONTROL_FILE_NAME);
        Path filePart = stopDepositDir.resolve(STOP_CONTROL_FILE_NAME + ".filepart");
        Files.writeString(
                filePart,
                "{\"command\":\"stop\"}\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );
        try {
            Files.move(
                    filePart,
                    controlFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException error) {
            Files.move(
                    filePart,
                    controlFile,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    private static void deleteStopControlFile(Path stopDepositDir) throws IOException {
        Files.deleteIfExists(stopDepositDir.resolve(STOP_CONTROL_FILE_NAME));
        Files.deleteIfExists(stopDepositDir.resolve(STOP_CONTROL_FILE_NAME + ".filepart"));
    }

    private static void deleteReadyControlFile(Path stopDepositDir) throws IOException {
        Files.deleteIfExists(stopDepositDir.resolve(READY_CONTROL_FILE_NAME));
        Files.deleteIfExists(stopDepositDir.resolve(READY_CONTROL_FILE_NAME + ".filepart"));
    }

    private static void deleteControlFiles(Path stopDepositDir) throws IOException {
        deleteStopControlFile(stopDepositDir);
        deleteReadyControlFile(stopDepositDir);
    }

    private static boolean hasReadyControlFile(Path depositDir) {
        return Files.isRegularFile(depositDir.resolve(READY_CONTROL_FILE_NAME));
    }

    /**
     * A start time of 0 means this instance started no child, which never counts as timed out.
     * Example: a start 181000 ms ago gives 181000 >= 180000, so the result is true.
     */
    private boolean isTrackedProcessPastReadyTimeout() {
        return processStartedAtMillis > 0
                && (System.currentTimeMillis() - processStartedAtMillis) >= READY_TIMEOUT_MILLIS;
    }

    /**
     * Kills rather than asks: the tracked tree, every matching watcher and the Python port owner,
     * then waits up to 5 s for the port; if it is still held, the IOException propagates and the
     * fields keep their old values.
     */
    private void restartStalePythonWatcher(Path depositDir) throws IOException {
        forceStopTrackedProcess();
        forceStopLegacyPythonWatchers();
        forceStopPythonLockOwnerIfPython();
        waitForPythonLockRelease(STALE_READY_MISSING_LOCK_RELEASE_MILLIS);
        deleteControlFiles(depositDir);
        process = null;
        processReady = false;
        processStartedAtMillis = 0;
    }

    /**
     * Returns true only if the ready file appears while the port is still held; if the holder
     * releases the port first, or 180 s pass, it returns false.
     */
    private static boolean waitForExternalPythonReady(Path depositDir) throws IOException {
        long deadline = System.currentTimeMillis() + EXTERNAL_READY_TIMEOUT_MILLIS;
        while (isPythonLockHeld()) {
            if (hasReadyControlFile(depositDir)) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            sleepReadyPoll();
        }
        return false;
    }

    /**
     * The deadline counts from this call, not from the process start. An exited tracked child
     * fails at once with the startup log tail, while a child that stays alive but never writes the
     * file fails at the deadline; with no tracked process the loop simply runs to the deadline.
     */
    private void waitForPythonReady(Path depositDir) throws IOException {
        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MILLIS;
        Path readyFile = depositDir.resolve(READY_CONTROL_FILE_NAME);
        while (!Files.isRegularFile(readyFile)) {
            Process runningProcess = process;
            if (runningProcess != null && !runningProcess.isAlive()) {
                throw new IOException("Python watcher exited before GLiNER was ready."
                        + " Voir " + DesktopPaths.pythonStartupLogFile() + startupLogTailSuffix());
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException(
                        "Python watcher did not become ready before timeout: " + readyFile + startupLogTailSuffix()
                );
            }
            sleepReadyPoll();
        }
    }

    /**
     * Empty when the diagnostic tail is blank, so error messages gain no trailing line separator.
     */
    private static String startupLogTailSuffix() {
        String tail = RuntimeDiagnostic.startupLogTail();
        if (tail.isBlank()) {
            return "";
        }
        return System.lineSeparator() + tail;
    }

    private static void waitForPythonLockRelease() throws IOException {
        waitForPythonLockRelease(STOP_TIMEOUT_MILLIS);
    }

    /**
     * A negative timeout is clamped to 0, which still probes once and throws at once if the port
     * is held. Example: with 1000 ms the port is probed about five or six times, 200 ms apart,
     * before the timeout error.
     */
    private static void waitForPythonLockRelease(long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        while (isPythonLockHeld()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException(
                        "Python watcher did not stop before timeout on " + LOCK_HOST + ":" + LOCK_PORT
                );
            }
            sleepStopPoll();
        }
    }

    /**
     * Forced tree kill with no graceful destroy first; does nothing if no child is tracked or it
     * already exited.
     */
    private void forceStopTrackedProcess() throws IOException {
        Process runningProcess = process;
        if (runningProcess != null && runningProcess.isAlive()) {
            forceStopProcessTree(runningProcess.toHandle());
        }
    }

    /**
     * Throws after 30 s while the tracked child is still alive; returns at once if nothing is
     * tracked or the child already exited.
     */
    private void waitForTrackedProcessExit() throws IOException {
        Process runningProcess = process;
        if (runningProcess != null && runningProcess.isAlive()) {
            long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MILLIS;
            while (runningProcess.isAlive()) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new IOException("Tracked Python process did not exit before timeout.");
                }
                sleepStopPoll();
            }
        }
    }

    /**
     * Asks the child to end with destroy, gives it 5 s, and then kills its whole tree forcibly.
     */
    private void stopTrackedProcess() throws IOException {
        Process runningProcess = process;
        if (runningProcess != null && runningProcess.isAlive()) {
            runningProcess.destroy();
            waitForProcessExit(runningProcess.toHandle(), FORCE_STOP_TIMEOUT_MILLIS);
            if (runningProcess.isAlive()) {
                forceStopProcessTree(runningProcess.toHandle());
            }
        }
    }

    /**
     * Each candidate is asked to end first, so all of them shut down in parallel; the second pass
     * gives each up to 5 s before a forced tree kill, and the third waits up to 2 s more for each.
     * The list is a snapshot, so processes started afterwards are not included.
     */
    private static void stopLegacyPythonWatchers() throws IOException {
        List<ProcessHandle> candidates = anon2PythonWatcherProcesses();
        for (ProcessHandle candidate : candidates) {
            candidate.destroy();
        }
        for (ProcessHandle candidate : candidates) {
            waitForProcessExit(candidate, FORCE_STOP_TIMEOUT_MILLIS);
            if (candidate.isAlive()) {
                forceStopProcessTree(candidate);
            }
        }
        for (ProcessHandle candidate : candidates) {
            waitForProcessExit(candidate, 2_000);
        }
    }

    /**
     * No grace period: every matching process tree is killed first, and each root then gets up to
     * 2 s to exit.
     */
    private static void forceStopLegacyPythonWatchers() throws IOException {
        List<ProcessHandle> candidates = anon2PythonWatcherProcesses();
        for (ProcessHandle candidate : candidates) {
            forceStopProcessTree(candidate);
        }
        for (ProcessHandle candidate : candidates) {
            waitForProcessExit(candidate, 2_000);
        }
    }

    /**
     * Matches by command line, which must contain both substrings, and excludes this JVM. When the
     * platform withholds the command line, the Optional is empty and the process does not match.
     */
    private static boolean isAnon2PythonWatcher(ProcessHandle processHandle) {
        if (processHandle.pid() == ProcessHandle.current().pid()) {
            return false;
        }
        return processHandle.info().commandLine()
                .map(commandLine -> commandLine.contains("anon2_python_job")
                        && commandLine.contains("anon2-python-deposit"))
                .orElse(false);
    }

    private static List<ProcessHandle> anon2PythonWatcherProcesses() {
        return ProcessHandle.allProcesses()
                .filter(Anon2PythonProcessManager::isAnon2PythonWatcher)
                .toList();
    }

    /**
     * The descendant list is taken before the root is killed, while the children are still found
     * through it, and is destroyed from its last entry back to the first. Any process still alive
     * after the waits is handed to taskkill, which only acts on Windows; on other systems nothing
     * more is tried.
     */
    private static void forceStopProcessTree(ProcessHandle processHandle) throws IOException {
        List<ProcessHandle> descendants = processHandle.descendants().toList();
        for (int index = descendants.size() - 1; index >= 0; index--) {
            descendants.get(index).destroyForcibly();
        }
        processHandle.destroyForcibly();
        waitForProcessExit(processHandle, 2_000);
        if (processHandle.isAlive()) {
            taskKillProcessTree(processHandle);
        }
        for (ProcessHandle descendant : descendants) {
            waitForProcessExit(descendant, 1_000);
            if (descendant.isAlive()) {
                taskKillProcessTree(descendant);
            }
        }
    }

    /**
     * /T covers the child tree and /F forces termination; output is discarded, and taskkill itself
     * is killed if it has not exited within 5 s. Does nothing off Windows or when the target has
     * already exited.
     */
    private static void taskKillProcessTree(ProcessHandle processHandle) throws IOException {
        if (!isWindows() || !processHandle.isAlive()) {
            return;
        }
        Process taskKill = new ProcessBuilder(
                "taskkill",
                "/PID",
                Long.toString(processHandle.pid()),
                "/T",
                "/F"
        )
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        waitForProcessExit(taskKill.toHandle(), FORCE_STOP_TIMEOUT_MILLIS);
        if (taskKill.isAlive()) {
            taskKill.destroyForcibly();
            waitForProcessExit(taskKill.toHandle(), 1_000);
        }
    }

    /**
     * Finds the port owner through netstat and force-kills its tree only if its executable path
     * contains python, so a different program holding the port is left alone; this JVM's own PID
     * is skipped.
     */
    private static void forceStopPythonLockOwnerIfPython() throws IOException {
        Long pid = pythonLockOwnerPid();
        if (pid == null || pid == ProcessHandle.current().pid()) {
            return;
        }
        ProcessHandle owner = ProcessHandle.of(pid).orElse(null);
        if (owner != null && isPythonProcess(owner)) {
            forceStopProcessTree(owner);
        }
    }

    private static Long pythonLockOwnerPid() throws IOException {
        if (!isWindows()) {
            return null;
        }
        Process netstat = new ProcessBuilder("netstat", "-ano", "-p", "tcp")
                .redirectErrorStream(true)
                .start();
        byte[] outputBytes = netstat.getInputStream().readAllBytes();
        waitForProcessExit(netstat.toHandle(), FORCE_STOP_TIMEOUT_MILLIS);
        if (netstat.isAlive()) {
            netstat.destroyForcibly();
            waitForProcessExit(netstat.toHandle(), 1_000);
        }
        String output = new String(outputBytes, StandardCharsets.UTF_8);
        String lockAddress = LOCK_HOST + ":" + LOCK_PORT;
        for (String line : output.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.contains(lockAddress) || !trimmed.contains("LISTENING")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length == 0) {
                continue;
            }
            try {
                return Long.valueOf(parts[parts.length - 1]);
            } catch (NumberFormatException error) {
                return null;
            }
        }
        return null;
    }

    /**
     * Case-insensitive test on the executable path, so python.exe and pythonw.exe both match; an
     * unavailable path counts as not Python.
     */
    private static boolean isPythonProcess(ProcessHandle processHandle) {
        return processHandle.info().command()
                .map(command -> command.toLowerCase(Locale.ROOT).contains("python"))
                .orElse(false);
    }

    /**
     * Any os.name containing win, compared case-insensitively, counts as Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("win");
    }

    /**
     * A timeout returns quietly, so callers must check isAlive afterwards; only an execution
     * failure or an interruption throws, and an interruption restores the thread's interrupt flag
     * first.
     */
    private static void waitForProcessExit(ProcessHandle processHandle, long timeoutMillis) throws IOException {
        if (!processHandle.isAlive()) {
            return;
        }
        try {
            processHandle.onExit().get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException error) {
            throw new IOException("Unable to wait for Python process exit.", error);
        } catch (TimeoutException error) {
            return;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Python process exit.", error);
        }
    }

    /**
     * An interruption becomes an IOException with the flag restored, so a stop or ready loop ends
     * instead of polling on.
     */
    private static void sleepStopPoll() throws IOException {
        try {
            Thread.sleep(STOP_POLL_MILLIS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Python watcher to stop.", error);
        }
    }

    private static void sleepReadyPoll() throws IOException {
        try {
            Thread.sleep(READY_POLL_MILLIS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Python watcher to become ready.", error);
        }
    }

    private static int torchThreadCount() {
        return 2;
    }

    /**
     * Example: 8 processors give min(4, 7) = 4 workers, while 2 processors give min(4, 1) = 1,
     * which is raised to 2; the result always falls between 2 and 4.
     */
    private static int prepareWorkerCount() {
        int processors = Runtime.getRuntime().availableProcessors();
        return Math.max(2, Math.min(4, processors - 1));
    }

    private static Path localGlinerModelDir() throws IOException {
        return localModelSnapshotDir(
                GLINER_MODEL_CACHE_DIR,
                GLINER_MODEL_NAME,
                Anon2PythonProcessManager::isUsableGlinerSnapshot
        );
    }

    private static Path localGlinerTokenizerDir() throws IOException {
        return localModelSnapshotDir(
                GLINER_TOKENIZER_CACHE_DIR,
                GLINER_TOKENIZER_NAME,
                Anon2PythonProcessManager::isUsableGlinerTokenizerSnapshot
        );
    }

    /**
     * Looks in the managed model hub first and then in .cache/huggingface/hub under the user's
     * home; the first root holding a usable snapshot wins, and within that root the most recently
     * modified usable snapshot directory is chosen. If none qualifies, the error lists every
     * snapshots directory checked.
     */
    private static Path localModelSnapshotDir(
            String cacheDir,
            String modelName,
            Predicate<Path> usableSnapshot
    ) throws IOException {
        List<Path> modelHubRoots = List.of(
                DesktopPaths.managedModelHubDir(),
                Path.of(System.getProperty("user.home"), ".cache", "huggingface", "hub")
                        .toAbsolutePath()
                        .normalize()
        );
        List<String> checkedLocations = new ArrayList<>();
        for (Path modelHubRoot : modelHubRoots) {
            Path snapshotsDir = modelHubRoot
                    .resolve(cacheDir)
                    .resolve("snapshots")
                    .toAbsolutePath()
                    .normalize();
            checkedLocations.add(snapshotsDir.toString());
            if (!Files.isDirectory(snapshotsDir)) {
                continue;
            }
            try (Stream<Path> snapshots = Files.list(snapshotsDir)) {
                Path snapshot = snapshots
                        .filter(Files::isDirectory)
                        .filter(usableSnapshot)
                        .max(Comparator.comparingLong(Anon2PythonProcessManager::lastModifiedTimeMillis))
                        .orElse(null);
                if (snapshot != null) {
                    return snapshot;
                }
            }
        }
        throw new IOException("No usable local snapshot found for " + modelName
                + ". Checked: " + String.join("; ", checkedLocations));
    }

    /**
     * A snapshot counts only when both its GLiNER config and its weights file are present.
     */
    private static boolean isUsableGlinerSnapshot(Path snapshotDir) {
        return Files.isRegularFile(snapshotDir.resolve("gliner_config.json"))
                && Files.isRegularFile(snapshotDir.resolve("pytorch_model.bin"));
    }

    /**
     * Needs the model config, the tokenizer config and the spm.model file all present as regular
     * files.
     */
    private static boolean isUsableGlinerTokenizerSnapshot(Path snapshotDir) {
        return Files.isRegularFile(snapshotDir.resolve("config.json"))
                && Files.isRegularFile(snapshotDir.resolve("tokenizer_config.json"))
                && Files.isRegularFile(snapshotDir.resolve("spm.model"));
    }

    private static long lastModifiedTimeMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Builds a single-quoted Python literal, escaping backslash, single quote, CR and LF and
     * passing other characters through unchanged. Example: C:\a'b becomes 'C:\\a\'b'.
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

    // The watcher holds the loopback lock port while running; a failed bind means it is taken.
    private static boolean isPythonLockHeld() throws IOException {
        // Binds with a backlog of 1 and closes at once; only a BindException means the port is
        // taken, and any other IOException, such as a failed host lookup, propagates to the
        // caller.
        InetAddress address = InetAddress.getByName(LOCK_HOST);
        try (ServerSocket socket = new ServerSocket(LOCK_PORT, 1, address)) {
            socket.setReuseAddress(false);
            return false;
        } catch (BindException ignored) {
            return true;
        }
    }
}
