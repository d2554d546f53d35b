/*
 * Turns a PDF with a usable text layer into an anonymized PDF by converting it to DOCX,
 * anonymizing the DOCX with the office processor and converting the result back to PDF. `process`
 * runs the preflight check first and stops when OCR would be needed. It then asks
 * `convertPdfToWordWithFallback` for a DOCX: the direct conversion is tried first and the
 * HTML-based conversion second, and each candidate is repaired and then scored for text coverage.
 * When the chosen candidate's coverage is insufficient, the work is handed to the raster text-line
 * redaction of `Anon2PdfProcessor` instead of the Word round trip. One `processors` list and one
 * `warnings` list are appended to by every step and handed to the result.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import com.obvino.anon2desktop.runtime.DesktopJavaLog;
import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Chaine Desktop Java : preflight texte PDF, PDF vers Word DOCX, anonymisation, Word vers PDF.
 */
public final class Anon2PdfOfficeRoundTripProcessor {
    /**
     * Reads the source PDF once to report orientation, the office document type to anonymize as,
     * and whether OCR would be required.
     */
    private final Anon2PdfTextOnlyPreflight preflight;
    private final Anon2WordBridgeClient wordBridgeClient;
    private final Anon2OfficeProcessor officeProcessor;
    private final Anon2PdfProcessor textLayerProcessor;

    public Anon2PdfOfficeRoundTripProcessor(Anon2OfficeProcessor officeProcessor) {
        this.preflight = new Anon2PdfTextOnlyPreflight();
        this.wordBridgeClient = new Anon2WordBridgeClient();
        this.officeProcessor = Objects.requireNonNull(officeProcessor, "officeProcessor cannot be null!");
        // The raster fallback processor is built on the office processor's Python client, so both
        // paths share one client.
        this.textLayerProcessor = new Anon2PdfProcessor(this.officeProcessor.getPythonClient());
    }

    public Anon2PdfOfficeRoundTripResult process(Path input, Path workingDirectory) throws Anon2ProcessingException {
        // A null session is passed through unchanged to the office processor or the raster
        // fallback.
        return process(input, workingDirectory, null);
    }

    public Anon2PdfOfficeRoundTripResult process(Path input,
                                                 Path workingDirectory,
                                                 Anon2PseudonymizationSession pseudonymizationSession) throws Anon2ProcessingException {
        return process(input, workingDirectory, pseudonymizationSession, Anon2ProcessingOptions.defaults());
    }

    public Anon2PdfOfficeRoundTripResult process(Path input,
                                                 Path workingDirectory,
                                                 Anon2PseudonymizationSession pseudonymizationSession,
                                                 Anon2ProcessingOptions processingOptions) throws Anon2ProcessingException {
        Objects.requireNonNull(input, "input cannot be null!");
        Objects.requireNonNull(workingDirectory, "workingDirectory cannot be null!");

        // A null options argument becomes the defaults here, so every later step receives a
        // non-null options object.
        Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);
        // Both lists are filled in pipeline order and handed to the result without copying, so
        // entries from failed attempts stay in them.
        List<String> processors = new ArrayList<String>();
        List<String> warnings = new ArrayList<String>();

        try {
            // Every conversion writes into a subdirectory resolved under this directory, so it
            // must exist before the first conversion starts.
            Files.createDirectories(workingDirectory);
        } catch (IOException e) {
            e.printStackTrace(System.out);
            throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to create PDF round-trip work directory", e);
        }

        DesktopJavaLog.info("PDF: v\u00e9rification de la couche texte: " + input.getFileName());
        Anon2PdfTextOnlyPreflight.Anon2PdfPreflightResult preflightResult = preflight.validate(input);

        processors.add("anon2-pdfbox-text-preflight");
        // Orientation changes only the recorded processor name and adds a warning; landscape and
        // portrait pages follow the same DOCX path.
        if (preflightResult.isLandscape()) {
            processors.add("anon2-pdf-orientation-landscape");
            warnings.add("Landscape PDF is converted through DOCX to keep the Anon2 PDF pipeline Word-based.");
        } else {
            processors.add("anon2-pdf-orientation-portrait");
        }

