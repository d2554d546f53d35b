/*
 * Anonymizes a set of sample PDFs with the direct PDF line anonymizer and checks every output,
 * failing the run if any check fails. main parses the options, creates a timestamped run
 * directory, makes sure the Python process is running and notes how long its log is. It then sends
 * each sample through runSample, which builds one result map per file. Python log checks may add
 * one more result, the whole list is written as a JSON report, and any result that is not SUCCESS
 * makes main throw.
 */
package com.obvino.anon2desktop.manual;

import com.obvino.anon2desktop.runtime.Anon2PythonProcessManager;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.Anon2UserDefaultsUtil;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfLineAnonymizationReport;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfLineAnonymizer;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfPseudonymTokens;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Entry point only; it holds no instance state, and every shared value is a static constant built
 * once when the class loads.
 */
public final class ManualPdfDirectSamplesGateMain {
  private static final Path DEFAULT_SAMPLES_DIR = Path.of(
      System.getProperty("user.home"),
      ".obvino",
      "pdf",
      "IN_PURE_PDF_SAMPLES");
  /**
   * Relative to the working directory; each run creates a subdirectory named with RUN_DIR_FORMAT
   * below it.
   */
  private static final Path DEFAULT_GATE_ROOT = Path.of("target", "anon2-pdf-direct-samples-gate");
  /**
   * Resolution is one second, so two runs started in the same second share a directory and
   * overwrite each other's outputs and report, because createDirectories does not fail on an
   * existing directory.
   */
  private static final DateTimeFormatter RUN_DIR_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
  /**
   * Used only when no --sample option is given; each name must match a file in the samples
   * directory exactly, including the space before ".pdf" in one entry.
   */
  private static final List<String> SAMPLE_FILES = Arrays.asList(
      "ACTE DE CESSION.pdf",
      "Atelier Girard .pdf",
      "BAIL_COMMERCIAL.pdf",
      "BILAN_COMPTABLE.pdf",
      "Paul_LEROY.pdf",
      "DIRECTION GÉNÉRALE DES FINANCES PUBLIQUES.pdf");
  /**
   * Keyed by exact sample file name; a sample with no entry skips the label check, and labels are
   * compared after normalizeSearchText, so case, accents and punctuation do not matter.
   */
  private static final Map<String, List<String>> REQUIRED_VISIBLE_LABELS = buildRequiredVisibleLabels();
  /**
   * Same keying as the required labels; any listed text found in the normalized output fails that
   * sample.
   */
  private static final Map<String, List<String>> FORBIDDEN_VISIBLE_TEXTS = buildForbiddenVisibleTexts();
  /**
   * The pattern has fifteen characters in groups 1+2+2+2+3+3+2, with optional whitespace between
   * groups. The third group is the month, 01 to 12; the fourth is the department, which may be
   * Corsica's 2A/2B in either case.
   */
  private static final Pattern NIR_PATTERN = Pattern.compile("\\b[12]\\s*\\d{2}\\s*(?:0[1-9]|1[0-2])\\s*(?:0[1-9]|[1-8]\\d|9\\d|2[ABab])\\s*\\d{3}\\s*\\d{3}\\s*\\d{2}\\b");
  /**
   * Fourteen digits in groups 3+3+3+5 with optional whitespace, so "12345678900012" and "123 456
   * 789 00012" both match.
   */
  private static final Pattern SIRET_PATTERN = Pattern.compile("\\b\\d{3}\\s*\\d{3}\\s*\\d{3}\\s*\\d{5}\\b");
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

  private ManualPdfDirectSamplesGateMain() {
  }

