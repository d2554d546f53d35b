/*
 * Runs a one-off manual check of the Anon2 PDF pipeline. It creates the desktop workspace
 * directories, copies a fixed source PDF into the input directory with a JSON options file, runs a
 * single batch pass, then logs whether the expected output, report and error files exist. All
 * expected paths are derived from the staged file name before the deposit, so they can be checked
 * once the pass is done. The Python watcher must already be running, because nothing here starts
 * it.
 */
package com.obvino.anon2desktop.manual;

import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalnetor.ws.servlet.api.anon2.Anon2BatchProcessor;
import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ManualAnon2PdfSmokeTestMain {
  private static final Path SOURCE_PDF =
      Path.of(System.getProperty("user.home"), "obvino", "pdf", "IN", "ACTE DE CESSION.pdf");

  /**
   * Written as-is into the options JSON under "anon2Options", alongside DO_PSEUDO_ANON under
   * "doPseudoAnon".
   */
  private static final List<String> ANON2_OPTIONS = Arrays.asList("LOC", "ORG", "PER");
  private static final boolean DO_PSEUDO_ANON = true;
  /**
   * Appended to a target name to form the temporary file that is written first and then moved onto
   * that target.
   */
  private static final String FILEPART_SUFFIX = ".filepart";

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private ManualAnon2PdfSmokeTestMain() {
    // static main only
  }

  public static void main(String[] args) throws Exception {
    log("Manual Anon2 PDF smoke test starting.");
    log("Python watcher must already be running.");
    log("Source PDF: " + SOURCE_PDF);
    log("Python deposit dir: " + DesktopPaths.pythonDepositDir());

    ensureWorkspace();
    validateSource();

    String originalFileName = SOURCE_PDF.getFileName().toString();
    // The staged copy goes into the input directory under the name that nativeFileName returns for
    // the original name, and every other expected path is built from that staged path.
    String depositName = Anon2FileNameUtil.nativeFileName(originalFileName);
    Path stagedFile = DesktopPaths.inputDir().resolve(depositName);
    Path optionsFile = buildOptionsPath(stagedFile);
    Path outputFile = buildOutputPath(stagedFile);
    Path reportFile = buildReportPath(outputFile);
    Path errorReport = buildErrorReportPath(stagedFile);

    depositInput(stagedFile, optionsFile, originalFileName);
    log("Deposited PDF: " + stagedFile);
    log("Deposited options: " + optionsFile);
    log("Options JSON: " + Files.readString(optionsFile, StandardCharsets.UTF_8));

    log("Running one Java Anon2 batch pass.");
    // The value returned by processInputDirectory is treated as the error count for the whole
    // pass.
    int errors = runBatchOnce();

    log("Java batch finished with errorCount=" + errors);
    log("Expected output: " + outputFile + " exists=" + Files.isRegularFile(outputFile));
    log("Expected report: " + reportFile + " exists=" + Files.isRegularFile(reportFile));
    log("Expected error report: " + errorReport + " exists=" + Files.isRegularFile(errorReport));
    log("Archive directory: " + DesktopPaths.archiveDir());
    log("Python log: " + DesktopPaths.logFile());
    log("Java log: " + DesktopPaths.javaLogFile());

    // A pass counts as failed if any error was reported or no output file appeared. The report and
    // error-report checks above are only logged and do not affect the result.
    if (errors > 0 || !Files.isRegularFile(outputFile)) {
      throw new IOException(
          "Manual Anon2 smoke test failed. Check "
              + DesktopPaths.errorDir()
              + " and "
              + DesktopPaths.javaLogFile());
    }

    log("Manual Anon2 PDF smoke test OK.");
  }

  /**
   * createDirectories does nothing for directories that already exist, so repeated runs are
   * harmless. The Java log's parent is created separately because it is derived from the log file
   * path.
   */
  private static void ensureWorkspace() throws IOException {
    Files.createDirectories(DesktopPaths.inputDir());
    Files.createDirectories(DesktopPaths.outputDir());
    Files.createDirectories(DesktopPaths.errorDir());
    Files.createDirectories(DesktopPaths.workDir());
    Files.createDirectories(DesktopPaths.archiveDir());
    Files.createDirectories(DesktopPaths.pythonDepositDir());
    Files.createDirectories(DesktopPaths.logDir());
    Files.createDirectories(DesktopPaths.javaLogFile().getParent());
  }

  private static void validateSource() throws IOException {
    if (!Files.isRegularFile(SOURCE_PDF)) {
      throw new IOException("Source PDF not found: " + SOURCE_PDF);
    }
    if (Anon2DocumentType.fromPath(SOURCE_PDF) != Anon2DocumentType.PDF) {
      throw new IOException("Source file is not a PDF: " + SOURCE_PDF);
    }
  }

  /**
   * The PDF first lands under a ".filepart" name. The options file is written before the PDF is
   * moved to its final name, so the options are already in place when the PDF appears.
   */
  private static void depositInput(Path stagedFile, Path optionsFile, String originalFileName)
      throws IOException {
    Objects.requireNonNull(stagedFile, "stagedFile cannot be null!");
    Objects.requireNonNull(optionsFile, "optionsFile cannot be null!");

    Path tempFile = stagedFile.resolveSibling(stagedFile.getFileName().toString() + FILEPART_SUFFIX);
    Files.copy(SOURCE_PDF, tempFile, StandardCopyOption.REPLACE_EXISTING);

    try {
      writeOptionsFile(optionsFile, originalFileName);
      Files.move(tempFile, stagedFile, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temp file is gone and this is a no-op. If writing the options
      // or the move fails, it removes the partial copy.
      Files.deleteIfExists(tempFile);
    }
  }

  private static void writeOptionsFile(Path optionsFile, String originalFileName)
      throws IOException {
    // LinkedHashMap keeps key order, so the JSON reads
    // {"doPseudoAnon":true,"anon2Options":["LOC","ORG","PER"],"real_name":"ACTE DE CESSION.pdf"}
    // for the default source.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("doPseudoAnon", DO_PSEUDO_ANON);
    payload.put("anon2Options", ANON2_OPTIONS);
    payload.put("real_name", originalFileName);

    Path tempPath = optionsFile.resolveSibling(optionsFile.getFileName().toString() + FILEPART_SUFFIX);
    Files.writeString(tempPath, GSON.toJson(payload), StandardCharsets.UTF_8);

    try {
      Files.move(tempPath, optionsFile, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(tempPath);
    }
  }

  private static int runBatchOnce() throws IOException {
    try {
      Anon2BatchProcessor processor = new Anon2BatchProcessor(desktopConfig());
      return processor.processInputDirectory();
    } catch (Anon2ProcessingException e) {
      // The processor's error code is prefixed to the message, e.g. "CODE: text", and the original
      // exception is kept as the cause.
      throw new IOException(e.getErrorCode() + ": " + e.getMessage(), e);
    }
  }

  private static Anon2Config desktopConfig() throws Anon2ProcessingException {
    // The timeout of 1200000 ms is 20 minutes. The watcher output is polled every 100 ms.
    return Anon2Config.fromArgs(
        new String[] {
          "--input-dir", DesktopPaths.inputDir().toString(),
          "--output-dir", DesktopPaths.outputDir().toString(),
          "--error-dir", DesktopPaths.errorDir().toString(),
          "--work-dir", DesktopPaths.workDir().toString(),
          "--python-deposit-dir", DesktopPaths.pythonDepositDir().toString(),
          "--archive-dir", DesktopPaths.archiveDir().toString(),
          "--python-timeout-ms", "1200000",
          "--python-poll-ms", "100"
        });
  }

  private static Path buildOptionsPath(Path documentPath) {
    // The options file sits beside the document with ".options" appended to the full name, e.g.
    // "a.pdf" becomes "a.pdf.options".
    return documentPath.resolveSibling(documentPath.getFileName().toString() + ".options");
  }

  private static Path buildOutputPath(Path stagedFile) throws IOException {
    Anon2DocumentType type = Anon2DocumentType.fromPath(stagedFile);

    // This mirrors validateSource, so a staged name that lost its recognisable extension fails
    // before anything is deposited.
    if (type == Anon2DocumentType.UNKNOWN) {
      throw new IOException("Unsupported file type: " + stagedFile.getFileName());
    }

    String name = Anon2FileNameUtil.nativeFileName(stagedFile);
    return DesktopPaths.outputDir().resolve(Anon2FileNameUtil.getAnonFilename(name));
  }

  private static Path buildReportPath(Path outputFile) {
    return outputFile.resolveSibling(outputFile.getFileName().toString() + ".report.json");
  }

  private static Path buildErrorReportPath(Path stagedFile) {
    String name = stagedFile.getFileName().toString();
    int dot = name.lastIndexOf('.');
    // Only the last extension is dropped, so "a.b.pdf" gives "a.b.error.json". When there is no
    // dot, or the only dot is the leading character, the whole name is kept, so ".x" gives
    // ".x.error.json".
    String stem = dot <= 0 ? name : name.substring(0, dot);
    return DesktopPaths.errorDir().resolve(stem + ".error.json");
  }

  private static void log(String message) {
    String line =
        LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT)
            + " INFO ManualAnon2PdfSmokeTest "
            + message;
    System.out.println(line);
    try {
      Files.createDirectories(DesktopPaths.javaLogFile().getParent());
      // CREATE is used when the file is absent and APPEND when it exists. Any IOException is
      // caught and reported on stdout, so a failure to log never aborts the test.
      Files.writeString(
          DesktopPaths.javaLogFile(),
          line + System.lineSeparator(),
          StandardCharsets.UTF_8,
          Files.exists(DesktopPaths.javaLogFile())
              ? StandardOpenOption.APPEND
              : StandardOpenOption.CREATE);
    } catch (IOException e) {
      System.out.println("Unable to append Java log: " + e.getMessage());
    }
  }
}