        // The preflight entries already added are lost with this exception, because the lists are
        // only returned inside a result.
        if (preflightResult.requiresOcr()) {
            DesktopJavaLog.warning("PDF sans couche texte exploitable; OCR non pris en charge: " + input.getFileName());
            throw new Anon2ProcessingException(Anon2ErrorCode.SCANNED_PDF_OCR_REQUIRED,
                    "PDF sans couche texte exploitable; OCR non pris en charge dans cette version desktop: " + input.getFileName());
        }

        // The type comes from the preflight of the source PDF, not from inspecting the converted
        // DOCX.
        Anon2DocumentType officeType = preflightResult.getOfficeType();
        PdfToWordCandidate pdfToWordCandidate = convertPdfToWordWithFallback(input,
                workingDirectory,
                processors,
                warnings);
        Path officeFile = pdfToWordCandidate.getOfficeFile();
        Anon2PdfTextCoverage.Result textCoverage = pdfToWordCandidate.getTextCoverage();
        // Insufficient coverage abandons the converted DOCX entirely and redacts the source PDF
        // directly, so no Word-to-PDF step runs on this path.
        if (!textCoverage.isSufficient()) {
            return processTextLineFallback(input,
                    workingDirectory,
                    processors,
                    warnings,
                    textCoverage,
                    pseudonymizationSession,
                    safeProcessingOptions);
        }

        DesktopJavaLog.info("Anonymisation du document Word reconstruit: " + officeFile.getFileName());
        Anon2OfficeProcessor.Anon2OfficeResult officeResult = officeProcessor.process(officeFile,
                officeType,
                workingDirectory.resolve("office-anon"),
                pseudonymizationSession,
                safeProcessingOptions);
        processors.addAll(officeResult.getProcessors());
        warnings.addAll(officeResult.getWarnings());

        DesktopJavaLog.info("Conversion Word vers PDF: " + officeResult.getOutputFile().getFileName());
        // The anonymized DOCX is written under office-anon and converted back under docx-to-pdf,
        // keeping each stage's files in its own subdirectory.
        Path pdf = wordBridgeClient.convertDocxToPdf(officeResult.getOutputFile(), workingDirectory.resolve("docx-to-pdf"));
        processors.add("anon2-word-to-pdf");
        warnings.add("PDF output layout depends on local PDF/DOCX round-trip conversion.");
        DesktopJavaLog.info("Conversion Word vers PDF termin\u00e9e: " + pdf.getFileName());

        // The fixed name with REPLACE_EXISTING means a second run in the same working directory
        // overwrites the previous processed.pdf.
        Path output = workingDirectory.resolve("processed.pdf");
        try {
            Files.move(pdf, output, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace(System.out);
            throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to move converted Anon2 PDF to final work output", e);
        }
        return new Anon2PdfOfficeRoundTripResult(output, processors, warnings);
    }

