/*
 * Converts files between PDF, HTML and DOCX by running an external word-bridge executable whose
 * path comes from DesktopPaths. Each public method checks its arguments, creates the output
 * directory, names the output after the input's stem with a new extension, and passes a command
 * verb to runWordBridge. The via-HTML path chains PDF to HTML in an "html" subfolder, then HTML to
 * DOCX in a "docx" subfolder, keeping the PDF's stem. Before every PDF-to-HTML run a Word registry
 * option is written with reg, for the first Office version that accepts it. A bridge run succeeds
 * only when it exits with 0 within ten minutes and leaves a non-empty output file; its console
 * output goes to a log file beside the output.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Anon2 application-level local conversion mechanism.
 */
public final class Anon2WordBridgeClient {

    /**
     * 600,000 ms, that is ten minutes, allowed for each bridge run.
     */
    private static final long DEFAULT_TIMEOUT_MS = 600_000L;
    /**
     * Ten seconds allowed for each reg invocation.
     */
    private static final long REGISTRY_TIMEOUT_MS = 10_000L;
    private static final String WORD_PDF_WARNING_VALUE = "DisableConvertPDFWarning";
    /**
     * Tried in this order; the loop ends at the first version whose reg add succeeds.
     */
    private static final String[] OFFICE_REGISTRY_VERSIONS = new String[]{"16.0", "15.0", "14.0"};

    public Path convertPdfToDocx(
            final Path pdf,
            final Path outputDir
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(pdf, "pdf cannot be null!");
        Objects.requireNonNull(outputDir, "outputDir cannot be null!");
        try {
            Files.createDirectories(outputDir);
            // The output keeps the stem returned by stripExtension, with ".docx" appended.
            final String stem = Anon2FileNameUtil.stripExtension(pdf.getFileName().toString());
            final Path docx = outputDir.resolve(stem + ".docx");
            runWordBridge("pdfToDocx", pdf, docx);
            return docx;
        } catch (IOException e) {
            throw conversionFailed(pdf, "docx", e);
        }
    }

    /**
     * Example: with stem "report", the PDF becomes outputDir/html/report.html and then
     * outputDir/docx/report.docx.
     */
    public Path convertPdfToDocxViaHtml(
            final Path pdf,
            final Path outputDir
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(pdf, "pdf cannot be null!");
        Objects.requireNonNull(outputDir, "outputDir cannot be null!");
        try {
            Files.createDirectories(outputDir);
            final String stem = Anon2FileNameUtil.stripExtension(pdf.getFileName().toString());
            // The stem is passed on so that the final DOCX is named after the PDF and not after
            // the intermediate HTML file.
            final Path html = this.convertPdfToHtml(pdf, outputDir.resolve("html"));
            return this.convertHtmlToDocx(html, outputDir.resolve("docx"), stem);
        } catch (IOException e) {
            throw conversionFailed(pdf, "docx", e);
        }
    }

    public Path convertPdfToHtml(
            final Path pdf,
            final Path outputDir
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(pdf, "pdf cannot be null!");
        Objects.requireNonNull(outputDir, "outputDir cannot be null!");
        try {
            Files.createDirectories(outputDir);
            // The registry option is written only on this PDF-to-HTML path; the direct pdfToDocx
            // command does not write it.
            ensureHeadlessWordPdfImport();
            final Path html = outputDir.resolve(Anon2FileNameUtil.stripExtension(pdf.getFileName().toString()) + ".html");
            runWordBridge("toHtml", pdf, html);
            return html;
        } catch (IOException e) {
            throw conversionFailed(pdf, "html", e);
        }
    }

    private static void ensureHeadlessWordPdfImport(
    ) throws IOException, Anon2ProcessingException {
        // Collects one message per failed Office version, joined with "; " into the error thrown
        // when no version succeeds.
        final List<String> failures = new ArrayList<>();
        for (String officeVersion : OFFICE_REGISTRY_VERSIONS) {
            final String key = "HKCU\\Software\\Microsoft\\Office\\" + officeVersion + "\\Word\\Options";
            try {
                // Disable Word's PDF conversion warning for headless conversion; the first version that succeeds wins.
                runRegistryCommand(
                        "reg",
                        "add",
                        key,
                        "/v",
                        WORD_PDF_WARNING_VALUE,
                        "/t",
                        "REG_DWORD",
                        "/d",
                        "1",
                        "/f"
                );
                return;
            } catch (IOException e) {
                // Only IOException (failure to start, timeout, non-zero exit) moves on to the next
                // version; an interruption error escapes at once.
                failures.add(officeVersion + ": " + e.getMessage());
            }
        }
        throw new Anon2ProcessingException(
                Anon2ErrorCode.CONVERSION_FAILED,
                "Unable to prepare Microsoft Word PDF conversion settings before headless conversion: "
                        + String.join("; ", failures)
        );
    }