  public static void main(String[] args) throws Exception {
    Path[] arguments = parseArguments(args);
    Path samplesDir = arguments[0];
    Path outputDir = arguments[1];
    List<String> sampleFiles = parseSampleFiles(args);
    // Absolute so every path stored in the report is unambiguous whatever the working directory.
    Path runRoot = outputDir.resolve(LocalDateTime.now().format(RUN_DIR_FORMAT)).toAbsolutePath().normalize();
    Files.createDirectories(runRoot);
    Files.createDirectories(runRoot.resolve("outputs"));
    Files.createDirectories(runRoot.resolve("properties"));

    // The anonymizer hands work to the Python side, so it must be up before any sample runs.
    Anon2PythonProcessManager.getInstance().ensureRunning();
    Anon2Config config = gateConfig(runRoot);
    Anon2PythonDepositClient pythonClient = new Anon2PythonDepositClient(config);
    Anon2DirectPdfLineAnonymizer anonymizer = new Anon2DirectPdfLineAnonymizer(pythonClient);
    Anon2ProcessingOptions options = new Anon2ProcessingOptions(
        true,
        true,
        Anon2UserDefaultsUtil.ALLOWED_ANON2_OPTIONS);
    // Only log lines written during this run are checked afterwards.
    long pythonLogOffset = logSize(DesktopPaths.logFile());
    List<Map<String, Object>> results = new ArrayList<>();
    for (String sampleName : sampleFiles) {
      results.add(runSample(samplesDir, runRoot, anonymizer, options, sampleName));
    }
    // Read after the loop so it covers every sample in one block.
    String newPythonLog = readLogFrom(DesktopPaths.logFile(), pythonLogOffset);
    // Must run before failureSummaries, since it may add a failing pseudo-result that has to
    // count.
    addPythonLogChecks(results, newPythonLog);
    Path reportFile = runRoot.resolve("samples-gate-report.json");
    // Written before any failure is raised, so the report can be inspected even when the gate
    // fails.
    Files.writeString(reportFile, GSON.toJson(results), StandardCharsets.UTF_8);

    List<String> failures = failureSummaries(results);
    System.out.println("PDF direct samples gate report: " + reportFile);
    if (!failures.isEmpty()) {
      for (String failure : failures) {
        System.out.println("GATE FAIL: " + failure);
      }
      // Throwing out of main ends the program with a non-zero exit status, which marks the gate as
      // failed.
      throw new IOException("PDF direct samples gate failed with " + failures.size() + " failure(s).");
    }
    System.out.println("PDF direct samples gate OK: " + sampleFiles.size() + " file(s).");
  }