    /**
     * Accepts the direct DOCX only when its coverage is excellent. Otherwise the HTML-based DOCX
     * is returned whatever its coverage, even if it scores below the direct one, and its
     * sufficiency is judged later by `process`. A failure in the HTML conversion is not caught
     * here and propagates to the caller.
     */
    private PdfToWordCandidate convertPdfToWordWithFallback(Path input,
                                                            Path workingDirectory,
                                                            List<String> processors,
                                                            List<String> warnings) throws Anon2ProcessingException {
        PdfToWordCandidate candidate = null;
        try {
            // An Anon2ProcessingException thrown by the direct conversion or by its repair step
            // leaves `candidate` null and sends control to the HTML attempt.
            candidate = convertPdfToWordCandidate(input,
                    workingDirectory,
                    "directe",
                    "pdf-to-docx-direct",
                    "docx-text-repair-direct",
                    false,
                    processors,
                    warnings);
        } catch (Anon2ProcessingException e) {
            DesktopJavaLog.warning("Conversion PDF vers Word directe \u00e9chou\u00e9e; essai du flux historique PDF->HTML->DOCX: " + input.getFileName());
            warnings.add("Direct PDF-to-DOCX conversion failed; legacy PDF-to-HTML-to-DOCX conversion was tried.");
            processors.add("anon2-pdf-to-word-direct-failed");
        }
        // Excellent means a character ratio of at least 0.98 and a token recall of at least 0.99.
        // For example, 0.97 and 1.00 still triggers the HTML attempt.
        if (candidate != null && candidate.getTextCoverage().isExcellent()) {
            return candidate;
        }

        // The direct candidate's coverage summary is recorded before it is discarded, so the
        // warnings show why the second conversion ran.
        if (candidate != null) {
            String summary = candidate.getTextCoverage().toLogSummary();
            DesktopJavaLog.warning("PDF->Word direct non excellent; essai du flux historique PDF->HTML->DOCX: "
                    + input.getFileName() + " (" + summary + ")");
            warnings.add("Direct PDF-to-DOCX text coverage was not excellent; legacy PDF-to-HTML-to-DOCX conversion was tried. " + summary);
            processors.add("anon2-pdf-to-word-direct-text-coverage-not-excellent");
        }

        return convertPdfToWordCandidate(input,
                workingDirectory,
                "historique PDF->HTML->DOCX",
                "pdf-to-docx-html",
                "docx-text-repair-html",
                true,
                processors,
                warnings);
    }

    /**
     * Shared by both attempts. It converts, repairs glyphs, then scores coverage. Separate
     * conversion and repair directory names keep the direct and HTML files from overwriting each
     * other.
     */
    private PdfToWordCandidate convertPdfToWordCandidate(Path input,
                                                         Path workingDirectory,
                                                         String logLabel,
                                                         String conversionDirectoryName,
                                                         String repairDirectoryName,
                                                         boolean htmlFlow,
                                                         List<String> processors,
                                                         List<String> warnings) throws Anon2ProcessingException {
        DesktopJavaLog.info("Conversion PDF vers Word (" + logLabel + "): " + input.getFileName());
        Path officeFile = htmlFlow
                ? wordBridgeClient.convertPdfToDocxViaHtml(input, workingDirectory.resolve(conversionDirectoryName))
                : wordBridgeClient.convertPdfToDocx(input, workingDirectory.resolve(conversionDirectoryName));
        processors.add(htmlFlow ? "anon2-pdf-to-word-html" : "anon2-pdf-to-word-direct");
        DesktopJavaLog.info("Conversion PDF vers Word termin\u00e9e (" + logLabel + "): " + officeFile.getFileName());

        // Repair runs before the coverage check, so the score reflects the repaired text that will
        // actually be anonymized.
        officeFile = repairConvertedDocx(input,
                officeFile,
                workingDirectory.resolve(repairDirectoryName),
                processors,
                warnings);
        Anon2PdfTextCoverage.Result textCoverage = evaluateTextCoverage(input, officeFile, warnings);
        processors.add(htmlFlow ? "anon2-pdf-to-word-html-text-coverage" : "anon2-pdf-to-word-direct-text-coverage");

        return new PdfToWordCandidate(officeFile, textCoverage);
    }

    /**
     * Redacts text lines directly in the source PDF under pdf-raster-line-fallback. The returned
     * file is the PDF processor's own output, not processed.pdf.
     */
    private Anon2PdfOfficeRoundTripResult processTextLineFallback(Path input,
                                                                  Path workingDirectory,
                                                                  List<String> processors,
                                                                  List<String> warnings,
                                                                  Anon2PdfTextCoverage.Result textCoverage,
                                                                  Anon2PseudonymizationSession pseudonymizationSession,
                                                                  Anon2ProcessingOptions processingOptions)
            throws Anon2ProcessingException {
        String summary = textCoverage.toLogSummary();
        DesktopJavaLog.warning("PDF->Word a perdu trop de texte; fallback raster lignes PDF: "
                + input.getFileName() + " (" + summary + ")");
        warnings.add("PDF-to-DOCX text coverage was too low; raster text-line redaction fallback was used. " + summary);
        processors.add("anon2-pdf-to-word-text-coverage-raster-fallback");
        Anon2PdfProcessor.Anon2PdfResult pdfResult = textLayerProcessor.processTextLineRedaction(input,
                workingDirectory.resolve("pdf-raster-line-fallback"),
                pseudonymizationSession,
                processingOptions);
        processors.addAll(pdfResult.getProcessors());
        warnings.addAll(pdfResult.getWarnings());
        return new Anon2PdfOfficeRoundTripResult(pdfResult.getOutputFile(), processors, warnings);
    }

