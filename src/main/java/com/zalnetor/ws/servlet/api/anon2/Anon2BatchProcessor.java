/*
 * Processes the input directory once. It lists the ready documents in sorted order, and for each
 * one waits until the file is stable, reads its options, and anonymizes it into the output
 * directory through either the PDF line anonymizer or the office processor. It then writes a
 * report JSON beside the output. On success the document and its options move to the archive; any
 * other failure writes an error JSON and moves both to the error directory, so the next pass does
 * not see them again. Cancellation ends the pass by throwing.
 */
package com.zalnetor.ws.servlet.api.anon2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalnetor.ws.servlet.api.anon2.color.Anon2OfficePseudonymHighlighter;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2StableFileWaiter;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeProcessor;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfLineAnonymizationReport;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfLineAnonymizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * One pass over the input directory: each staged document is anonymized into the output
 * directory, then archived, or moved to the error directory with its error report.
 */
public final class Anon2BatchProcessor {

    private static final String FILEPART_SUFFIX = ".filepart";
    private static final String OPTIONS_SUFFIX = ".options";
    /**
     * Caps the stable-file wait at one minute even when the configured timeout is longer.
     */
    private static final long MAX_STABLE_WAIT_MS = 60_000L;
    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Pretty-printed; both the report and the error files are written with it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Anon2Config config;
    private final Anon2CancellationToken cancellationToken;

    public Anon2BatchProcessor(Anon2Config config) {
        this(config, Anon2CancellationToken.neverCancel());
    }

    public Anon2BatchProcessor(Anon2Config config, Anon2CancellationToken cancellationToken) {
        this.config = Objects.requireNonNull(config, "config cannot be null!");
        // A null token is treated as never cancelling, so the rest of the class polls it without a
        // null check.
        this.cancellationToken = cancellationToken == null ? Anon2CancellationToken.neverCancel() : cancellationToken;
    }

    /**
     * Returns the number of documents that failed. A cancellation is thrown on and leaves the
     * staged files where they are.
     */
    public int processInputDirectory() throws Anon2ProcessingException, IOException {
        // The folders are created on every pass, so a deleted folder is recreated instead of
        // making the listing fail.
        Files.createDirectories(config.getInputDir());
        Files.createDirectories(config.getOutputDir());
        Files.createDirectories(config.getErrorDir());
        Files.createDirectories(config.getWorkDir());
        Files.createDirectories(config.getArchiveDir());

        List<Path> documents;
        // The listing is a snapshot, so a file staged after this point waits for the next pass.
        // Names ending in either suffix are excluded here and only ever travel with their
        // document.
        try (Stream<Path> files = Files.list(config.getInputDir())) {
            documents = files
                    .filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().endsWith(FILEPART_SUFFIX))
                    .filter(file -> !file.getFileName().toString().endsWith(OPTIONS_SUFFIX))
                    .sorted()
                    .toList();
        }

