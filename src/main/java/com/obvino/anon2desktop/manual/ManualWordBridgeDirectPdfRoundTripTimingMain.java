/*
 * Times a one-off round trip of a fixed PDF under the user's home directory through a local
 * conversion engine. It first checks that the source file and the engine executable exist and are
 * non-empty. It then runs a text-layer preflight, converts the PDF directly to DOCX, converts that
 * DOCX back to PDF, and copies the rebuilt PDF into the OUT folder. Each step goes through time,
 * which logs its start and its duration or failure, and pairs the result with its elapsed
 * milliseconds. The steps must run in this order because each one reads the path the previous one
 * returned, and all intermediate files sit under a per-run directory named by the start timestamp.
 */
package com.obvino.anon2desktop.manual;

import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.pdf.Anon2PdfTextOnlyPreflight;
import com.zalnetor.ws.servlet.api.anon2.pdf.Anon2WordBridgeClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ManualWordBridgeDirectPdfRoundTripTimingMain {

  /**
   * The input location is fixed and no argument can change it; with a home of /home/u it resolves
   * to /home/u/obvino/pdf/IN/ACTE DE CESSION.pdf.
   */
  private static final Path SOURCE_PDF =
      Path.of(
          System.getProperty("user.home"),
          "obvino",
          "pdf",
          "IN",
          "ACTE DE CESSION.pdf");
  private static final Path OUTPUT_DIR =
      Path.of(System.getProperty("user.home"), "obvino", "pdf", "OUT");
  /**
   * The format has second-level precision, so two runs started within the same second share one
   * run directory and one output file name.
   */
  private static final DateTimeFormatter RUN_DIR_FORMAT =
      DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
  private static final DateTimeFormatter LOG_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private ManualWordBridgeDirectPdfRoundTripTimingMain() {
  }

  public static void main(String[] args) throws Exception {
    log("Manual direct PDF round-trip timing starting.");
    log("Source PDF: " + SOURCE_PDF);

    validateInput();
    validateWordBridge();

    // The timestamp is computed once so the work directory and the copied output carry the same
    // 15-character stamp.
    String runTimestamp = LocalDateTime.now().format(RUN_DIR_FORMAT);
    Path runDir = DesktopPaths.workDir().resolve("manual-pdf-roundtrip-direct").resolve(runTimestamp);
    // createDirectories does not fail when the directory already exists, which matters for a rerun
    // within the same second.
    Files.createDirectories(runDir);
    log("Work directory: " + runDir);

    Anon2PdfTextOnlyPreflight preflight = new Anon2PdfTextOnlyPreflight();
    Anon2WordBridgeClient wordBridgeClient = new Anon2WordBridgeClient();

    TimedResult<Anon2PdfTextOnlyPreflight.Anon2PdfPreflightResult> preflightResult =
        time("PDFBox preflight", () -> preflight.validate(SOURCE_PDF));
    // A preflight that reports OCR is needed stops the run before the conversion engine is called,
    // so a scanned file yields no DOCX or rebuilt PDF.
    if (preflightResult.value.requiresOcr()) {
      throw new Anon2ProcessingException(
          Anon2ErrorCode.SCANNED_PDF_OCR_REQUIRED,
          "PDF sans couche texte exploitable; OCR non pris en charge: " + SOURCE_PDF.getFileName());
    }

    // The engine gets its own subfolder for this step, and the path it returns is what both
    // logOutput and the next conversion read.
    TimedResult<Path> docxResult =
        time(
            "Conversion PDF vers Word directe",
            () -> wordBridgeClient.convertPdfToDocx(SOURCE_PDF, runDir.resolve("01-pdf-to-docx-direct")));
    logOutput("DOCX", docxResult.value);

    TimedResult<Path> pdfResult =
        time(
            "Conversion Word vers PDF",
            () -> wordBridgeClient.convertDocxToPdf(docxResult.value, runDir.resolve("02-docx-to-pdf")));
    logOutput("Rebuilt PDF temporary", pdfResult.value);

    Path rebuiltOutput = copyRebuiltPdfToOutput(pdfResult.value, runTimestamp);
    logOutput("Rebuilt PDF copied to OUT", rebuiltOutput);

    // The total adds the three truncated step times, so it can fall a few ms short of their real
    // sum, and it leaves out validation, copying and logging.
    log(
        "Summary ms: preflight="
            + preflightResult.elapsedMs
            + ", pdfToDocx="
            + docxResult.elapsedMs
            + ", docxToPdf="
            + pdfResult.elapsedMs
            + ", total="
            + (preflightResult.elapsedMs + docxResult.elapsedMs + pdfResult.elapsedMs));
    log("Manual direct PDF round-trip timing OK.");
  }

  /**
   * REPLACE_EXISTING makes a second run within the same second overwrite the earlier copy instead
   * of failing.
   */
  private static Path copyRebuiltPdfToOutput(Path rebuiltPdf, String runTimestamp) throws IOException {
    Files.createDirectories(OUTPUT_DIR);
    Path output = OUTPUT_DIR.resolve("ACTE DE CESSION_direct_roundtrip_rebuilt_" + runTimestamp + ".pdf");
    Files.copy(rebuiltPdf, output, StandardCopyOption.REPLACE_EXISTING);
    return output;
  }

  /**
   * This runs before any directory is created, so bad input leaves nothing behind; isRegularFile
   * is false both for a missing path and for a directory.
   */
  private static void validateInput() throws IOException {
    if (!Files.isRegularFile(SOURCE_PDF)) {
      throw new IOException("Source PDF not found: " + SOURCE_PDF);
    }
    if (Files.size(SOURCE_PDF) <= 0L) {
      throw new IOException("Source PDF is empty: " + SOURCE_PDF);
    }
  }

  /**
   * This only checks that the path from DesktopPaths holds a non-empty regular file; it does not
   * start the executable.
   */
  private static void validateWordBridge() throws IOException {
    Path wordBridge = DesktopPaths.wordBridgeExe();
    if (!Files.isRegularFile(wordBridge)) {
      throw new IOException("Moteur local de conversion introuvable.");
    }
    if (Files.size(wordBridge) <= 0L) {
      throw new IOException("Moteur local de conversion invalide.");
    }
  }

  private static void logOutput(String label, Path path) throws IOException {
    log(label + ": " + path + " bytes=" + Files.size(path));
  }

  /**
   * Integer division truncates, so 2,999,999 ns is logged as 2 ms. Any Exception is logged with
   * its elapsed time and rethrown unchanged, which stops main at the failing step; Errors are not
   * caught here and go unlogged.
   */
  private static <T> TimedResult<T> time(String label, TimedOperation<T> operation) throws Exception {
    log(label + " started.");
    long start = System.nanoTime();
    try {
      T value = operation.run();
      long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
      log(label + " finished in " + elapsedMs + " ms.");
      return new TimedResult<>(value, elapsedMs);
    } catch (Exception e) {
      long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
      log(label + " failed after " + elapsedMs + " ms: " + e);
      throw e;
    }
  }

  /**
   * Output goes to standard output with a local-time stamp to the second and a fixed tag that sets
   * this direct variant apart.
   */
  private static void log(String message) {
    System.out.println(LocalDateTime.now().format(LOG_FORMAT) + " INFO ManualDirectPdfRoundTripTiming " + message);
  }

  @FunctionalInterface
  private interface TimedOperation<T> {
    T run() throws Exception;
  }

  /**
   * This is an immutable value and elapsed-time pair; main reads its private fields directly,
   * which the enclosing class is allowed to do.
   */
  private static final class TimedResult<T> {
    private final T value;
    private final long elapsedMs;

    private TimedResult(T value, long elapsedMs) {
      this.value = value;
      this.elapsedMs = elapsedMs;
    }
  }
}