    /**
     * A failed coverage check only adds a warning and returns `sufficientByDefault`, whose ratios
     * are both 1.0. That result also counts as excellent, so a failed check on the direct attempt
     * means the direct DOCX is accepted without trying the HTML flow.
     */
    private static Anon2PdfTextCoverage.Result evaluateTextCoverage(Path sourcePdf, Path convertedDocx, List<String> warnings)
            throws Anon2ProcessingException {
        try {
            Anon2PdfTextCoverage.Result result = Anon2PdfTextCoverage.evaluate(sourcePdf, convertedDocx);
            DesktopJavaLog.info("PDF->Word couverture texte: " + sourcePdf.getFileName() + " (" + result.toLogSummary() + ")");
            return result;
        } catch (IOException e) {
            e.printStackTrace(System.out);
            warnings.add("PDF-to-DOCX text coverage check failed; continuing with Word round-trip: " + e.getMessage());
            return Anon2PdfTextCoverage.Result.sufficientByDefault();
        }
    }

    /**
     * Writes repaired.docx under the given directory. An IOException becomes IO_ERROR, which
     * during the direct attempt is caught by `convertPdfToWordWithFallback` and leads to the HTML
     * attempt.
     */
    private static Path repairConvertedDocx(Path sourcePdf,
                                            Path docx,
                                            Path repairDirectory,
                                            List<String> processors,
                                            List<String> warnings) throws Anon2ProcessingException {
        try {
            Anon2ConvertedDocxTextRepairer.RepairResult repairResult =
                    Anon2ConvertedDocxTextRepairer.repair(sourcePdf, docx, repairDirectory.resolve("repaired.docx"));
            processors.add("anon2-docx-text-repair");
            // A warning is added only when at least one character was changed; the processor entry
            // is recorded either way.
            if (repairResult.getRepairedCharacterCount() > 0) {
                warnings.add("Repaired PDF-to-DOCX glyph substitutions: " + repairResult.getRepairedCharacterCount());
            }
            return repairResult.getOutputFile();
        } catch (IOException e) {
            e.printStackTrace(System.out);
            throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to repair PDF-to-DOCX text", e);
        }
    }

    /**
     * Pairs a converted DOCX with its coverage score so the fallback logic can decide on both
     * together.
     */
    private static final class PdfToWordCandidate {
        private final Path officeFile;
        private final Anon2PdfTextCoverage.Result textCoverage;

        private PdfToWordCandidate(Path officeFile, Anon2PdfTextCoverage.Result textCoverage) {
            this.officeFile = officeFile;
            this.textCoverage = textCoverage;
        }

        private Path getOfficeFile() {
            return officeFile;
        }

        private Anon2PdfTextCoverage.Result getTextCoverage() {
            return textCoverage;
        }
    }

    /**
     * Holds the final file and the same list instances that were filled during processing, without
     * copying them.
     */
    public static final class Anon2PdfOfficeRoundTripResult {
        private final Path outputFile;
        private final List<String> processors;
        private final List<String> warnings;

        private Anon2PdfOfficeRoundTripResult(Path outputFile, List<String> processors, List<String> warnings) {
            this.outputFile = outputFile;
            this.processors = processors;
            this.warnings = warnings;
        }

        public Path getOutputFile() {
            return outputFile;
        }

        public List<String> getProcessors() {
            return processors;
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }
}