        int failures = 0;
        for (Path document : documents) {
            // A cancel between documents throws before the next one starts, so that document and
            // all later ones stay in the input folder.
            checkCancelled();
            Path optionsFile = optionsPath(document);
            try {
                processDocument(document, optionsFile);
                // The document moves first; when no options file was ever written, moveTo simply
                // skips it.
                moveTo(document, config.getArchiveDir());
                moveTo(optionsFile, config.getArchiveDir());
                log("Anon2 document processed: " + document.getFileName());
            } catch (Anon2ProcessingException e) {
                // Any failure while a cancel is pending counts as the cancellation itself, so the
                // document is not moved to the error directory and stays in the input folder.
                if (e.getErrorCode() == Anon2ErrorCode.CANCELLED || cancellationToken.isCancellationRequested()) {
                    throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Cancelled: " + document.getFileName(), e);
                }
                // If fail itself throws, the IOException leaves this method and ends the pass with
                // the remaining documents unprocessed.
                fail(document, optionsFile, e.getErrorCode(), e.getMessage());
                failures++;
            } catch (IOException | RuntimeException e) {
                if (cancellationToken.isCancellationRequested()) {
                    throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Cancelled: " + document.getFileName(), e);
                }
                // IOException maps to IO_ERROR and any other runtime failure to ANON2_BATCH_ERROR.
                // String.valueOf turns a null message into the text null.
                fail(document, optionsFile, e instanceof IOException ? Anon2ErrorCode.IO_ERROR : Anon2ErrorCode.ANON2_BATCH_ERROR,
                        String.valueOf(e.getMessage()));
                failures++;
            }
        }
        return failures;
    }

    private void processDocument(Path document, Path optionsFile) throws Anon2ProcessingException, IOException {
        String nativeName;
        try {
            // A name the util rejects becomes INVALID_DEPOSIT_FILENAME and goes through fail like
            // any other engine error.
            nativeName = Anon2FileNameUtil.nativeFileName(document);
        } catch (IllegalArgumentException e) {
            throw new Anon2ProcessingException(Anon2ErrorCode.INVALID_DEPOSIT_FILENAME, e.getMessage(), e);
        }
        Anon2DocumentType type = Anon2DocumentType.fromPath(document);
        if (type == Anon2DocumentType.UNKNOWN) {
            throw new Anon2ProcessingException(Anon2ErrorCode.UNSUPPORTED_FILE_TYPE, "Unsupported file type: " + nativeName);
        }
        // With a 1,200,000 ms timeout the wait is min(60,000, 1,200,000) = 60,000 ms. It polls at
        // the Python poll interval and receives the token, so a cancel can end the wait early.
        Anon2StableFileWaiter.waitForStableFile(document,
                Math.min(MAX_STABLE_WAIT_MS, config.getPythonWaitTimeoutMs()), config.getPythonPollIntervalMs(), cancellationToken);
        Anon2ProcessingOptions options;
        try {
            // Without an options file the defaults apply. A malformed file becomes
            // CONFIGURATION_ERROR and the document fails.
            options = Files.isRegularFile(optionsFile)
                    ? Anon2ProcessingOptions.fromOptionsFile(optionsFile)
                    : Anon2ProcessingOptions.defaults();
        } catch (IllegalArgumentException e) {
            throw new Anon2ProcessingException(Anon2ErrorCode.CONFIGURATION_ERROR, "Invalid options for " + nativeName + ": " + e.getMessage(), e);
        }

        // The processors write fixed file names, so every document gets a folder of its own.
        Path workDir = Files.createTempDirectory(config.getWorkDir(), Anon2FileNameUtil.stripExtension(nativeName) + "-");
        Path output = config.getOutputDir().resolve(Anon2FileNameUtil.getAnonFilename(nativeName));
        // The mapping stays in the work folder unless the options ask for it beside the output.
        Path workProperties = workDir.resolve("pseudonyms.properties");
        // A fresh session per document, so mappings from one document are not carried into the
        // next.
        Anon2PseudonymizationSession session = new Anon2PseudonymizationSession();
        Anon2PythonDepositClient pythonClient = new Anon2PythonDepositClient(config, cancellationToken);
        log("Anon2 processing " + nativeName + " as " + type + " options=" + options.getAnon2Options());

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("document", nativeName);
        report.put("type", type.name());
        report.put("anon2Options", options.getAnon2Options());
        if (type == Anon2DocumentType.PDF) {
            // The PDF path writes straight to the final output and receives the properties path
            // itself; the session is not written separately afterwards.
            Anon2DirectPdfLineAnonymizationReport pdfReport = new Anon2DirectPdfLineAnonymizer(pythonClient)
                    .process(document, output, workProperties, session, options);
            report.put("processors", List.of("anon2-direct-pdf-line-anonymizer"));
            report.put("pageCount", pdfReport.getPageCount());
            report.put("lineCount", pdfReport.getLineCount());
            report.put("changedLineCount", pdfReport.getChangedLineCount());
            report.put("pythonNodeCount", pdfReport.getPythonNodeCount());
            report.put("pseudonymMappingCount", pdfReport.getPseudonymMappingCount());
            report.put("highlightAnnotationCount", pdfReport.getHighlightAnnotationCount());
            report.put("remainingOriginalValueCount", pdfReport.getRemainingOriginalValueCount());
            report.put("warnings", pdfReport.getWarnings());
        } else {
            Anon2OfficeProcessor.Anon2OfficeResult result = new Anon2OfficeProcessor(pythonClient)
                    .process(document, type, workDir, session, options);
            List<String> processors = new ArrayList<>(result.getProcessors());
            // The mappings must be on disk before highlighting, because the highlighter is given
            // the properties file, not the session.
            session.writeProperties(workProperties);
            // Any type other than these three is copied to the output without highlighting.
            if (type == Anon2DocumentType.DOCX || type == Anon2DocumentType.XLSX || type == Anon2DocumentType.PPTX) {
                Path highlighted = workDir.resolve("highlighted." + type.getExtension());
                Anon2OfficePseudonymHighlighter.highlight(result.getOutputFile(), workProperties, highlighted);
                Files.copy(highlighted, output, StandardCopyOption.REPLACE_EXISTING);
                processors.add("anon2-office-pseudonym-highlighter");
            } else {
                Files.copy(result.getOutputFile(), output, StandardCopyOption.REPLACE_EXISTING);
            }
            report.put("processors", processors);
            report.put("pseudonymMappingCount", session.getMappingsSnapshot().size());
            report.put("warnings", result.getWarnings());
        }

        // For output report_anon.docx, the mapping is published as report_anon.docx.properties and
        // the report as report_anon.docx.report.json.
        Path publishedProperties = output.resolveSibling(output.getFileName() + ".properties");
        // Published only when the options ask for it and a mapping file was actually produced.
        if (options.isWritePseudonymProperties() && Files.isRegularFile(workProperties)) {
            Files.copy(workProperties, publishedProperties, StandardCopyOption.REPLACE_EXISTING);
        }
        report.put("pseudonymProperties", Files.isRegularFile(publishedProperties) ? publishedProperties.getFileName().toString() : null);
        Files.writeString(output.resolveSibling(output.getFileName() + ".report.json"), GSON.toJson(report), StandardCharsets.UTF_8);
    }

    /**
     * Writes the error report, then moves the document and its options to the error directory, so
     * the next pass does not take them again.
     */
    private void fail(Path document, Path optionsFile, Anon2ErrorCode errorCode, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("document", document.getFileName().toString());
        error.put("errorCode", String.valueOf(errorCode));
        error.put("message", message);
        String name = document.getFileName().toString();
        Path errorReport = config.getErrorDir().resolve(Anon2FileNameUtil.stripExtension(name) + ".error.json");
        // The report is written before the moves. If a move then fails, the report already exists
        // and the document stays in the input folder to be tried on the next pass.
        Files.writeString(errorReport, GSON.toJson(error), StandardCharsets.UTF_8);
        moveTo(document, config.getErrorDir());
        moveTo(optionsFile, config.getErrorDir());
        log("Anon2 document failed: " + name + " " + errorCode + ": " + message);
    }

    private void checkCancelled() throws Anon2ProcessingException {
        if (cancellationToken.isCancellationRequested()) {
            throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Anon2 batch cancelled.");
        }
    }

    /**
     * A missing file is skipped, which covers documents staged without options; a same-named file
     * already in the target is replaced.
     */
    private static void moveTo(Path file, Path directory) throws IOException {
        if (Files.exists(file)) {
            Files.move(file, directory.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path optionsPath(Path document) {
        return document.resolveSibling(document.getFileName() + OPTIONS_SUFFIX);
    }

    /**
     * Console only, unlike Anon2BatchMain.log, which also appends to the log file.
     */
    private static void log(String message) {
        System.out.println(LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT) + " INFO Anon2 Java " + message);
    }
}