    private static void runRegistryCommand(
            final String... commandLine
    ) throws IOException, Anon2ProcessingException {
        final ProcessBuilder builder = new ProcessBuilder(commandLine);
        // Merging stderr into stdout lets one read collect reg's whole message for the failure
        // text.
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        boolean completed;
        try {
            completed = process.waitFor(REGISTRY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.CONVERSION_FAILED,
                    "Interrupted while preparing Microsoft Word PDF conversion settings",
                    e
            );
        }
        if (!completed) {
            // A hung reg process is killed, and the timeout is reported as IOException so the loop
            // tries the next version.
            process.destroyForcibly();
            throw new IOException("registry command timed out");
        }
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.exitValue() != 0) {
            // The failure text is reg's own output, or the exit code when it printed nothing.
            throw new IOException(output.isEmpty() ? "registry command failed with exit code " + process.exitValue() : output);
        }
    }

    public Path convertHtmlToDocx(
            final Path html,
            final Path outputDir
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(html, "html cannot be null!");
        // The stem is taken from the HTML file's name, so "page.html" yields a DOCX named from the
        // stem "page".
        return this.convertHtmlToDocx(html, outputDir, Anon2FileNameUtil.stripExtension(html.getFileName().toString()));
    }

    private Path convertHtmlToDocx(
            final Path html,
            final Path outputDir,
            final String outputStem
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(html, "html cannot be null!");
        Objects.requireNonNull(outputDir, "outputDir cannot be null!");
        try {
            Files.createDirectories(outputDir);
            final Path docx = outputDir.resolve(outputStem + ".docx");
            runWordBridge("toWord", html, docx);
            return docx;
        } catch (IOException e) {
            throw conversionFailed(html, "docx", e);
        }
    }

    public Path convertDocxToPdf(
            final Path docx,
            final Path outputDir
    ) throws Anon2ProcessingException {
        Objects.requireNonNull(docx, "docx cannot be null!");
        Objects.requireNonNull(outputDir, "outputDir cannot be null!");
        try {
            Files.createDirectories(outputDir);
            final Path output = outputDir.resolve(Anon2FileNameUtil.stripExtension(docx.getFileName().toString()) + ".pdf");
            runWordBridge("toPdf", docx, output);
            return output;
        } catch (IOException e) {
            throw conversionFailed(docx, "pdf", e);
        }
    }

    private static void runWordBridge(
            final String command,
            final Path input,
            final Path output,
            final String... extraArgs
    ) throws IOException, Anon2ProcessingException {
        // The executable path is looked up on every call.
        final Path executable = DesktopPaths.wordBridgeExe();
        // Error messages deliberately omit the executable path.
        if (!Files.isRegularFile(executable)) {
            throw new IOException("Moteur local de conversion introuvable.");
        }
        // A zero-byte executable is rejected before any process is started.
        if (Files.size(executable) <= 0L) {
            throw new IOException("Moteur local de conversion invalide.");
        }
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(executable.toString());
        commandLine.add(command);
        commandLine.add(input.toString());
        commandLine.add(output.toString());
        for (String arg : extraArgs) {
            commandLine.add(arg);
        }
        // The log is named after the output, for example report.docx.conversion.log. It is deleted
        // first, so appending below collects only this run's output.
        final Path consoleLog = output.resolveSibling(output.getFileName().toString() + ".conversion.log");
        Files.deleteIfExists(consoleLog);
        final ProcessBuilder builder = new ProcessBuilder(commandLine);
        // The child runs in the output's directory; when the output has no parent, the child keeps
        // the JVM's working directory.
        final Path workingDirectory = output.getParent();
        if (workingDirectory != null) {
            Files.createDirectories(workingDirectory);
            builder.directory(workingDirectory.toFile());
        }
        builder.redirectErrorStream(true);
        // Merged stdout and stderr go to the log file instead of a pipe, so nothing needs to be
        // read while waiting.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(consoleLog.toFile()));
        final Process process = builder.start();
        final boolean completed;
        try {
            completed = process.waitFor(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!completed) {
                process.destroyForcibly();
                // The forced kill comes first, so a timed-out bridge is stopped before the error
                // is raised.
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.CONVERSION_FAILED,
                        conversionStepName(command) + " a dépassé le délai pour " + input.getFileName()
                );
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption, and the
            // bridge is stopped so it holds no files afterwards.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.CONVERSION_FAILED,
                    conversionStepName(command) + " interrompue",
                    e
            );
        }
        // The log is read only after the process ends, and only its emptiness is used; its text is
        // never put into the message.
        final String console = Files.isRegularFile(consoleLog)
                ? Files.readString(consoleLog, StandardCharsets.UTF_8).trim()
                : "";
        // All three checks must hold; exit 0 with a missing or empty output still counts as
        // failure.
        if (process.exitValue() == 0 && Files.isRegularFile(output) && Files.size(output) > 0L) {
            return;
        }
        throw new Anon2ProcessingException(
                Anon2ErrorCode.CONVERSION_FAILED,
                conversionStepName(command) + " échouée pour " + input.getFileName()
                        + (console.isEmpty() ? "" : ". Voir le log de conversion local.")
        );
    }

    /**
     * Maps bridge verbs to French step names for messages; "toHtml", "toWord", "pdfToDocx" and
     * "pdfToWord" share one label, and unknown verbs get a generic one.
     */
    private static String conversionStepName(
            final String command
    ) {
        if ("toPdf".equals(command)) {
            return "Conversion Word vers PDF";
        }
        if ("pdfToDocx".equals(command) || "pdfToWord".equals(command)) {
            return "Conversion PDF vers Word";
        }
        if ("toHtml".equals(command) || "toWord".equals(command)) {
            return "Conversion PDF vers Word";
        }
        return "Conversion locale";
    }

    /**
     * Prints the full input path and stack trace to standard output, while the returned
     * exception's message names only the file. It returns the exception so callers can write throw
     * conversionFailed(...).
     */
    private static Anon2ProcessingException conversionFailed(
            final Path input,
            final String toFormat,
            final Exception e
    ) {
        System.out.println("Anon2 local conversion failure while converting " + input + " to " + toFormat + ": " + e);
        e.printStackTrace(System.out);
        return new Anon2ProcessingException(
                Anon2ErrorCode.CONVERSION_FAILED,
                "Conversion locale impossible de " + input.getFileName() + " vers " + toFormat,
                e
        );
    }
}