  /**
   * Returns an ordered map holding file, status, paths, metrics and failures; every exception is
   * caught here, so one bad sample becomes an ERROR entry and the remaining samples still run.
   */
  private static Map<String, Object> runSample(Path samplesDir, Path runRoot, Anon2DirectPdfLineAnonymizer anonymizer,
      Anon2ProcessingOptions options, String sampleName) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("file", sampleName);
    result.put("status", "ERROR");
    List<String> failures = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    long started = System.nanoTime();
    Path source = samplesDir.resolve(sampleName);
    // The output name comes from Anon2FileNameUtil, and the properties file takes the output's
    // file name plus ".properties".
    Path output = runRoot.resolve("outputs").resolve(Anon2FileNameUtil.getAnonFilename(
        Anon2FileNameUtil.nativeFileName(sampleName)));
    Path properties = runRoot.resolve("properties").resolve(output.getFileName().toString() + ".properties");
    result.put("source", source.toString());
    result.put("output", output.toString());
    result.put("properties", properties.toString());
    try {
      // A missing sample is turned into an exception so that the catch below records it as ERROR.
      if (!Files.isRegularFile(source)) {
        throw new IOException("Missing sample PDF: " + source);
      }
      Anon2PseudonymizationSession session = new Anon2PseudonymizationSession();
      Anon2DirectPdfLineAnonymizationReport directReport = anonymizer.process(source, output, properties,
          session, options);
      String sourceText = extractPdfText(source);
      String outputText = extractPdfText(output);
      // Failures appear in the report in the order these checks run.
      failures.addAll(validateDirectReport(directReport));
      failures.addAll(validateTextualPdf(source, output, sourceText, outputText));
      failures.addAll(validateVisibleTokens(properties, outputText));
      failures.addAll(validateRequiredVisibleLabels(sampleName, outputText));
      failures.addAll(validateForbiddenVisibleTexts(sampleName, outputText));
      // Warnings are stored separately too, but validateDirectReport already counts any warning as
      // a failure.
      warnings.addAll(directReport.getWarnings());
      result.put("durationSeconds", elapsedSeconds(started));
      result.put("remainingOriginalValues", directReport.getRemainingOriginalValueCount());
      result.put("unrewritableMappings", directReport.getUnrewritableMappingCount());
      result.put("weakRemainingOriginalValues", directReport.getWeakRemainingOriginalValueCount());
      result.put("firstUnrewritableMapping", directReport.getFirstUnrewritableMapping());
      result.put("warnings", warnings);
      result.put("status", failures.isEmpty() ? "SUCCESS" : "FAILED");
    } catch (Exception e) {
      failures.add(e.getClass().getSimpleName() + ": " + e.getMessage());
      result.put("durationSeconds", elapsedSeconds(started));
      result.put("status", "ERROR");
    }
    result.put("failures", failures);
    return result;
  }

  /**
   * Any unrewritable mapping, any remaining original value or any warning fails the sample; the
   * weak remaining count is only reported.
   */
  private static List<String> validateDirectReport(Anon2DirectPdfLineAnonymizationReport report) {
    List<String> failures = new ArrayList<>();
    if (report.getUnrewritableMappingCount() > 0) {
      failures.add("Strong leak remains: " + report.getFirstUnrewritableMapping());
    }
    if (report.getRemainingOriginalValueCount() > 0) {
      failures.add("Remaining original values: " + report.getRemainingOriginalValueCount());
    }
    if (!report.getWarnings().isEmpty()) {
      failures.add("Direct PDF validation warnings: " + report.getWarnings());
    }
    return failures;
  }

  /**
   * Example: a source with 1000 trimmed characters needs at least 1000 / 5 = 200 in the output;
   * any output under 100 fails even if the source is also short.
   */
  private static List<String> validateTextualPdf(Path source, Path output, String sourceText, String outputText)
      throws IOException {
    List<String> failures = new ArrayList<>();
    int sourcePageCount = pageCount(source);
    int outputPageCount = pageCount(output);
    if (sourcePageCount != outputPageCount) {
      failures.add("Page count changed: source=" + sourcePageCount + " output=" + outputPageCount);
    }
    if (outputText.trim().length() < 100) {
      failures.add("Output PDF is not textually extractable enough.");
    }
    if (sourceText.trim().length() >= 100 && outputText.trim().length() < sourceText.trim().length() / 5) {
      failures.add("Output text is much shorter than source text.");
    }
    // Java's \s does not match the no-break space, so it is turned into a plain space first,
    // letting the identifier patterns' \s* bridge it.
    String normalized = normalizeIdentifierWhitespace(outputText);
    if (NIR_PATTERN.matcher(normalized).find()) {
      failures.add("Extractable NIR remains.");
    }
    if (SIRET_PATTERN.matcher(normalized).find()) {
      failures.add("Extractable SIRET remains.");
    }
    return failures;
  }

  /**
   * Each key in the produced properties file is turned into its visible token, and every
   * occurrence of that token in the output text is checked.
   */
  private static List<String> validateVisibleTokens(Path propertiesFile, String outputText) throws IOException {
    List<String> failures = new ArrayList<>();
    if (!Files.isRegularFile(propertiesFile)) {
      failures.add("Properties file was not produced.");
      return failures;
    }
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    // stringPropertyNames has no defined order, so failure order can differ between runs.
    for (String key : properties.stringPropertyNames()) {
      String token = Anon2DirectPdfPseudonymTokens.visibleToken(key);
      failures.addAll(validateTokenBoundaries(outputText, token));
    }
    return failures;
  }

  // Reports at most one failure per token: the first occurrence glued to surrounding text.
  private static List<String> validateTokenBoundaries(String outputText, String token) {
    List<String> failures = new ArrayList<>();
    // Also required for termination: with an empty token indexOf would keep returning the same
    // position and the loop would never end.
    if (token == null || token.isEmpty()) {
      return failures;
    }
    int position = outputText.indexOf(token);
    while (position >= 0) {
      int end = position + token.length();
      if (isJoinedBefore(outputText, position) || isJoinedAfter(outputText, end)) {
        failures.add("Visible token joined inside text: " + token);
        return failures;
      }
      // The search resumes after the token, so overlapping occurrences are not checked.
      position = outputText.indexOf(token, end);
    }
    return failures;
  }

  private static List<String> validateRequiredVisibleLabels(String sampleName, String outputText) {
    List<String> failures = new ArrayList<>();
    List<String> labels = REQUIRED_VISIBLE_LABELS.get(sampleName);
    if (labels == null || labels.isEmpty()) {
      return failures;
    }
    String normalizedOutput = normalizeSearchText(outputText);
    for (String label : labels) {
      // Containment on normalized text: "Bail_Commercial" becomes "BAIL COMMERCIAL" and satisfies
      // the label, and a label also matches inside a longer word.
      if (!normalizedOutput.contains(normalizeSearchText(label))) {
        failures.add("Expected visible label missing: " + label);
      }
    }
    return failures;
  }

  private static List<String> validateForbiddenVisibleTexts(String sampleName, String outputText) {
    List<String> failures = new ArrayList<>();
    List<String> forbiddenTexts = FORBIDDEN_VISIBLE_TEXTS.get(sampleName);
    if (forbiddenTexts == null || forbiddenTexts.isEmpty()) {
      return failures;
    }
    String normalizedOutput = normalizeSearchText(outputText);
    for (String forbiddenText : forbiddenTexts) {
      // Punctuation in the forbidden text becomes spaces too, so an address with "@" and "."
      // matches its words in the output whatever punctuation surrounds them.
      if (normalizedOutput.contains(normalizeSearchText(forbiddenText))) {
        failures.add("Forbidden visible text remains: " + forbiddenText);
      }
    }
    return failures;
  }

  // The Python side must have run with the GLiNER cache-only policy and no model batches.
  private static void addPythonLogChecks(List<Map<String, Object>> results, String pythonLog) {
    List<String> failures = new ArrayList<>();
    // A missing log file also lands here, since readLogFrom then returns an empty string.
    if (pythonLog == null || pythonLog.isBlank()) {
      failures.add("No new Python log lines captured for GLiNER policy check.");
    } else {
      if (!pythonLog.contains("glinerPolicy=cache_only")) {
        failures.add("Python log does not show glinerPolicy=cache_only.");
      }
      // Every logged batch size is scanned; the first non-zero one adds a single failure and stops
      // the scan.
      Matcher matcher = Pattern.compile("modelBatchSize=(\\d+)").matcher(pythonLog);
      while (matcher.find()) {
        int size = Integer.parseInt(matcher.group(1));
        if (size != 0) {
          failures.add("Python log shows non-zero modelBatchSize=" + size + ".");
          break;
        }
      }
    }
    // The pseudo-result is added only when there is something to report, so a clean log leaves the
    // sample list unchanged.
    if (failures.isEmpty()) {
      return;
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("file", "__python_log__");
    result.put("status", "FAILED");
    result.put("failures", failures);
    results.add(result);
  }

  /**
   * Anything other than exactly "SUCCESS" counts, so both ERROR and FAILED entries are summarized
   * as "file -> failures".
   */
  private static List<String> failureSummaries(List<Map<String, Object>> results) {
    List<String> failures = new ArrayList<>();
    for (Map<String, Object> result : results) {
      Object status = result.get("status");
      if ("SUCCESS".equals(status)) {
        continue;
      }
      Object file = result.get("file");
      Object resultFailures = result.get("failures");
      failures.add(file + " -> " + resultFailures);
    }
    return failures;
  }

  /**
   * Every directory lives under the run root except the Python deposit directory, which comes from
   * DesktopPaths; the timeout is 1200000 ms, that is 20 minutes, polled every 100 ms.
   */
  private static Anon2Config gateConfig(Path runRoot) throws Exception {
    return Anon2Config.fromArgs(new String[] {
        "--input-dir", runRoot.resolve("in").toString(),
        "--output-dir", runRoot.resolve("out").toString(),
        "--error-dir", runRoot.resolve("error").toString(),
        "--work-dir", runRoot.resolve("work").toString(),
        "--python-deposit-dir", DesktopPaths.pythonDepositDir().toString(),
        "--archive-dir", runRoot.resolve("archive").toString(),
        "--python-timeout-ms", "1200000",
        "--python-poll-ms", "100"
    });
  }

  private static String extractPdfText(Path pdf) throws IOException {
    try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Text comes out in page position order rather than content stream order, which the token
      // boundary and label checks rely on to see neighbouring characters.
      stripper.setSortByPosition(true);
      return stripper.getText(document);
    }
  }

  /**
   * Opens the file a second time just to count pages; the document is closed on return.
   */
  private static int pageCount(Path pdf) throws IOException {
    try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
      return document.getNumberOfPages();
    }
  }

  private static long logSize(Path logFile) throws IOException {
    // A missing log counts as size 0, so if it appears during the run all of it is read
    // afterwards.
    return Files.isRegularFile(logFile) ? Files.size(logFile) : 0L;
  }

  // Returns the log content appended after the given byte offset.
  private static String readLogFrom(Path logFile, long offset) throws IOException {
    if (!Files.isRegularFile(logFile)) {
      return "";
    }
    byte[] data = Files.readAllBytes(logFile);
    // Clamps the offset into 0..length, so a log that shrank below the saved offset yields an
    // empty string and the "No new Python log lines" failure.
    int start = (int) Math.max(0L, Math.min(offset, data.length));
    return new String(data, start, data.length - start, StandardCharsets.UTF_8);
  }

  private static double elapsedSeconds(long startedAtNanos) {
    // Clamped at zero so a negative elapsed value is never reported.
    return Math.max(0D, (System.nanoTime() - startedAtNanos) / 1_000_000_000D);
  }

  // True when the token start touches a preceding word, directly or through a connector character.
  private static boolean isJoinedBefore(String text, int start) {
    // Nothing precedes position 0, and an index past the text has no character to test.
    if (start <= 0 || start >= text.length()) {
      return false;
    }
    char previous = text.charAt(start - 1);
    char current = text.charAt(start);
    if (Character.isLetterOrDigit(previous) && Character.isLetterOrDigit(current)) {
      return true;
    }
    if (isConnector(previous) && Character.isLetterOrDigit(current)) {
      // Example: in "x-T" the dash sits between letters and the token is joined, while " -T" or a
      // dash at index 0 is not.
      return start >= 2 && Character.isLetterOrDigit(text.charAt(start - 2));
    }
    // Covers a token that itself begins with a connector directly after a letter or digit.
    return Character.isLetterOrDigit(previous) && isConnector(current);
  }

  // True when the token end touches a following word, directly or through a connector character.
  private static boolean isJoinedAfter(String text, int end) {
    // A token ending at the end of the text cannot be glued to anything after it.
    if (end <= 0 || end >= text.length()) {
      return false;
    }
    char previous = text.charAt(end - 1);
    char current = text.charAt(end);
    if (Character.isLetterOrDigit(previous) && Character.isLetterOrDigit(current)) {
      return true;
    }
    if (Character.isLetterOrDigit(previous) && isConnector(current)) {
      // Example: "T.x" is joined, but "T. " is not, so a sentence-ending period after a token
      // passes.
      return end + 1 < text.length() && Character.isLetterOrDigit(text.charAt(end + 1));
    }
    // Covers a token that itself ends with a connector followed directly by a letter or digit.
    return isConnector(previous) && Character.isLetterOrDigit(current);
  }

  private static boolean isConnector(char value) {
    // Characters that glue words into one identifier, such as in file names, paths and e-mail
    // addresses.
    return value == '-' || value == '_' || value == '.' || value == '@' || value == '/' || value == '\\';
  }

  private static String normalizeIdentifierWhitespace(String value) {
    // Null gives an empty string; otherwise trims, turns no-break spaces into spaces and collapses
    // whitespace runs.
    return value == null ? "" : value.trim()
        .replace('\u00A0', ' ')
        .replaceAll("\\s+", " ");
  }

  // Strips accents and punctuation so labels can be compared independently of layout.
  private static String normalizeSearchText(String value) {
    String text = value == null ? "" : value;
    // NFD splits "É" into "E" plus a combining accent that \p{M} then removes, so "GÉNÉRALE"
    // becomes "GENERALE".
    text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    text = text.replace('\u00A0', ' ');
    // Any other character outside ASCII letters and digits, including letters NFD cannot split,
    // becomes a space.
    text = text.replaceAll("[^A-Za-z0-9]+", " ");
    text = text.replaceAll("\\s+", " ").trim();
    // Locale.ROOT keeps upper-casing independent of the machine's default locale.
    return text.toUpperCase(Locale.ROOT);
  }

  private static Map<String, List<String>> buildRequiredVisibleLabels() {
    Map<String, List<String>> labels = new LinkedHashMap<>();
    labels.put("ACTE DE CESSION.pdf", Arrays.asList("ACTE DE CESSION"));
    labels.put("BAIL_COMMERCIAL.pdf", Arrays.asList("BAIL COMMERCIAL"));
    labels.put("BILAN_COMPTABLE.pdf", Arrays.asList("BILAN COMPTABLE"));
    labels.put("Paul_LEROY.pdf", Arrays.asList(
        "PROFIL",
        "COMPETENCES",
        "CONTACT",
        "LANGUES",
        "FORMATION"));
    // The key keeps the accented file name, while the label is unaccented and matches after
    // normalization.
    labels.put("DIRECTION GÉNÉRALE DES FINANCES PUBLIQUES.pdf",
        Arrays.asList("DIRECTION GENERALE DES FINANCES PUBLIQUES"));
    return labels;
  }

  /**
   * Only one sample has forbidden texts; every other file skips that check.
   */
  private static Map<String, List<String>> buildForbiddenVisibleTexts() {
    Map<String, List<String>> texts = new LinkedHashMap<>();
    texts.put("Paul_LEROY.pdf", Arrays.asList(
        "Paul LEROY",
        "paul.leroy@mail.example",
        "linkedin.com/marc-leroy",
        "ENGIE",
        "Hermès",
        "ARKADIA",
        "ESME",
        "Université Jean Monnet",
        "Paris, France"));
    return texts;
  }

  /**
   * Reads only the two directories; --sample values are consumed here and collected by
   * parseSampleFiles, and unknown arguments are rejected only in this method.
   */
  private static Path[] parseArguments(String[] args) {
    Path samplesDir = DEFAULT_SAMPLES_DIR;
    Path outputDir = DEFAULT_GATE_ROOT;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("--samples-dir".equals(arg)) {
        samplesDir = Path.of(requiredValue(args, ++i, arg));
      } else if ("--output-dir".equals(arg)) {
        outputDir = Path.of(requiredValue(args, ++i, arg));
      } else if ("--sample".equals(arg)) {
        requiredValue(args, ++i, arg);
      } else {
        throw new IllegalArgumentException("Unknown argument: " + arg);
      }
    }
    // Index 0 is the samples directory and index 1 the output root, both absolute and normalized.
    return new Path[] { samplesDir.toAbsolutePath().normalize(),
        outputDir.toAbsolutePath().normalize() };
  }

  /**
   * Repeated --sample options accumulate; a name given twice runs twice and writes the same output
   * path.
   */
  private static List<String> parseSampleFiles(String[] args) {
    List<String> sampleFiles = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("--sample".equals(arg)) {
        sampleFiles.add(requiredValue(args, ++i, arg));
      } else if ("--samples-dir".equals(arg) || "--output-dir".equals(arg)) {
        // Values of the other options are skipped so they are never mistaken for option names.
        requiredValue(args, ++i, arg);
      }
    }
    return sampleFiles.isEmpty() ? SAMPLE_FILES : sampleFiles;
  }

  private static String requiredValue(String[] args, int index, String option) {
    // The next argument is taken whatever it is, so "--output-dir --sample" uses "--sample" as the
    // output path.
    if (index >= args.length || args[index] == null || args[index].isBlank()) {
      throw new IllegalArgumentException("Missing value for " + option);
    }
    return args[index];
  }
}
