/*
 * Pseudonymizes the text of a PDF by rewriting its content streams line by line. Every page,
 * annotation appearance and form XObject is parsed into a stream plan, and its text-show operators
 * are grouped into visual lines. Those lines, plus extra coverage nodes, go to the Python deposit
 * client, which returns one replacement string per node. The replacements are then widened with
 * the session's pseudonym mappings through passes for identifiers, composite names and values
 * split across lines. Changed lines are re-encoded to their original width and saved, and the
 * saved file is re-read for leftover originals; any leftovers become report warnings, not
 * failures.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeTextNode;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.color.Anon2DirectPdfPseudonymHighlighter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Keeps no per-document state in fields: plans, lines and the report are created inside each
 * processInternal call, and the session is passed in by the caller.
 */
public final class Anon2DirectPdfLineAnonymizer {

    /**
     * Nesting limit for collectFormPlans. Because the test is depth > MAX_FORM_DEPTH, forms at
     * depths 0 through 20 are read and deeper ones are skipped without notice.
     */
    private static final int MAX_FORM_DEPTH = 20;

    /**
     * Font size assumed when a Tf operator has no numeric size. safeFontSize also falls back to it
     * for the line-joining tolerances when the tracked size is zero or negative.
     */
    private static final float DEFAULT_FONT_SIZE = 12.0f;

    /**
     * Tz value meaning 100 percent. It is also the divisor that turns a Tz percentage into a width
     * factor, so a Tz of 80 makes glyph advances 0.8 times as wide.
     */
    private static final float DEFAULT_HORIZONTAL_SCALE = 100.0f;

    /**
     * Smallest difference treated as real when comparing widths, scales, font sizes and TJ
     * compensations. This keeps rounding noise from emitting extra Tz, Tf or adjustment entries.
     */
    private static final float FLOAT_EPSILON = 0.001f;

    /**
     * Fraction of the font size by which two text positions may differ vertically and still count
     * as one line. At 12 pt that is 4.2 pt, and it is never less than 1 pt.
     */
    private static final float SAME_LINE_Y_TOLERANCE_FACTOR = 0.35f;

    /**
     * Fraction of the font size allowed as the horizontal gap between the end of one run and the
     * start of the next on the same line. At 12 pt that is 9 pt.
     */
    private static final float MAX_INLINE_GAP_FACTOR = 0.75f;

    private static final String PDF_EXTENSION = ".pdf";

    private static final String PROPERTIES_EXTENSION = ".properties";

    /**
     * Content type label put on every line node sent to the Python client.
     */
    private static final String CONTENT_TYPE = "pdf-direct-line";

    /**
     * Policy value passed to the Python client on this direct-PDF path.
     */
    private static final String DIRECT_PDF_GLINER_POLICY = Anon2PythonDepositClient.GLINER_POLICY_CACHE_ONLY;

    /**
     * Upper bound, in normalized characters, for JOB and PRO values treated as weak in
     * isWeakGenericRemainingOriginal.
     */
    private static final int MAX_WEAK_JOB_PRO_LENGTH = 40;

    /**
     * Pseudonym types consulted by isBlockingRemainingOriginal once a value has passed the
     * weak-value test.
     */
    private static final Set<String> BLOCKING_REMAINING_ORIGINAL_TYPES = Set.of(
            "ADR",
            "EML",
            "IBA",
            "IDN",
            "PER",
            "PII",
            "TEL",
            "URL"
    );

    /**
     * Words that make an ORG value weak when the value has at most three words and every one of
     * them is in this set. They are compared against normalized uppercase words.
     */
    private static final Set<String> WEAK_ORG_WORDS = Set.of(
            "A",
            "AU",
            "AUX",
            "DE",
            "DES",
            "DU",
            "ETE",
            "LA",
            "LE",
            "LES",
            "MOIS",
            "UN",
            "UNE"
    );

    /**
     * Normalized labels and headings that count as weak originals: such a value is neither
     * blocking in validation nor kept from coverage. Entries must be in the form
     * normalizeGenericValue produces: uppercase, without accents, punctuation collapsed to single
     * spaces. For example "Pacte d'associés" becomes "PACTE D ASSOCIES".
     */
    private static final Set<String> WEAK_GENERIC_REMAINING_ORIGINALS = Set.of(
            "AIDE",
            "ACTIONNAIRE",
            "ACTIONNAIRES",
            "AN NAIS",
            "APPRENTI",
            "APPRENTIS",
            "ASSOCIE",
            "ASSOCIES",
            "AZURIUS",
            "B BENEFICES",
            "BAIL",
            "BAIL COMMERCIAL",
            "BENEFICES",
            "BP",
            "CA HT",
            "CAPITAUX PROPRES",
            "CCN",
            "CHSCT",
            "CLIENT",
            "CODE CSP",
            "COMPETENCES",
            "CONTACT",
            "COMPTE DE RESULTAT",
            "CONCLUSION",
            "CONFIDENTIEL",
            "CONTRAT SUP",
            "COPYRIGHT",
            "CSP",
            "CSSCT",
            "DATE",
            "DATE DE",
            "DECIDE",
            "DECISION",
            "DE PAIEMENT",
            "DE SORTIE",
            "D ENTREE",
            "DREETS",
            "DUREE",
            "EMPLOI CODE CSP",
            "EMPLOICODE CSP",
            "EXPERIENCES PROFESSIONNELLES",
            "FINANCEMENTS",
            "FINANCIERS",
            "FONCTION",
            "FORMATION",
            "GESTION",
            "IDCC",
            "INFORMATIONS",
            "INTITULE DU POSTE",
            "INVESTISSEMENTS",
            "INVESTISSEMENTS ET FINANCEMENTS",
            "LA",
            "LANGUES",
            "LE",
            "LES",
            "LES ACTIONNAIRES DE LA SOCIETE",
            "LIEU DE",
            "LOGICIELS",
            "MATRICULE",
            "MEDECIN",
            "NAT",
            "NIVEAU II",
            "NOM",
            "NOM DE",
            "NOUVEAUT",
            "OBSERVATIONS",
            "OUINON",
            "PACTE",
            "PACTE D ASSOCIES",
            "PASSIF",
            "PRENOM",
            "PRESIDENT",
            "PRESIDENTE",
            "PROFIL",
            "RAPPORT",
            "RAPPORT DE GESTION",
            "REF RI",
            "RESPONSABLE",
            "RESSOURCES HUMAINES",
            "S S",
            "S S SEXE AN NAIS",
            "SALARIE",
            "SAS",
            "SARL",
            "SEXE",
            "SEXE AN NAIS",
            "SIRET",
            "SOMMAIRE",
            "SUR",
            "TRAVAIL",
            "TYPE DE",
            "UNILATERALE"
    );

    /**
     * Pseudonym types whose mappings may be kept when their original is found in the direct line
     * text, even if no direct line replacement carries their tag.
     */
    private static final Set<String> COVERAGE_PROPAGATION_TYPES = Set.of(
            "ADR",
            "EML",
            "IBA",
            "IDN",
            "LOC",
            "ORG",
            "PER",
            "TEL",
            "URL"
    );

    /**
     * Normalized words whose presence in a two-to-eight-word ORG value marks it as a likely
     * organization for coverage retention.
     */
    private static final Set<String> ORGANIZATION_MARKER_WORDS = Set.of(
            "ASSOCIATION",
            "BANQUE",
            "CABINET",
            "CONSEIL",
            "FRANCE",
            "GROUPE",
            "GROUP",
            "HOLDING",
            "INDUSTRIES",
            "INNOVATION",
            "MARKETING",
            "SAS",
            "SARL",
            "SCI",
            "SOCIETE"
    );

    /**
     * Finds a domain-like token bounded by whitespace or string ends, ignoring case. The token is
     * one or more dot-terminated labels, a final part of at least two letters and an optional
     * path, so "acme.fr/contact" inside a sentence matches.
     */
    private static final Pattern STRUCTURED_CONTACT_DOMAIN_PATTERN = Pattern.compile(
            "(?i)(?:^|\\s)(?:[A-Z0-9-]+\\.)+[A-Z]{2,}(?:/\\S*)?(?:\\s|$)"
    );

    /**
     * Matches a 15-character shape, with optional whitespace between groups. The groups are a
     * leading 1 or 2, two digits, a month 01 to 12, a two-character group (01 to 99 or 2A/2B in
     * either case), then groups of three, three and two digits.
     */
    private static final Pattern NIR_PATTERN = Pattern.compile(
            "\\b[12]\\s*\\d{2}\\s*(?:0[1-9]|1[0-2])\\s*(?:0[1-9]|[1-8]\\d|9\\d|2[ABab])\\s*\\d{3}\\s*\\d{3}\\s*\\d{2}\\b"
    );

    /**
     * Fourteen digits grouped three, three, three and five, with optional whitespace between
     * groups and word boundaries at both ends.
     */
    private static final Pattern SIRET_PATTERN = Pattern.compile(
            "\\b\\d{3}\\s*\\d{3}\\s*\\d{3}\\s*\\d{5}\\b"
    );

    /**
     * Nine digits grouped three by three with optional whitespace. It is only used with matches(),
     * so it flags whole values, never nine-digit runs inside longer text.
     */
    private static final Pattern SIREN_PATTERN = Pattern.compile(
            "\\b\\d{3}\\s*\\d{3}\\s*\\d{3}\\b"
    );

    /**
     * Client that receives the line and coverage nodes and returns one replacement per node; the
     * constructor rejects null.
     */
    private final Anon2PythonDepositClient pythonClient;

    public Anon2DirectPdfLineAnonymizer(Anon2PythonDepositClient pythonClient) {
        this.pythonClient = Objects.requireNonNull(pythonClient, "pythonClient cannot be null!");
    }

    /**
     * Convenience entry that builds a Python client from the config and starts a fresh
     * pseudonymization session, so mappings are never shared with another call. The properties
     * file is placed beside the output under the output's name plus ".properties".
     */
    public static Anon2DirectPdfLineAnonymizationReport process(Path input,
                                                                Path output,
                                                                Anon2Config config,
                                                                Anon2ProcessingOptions processingOptions)
            throws Anon2ProcessingException {
        Objects.requireNonNull(config, "config cannot be null!");
        Anon2DirectPdfLineAnonymizer anonymizer = new Anon2DirectPdfLineAnonymizer(new Anon2PythonDepositClient(config));
        return anonymizer.process(
                input,
                output,
                buildPropertiesPath(output),
                new Anon2PseudonymizationSession(),
                processingOptions
        );
    }

    /**
     * Validates arguments, creates the parent directories of both output files, and runs the
     * pipeline on absolute normalized paths. Anon2ProcessingException passes through unchanged.
     * Any IOException or runtime exception, including a non-IO exception thrown inside a
     * validation check, is wrapped as PDF_PROCESSING_FAILED naming the input.
     */
    public Anon2DirectPdfLineAnonymizationReport process(Path input,
                                                         Path output,
                                                         Path propertiesFile,
                                                         Anon2PseudonymizationSession pseudonymizationSession,
                                                         Anon2ProcessingOptions processingOptions)
            throws Anon2ProcessingException {
        Objects.requireNonNull(input, "input cannot be null!");
        Objects.requireNonNull(output, "output cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(pseudonymizationSession, "pseudonymizationSession cannot be null!");
        // A null options object is replaced by the defaults here, so later steps never receive
        // null options.
        Anon2ProcessingOptions safeOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);
        try {
            // Parent directories are created before anything is read, so saving the PDF and
            // writing the properties file cannot fail on a missing folder.
            ensureOutputDirectory(output);
            ensureOutputDirectory(propertiesFile);
            return processInternal(
                    input.toAbsolutePath().normalize(),
                    output.toAbsolutePath().normalize(),
                    propertiesFile.toAbsolutePath().normalize(),
                    pseudonymizationSession,
                    safeOptions
            );
        } catch (Anon2ProcessingException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PDF_PROCESSING_FAILED,
                    "Direct PDF line anonymization failed: " + input,
                    e
            );
        }
    }

    /**
     * Runs the pipeline in a fixed order: collect plans and lines, query Python, expand
     * replacements with mappings, rewrite streams, save, then re-read the saved file for checks.
     * Mappings are pruned and written to the properties file before propagation. This order
     * matters because the propagation passes and every later check read the mappings back from
     * that file.
     */
    private Anon2DirectPdfLineAnonymizationReport processInternal(Path input,
                                                                  Path output,
                                                                  Path propertiesFile,
                                                                  Anon2PseudonymizationSession pseudonymizationSession,
                                                                  Anon2ProcessingOptions processingOptions)
            throws IOException, Anon2ProcessingException {
        // A missing or non-regular input fails as an IOException, which process wraps as
        // PDF_PROCESSING_FAILED.
        if (!Files.isRegularFile(input)) {
            throw new IOException("Input PDF not found: " + input);
        }
        List<Anon2DirectPdfStreamPlan> streamPlans = new ArrayList<>();
        List<Anon2DirectPdfLine> lines = new ArrayList<>();
        Anon2DirectPdfLineAnonymizationReport report = new Anon2DirectPdfLineAnonymizationReport();
        report.setOutputFile(output);
        report.setPropertiesFile(propertiesFile);
        // The document stays open through rewriting and saving. Validation and highlighting run
        // only after it is closed, and each reopens the saved output.
        try (PDDocument document = Loader.loadPDF(input.toFile())) {
            collectPlans(document, streamPlans, lines, report);
            // No non-blank line in any page, annotation appearance or form means no text was
            // decodable through text-show operators, so the input is reported as needing OCR.
            if (lines.isEmpty()) {
                throw new Anon2ProcessingException(
                        Anon2ErrorCode.SCANNED_PDF_OCR_REQUIRED,
                        "PDF has no extractable direct text line for the direct anonymizer: " + input
                );
            }

            // Line nodes come first and coverage nodes after them. Replacement index i therefore
            // matches line i for every i below lines.size(), and lineReplacements relies on that
            // order.
            List<Anon2OfficeTextNode> nodes = buildLineNodes(lines);
            List<Anon2OfficeTextNode> coverageNodes = Anon2DirectPdfCoverageTextCollector.collect(document);
            nodes.addAll(coverageNodes);
            report.setCoverageNodeCount(coverageNodes.size());
            report.setPythonNodeCount(nodes.size());

            // The client is expected to return one replacement per node, in node order, and to
            // record the mappings it creates in the session.
            List<String> replacements = pythonClient.replaceOfficeNodes(
                    input,
                    nodes,
                    pseudonymizationSession,
                    processingOptions,
                    DIRECT_PDF_GLINER_POLICY
            );
            // A count mismatch would misalign every replacement with its line, so processing
            // aborts with PYTHON_RESPONSE_INVALID.
            validatePythonReplacementCount(replacements, nodes.size());
            // The snapshot is keyed by tag, with the original value as the value. This is the
            // reverse of the original-to-token map loaded later from the properties file.
            Map<String, String> pythonMappingsSnapshot = pseudonymizationSession.getMappingsSnapshot();
            // Identifier mappings are applied to every node, coverage nodes included, before
            // pruning. A recognized identifier value in any line is therefore replaced by its
            // token even if the client left it untouched there.
            Map<String, String> exactIdentifierMappings = exactSensitiveIdentifierMappings(pythonMappingsSnapshot);
            Set<String> exactIdentifierTags = exactSensitiveIdentifierTags(pythonMappingsSnapshot);
            if (!exactIdentifierMappings.isEmpty()) {
                replacements = propagateSensitiveIdentifierMappings(replacements, exactIdentifierMappings);
            }
            // Coverage mappings of strong types whose originals occur in the direct text are kept,
            // together with the identifier tags, even though no direct line replacement mentions
            // them.
            Set<String> retainedCoverageTags = retainedCoveragePropagationTags(
                    pythonMappingsSnapshot,
                    lines
            );
            retainedCoverageTags.addAll(exactIdentifierTags);
            // Mappings whose tags appear neither in the direct line replacements nor in the
            // retained set are dropped from the session. Mappings created only from coverage nodes
            // therefore never reach the properties file.
            retainDirectLineMappings(
                    pseudonymizationSession,
                    replacements,
                    lines.size(),
                    retainedCoverageTags
            );
            Map<String, String> mappings = Collections.emptyMap();
            // When mappings remain, they are written to the properties file and read back as
            // original-to-token pairs. Known and composite propagation then run over all node
            // replacements, and the mapping count is taken from the written file.
            if (pseudonymizationSession.hasMappings()) {
                pseudonymizationSession.writeProperties(propertiesFile);
                mappings = loadKnownPseudonymMappings(propertiesFile);
                replacements = propagateKnownPseudonymMappings(replacements, mappings);
                replacements = propagateCompositePersonMappings(replacements, mappings);
                report.setPseudonymMappingCount(countPropertyMappings(propertiesFile));
            }
            // From here on only the first lines.size() replacements are used; coverage node
            // replacements are discarded.
            List<String> directLineReplacements = lineReplacements(replacements, lines.size());
            // These four passes match against the source line text and edit the replacements, so
            // they run only when at least one mapping was loaded. Each pass sees the output of the
            // one before it: multiline originals, then whitespace-split values, hyphenated
            // persons, and character-split references.
            if (!mappings.isEmpty()) {
                directLineReplacements = propagateMultilineMappings(lines, directLineReplacements, mappings);
                directLineReplacements = propagateWhitespaceSeparatedMappings(lines, directLineReplacements, mappings);
                directLineReplacements = propagateHyphenatedPersonMappings(lines, directLineReplacements, mappings);
                directLineReplacements = propagateCharacterSeparatedMappings(lines, directLineReplacements, mappings);
            }
            // Spacing and token normalization run last so they also apply to tokens inserted by
            // the propagation passes.
            directLineReplacements = preserveLeadingSeparatorSpacing(lines, directLineReplacements);
            directLineReplacements = normalizeVisiblePseudonymTokens(directLineReplacements);
            // applyReplacements stores each string on its line; only lines that report a change
            // are rewritten afterwards.
            applyReplacements(lines, directLineReplacements, report);
            // Streams are rewritten before the mapping applicator runs, so the applicator works on
            // the new content.
            rewriteChangedStreams(document, streamPlans, report);
            if (!mappings.isEmpty()) {
                // The applicator replaces original values remaining in PDF strings of the
                // document, using the same original-to-token map, and its count goes into the
                // report.
                report.setMappedPdfStringCount(Anon2DirectPdfMappingApplicator.apply(document, mappings));
            }
            saveDocument(document, output);
        }

        // These checks run on the saved file, and each failure is recorded as a warning so the
        // method still returns a report. They run both before and after highlighting because the
        // highlighter rewrites the output file in place.
        if (pseudonymizationSession.hasMappings()) {
            recordValidationWarning(report, "deprecated visible token", () -> {
                validateDeprecatedVisibleTokensNotExtractable(output, propertiesFile);
            });
            recordValidationWarning(report, "extractable pseudonym source value", () -> {
                validatePropertiesValuesNotExtractable(output, propertiesFile, report);
            });
            recordValidationWarning(report, "COS string pseudonym source value", () -> {
                validatePropertiesValuesNotInCosStrings(output, propertiesFile, report);
            });
            // The highlighter reads the output and the properties file, writes back to the same
            // output path, and returns how many annotations it added.
            int highlightAnnotationCount = Anon2DirectPdfPseudonymHighlighter.highlight(output, propertiesFile, output);
            report.setHighlightAnnotationCount(highlightAnnotationCount);
            recordValidationWarning(report, "deprecated visible token after highlight", () -> {
                validateDeprecatedVisibleTokensNotExtractable(output, propertiesFile);
            });
            recordValidationWarning(report, "extractable pseudonym source value after highlight", () -> {
                validatePropertiesValuesNotExtractable(output, propertiesFile, report);
            });
            recordValidationWarning(report, "COS string pseudonym source value after highlight", () -> {
                validatePropertiesValuesNotInCosStrings(output, propertiesFile, report);
            });
        }
        // These two checks run even without mappings. They look for leftover identifier shapes and
        // for changed source lines that still appear whole in the extracted text.
        recordValidationWarning(report, "extractable sensitive identifier", () -> {
            validateSensitiveIdentifiersNotExtractable(output, report);
        });
        recordValidationWarning(report, "unchanged source line", () -> {
            validateChangedLinesNotExtractable(output, lines);
        });
        logReport(report);
        return report;
    }

    /**
     * Runs one check and turns an IOException, the signal every check uses for a leftover value,
     * into a labelled report warning. Any other exception propagates to process, which wraps it.
     */
    private static void recordValidationWarning(Anon2DirectPdfLineAnonymizationReport report,
                                                String label,
                                                Anon2DirectPdfValidationCheck check) {
        try {
            check.run();
        } catch (IOException e) {
            report.addWarning("Direct PDF validation warning (" + label + "): " + e.getMessage());
        }
    }

    /**
     * Walks the pages in order and, for each, plans the page stream, then its annotation
     * appearances, then form XObjects reachable from the page resources. One identity set of
     * visited form streams spans the whole document, so a form shared by several pages or
     * annotations is planned and rewritten once. The one-element counter array is shared by every
     * plan, which keeps line ids unique across streams.
     */
    private static void collectPlans(PDDocument document,
                                     List<Anon2DirectPdfStreamPlan> streamPlans,
                                     List<Anon2DirectPdfLine> lines,
                                     Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
        int[] lineCounter = new int[]{0};
        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            PDPage page = document.getPage(pageIndex);
            report.setPageCount(report.getPageCount() + 1);
            // A page without resources gets an empty dictionary attached, so font lookup and the
            // form walk always have an object to work on.
            PDResources resources = ensurePageResources(page);
            Anon2DirectPdfStreamPlan pagePlan = buildStreamPlan(
                    page,
                    null,
                    resources,
                    "page " + (pageIndex + 1),
                    lineCounter
            );
            addPlan(streamPlans, lines, pagePlan);
            collectAnnotationAppearancePlans(
                    page,
                    resources,
                    visitedForms,
                    "page " + (pageIndex + 1),
                    lineCounter,
                    streamPlans,
                    lines,
                    report
            );
            collectFormPlans(resources, resources, visitedForms, "page " + (pageIndex + 1), 0, lineCounter, streamPlans, lines, report);
        }
        // Only non-blank lines are counted here, because addPlan leaves blank lines out of the
        // list.
        report.setLineCount(lines.size());
    }

    private static PDResources ensurePageResources(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    /**
     * Plans the normal appearance stream of each annotation on the page, then the forms reachable
     * from that appearance's resources. An appearance without its own resources uses the page
     * resources. The 1-based annotation index also counts null entries, so the context numbering
     * follows the annotation list.
     */
    private static void collectAnnotationAppearancePlans(PDPage page,
                                                         PDResources inheritedResources,
                                                         Set<COSBase> visitedForms,
                                                         String context,
                                                         int[] lineCounter,
                                                         List<Anon2DirectPdfStreamPlan> streamPlans,
                                                         List<Anon2DirectPdfLine> lines,
                                                         Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations == null || annotations.isEmpty()) {
            return;
        }
        int annotationIndex = 0;
        for (PDAnnotation annotation : annotations) {
            annotationIndex++;
            if (annotation == null) {
                continue;
            }
            PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
            // visitedForms.add returns false for a stream already planned, which skips both
            // duplicates and appearances shared with other annotations.
            if (appearance == null || !visitedForms.add(appearance.getCOSObject())) {
                continue;
            }
            report.setFormCount(report.getFormCount() + 1);
            PDResources appearanceResources = appearance.getResources();
            PDResources effectiveResources = appearanceResources == null ? inheritedResources : appearanceResources;
            String appearanceContext = context + " annotation " + annotationIndex + " appearance";
            Anon2DirectPdfStreamPlan appearancePlan = buildStreamPlan(
                    null,
                    appearance,
                    effectiveResources,
                    appearanceContext,
                    lineCounter
            );
            addPlan(streamPlans, lines, appearancePlan);
            collectFormPlans(
                    effectiveResources,
                    effectiveResources,
                    visitedForms,
                    appearanceContext,
                    0,
                    lineCounter,
                    streamPlans,
                    lines,
                    report
            );
        }
    }

    /**
     * Recursively plans each form XObject named in the resource dictionary, whether or not the
     * content stream draws it. A form without resources inherits the caller's effective resources,
     * and non-form XObjects such as images are ignored. Recursion stops at null resources or past
     * MAX_FORM_DEPTH, and the identity set prevents cycles.
     */
    private static void collectFormPlans(PDResources resources,
                                         PDResources inheritedResources,
                                         Set<COSBase> visitedForms,
                                         String context,
                                         int depth,
                                         int[] lineCounter,
                                         List<Anon2DirectPdfStreamPlan> streamPlans,
                                         List<Anon2DirectPdfLine> lines,
                                         Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        if (resources == null || depth > MAX_FORM_DEPTH) {
            return;
        }
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (!(xObject instanceof PDFormXObject form) || !visitedForms.add(form.getCOSObject())) {
                continue;
            }
            report.setFormCount(report.getFormCount() + 1);
            PDResources formResources = form.getResources();
            PDResources effectiveResources = formResources == null ? inheritedResources : formResources;
            String formContext = context + " form " + xObjectName.getName();
            Anon2DirectPdfStreamPlan formPlan = buildStreamPlan(
                    null,
                    form,
                    effectiveResources,
                    formContext,
                    lineCounter
            );
            addPlan(streamPlans, lines, formPlan);
            // Children are searched in the form's effective resources, so an inheriting form
            // re-scans the same dictionary. The visited set makes that re-scan skip every form
            // already planned.
            collectFormPlans(effectiveResources, effectiveResources, visitedForms, formContext, depth + 1, lineCounter, streamPlans, lines, report);
        }
    }

    /**
     * Keeps every line in the plan, blank ones included. Only non-blank lines go into the
     * document-wide list that is sent to Python and receives replacements.
     */
    private static void addPlan(List<Anon2DirectPdfStreamPlan> streamPlans,
                                List<Anon2DirectPdfLine> lines,
                                Anon2DirectPdfStreamPlan plan) {
        streamPlans.add(plan);
        for (Anon2DirectPdfLine line : plan.getLines()) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
    }

    /**
     * Parses one content stream and groups its text-show operators into lines by tracking the text
     * state: font and size from Tf, scale from Tz, and the text position from Tm and Td. Operands
     * collect until the next operator and are cleared after every operator. A new line starts at
     * BT, ET, T*, ' and ", and at any Tm or Td that leaves the current line's vertical band or
     * jumps too far horizontally. Each show records its token index so rewriting can find it
     * again.
     */
    private static Anon2DirectPdfStreamPlan buildStreamPlan(PDPage page,
                                                            PDFormXObject form,
                                                            PDResources resources,
                                                            String context,
                                                            int[] lineCounter) throws IOException {
        // Page and form streams are both parsed into one flat list of operands and operators. The
        // index i into this list is the key plans use to look up text shows.
        List<Object> tokens = page == null ? new PDFStreamParser(form).parse() : new PDFStreamParser(page).parse();
        Anon2DirectPdfStreamPlan plan = new Anon2DirectPdfStreamPlan(context, page, form, resources, tokens);
        List<Object> operands = new ArrayList<>();
        PDFont currentFont = null;
        String currentFontName = null;
        float currentFontSize = DEFAULT_FONT_SIZE;
        float currentHorizontalScale = DEFAULT_HORIZONTAL_SCALE;
        Anon2DirectPdfLine currentLine = null;
        float currentTextX = Float.NaN;
        float currentTextY = Float.NaN;
        float currentLineY = Float.NaN;
        float currentLineEndX = Float.NaN;

        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }
            String operatorName = operator.getName();
            // Tf throws an IOException when the font name is missing from the resources, which
            // aborts the whole document.
            if ("Tf".equals(operatorName)) {
                currentFont = resolveFont(resources, operands, context);
                currentFontName = currentFontName(operands);
                currentFontSize = readFontSize(operands);
            } else if ("Tz".equals(operatorName)) {
                currentHorizontalScale = readHorizontalScale(operands);
            } else if ("BT".equals(operatorName) || "ET".equals(operatorName) || "T*".equals(operatorName)) {
                currentLine = null;
                currentTextX = Float.NaN;
                currentTextY = Float.NaN;
                currentLineY = Float.NaN;
                currentLineEndX = Float.NaN;
            } else if ("Tm".equals(operatorName)) {
                float nextX = readTextMatrixX(operands);
                float nextY = readTextMatrixY(operands);
                if (!continuesInlineTextRun(currentLine, currentLineY, currentLineEndX, nextX, nextY, currentFontSize)) {
                    currentLine = null;
                    currentLineY = Float.NaN;
                    currentLineEndX = Float.NaN;
                }
                currentTextX = nextX;
                currentTextY = nextY;
            } else if ("Td".equals(operatorName) || "TD".equals(operatorName)) {
                float deltaX = readTextDeltaX(operands);
                float deltaY = readTextDeltaY(operands);
                if (!continuesInlineTextDelta(currentLine, deltaX, deltaY, currentFontSize)) {
                    currentLine = null;
                    currentLineY = Float.NaN;
                    currentLineEndX = Float.NaN;
                }
                if (Float.isFinite(currentTextX) && Float.isFinite(deltaX)) {
                    currentTextX += deltaX;
                }
                if (Float.isFinite(currentTextY) && Float.isFinite(deltaY)) {
                    currentTextY += deltaY;
                }
            } else if (isTextShowOperator(operatorName)) {
                // ' and " move to the next line before showing text, so they always start a new
                // line.
                if ("'".equals(operatorName) || "\"".equals(operatorName)) {
                    currentLine = null;
                    currentLineY = Float.NaN;
                    currentLineEndX = Float.NaN;
                }
                // Decoding needs a font; before any Tf it yields empty text, and the show is not
                // recorded.
                Anon2DirectPdfDecodedText decoded = decodeTextShow(
                        operatorName,
                        operands,
                        currentFont,
                        currentFontSize,
                        currentHorizontalScale,
                        context
                );
                // Empty decoded text adds no line and no text show, so such shows are copied
                // unchanged when the stream is rewritten.
                if (!decoded.getText().isEmpty()) {
                    // The line's reference y is the text y at its first show. It stays NaN when no
                    // Tm came before, and then no later Tm can join this line.
                    if (currentLine == null) {
                        currentLine = new Anon2DirectPdfLine(
                                "pdf-direct-line-" + lineCounter[0],
                                context + " line " + lineCounter[0]
                        );
                        lineCounter[0]++;
                        plan.addLine(currentLine);
                        currentLineY = currentTextY;
                    }
                    Anon2DirectPdfTextShow textShow = new Anon2DirectPdfTextShow(
                            i,
                            operatorName,
                            operands,
                            currentFont,
                            currentFontName,
                            currentFontSize,
                            currentHorizontalScale,
                            decoded.getText(),
                            decoded.getWidthPoints(),
                            currentLine
                    );
                    currentLine.addTextShow(textShow);
                    plan.addTextShow(textShow);
                    // After each show the tracked x advances by the decoded width, so the next Tm
                    // is compared with where this run ended.
                    if (Float.isFinite(currentTextX)) {
                        currentLineEndX = currentTextX + decoded.getWidthPoints();
                        currentTextX = currentLineEndX;
                    }
                }
            }
            operands.clear();
        }
        return plan;
    }

    /**
     * True when an absolute move to (nextX, nextY) still belongs to the current line; any unknown
     * coordinate means a new line. Example at 12 pt, with the line at y 700 ending at x 150: a
     * move to (155, 701) joins, since the y difference 1 is within 4.2 and the gap 5 is within 9.
     * A move to (165, 700) starts a new line because the gap 15 exceeds 9.
     */
    private static boolean continuesInlineTextRun(Anon2DirectPdfLine currentLine,
                                                  float currentLineY,
                                                  float currentLineEndX,
                                                  float nextX,
                                                  float nextY,
                                                  float fontSize) {
        if (currentLine == null) {
            return false;
        }
        if (!Float.isFinite(currentLineY) || !Float.isFinite(nextY)) {
            return false;
        }
        if (Math.abs(nextY - currentLineY) > sameLineTolerance(fontSize)) {
            return false;
        }
        if (!Float.isFinite(currentLineEndX) || !Float.isFinite(nextX)) {
            return false;
        }
        float gap = nextX - currentLineEndX;
        // A slightly negative gap, down to minus the y tolerance, is accepted so that runs
        // overlapping by rounding or kerning stay joined.
        return gap >= -sameLineTolerance(fontSize) && gap <= maxInlineGap(fontSize);
    }

    /**
     * Relative-move version of the test: the move must be within sameLineTolerance vertically and
     * within maxInlineGap horizontally in either direction. The current x is not consulted.
     */
    private static boolean continuesInlineTextDelta(Anon2DirectPdfLine currentLine,
                                                    float deltaX,
                                                    float deltaY,
                                                    float fontSize) {
        if (currentLine == null) {
            return false;
        }
        if (!Float.isFinite(deltaY) || Math.abs(deltaY) > sameLineTolerance(fontSize)) {
            return false;
        }
        if (!Float.isFinite(deltaX)) {
            return false;
        }
        return Math.abs(deltaX) <= maxInlineGap(fontSize);
    }

    /**
     * Both tolerances scale with the font size but never fall below 1 pt. For example, a 2 pt font
     * gives a y tolerance of 0.7, raised to 1, and an inline gap of 1.5.
     */
    private static float sameLineTolerance(float fontSize) {
        return Math.max(1.0f, safeFontSize(fontSize) * SAME_LINE_Y_TOLERANCE_FACTOR);
    }

    private static float maxInlineGap(float fontSize) {
        return Math.max(1.0f, safeFontSize(fontSize) * MAX_INLINE_GAP_FACTOR);
    }

    /**
     * Non-positive sizes fall back to DEFAULT_FONT_SIZE.
     */
    private static float safeFontSize(float fontSize) {
        return fontSize <= 0 ? DEFAULT_FONT_SIZE : fontSize;
    }

    /**
     * Builds one text node per non-blank line, keyed by the line id and carrying its text plus a
     * context string of nearby lines from the same page.
     */
    private static List<Anon2OfficeTextNode> buildLineNodes(List<Anon2DirectPdfLine> lines) {
        List<Anon2OfficeTextNode> nodes = new ArrayList<>(lines.size());
        for (int index = 0; index < lines.size(); index++) {
            Anon2DirectPdfLine line = lines.get(index);
            nodes.add(new Anon2OfficeTextNode(
                    line.getId(),
                    line.getText(),
                    buildLineContext(lines, index),
                    line.getContext(),
                    CONTENT_TYPE
            ));
        }
        return nodes;
    }

    /**
     * The context is the line's own label and text, followed by the texts of up to twelve lines
     * before and after it that share the same page prefix, joined with " | ". Lines from another
     * page inside the window are skipped, so the first line of page 2 gets only later page-2
     * lines.
     */
    private static String buildLineContext(List<Anon2DirectPdfLine> lines, int index) {
        Anon2DirectPdfLine line = lines.get(index);
        StringBuilder context = new StringBuilder(line.getContext());
        appendContextPart(context, line.getText());
        String pagePrefix = pagePrefix(line.getContext());
        int from = Math.max(0, index - 12);
        int to = Math.min(lines.size() - 1, index + 12);
        for (int i = from; i <= to; i++) {
            if (i == index) {
                continue;
            }
            Anon2DirectPdfLine neighbor = lines.get(i);
            if (!pagePrefix.equals(pagePrefix(neighbor.getContext()))) {
                continue;
            }
            appendContextPart(context, neighbor.getText());
        }
        return context.toString();
    }

    private static void appendContextPart(StringBuilder context, String text) {
        String value = text == null ? "" : text.trim();
        if (!value.isEmpty()) {
            context.append(" | ").append(value);
        }
    }

    private static String pagePrefix(String context) {
        String value = context == null ? "" : context.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("^page\\s+\\d+").matcher(value);
        return matcher.find() ? matcher.group() : value;
    }

    /**
     * A null result counts as zero in the message and fails like any other count mismatch.
     */
    private static void validatePythonReplacementCount(List<String> replacements, int expectedSize) throws Anon2ProcessingException {
        if (replacements == null || replacements.size() != expectedSize) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PYTHON_RESPONSE_INVALID,
                    "Python returned " + (replacements == null ? 0 : replacements.size())
                            + " PDF direct nodes, expected " + expectedSize
            );
        }
    }

    /**
     * Copies the first lineCount replacements into a separate list, so the later passes can set
     * elements without touching the node list.
     */
    private static List<String> lineReplacements(List<String> replacements, int lineCount) {
        return new ArrayList<>(replacements.subList(0, lineCount));
    }

    /**
     * Assigns each line its replacement by position and counts the lines that report a change. The
     * size check repeats the earlier one because the propagation passes built new lists.
     */
    private static void applyReplacements(List<Anon2DirectPdfLine> lines,
                                          List<String> replacements,
                                          Anon2DirectPdfLineAnonymizationReport report) throws Anon2ProcessingException {
        if (replacements == null || replacements.size() != lines.size()) {
            throw new Anon2ProcessingException(
                    Anon2ErrorCode.PYTHON_RESPONSE_INVALID,
                    "Python returned " + (replacements == null ? 0 : replacements.size())
                            + " PDF direct lines, expected " + lines.size()
            );
        }
        int changed = 0;
        for (int i = 0; i < lines.size(); i++) {
            Anon2DirectPdfLine line = lines.get(i);
            line.setReplacementText(replacements.get(i));
            if (line.isChanged()) {
                changed++;
            }
        }
        report.setChangedLineCount(changed);
    }

    /**
     * Keeps in the session only mappings whose tags occur in the first lineCount replacements or
     * in retainedStrongTags; all others are removed before the properties file is written. Nothing
     * happens when the session holds no mappings.
     */
    private static void retainDirectLineMappings(Anon2PseudonymizationSession pseudonymizationSession,
                                                 List<String> replacements,
                                                 int lineCount,
                                                 Set<String> retainedStrongTags) {
        if (!pseudonymizationSession.hasMappings()) {
            return;
        }
        Set<String> directTags = new LinkedHashSet<>();
        if (retainedStrongTags != null) {
            directTags.addAll(retainedStrongTags);
        }
        int max = Math.min(lineCount, replacements == null ? 0 : replacements.size());
        for (int i = 0; i < max; i++) {
            directTags.addAll(Anon2DirectPdfPseudonymTokens.tagsInText(replacements.get(i)));
        }
        int removed = pseudonymizationSession.retainMappingsByTag(directTags);
        if (removed > 0) {
            System.out.println("Direct PDF ignored coverage-only pseudonym mappings: " + removed);
        }
    }

    /**
     * Selects coverage-type mappings worth keeping because their original occurs in the direct
     * line text. The value must be at least two characters and not weak. It must also be found in
     * the normalized source, either as is or with all spaces removed, and pass the type-specific
     * strength test. For example, the original "Abc-Def" normalizes to "ABC DEF"; its compact form
     * "ABCDEF" matches a source line reading "Abcdef".
     */
    private static Set<String> retainedCoveragePropagationTags(Map<String, String> mappingsByTag,
                                                                List<Anon2DirectPdfLine> lines) {
        Set<String> tags = new LinkedHashSet<>();
        if (mappingsByTag == null || mappingsByTag.isEmpty()) {
            return tags;
        }
        String sourceText = directSourceText(lines);
        String normalizedSourceText = normalizeGenericValue(sourceText);
        String compactSourceText = normalizedSourceText.replace(" ", "");
        if (normalizedSourceText.isEmpty()) {
            return tags;
        }
        for (Map.Entry<String, String> entry : mappingsByTag.entrySet()) {
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(entry.getKey());
            String type = pseudonymType(tag);
            String original = entry.getValue() == null ? "" : entry.getValue().trim();
            if (!COVERAGE_PROPAGATION_TYPES.contains(type) || original.length() < 2) {
                continue;
            }
            if (isWeakGenericRemainingOriginal(type, original)) {
                continue;
            }
            String normalizedOriginal = normalizeGenericValue(original);
            String compactOriginal = normalizedOriginal.replace(" ", "");
            boolean directMatch = normalizedSourceText.contains(normalizedOriginal);
            boolean compactMatch = !compactOriginal.isEmpty() && compactSourceText.contains(compactOriginal);
            if (!directMatch && !compactMatch) {
                continue;
            }
            if (isStrongCoveragePropagationValue(type, original, sourceText)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Joins all line texts with newlines, which the CV organization pattern treats as line starts.
     */
    private static String directSourceText(List<Anon2DirectPdfLine> lines) {
        StringBuilder out = new StringBuilder();
        for (Anon2DirectPdfLine line : lines) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(line.getText());
        }
        return out.toString();
    }

    /**
     * ADR, EML, IBA, IDN, TEL and URL values are always strong; for the other types, any value
     * containing a digit is rejected. PER needs a mixed-case name of two to five words, or an
     * uppercase surname after a mixed-case word. ORG needs organization traits or a CV context,
     * and LOC needs at most four words and at least four normalized characters. Any other type is
     * never strong.
     */
    private static boolean isStrongCoveragePropagationValue(String type,
                                                            String value,
                                                            String sourceText) {
        if ("ADR".equals(type)
                || "EML".equals(type)
                || "IBA".equals(type)
                || "IDN".equals(type)
                || "TEL".equals(type)
                || "URL".equals(type)) {
            return true;
        }
        String normalized = normalizeGenericValue(value);
        if (normalized.isEmpty() || containsDigit(normalized)) {
            return false;
        }
        if ("PER".equals(type)) {
            return isLikelyPersonCoverageValue(value, normalized)
                    || isLikelySingleSurnameCoverageValue(value, normalized, sourceText);
        }
        if ("ORG".equals(type)) {
            return isLikelyOrganizationCoverageValue(value, normalized)
                    || isLikelyCvCoverageOrganization(value, sourceText);
        }
        if ("LOC".equals(type)) {
            return wordCount(normalized) <= 4 && normalized.length() >= 4;
        }
        return false;
    }

    /**
     * Accepts a single uppercase word of at least three characters that is not weak and that
     * appears in the source right after a mixed-case word, as "DEFG" does in "Abc DEFG".
     */
    private static boolean isLikelySingleSurnameCoverageValue(String value,
                                                              String normalized,
                                                              String sourceText) {
        if (wordCount(normalized) != 1 || normalized.length() < 3) {
            return false;
        }
        if (!isUppercaseNameWord(value) || isWeakGenericRemainingOriginal("PER", value)) {
            return false;
        }
        return appearsAfterMixedCaseNameWord(sourceText, value);
    }

    /**
     * Requires two to five normalized words, and the raw value must contain both lowercase and
     * uppercase letters. "Abc Defg" passes, while "ABC DEFG" and "abc defg" do not.
     */
    private static boolean isLikelyPersonCoverageValue(String value, String normalized) {
        if (wordCount(normalized) < 2 || wordCount(normalized) > 5) {
            return false;
        }
        boolean hasLower = false;
        boolean hasUpper = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            hasLower = hasLower || Character.isLowerCase(c);
            hasUpper = hasUpper || Character.isUpperCase(c);
        }
        return hasLower && hasUpper;
    }

    /**
     * Searches for the value preceded by a letter word of at least two characters plus whitespace,
     * and followed by a non-letter or the end. It is true if any such preceding word is mixed
     * case, and the value is quoted, so regex characters in it are literal. In "Contact: Abc DEFG,
     * RH" with value "DEFG", group 2 is "Abc", which is mixed case.
     */
    private static boolean appearsAfterMixedCaseNameWord(String sourceText, String value) {
        String source = sourceText == null ? "" : sourceText;
        if (source.isEmpty() || value == null || value.isBlank()) {
            return false;
        }
        Pattern pattern = Pattern.compile(
                "(?U)(^|[^\\p{L}])([\\p{L}][\\p{L}'\\u2019.-]{1,})\\s+"
                        + Pattern.quote(value)
                        + "([^\\p{L}]|$)"
        );
        Matcher matcher = pattern.matcher(source);
        while (matcher.find()) {
            if (isMixedCaseNameWord(matcher.group(2))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMixedCaseNameWord(String value) {
        boolean hasLower = false;
        boolean hasUpper = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            hasLower = hasLower || Character.isLowerCase(c);
            hasUpper = hasUpper || Character.isUpperCase(c);
        }
        return hasLower && hasUpper;
    }

    /**
     * True only when the value has at least one letter and none of its letters is lowercase, so
     * "D'ANGELO" passes and "1234" fails.
     */
    private static boolean isUppercaseNameWord(String value) {
        boolean hasLetter = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetter(c)) {
                hasLetter = true;
                if (Character.isLowerCase(c)) {
                    return false;
                }
            }
        }
        return hasLetter;
    }

    /**
     * Requires two to eight words, plus either a normalized word in ORGANIZATION_MARKER_WORDS or a
     * raw value that mixes cases. "GROUPE ACME" passes through the marker, "Atelier Bleu" through
     * mixed case, and "ATELIER BLEU" fails.
     */
    private static boolean isLikelyOrganizationCoverageValue(String value, String normalized) {
        if (wordCount(normalized) < 2 || wordCount(normalized) > 8) {
            return false;
        }
        for (String word : normalized.split(" ")) {
            if (ORGANIZATION_MARKER_WORDS.contains(word)) {
                return true;
            }
        }
        boolean hasLower = false;
        boolean hasUpper = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            hasLower = hasLower || Character.isLowerCase(c);
            hasUpper = hasUpper || Character.isUpperCase(c);
        }
        return hasLower && hasUpper;
    }

    /**
     * Single-word ORG values of at least four characters are accepted only in a CV-like document,
     * detected by an experience or training heading in the normalized source. The word must then
     * follow "groupe(s) tel(s) que", either directly or as the second item after "et". Otherwise
     * it must start a segment followed by a comma, a place of one to four words, then a "|" or a
     * year from 1900 to 2099, as in "Acme, Lyon | 2019".
     */
    private static boolean isLikelyCvCoverageOrganization(String value, String sourceText) {
        String normalized = normalizeGenericValue(value);
        if (wordCount(normalized) != 1 || normalized.length() < 4) {
            return false;
        }
        if (isWeakGenericRemainingOriginal("ORG", value)) {
            return false;
        }
        String source = sourceText == null ? "" : sourceText;
        String normalizedSource = normalizeGenericValue(source);
        if (!(normalizedSource.contains("EXPERIENCES PROFESSIONNELLES")
                || normalizedSource.contains("EXPERIENCE PROFESSIONNELLE")
                || normalizedSource.contains("FORMATION"))) {
            return false;
        }
        String escaped = Pattern.quote(value);
        Pattern afterGroups = Pattern.compile(
                "(?iu)\\bgroupes?\\s+tels?\\s+que\\s+" + escaped + "(?:\\s+et\\s+|[\\s.,;:])"
                        + "|\\bgroupes?\\s+tels?\\s+que\\s+[\\p{L}'\\u2019.-]+\\s+et\\s+" + escaped + "(?:[\\s.,;:]|$)"
        );
        if (afterGroups.matcher(source).find()) {
            return true;
        }
        Pattern orgLocationLine = Pattern.compile(
                "(?iu)(^|\\R|\\s)" + escaped + "\\s*,\\s*[\\p{L}'\\u2019.-]{3,}(?:\\s+[\\p{L}'\\u2019.-]{2,}){0,3}\\s*(?:\\||(?:19|20)\\d{2})"
        );
        return orgLocationLine.matcher(source).find();
    }

    /**
     * Rewrites only plans with at least one changed line, sharing one fallback font manager across
     * all plans of the document. A page gets a new Flate-compressed stream set as its only
     * contents. Form and appearance streams are overwritten in place.
     */
    private static void rewriteChangedStreams(PDDocument document,
                                              List<Anon2DirectPdfStreamPlan> streamPlans,
                                              Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        Anon2DirectPdfFallbackFontManager fallbackFontManager = new Anon2DirectPdfFallbackFontManager(document);
        for (Anon2DirectPdfStreamPlan plan : streamPlans) {
            if (!plan.hasChangedLines()) {
                continue;
            }
            List<Object> rewritten = rewriteTokens(plan, fallbackFontManager, report);
            if (plan.getPage() != null) {
                PDStream stream = new PDStream(document);
                try (OutputStream output = stream.createOutputStream(COSName.FLATE_DECODE)) {
                    new ContentStreamWriter(output).writeTokens(rewritten);
                }
                plan.getPage().setContents(stream);
            } else {
                try (OutputStream output = plan.getForm().getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
                    new ContentStreamWriter(output).writeTokens(rewritten);
                }
            }
            report.setRewrittenStreamCount(report.getRewrittenStreamCount() + 1);
        }
    }

    /**
     * Copies every token unchanged except the text shows of changed lines. The first show of a
     * changed line is replaced by the whole line's replacement, and its other shows are dropped
     * along with their operands. Positioning and state operators between those shows are kept.
     * Operands left without an operator at the end of the stream are appended as they were.
     */
    private static List<Object> rewriteTokens(Anon2DirectPdfStreamPlan plan,
                                              Anon2DirectPdfFallbackFontManager fallbackFontManager,
                                              Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        List<Object> rewritten = new ArrayList<>();
        List<Object> operands = new ArrayList<>();
        List<Object> tokens = plan.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            if (!(token instanceof Operator operator)) {
                operands.add(token);
                continue;
            }
            Anon2DirectPdfTextShow textShow = plan.getTextShow(i);
            if (textShow == null || !textShow.getLine().isChanged()) {
                appendOriginal(rewritten, operands, operator);
            } else if (textShow.isFirstInLine()) {
                appendReplacement(rewritten, plan, textShow, fallbackFontManager, report);
            }
            operands.clear();
        }
        rewritten.addAll(operands);
        return rewritten;
    }

    /**
     * Emits the replacement for one changed line at its first text show, using that show's font,
     * size and scale. A ' becomes T* followed by the runs. A " becomes its word spacing with Tw,
     * its character spacing with Tc, then T*, which matches what those operators do before showing
     * text. A line with no font or a non-positive size aborts with IOException.
     */
    private static void appendReplacement(List<Object> target,
                                          Anon2DirectPdfStreamPlan plan,
                                          Anon2DirectPdfTextShow textShow,
                                          Anon2DirectPdfFallbackFontManager fallbackFontManager,
                                          Anon2DirectPdfLineAnonymizationReport report) throws IOException {
        Anon2DirectPdfLine line = textShow.getLine();
        String replacement = line.getReplacementText();
        PDFont font = line.getFirstFont();
        float fontSize = line.getFirstFontSize();
        float originalHorizontalScale = line.getFirstHorizontalScale() <= 0
                ? DEFAULT_HORIZONTAL_SCALE
                : line.getFirstHorizontalScale();
        if (font == null || fontSize <= 0) {
            throw new IOException("Invalid replacement font state for " + line.getContext());
        }
        // The layout picks the original or a fallback font for each run, may reduce the font size,
        // and reports a raw width before horizontal scaling.
        Anon2DirectPdfReplacementLayout layout = fallbackFontManager.buildLayout(plan.getResources(), line, replacement);
        // computeReplacementScale throws when the layout is still wider than the original line,
        // which aborts the document.
        float replacementScale = computeReplacementScale(line, layout);
        boolean scalingChanged = Math.abs(replacementScale - originalHorizontalScale) > FLOAT_EPSILON;
        recordReplacementFontUse(report, line, layout);
        // A Tz pair is emitted only when the returned scale differs from the line's own scale. The
        // original scale is restored after the runs so that following operators keep their
        // scaling.
        if (scalingChanged) {
            target.add(new COSFloat(replacementScale));
            target.add(Operator.getOperator("Tz"));
        }
        String operatorName = textShow.getOperatorName();
        if ("Tj".equals(operatorName) || "TJ".equals(operatorName)) {
            appendReplacementRuns(target, line, layout, replacementScale);
        } else if ("'".equals(operatorName)) {
            target.add(Operator.getOperator("T*"));
            appendReplacementRuns(target, line, layout, replacementScale);
        } else if ("\"".equals(operatorName)) {
            // The operands of " are word spacing, character spacing and the string, in that order.
            List<Object> operands = textShow.getOperands();
            target.add(operands.get(0));
            target.add(Operator.getOperator("Tw"));
            target.add(operands.get(1));
            target.add(Operator.getOperator("Tc"));
            target.add(Operator.getOperator("T*"));
            appendReplacementRuns(target, line, layout, replacementScale);
        } else {
            throw new IOException("Unsupported text replacement operator: " + operatorName);
        }
        if (scalingChanged) {
            target.add(new COSFloat(originalHorizontalScale));
            target.add(Operator.getOperator("Tz"));
        }
    }

    /**
     * Counts the line under fallback or original font use, and again when its size was reduced,
     * keeping the first context for each case. It also tracks the smallest size scale seen, where
     * a stored value of zero or below means none has been recorded yet.
     */
    private static void recordReplacementFontUse(Anon2DirectPdfLineAnonymizationReport report,
                                                 Anon2DirectPdfLine line,
                                                 Anon2DirectPdfReplacementLayout layout) {
        if (layout.usesFallbackFont()) {
            report.setFallbackFontReplacementLineCount(report.getFallbackFontReplacementLineCount() + 1);
            if (report.getFirstFallbackFontOriginalName() == null) {
                report.setFirstFallbackFontOriginalName(layout.getFirstFallbackOriginalFontName());
            }
            if (report.getFirstFallbackFontContext() == null) {
                report.setFirstFallbackFontContext(line.getContext() + ": " + layout.getVisibleToken());
            }
        } else {
            report.setOriginalFontReplacementLineCount(report.getOriginalFontReplacementLineCount() + 1);
        }
        if (layout.isFontSizeReduced()) {
            report.setReducedFontSizeReplacementLineCount(report.getReducedFontSizeReplacementLineCount() + 1);
            if (report.getSmallestFontSizeScale() <= 0
                    || layout.getFontSizeScale() < report.getSmallestFontSizeScale()) {
                report.setSmallestFontSizeScale(layout.getFontSizeScale());
            }
            if (report.getFirstReducedFontSizeContext() == null) {
                report.setFirstReducedFontSizeContext(line.getContext() + ": " + layout.getVisibleToken());
            }
        }
    }

    /**
     * Emits each run of the layout as its own TJ. A reduced size is selected first under the
     * original font name, and a run whose resource name differs from the active one switches font
     * at the render size. Pseudonym runs are wrapped in a BDC/EMC marked-content section carrying
     * their tag. Afterwards the original font and size are selected again whenever either changed,
     * so later shows in the stream render as before.
     */
    private static void appendReplacementRuns(List<Object> target,
                                              Anon2DirectPdfLine line,
                                              Anon2DirectPdfReplacementLayout layout,
                                              float horizontalScale) throws IOException {
        float originalFontSize = line.getFirstFontSize();
        float renderFontSize = layout.getRenderFontSize() <= 0 ? originalFontSize : layout.getRenderFontSize();
        boolean fontSizeChanged = Math.abs(renderFontSize - originalFontSize) > FLOAT_EPSILON;
        COSName originalResourceName = COSName.getPDFName(line.getFirstFontName());
        COSName currentResourceName = originalResourceName;
        List<Anon2DirectPdfReplacementRun> runs = layout.getRuns();
        float compensation = computeEndPositionCompensation(line, layout, renderFontSize, horizontalScale);

        if (fontSizeChanged) {
            appendFontSelection(target, originalResourceName, renderFontSize);
        }

        for (int i = 0; i < runs.size(); i++) {
            Anon2DirectPdfReplacementRun run = runs.get(i);
            if (!sameResourceName(currentResourceName, run.getResourceName())) {
                appendFontSelection(target, run.getResourceName(), renderFontSize);
                currentResourceName = run.getResourceName();
            }
            // The compensation goes on the last run only, so the total advance of the replacement
            // equals the original line width and following text keeps its place.
            Float runCompensation = i == runs.size() - 1 ? compensation : null;
            if (run.isPseudonymToken()) {
                appendMarkedContentBegin(target, run.getPseudonymTag());
            }
            target.add(buildReplacementArray(line, run, runCompensation));
            target.add(Operator.getOperator("TJ"));
            if (run.isPseudonymToken()) {
                target.add(Operator.getOperator("EMC"));
            }
        }
        if (fontSizeChanged || !sameResourceName(currentResourceName, originalResourceName)) {
            appendFontSelection(target, originalResourceName, originalFontSize);
        }
    }

    /**
     * Emits the marked-content name, a property dictionary built for the tag, and BDC; the caller
     * closes the section with EMC.
     */
    private static void appendMarkedContentBegin(List<Object> target, String tag) {
        target.add(Anon2DirectPdfMarkedToken.MARKED_CONTENT_NAME);
        target.add(Anon2DirectPdfMarkedToken.dictionary(tag));
        target.add(Operator.getOperator("BDC"));
    }

    private static void appendFontSelection(List<Object> target, COSName resourceName, float fontSize) {
        target.add(resourceName);
        target.add(new COSFloat(fontSize));
        target.add(Operator.getOperator("Tf"));
    }

    /**
     * Encodes the run text with the run's own font into a one-string TJ array, adding the
     * compensation number when it exceeds FLOAT_EPSILON. Encoding failures become an IOException
     * naming the font resource, the context and the text. The string is forced to hex form, so its
     * bytes are written as hex digits whatever they contain.
     */
    private static COSArray buildReplacementArray(Anon2DirectPdfLine line,
                                                  Anon2DirectPdfReplacementRun run,
                                                  Float compensation) throws IOException {
        String text = run.getText() == null ? "" : run.getText();
        byte[] encoded;
        try {
            encoded = text.isEmpty() ? new byte[0] : run.getFont().encode(text);
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException(
                    "Cannot encode replacement text with PDF font "
                            + run.getResourceName().getName()
                            + " in " + line.getContext()
                            + ": " + text,
                    e
            );
        }
        COSArray array = new COSArray();
        COSString string = new COSString(encoded);
        string.setForceHexForm(true);
        array.add(string);
        if (compensation != null && Math.abs(compensation) > FLOAT_EPSILON) {
            array.add(new COSFloat(compensation));
        }
        return array;
    }

    /**
     * Returns the TJ adjustment, in thousandths of text space, that puts the end of the
     * replacement at the end of the original line. With raw width 50, scale 100, target 60 and
     * size 10: (50 − 60) / 10 × 1000 = −1000. A TJ number of −1000 shifts what follows right by
     * 1000 / 1000 × 10 = 10 pt. A missing target width, size or scale yields 0, so no adjustment
     * is added.
     */
    private static float computeEndPositionCompensation(Anon2DirectPdfLine line,
                                                        Anon2DirectPdfReplacementLayout layout,
                                                        float fontSize,
                                                        float horizontalScale) {
        float shownReplacementWidth = layout.getRawWidth() * horizontalScale / DEFAULT_HORIZONTAL_SCALE;
        float targetWidth = line.getWidthPoints();
        if (targetWidth <= 0 || fontSize <= 0 || horizontalScale <= 0) {
            return 0.0f;
        }
        return ((shownReplacementWidth - targetWidth) / (fontSize * horizontalScale / DEFAULT_HORIZONTAL_SCALE)) * 1000.0f;
    }

    /**
     * Keeps the line's original horizontal scale when the replacement is empty, the line or layout
     * has no width, or the scaled width fits within the original width plus FLOAT_EPSILON.
     * Anything wider throws, reporting the size scale, width, target and visible token. For a 60
     * pt line at 100 percent, a raw width of 55 fits and 65 does not.
     */
    private static float computeReplacementScale(Anon2DirectPdfLine line,
                                                 Anon2DirectPdfReplacementLayout layout)
            throws IOException {
        float targetWidth = line.getWidthPoints();
        float originalScale = line.getFirstHorizontalScale() <= 0
                ? DEFAULT_HORIZONTAL_SCALE
                : line.getFirstHorizontalScale();
        String safeReplacement = line.getReplacementText() == null ? "" : line.getReplacementText();
        if (safeReplacement.isEmpty() || targetWidth <= 0) {
            return originalScale;
        }
        float rawReplacementWidth = layout.getRawWidth();
        if (rawReplacementWidth <= 0) {
            return originalScale;
        }
        float shownWidth = rawReplacementWidth * originalScale / DEFAULT_HORIZONTAL_SCALE;
        if (shownWidth <= targetWidth + FLOAT_EPSILON) {
            return originalScale;
        }
        throw new IOException("Replacement text is too wide for direct PDF line "
                + line.getContext() + " with font " + line.getFirstFontName()
                + ": font size scale " + layout.getFontSizeScale()
                + " still leaves width " + shownWidth + " pt for target " + targetWidth + " pt"
                + ", token " + layout.getVisibleToken());
    }

    /**
     * Equality that also treats two nulls as the same name.
     */
    private static boolean sameResourceName(COSName left, COSName right) {
        return left == right || left != null && left.equals(right);
    }

    /**
     * Decodes the string operand of a text show into Unicode text and its advance width. Tj and '
     * take one string, " takes its string as the third operand, and TJ takes one array; any other
     * operand shape fails. Without a current font the result is empty text with zero width.
     */
    private static Anon2DirectPdfDecodedText decodeTextShow(String operatorName,
                                                            List<Object> operands,
                                                            PDFont currentFont,
                                                            float currentFontSize,
                                                            float currentHorizontalScale,
                                                            String context)
            throws IOException {
        if (currentFont == null) {
            return new Anon2DirectPdfDecodedText("", 0.0f);
        }
        if (("Tj".equals(operatorName) || "'".equals(operatorName))
                && operands.size() == 1
                && operands.get(0) instanceof COSString string) {
            return decodeCosString(string, currentFont, currentFontSize, currentHorizontalScale);
        }
        if ("\"".equals(operatorName)
                && operands.size() == 3
                && operands.get(2) instanceof COSString string) {
            return decodeCosString(string, currentFont, currentFontSize, currentHorizontalScale);
        }
        if ("TJ".equals(operatorName)
                && operands.size() == 1
                && operands.get(0) instanceof COSArray textArray) {
            return decodeTextArray(textArray, currentFont, currentFontSize, currentHorizontalScale);
        }
        throw new IOException("Invalid text show operands in " + context + " for operator " + operatorName);
    }

    /**
     * Concatenates the decoded strings and sums their widths. Each number in the array subtracts
     * number/1000 × size × scale/100 from the width, so −250 at 12 pt and 100 percent adds 3 pt.
     */
    private static Anon2DirectPdfDecodedText decodeTextArray(COSArray array,
                                                             PDFont font,
                                                             float fontSize,
                                                             float horizontalScale)
            throws IOException {
        StringBuilder text = new StringBuilder();
        float width = 0.0f;
        for (int i = 0; i < array.size(); i++) {
            COSBase element = array.get(i);
            if (element instanceof COSString string) {
                Anon2DirectPdfDecodedText decoded = decodeCosString(
                        string,
                        font,
                        fontSize,
                        horizontalScale
                );
                text.append(decoded.getText());
                width += decoded.getWidthPoints();
            } else if (element instanceof COSNumber number) {
                float adjustment = number.floatValue();
                width -= (adjustment / 1000.0f) * fontSize * horizontalScale / DEFAULT_HORIZONTAL_SCALE;
            }
        }
        return new Anon2DirectPdfDecodedText(text.toString(), width);
    }

    /**
     * Reads font codes one at a time, appending each code's Unicode text when the font maps it.
     * Each code's glyph width, in thousandths, is scaled by font size and Tz: width 500 at 12 pt
     * and 100 percent adds 6 pt. Codes without a Unicode mapping still add their width.
     */
    private static Anon2DirectPdfDecodedText decodeCosString(COSString string,
                                                             PDFont font,
                                                             float fontSize,
                                                             float horizontalScale)
            throws IOException {
        byte[] bytes = string.getBytes();
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        StringBuilder text = new StringBuilder();
        float width = 0.0f;
        while (input.available() > 0) {
            int code = font.readCode(input);
            String unicode = font.toUnicode(code);
            if (unicode != null) {
                text.append(unicode);
            }
            width += (font.getWidth(code) / 1000.0f) * fontSize * horizontalScale / DEFAULT_HORIZONTAL_SCALE;
        }
        return new Anon2DirectPdfDecodedText(text.toString(), width);
    }

    /**
     * Fails when a changed line that is neither blank nor a weak label still appears as a whole
     * extracted line of the output. Weakness is tested with an empty type here, so only the
     * type-independent rules apply.
     */
    private static void validateChangedLinesNotExtractable(Path output, List<Anon2DirectPdfLine> lines) throws IOException {
        String outputText = extractPdfText(output);
        for (Anon2DirectPdfLine line : lines) {
            String source = line.getText();
            if (!line.isChanged()
                    || source.isBlank()
                    || isWeakGenericRemainingOriginal("", source)) {
                continue;
            }
            if (containsExactExtractedLine(outputText, source)) {
                throw new IOException("Output PDF still contains changed source line: " + source);
            }
        }
    }

    /**
     * Compares trimmed, whitespace-collapsed lines for exact equality, so a source that now
     * appears only inside a longer line is not reported.
     */
    private static boolean containsExactExtractedLine(String outputText, String source) {
        String normalizedSource = normalizeExtractedLine(source);
        if (normalizedSource.isEmpty()) {
            return false;
        }
        String[] lines = outputText == null ? new String[0] : outputText.split("\\R+");
        for (String line : lines) {
            if (normalizeExtractedLine(line).equals(normalizedSource)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeExtractedLine(String line) {
        return line == null ? "" : line.trim().replaceAll("\\s+", " ");
    }

    /**
     * Replaces every known original with its token in each replacement. Longer originals go first,
     * so a full name is replaced before its first name alone; equal lengths are ordered by token
     * to keep the result stable. Null replacements become empty strings.
     */
    private static List<String> propagateKnownPseudonymMappings(List<String> replacements,
                                                                Map<String, String> mappings) {
        if (mappings.isEmpty()) {
            return replacements;
        }
        List<Map.Entry<String, String>> entries = new ArrayList<>(mappings.entrySet());
        entries.sort((left, right) -> {
            int lengthCompare = Integer.compare(right.getKey().length(), left.getKey().length());
            if (lengthCompare != 0) {
                return lengthCompare;
            }
            return left.getValue().compareTo(right.getValue());
        });
        List<String> propagated = new ArrayList<>(replacements.size());
        for (String replacement : replacements) {
            String text = replacement == null ? "" : replacement;
            for (Map.Entry<String, String> entry : entries) {
                text = Anon2DirectPdfSafeTextReplacer.replaceAllLiteral(
                        text,
                        entry.getKey(),
                        separatorAwareReplacement(entry.getKey(), entry.getValue())
                );
            }
            propagated.add(text);
        }
        return propagated;
    }

    /**
     * An original that begins with , ; : or | gets a space before its token, because replacing it
     * also removes that leading separator.
     */
    private static String separatorAwareReplacement(String original, String token) {
        String safeToken = token == null ? "" : token;
        String value = original == null ? "" : original;
        if (safeToken.isEmpty() || value.isEmpty()) {
            return safeToken;
        }
        char first = value.charAt(0);
        if (first == ',' || first == ';' || first == ':' || first == '|') {
            return " " + safeToken;
        }
        return safeToken;
    }

    /**
     * Replaces identifier originals, both as written and with whitespace collapsed, using the
     * replacer variant that allows joined words. The order is the same longest-first order used by
     * the other passes.
     */
    private static List<String> propagateSensitiveIdentifierMappings(List<String> replacements,
                                                                     Map<String, String> mappings) {
        if (mappings.isEmpty()) {
            return replacements;
        }
        List<Map.Entry<String, String>> entries = sortedMappings(mappings);
        List<String> propagated = new ArrayList<>(replacements.size());
        for (String replacement : replacements) {
            String text = replacement == null ? "" : replacement;
            for (Map.Entry<String, String> entry : entries) {
                text = Anon2DirectPdfSafeTextReplacer.replaceAllLiteralAllowingJoinedWords(
                        text,
                        entry.getKey(),
                        entry.getValue()
                );
            }
            propagated.add(text);
        }
        return propagated;
    }

    /**
     * Replaces a first-name token followed by the rest of a full name with the full-name token,
     * using the joined and spaced search forms each composite provides. This covers text where the
     * first name was replaced on its own but the surname was left behind.
     */
    private static List<String> propagateCompositePersonMappings(List<String> replacements,
                                                                 Map<String, String> mappings) {
        if (mappings.isEmpty()) {
            return replacements;
        }
        List<Anon2DirectPdfCompositePersonMapping> composites = compositePersonMappings(mappings);
        if (composites.isEmpty()) {
            return replacements;
        }
        List<String> propagated = new ArrayList<>(replacements.size());
        for (String replacement : replacements) {
            String text = replacement == null ? "" : replacement;
            for (Anon2DirectPdfCompositePersonMapping composite : composites) {
                text = text.replace(composite.getJoinedSearch(), composite.getFullToken());
                text = text.replace(composite.getSpacedSearch(), composite.getFullToken());
            }
            propagated.add(text);
        }
        return propagated;
    }

    /**
     * Builds composites from PER mappings whose original is a mixed-case name of two to five
     * words. The first word needs its own PER mapping, looked up as written and then uppercased,
     * with a token different from the full name's. The rest after the first word becomes the
     * suffix: for "Abc DEFG" with "Abc" mapped separately, the suffix is "DEFG".
     */
    private static List<Anon2DirectPdfCompositePersonMapping> compositePersonMappings(Map<String, String> mappings) {
        List<Anon2DirectPdfCompositePersonMapping> composites = new ArrayList<>();
        for (Map.Entry<String, String> fullEntry : sortedMappings(mappings)) {
            String fullOriginal = fullEntry.getKey() == null ? "" : fullEntry.getKey().trim();
            String fullToken = fullEntry.getValue() == null ? "" : fullEntry.getValue().trim();
            String fullTag = Anon2DirectPdfPseudonymTokens.normalizeTag(fullToken);
            if (!"PER".equals(pseudonymType(fullTag))
                    || !isLikelyPersonCoverageValue(fullOriginal, normalizeGenericValue(fullOriginal))) {
                continue;
            }
            List<String> parts = splitWhitespaceParts(fullOriginal);
            if (parts.size() < 2) {
                continue;
            }
            String firstPart = parts.get(0);
            String partialToken = mappings.get(firstPart);
            if (partialToken == null || partialToken.equals(fullToken)) {
                partialToken = mappings.get(firstPart.toUpperCase(Locale.ROOT));
            }
            if (partialToken == null || partialToken.equals(fullToken)) {
                continue;
            }
            String partialTag = Anon2DirectPdfPseudonymTokens.normalizeTag(partialToken);
            if (!"PER".equals(pseudonymType(partialTag))) {
                continue;
            }
            String suffix = fullOriginal.substring(firstPart.length()).trim();
            if (!suffix.isEmpty()) {
                composites.add(new Anon2DirectPdfCompositePersonMapping(partialToken, suffix, fullToken));
            }
        }
        return composites;
    }

    /**
     * Collects IDN mappings whose values match an identifier pattern as a whole, keyed by both the
     * trimmed original and its whitespace-normalized form. Each key maps to the canonical token of
     * its tag. The first mapping for a key wins, and tags without a canonical token are skipped.
     */
    private static Map<String, String> exactSensitiveIdentifierMappings(Map<String, String> mappingsByTag) {
        Map<String, String> mappings = new LinkedHashMap<>();
        if (mappingsByTag == null || mappingsByTag.isEmpty()) {
            return mappings;
        }
        for (Map.Entry<String, String> entry : mappingsByTag.entrySet()) {
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(entry.getKey());
            if (!"IDN".equals(pseudonymType(tag))) {
                continue;
            }
            String original = entry.getValue() == null ? "" : entry.getValue().trim();
            if (original.isEmpty()) {
                continue;
            }
            String normalizedOriginal = normalizeIdentifierWhitespace(original);
            if (!isSensitiveIdentifierValue(normalizedOriginal)) {
                continue;
            }
            String token = Anon2DirectPdfPseudonymTokens.canonicalToken(tag);
            if (token.isEmpty()) {
                continue;
            }
            mappings.putIfAbsent(original, token);
            mappings.putIfAbsent(normalizedOriginal, token);
        }
        return mappings;
    }

    /**
     * Tags of the same IDN identifier mappings, used to keep them through the session pruning.
     */
    private static Set<String> exactSensitiveIdentifierTags(Map<String, String> mappingsByTag) {
        Set<String> tags = new LinkedHashSet<>();
        if (mappingsByTag == null || mappingsByTag.isEmpty()) {
            return tags;
        }
        for (Map.Entry<String, String> entry : mappingsByTag.entrySet()) {
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(entry.getKey());
            if (!"IDN".equals(pseudonymType(tag)) || !isSensitiveIdentifierValue(entry.getValue())) {
                continue;
            }
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Whole-value test after whitespace normalization: "123 456 789" fits the nine-digit shape,
     * but "ref 123456789" matches no pattern.
     */
    private static boolean isSensitiveIdentifierValue(String value) {
        String normalized = normalizeIdentifierWhitespace(value);
        return NIR_PATTERN.matcher(normalized).matches()
                || SIRET_PATTERN.matcher(normalized).matches()
                || SIREN_PATTERN.matcher(normalized).matches();
    }

    /**
     * Trims, turns non-breaking spaces into ordinary spaces, and collapses whitespace runs to a
     * single space.
     */
    private static String normalizeIdentifierWhitespace(String value) {
        return value == null ? "" : value.trim().replace('\u00a0', ' ').replaceAll("\\s+", " ");
    }

    /**
     * Handles separated references and contact values whose characters are split across
     * consecutive source lines. The token is moved onto one of those lines, and the matched pieces
     * on the other lines are blanked.
     */
    private static List<String> propagateCharacterSeparatedMappings(List<Anon2DirectPdfLine> lines,
                                                                    List<String> replacements,
                                                                    Map<String, String> mappings) {
        List<String> propagated = new ArrayList<>(replacements);
        List<Map.Entry<String, String>> entries = sortedMappings(mappings);
        for (Map.Entry<String, String> entry : entries) {
            String original = entry.getKey() == null ? "" : entry.getKey().trim();
            if (!isStructuredSeparatedReference(original)) {
                continue;
            }
            for (String matchOriginal : characterSeparatedMatchOriginals(original)) {
                for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                    List<Integer> consumedByLine = matchCharactersAcrossLines(lines, lineIndex, matchOriginal);
                    if (consumedByLine.isEmpty()) {
                        continue;
                    }
                    replaceCharacterPartMatch(propagated, lineIndex, matchOriginal, consumedByLine, entry.getValue());
                }
            }
        }
        return propagated;
    }

    /**
     * Handles hyphenated PER names split across consecutive lines character by character, such as
     * "Abc-" ending one line and "Def GHIJ" starting the next. The pieces are replaced as in the
     * character-split pass.
     */
    private static List<String> propagateHyphenatedPersonMappings(List<Anon2DirectPdfLine> lines,
                                                                  List<String> replacements,
                                                                  Map<String, String> mappings) {
        List<String> propagated = new ArrayList<>(replacements);
        List<Map.Entry<String, String>> entries = sortedMappings(mappings);
        for (Map.Entry<String, String> entry : entries) {
            String original = entry.getKey() == null ? "" : entry.getKey().trim();
            String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(entry.getValue());
            if (!"PER".equals(pseudonymType(tag)) || !isHyphenatedPersonValue(original)) {
                continue;
            }
            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                List<Integer> consumedByLine = matchCharactersAcrossLines(lines, lineIndex, original);
                if (consumedByLine.isEmpty()) {
                    continue;
                }
                replaceCharacterPartMatch(propagated, lineIndex, original, consumedByLine, entry.getValue());
            }
        }
        return propagated;
    }

    /**
     * Accepts 8 to 80 characters without digits, not weak and without a role phrase, containing an
     * ASCII hyphen or a dash from U+2010 to U+2014. The value must split into two to four words,
     * with the first mixed case and the last uppercase, so "Abc-Def GHIJ" passes.
     */
    private static boolean isHyphenatedPersonValue(String value) {
        String original = value == null ? "" : value.trim();
        if (original.length() < 8 || original.length() > 80 || containsDigit(original)) {
            return false;
        }
        String normalized = normalizeGenericValue(original);
        if (isWeakGenericRemainingOriginal("PER", original) || containsRolePhrase(normalized)) {
            return false;
        }
        boolean hasHyphen = original.indexOf('-') >= 0
                || original.indexOf('\u2010') >= 0
                || original.indexOf('\u2011') >= 0
                || original.indexOf('\u2012') >= 0
                || original.indexOf('\u2013') >= 0
                || original.indexOf('\u2014') >= 0;
        if (!hasHyphen) {
            return false;
        }
        List<String> parts = splitWhitespaceParts(original);
        if (parts.size() < 2 || parts.size() > 4) {
            return false;
        }
        if (!isMixedCaseNameWord(parts.get(0)) || !isUppercaseNameWord(parts.get(parts.size() - 1))) {
            return false;
        }
        return true;
    }

    /**
     * Looks for civility or representation words in the normalized value, so phrases naming a role
     * rather than a person are rejected.
     */
    private static boolean containsRolePhrase(String normalized) {
        String value = normalized == null ? "" : normalized;
        return value.contains(" REPRESENTE")
                || value.contains(" REPRESENTEE")
                || value.contains(" REPRESEN")
                || value.contains(" MONSIEUR ")
                || value.contains(" MADAME ")
                || value.endsWith(" MONSIEUR")
                || value.endsWith(" MADAME");
    }

    private static List<String> characterSeparatedMatchOriginals(String original) {
        List<String> originals = new ArrayList<>();
        originals.add(original);
        // A contact value may appear without spaces in the PDF, so its compact form is tried as a
        // second pattern.
        if (isStructuredContactValue(original)) {
            String compact = original.replaceAll("\\s+", "");
            if (!compact.equals(original)) {
                originals.add(compact);
            }
        }
        return originals;
    }

    /**
     * True for contact values, or for values that meet all of these: 8 to 90 characters, at least
     * one digit, at least one separator, and only letters, digits, whitespace, hyphens and en or
     * em dashes. Any other character, such as a dot or a slash, rejects the value. "AB12 3456
     * 7890" passes, "12/03/2024" does not.
     */
    private static boolean isStructuredSeparatedReference(String value) {
        String original = value == null ? "" : value.trim();
        if (isStructuredContactValue(original)) {
            return true;
        }
        if (original.length() < 8 || original.length() > 90 || !containsDigit(original)) {
            return false;
        }
        boolean hasSeparator = false;
        boolean hasLetter = false;
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (Character.isWhitespace(c) || c == '-' || c == '\u2013' || c == '\u2014') {
                hasSeparator = true;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return hasSeparator && (hasLetter
                || original.indexOf(' ') >= 0
                || original.indexOf('-') >= 0
                || original.indexOf('\u2013') >= 0
                || original.indexOf('\u2014') >= 0);
    }

    /**
     * True for 6 to 160 characters that look like an email, a URL with a scheme or www prefix, or
     * a dotted path with a slash, or that contain a domain-like token.
     */
    private static boolean isStructuredContactValue(String value) {
        String original = value == null ? "" : value.trim();
        if (original.length() < 6 || original.length() > 160) {
            return false;
        }
        String lower = original.toLowerCase(Locale.ROOT);
        if (lower.contains("@") && lower.contains(".")) {
            return true;
        }
        return lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("www.")
                || (lower.contains(".") && lower.contains("/"))
                || STRUCTURED_CONTACT_DOMAIN_PATTERN.matcher(original).find();
    }

    /**
     * Canonicalizes tokens, separates tokens that touch as "><" with a space, and has the replacer
     * detach tokens from adjacent word characters.
     */
    private static List<String> normalizeVisiblePseudonymTokens(List<String> replacements) {
        List<String> normalized = new ArrayList<>(replacements.size());
        for (String replacement : replacements) {
            String value = Anon2DirectPdfPseudonymTokens.normalizeVisibleTokens(replacement);
            // The lookbehind and lookahead insert the space between adjacent tokens without
            // consuming any characters.
            value = value.replaceAll("(?<=>)(?=<)", " ");
            normalized.add(Anon2DirectPdfSafeTextReplacer.detachPseudonymTokensFromWords(value));
        }
        return normalized;
    }

    /**
     * When a source line begins with , ; : or | and its replacement starts with "<", a space is
     * prepended, matching what separatorAwareReplacement does inside a line.
     */
    private static List<String> preserveLeadingSeparatorSpacing(List<Anon2DirectPdfLine> lines,
                                                                List<String> replacements) {
        List<String> spaced = new ArrayList<>(replacements.size());
        int max = Math.min(lines.size(), replacements.size());
        for (int i = 0; i < replacements.size(); i++) {
            String replacement = replacements.get(i) == null ? "" : replacements.get(i);
            if (i < max && startsWithSeparator(lines.get(i).getText()) && replacement.startsWith("<")) {
                spaced.add(" " + replacement);
            } else {
                spaced.add(replacement);
            }
        }
        return spaced;
    }

    private static boolean startsWithSeparator(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return false;
        }
        char first = value.charAt(0);
        return first == ',' || first == ';' || first == ':' || first == '|';
    }

    /**
     * Handles originals that contain line breaks. Each piece longer than two characters must be
     * contained, in order, in consecutive source lines. A match is replaced all or nothing, with
     * the token on the first line and empty text on the rest.
     */
    private static List<String> propagateMultilineMappings(List<Anon2DirectPdfLine> lines,
                                                           List<String> replacements,
                                                           Map<String, String> mappings) {
        List<String> propagated = new ArrayList<>(replacements);
        List<Map.Entry<String, String>> entries = sortedMappings(mappings);
        for (Map.Entry<String, String> entry : entries) {
            List<String> parts = splitMultilineOriginal(entry.getKey());
            if (parts.size() < 2) {
                continue;
            }
            // The window stops where the remaining lines are too few to hold every piece.
            for (int lineIndex = 0; lineIndex <= lines.size() - parts.size(); lineIndex++) {
                if (!matchesConsecutiveLines(lines, lineIndex, parts)) {
                    continue;
                }
                replaceConsecutiveLineParts(propagated, lineIndex, parts, entry.getValue());
            }
        }
        return propagated;
    }

    /**
     * Handles multi-word originals whose words are spread in order over two or more consecutive
     * source lines. For "Abc Def GHIJ" with one line ending "Abc Def" and the next starting
     * "GHIJ", the lines consume 2 and 1 words. The first line gets the token and the second loses
     * its word.
     */
    private static List<String> propagateWhitespaceSeparatedMappings(List<Anon2DirectPdfLine> lines,
                                                                     List<String> replacements,
                                                                     Map<String, String> mappings) {
        List<String> propagated = new ArrayList<>(replacements);
        List<Map.Entry<String, String>> entries = sortedMappings(mappings);
        for (Map.Entry<String, String> entry : entries) {
            List<String> parts = splitWhitespaceParts(entry.getKey());
            if (parts.size() < 2) {
                continue;
            }
            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                List<Integer> consumedByLine = matchWhitespacePartsAcrossLines(lines, lineIndex, parts);
                if (consumedByLine.isEmpty()) {
                    continue;
                }
                replaceWhitespacePartMatch(propagated, lineIndex, parts, consumedByLine, entry.getValue());
            }
        }
        return propagated;
    }

    /**
     * Orders entries by descending original length, then by token, so every pass handles longer
     * originals first.
     */
    private static List<Map.Entry<String, String>> sortedMappings(Map<String, String> mappings) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(mappings.entrySet());
        entries.sort((left, right) -> {
            int lengthCompare = Integer.compare(right.getKey().length(), left.getKey().length());
            if (lengthCompare != 0) {
                return lengthCompare;
            }
            return left.getValue().compareTo(right.getValue());
        });
        return entries;
    }

    /**
     * Splits on whitespace and drops empty pieces; a null input gives an empty list.
     */
    private static List<String> splitWhitespaceParts(String original) {
        String[] rawParts = original == null ? new String[0] : original.trim().split("\\s+");
        List<String> parts = new ArrayList<>();
        for (String rawPart : rawParts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    private static boolean isAlphabeticWord(String text) {
        boolean hasLetter = false;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isLetter(codePoint)) {
                return false;
            }
            hasLetter = true;
            i += Character.charCount(codePoint);
        }
        return hasLetter;
    }

    /**
     * Splits on runs of line breaks and keeps trimmed pieces longer than two characters, so
     * fragments of one or two characters never count as pieces.
     */
    private static List<String> splitMultilineOriginal(String original) {
        String[] rawParts = original == null ? new String[0] : original.split("\\R+");
        List<String> parts = new ArrayList<>();
        for (String rawPart : rawParts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (part.length() > 2) {
                parts.add(part);
            }
        }
        return parts;
    }

    /**
     * Pieces are tested against the source lines, not against the replacements, with a plain
     * contains check.
     */
    private static boolean matchesConsecutiveLines(List<Anon2DirectPdfLine> lines,
                                                   int lineIndex,
                                                   List<String> parts) {
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            String text = lines.get(lineIndex + partIndex).getText();
            if (text == null || !text.contains(parts.get(partIndex))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Assigns parts to lines greedily from lineIndex: each line takes as many remaining parts as
     * it contains in order, and a line that takes none ends the attempt. A result is returned only
     * when all parts are used over at least two lines. A value found whole on one line therefore
     * gives an empty list.
     */
    private static List<Integer> matchWhitespacePartsAcrossLines(List<Anon2DirectPdfLine> lines,
                                                                 int lineIndex,
                                                                 List<String> parts) {
        List<Integer> consumedByLine = new ArrayList<>();
        int partIndex = 0;
        int currentLineIndex = lineIndex;
        while (currentLineIndex < lines.size() && partIndex < parts.size()) {
            String text = lines.get(currentLineIndex).getText();
            int consumed = countOrderedPartsInLine(text, parts, partIndex);
            if (consumed == 0) {
                return Collections.emptyList();
            }
            consumedByLine.add(consumed);
            partIndex += consumed;
            currentLineIndex++;
        }
        if (partIndex != parts.size() || consumedByLine.size() <= 1) {
            return Collections.emptyList();
        }
        return consumedByLine;
    }

    /**
     * Same walk with characters: each line takes the longest prefix of the remaining original that
     * it contains anywhere. For "AB12 3456 7890" over the lines "Ref AB12 34" and "56 7890", the
     * counts are 7 and 7.
     */
    private static List<Integer> matchCharactersAcrossLines(List<Anon2DirectPdfLine> lines,
                                                            int lineIndex,
                                                            String original) {
        List<Integer> consumedByLine = new ArrayList<>();
        int charIndex = 0;
        int currentLineIndex = lineIndex;
        while (currentLineIndex < lines.size() && charIndex < original.length()) {
            String text = lines.get(currentLineIndex).getText();
            int consumed = longestContainedPrefixLength(text, original, charIndex);
            if (consumed == 0) {
                return Collections.emptyList();
            }
            consumedByLine.add(consumed);
            charIndex += consumed;
            currentLineIndex++;
        }
        if (charIndex != original.length() || consumedByLine.size() <= 1) {
            return Collections.emptyList();
        }
        return consumedByLine;
    }

    /**
     * Tries prefixes from longest to shortest and returns 0 when the line does not contain even
     * the next single character.
     */
    private static int longestContainedPrefixLength(String text, String original, int charIndex) {
        String value = text == null ? "" : text;
        int remaining = original.length() - charIndex;
        for (int length = remaining; length > 0; length--) {
            String part = original.substring(charIndex, charIndex + length);
            if (value.contains(part)) {
                return length;
            }
        }
        return 0;
    }

    /**
     * Finds parts in order from partIndex, each searched after the end of the previous one, and
     * stops at the first missing part.
     */
    private static int countOrderedPartsInLine(String text, List<String> parts, int partIndex) {
        String value = text == null ? "" : text;
        int position = 0;
        int consumed = 0;
        for (int index = partIndex; index < parts.size(); index++) {
            String part = parts.get(index);
            int found = value.indexOf(part, position);
            if (found < 0) {
                break;
            }
            position = found + part.length();
            consumed++;
        }
        return consumed;
    }

    /**
     * Applies the multiline replacement to a copy and commits only if every piece changed its
     * line. A partial match leaves all lines untouched.
     */
    private static void replaceConsecutiveLineParts(List<String> replacements,
                                                    int lineIndex,
                                                    List<String> parts,
                                                    String tag) {
        List<String> candidate = new ArrayList<>(replacements);
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            int targetIndex = lineIndex + partIndex;
            String current = candidate.get(targetIndex);
            String replacement = partIndex == 0 ? tag : "";
            String updated = Anon2DirectPdfSafeTextReplacer.replaceAllLiteral(current, parts.get(partIndex), replacement);
            if (updated.equals(current)) {
                return;
            }
            candidate.set(targetIndex, updated);
        }
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            int targetIndex = lineIndex + partIndex;
            replacements.set(targetIndex, candidate.get(targetIndex));
        }
    }

    /**
     * Same all-or-nothing commit for word parts. Each line replaces its first ordered occurrence
     * of its assigned words, with the token on the first line and empty text on the following
     * ones.
     */
    private static void replaceWhitespacePartMatch(List<String> replacements,
                                                   int lineIndex,
                                                   List<String> parts,
                                                   List<Integer> consumedByLine,
                                                   String tag) {
        int partIndex = 0;
        List<String> candidate = new ArrayList<>(replacements);
        for (int offset = 0; offset < consumedByLine.size(); offset++) {
            int targetIndex = lineIndex + offset;
            String current = candidate.get(targetIndex);
            int consumed = consumedByLine.get(offset);
            List<String> lineParts = parts.subList(partIndex, partIndex + consumed);
            String replacement = offset == 0 ? tag : "";
            String updated = Anon2DirectPdfSafeTextReplacer.replaceFirstOrderedParts(current, lineParts, replacement);
            if (updated.equals(current)) {
                return;
            }
            candidate.set(targetIndex, updated);
            partIndex += consumed;
        }
        for (int offset = 0; offset < consumedByLine.size(); offset++) {
            int targetIndex = lineIndex + offset;
            replacements.set(targetIndex, candidate.get(targetIndex));
        }
    }

    /**
     * Replaces the first occurrence of each line's piece, putting the token on the line that
     * consumed the most characters and empty text on the others. Unlike the other passes, each
     * line is updated even when another line's piece is no longer found.
     */
    private static void replaceCharacterPartMatch(List<String> replacements,
                                                  int lineIndex,
                                                  String original,
                                                  List<Integer> consumedByLine,
                                                  String tag) {
        int tagOffset = largestConsumedOffset(consumedByLine);
        int charIndex = 0;
        for (int offset = 0; offset < consumedByLine.size(); offset++) {
            int targetIndex = lineIndex + offset;
            String current = replacements.get(targetIndex);
            int consumed = consumedByLine.get(offset);
            String part = original.substring(charIndex, charIndex + consumed);
            String replacement = offset == tagOffset ? tag : "";
            replacements.set(targetIndex, Anon2DirectPdfSafeTextReplacer.replaceFirstLiteral(current, part, replacement));
            charIndex += consumed;
        }
    }

    /**
     * Ties keep the earlier line, because only a strictly larger count replaces the best.
     */
    private static int largestConsumedOffset(List<Integer> consumedByLine) {
        int bestOffset = 0;
        int bestValue = -1;
        for (int i = 0; i < consumedByLine.size(); i++) {
            int value = consumedByLine.get(i);
            if (value > bestValue) {
                bestValue = value;
                bestOffset = i;
            }
        }
        return bestOffset;
    }

    /**
     * Reads the properties file as UTF-8, checks that visible tokens are distinct, and builds a
     * map from original to canonical token; keys are tags and values are originals. Values of one
     * character or less are skipped. When two tags share an original, the first one in Properties
     * iteration order wins.
     */
    private static Map<String, String> loadKnownPseudonymMappings(Path propertiesFile) throws IOException {
        Map<String, String> mappings = new LinkedHashMap<>();
        if (!Files.isRegularFile(propertiesFile)) {
            return mappings;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Anon2DirectPdfPseudonymTokens.validateDistinctVisibleTokens(properties.stringPropertyNames());
        for (String key : properties.stringPropertyNames()) {
            String tag = key == null ? "" : key.trim();
            String original = properties.getProperty(key);
            String value = original == null ? "" : original.trim();
            if (!tag.isEmpty() && value.length() > 1) {
                mappings.putIfAbsent(value, Anon2DirectPdfPseudonymTokens.canonicalToken(tag));
            }
        }
        return mappings;
    }

    /**
     * Saves to a temporary file in the output's folder, then moves it over the output, atomically
     * where possible and otherwise with a plain replacing move. The empty file createTempFile
     * creates is removed before saving. The finally block removes the temporary file if it is
     * still there after a failed save or move.
     */
    private static void saveDocument(PDDocument document, Path output) throws IOException {
        Path parent = output.getParent();
        Path temp;
        if (parent != null) {
            Files.createDirectories(parent);
            temp = Files.createTempFile(parent, output.getFileName().toString(), ".tmp");
        } else {
            temp = Files.createTempFile(output.getFileName().toString(), ".tmp");
        }
        Files.deleteIfExists(temp);
        try {
            document.save(temp.toFile());
            try {
                Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Number of entries in the properties file, or 0 when it does not exist.
     */
    private static int countPropertyMappings(Path propertiesFile) throws IOException {
        if (!Files.isRegularFile(propertiesFile)) {
            return 0;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties.size();
    }

    /**
     * Fails when any older visible form of a mapping key's token, as listed by the token helper,
     * appears in the extracted output text.
     */
    private static void validateDeprecatedVisibleTokensNotExtractable(Path output, Path propertiesFile)
            throws IOException {
        if (!Files.isRegularFile(propertiesFile)) {
            return;
        }
        String outputText = extractPdfText(output);
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String key : properties.stringPropertyNames()) {
            for (String deprecatedToken : Anon2DirectPdfPseudonymTokens.deprecatedVisibleTokens(key)) {
                if (containsDeprecatedVisibleToken(outputText, deprecatedToken)) {
                    throw new IOException("Direct PDF output still contains deprecated visible pseudonym token "
                            + deprecatedToken + " for key " + key);
                }
            }
        }
    }

    /**
     * Bracketed or angle-bracketed forms are searched as plain substrings. Bare forms must stand
     * alone, with no ASCII letter, digit or underscore on either side, so a token inside a longer
     * word is not flagged.
     */
    private static boolean containsDeprecatedVisibleToken(String outputText, String deprecatedToken) {
        if (outputText == null || deprecatedToken == null || deprecatedToken.isEmpty()) {
            return false;
        }
        if (deprecatedToken.startsWith("[") || deprecatedToken.startsWith("<")) {
            return outputText.contains(deprecatedToken);
        }
        Pattern standaloneTokenPattern = Pattern.compile(
                "(?<![A-Za-z0-9_])" + Pattern.quote(deprecatedToken) + "(?![A-Za-z0-9_])"
        );
        return standaloneTokenPattern.matcher(outputText).find();
    }

    /**
     * Counts mapping originals still found as substrings of the extracted text, ignoring values of
     * one character or less, and splits them into blocking and weak, remembering the first of
     * each. Weak leftovers are only reported. Blocking ones are stored in the report and raised as
     * an IOException, which the caller turns into a warning.
     */
    private static void validatePropertiesValuesNotExtractable(Path output,
                                                               Path propertiesFile,
                                                               Anon2DirectPdfLineAnonymizationReport report)
            throws IOException {
        if (!Files.isRegularFile(propertiesFile)) {
            return;
        }
        String outputText = extractPdfText(output);
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        int remaining = 0;
        int blockingRemaining = 0;
        int weakRemaining = 0;
        String firstBlockingKey = null;
        String firstBlockingValue = null;
        String firstWeakKey = null;
        String firstWeakValue = null;
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value == null || value.trim().length() <= 1) {
                continue;
            }
            if (outputText.contains(value.trim())) {
                remaining++;
                if (isBlockingRemainingOriginal(key, value)) {
                    blockingRemaining++;
                    if (firstBlockingKey == null) {
                        firstBlockingKey = key;
                        firstBlockingValue = value.trim();
                    }
                } else {
                    weakRemaining++;
                    if (firstWeakKey == null) {
                        firstWeakKey = key;
                        firstWeakValue = value.trim();
                    }
                }
            }
        }
        report.setRemainingOriginalValueCount(remaining);
        if (weakRemaining > 0) {
            report.setWeakRemainingOriginalValueCount(weakRemaining);
            report.setFirstWeakRemainingOriginalValue(firstWeakKey + ": " + firstWeakValue);
        }
        if (blockingRemaining > 0) {
            report.setUnrewritableMappingCount(blockingRemaining);
            report.setFirstUnrewritableMapping(firstBlockingKey + ": " + firstBlockingValue);
            throw new IOException("Direct PDF mapping is not rewritable with certainty; output would still contain "
                    + blockingRemaining + " extractable strong pseudonym source value(s)."
                    + " First key " + firstBlockingKey + ": " + firstBlockingValue);
        }
    }

    /**
     * Checks the raw PDF strings of the saved output, rather than extracted text, for blocking
     * originals. Any match adds to the remaining count and raises an IOException.
     */
    private static void validatePropertiesValuesNotInCosStrings(Path output,
                                                                Path propertiesFile,
                                                                Anon2DirectPdfLineAnonymizationReport report)
            throws IOException {
        List<String> originals = loadBlockingPropertyOriginals(propertiesFile);
        if (originals.isEmpty()) {
            return;
        }
        try (PDDocument document = Loader.loadPDF(output.toFile())) {
            int remaining = Anon2DirectPdfMappingApplicator.countCosStringLeaks(document, originals);
            if (remaining <= 0) {
                return;
            }
            report.setRemainingOriginalValueCount(report.getRemainingOriginalValueCount() + remaining);
            report.setUnrewritableMappingCount(remaining);
            if (report.getFirstUnrewritableMapping() == null) {
                report.setFirstUnrewritableMapping("COS string leak");
            }
            throw new IOException("Direct PDF mapping is not rewritable with certainty; output would still contain "
                    + remaining + " pseudonym source value(s) in COS strings");
        }
    }

    /**
     * Scans whitespace-normalized extracted text for the 15-character and the 14-digit identifier
     * shapes; the nine-digit shape is not searched here. Matches are added to the report and
     * raised as an IOException naming the first one, preferring the first 15-character match.
     */
    private static void validateSensitiveIdentifiersNotExtractable(Path output,
                                                                   Anon2DirectPdfLineAnonymizationReport report)
            throws IOException {
        String outputText = normalizeIdentifierWhitespace(extractPdfText(output));
        String firstNir = firstMatch(NIR_PATTERN, outputText);
        String firstSiret = firstMatch(SIRET_PATTERN, outputText);
        int remaining = 0;
        if (firstNir != null) {
            remaining += countMatches(NIR_PATTERN, outputText);
        }
        if (firstSiret != null) {
            remaining += countMatches(SIRET_PATTERN, outputText);
        }
        if (remaining == 0) {
            return;
        }
        String first = firstNir != null ? "NIR: " + firstNir : "SIRET: " + firstSiret;
        report.setRemainingOriginalValueCount(report.getRemainingOriginalValueCount() + remaining);
        report.setUnrewritableMappingCount(report.getUnrewritableMappingCount() + remaining);
        if (report.getFirstUnrewritableMapping() == null) {
            report.setFirstUnrewritableMapping(first);
        }
        throw new IOException("Direct PDF output still contains " + remaining
                + " extractable sensitive identifier value(s). First " + first);
    }

    private static String firstMatch(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group() : null;
    }

    private static int countMatches(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Trimmed originals from the properties file that count as blocking, skipping values of one
     * character or less.
     */
    private static List<String> loadBlockingPropertyOriginals(Path propertiesFile) throws IOException {
        if (!Files.isRegularFile(propertiesFile)) {
            return Collections.emptyList();
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(propertiesFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        List<String> originals = new ArrayList<>();
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value == null || value.trim().length() <= 1 || !isBlockingRemainingOriginal(key, value)) {
                continue;
            }
            originals.add(value.trim());
        }
        return originals;
    }

    /**
     * Weak values are never blocking; every other value is blocking whatever its type.
     */
    private static boolean isBlockingRemainingOriginal(String key, String value) {
        String type = pseudonymType(key);
        if (isWeakGenericRemainingOriginal(type, value)) {
            return false;
        }
        if (BLOCKING_REMAINING_ORIGINAL_TYPES.contains(type)) {
            return true;
        }
        return true;
    }

    /**
     * Rules applied to the normalized value; an empty value is not weak. For any type, listed
     * labels, one to three capital letters, words made only of I V X L C D M, ARTICLE headings
     * without numbers and "NOM DE"-style prefixes are weak. Type rules add TEL with at most six
     * digits, DAT or IDN years 1900 to 2099, and short digit-free JOB or PRO values. ORG values
     * are weak when they have at most three words, all in WEAK_ORG_WORDS.
     */
    private static boolean isWeakGenericRemainingOriginal(String type, String value) {
        String normalized = normalizeGenericValue(value);
        if (normalized.isEmpty()) {
            return false;
        }
        if (WEAK_GENERIC_REMAINING_ORIGINALS.contains(normalized)) {
            return true;
        }
        if (normalized.matches("[A-Z]{1,3}") || normalized.matches("[IVXLCDM]+")) {
            return true;
        }
        if (normalized.startsWith("ARTICLE ") && !containsDigit(normalized)) {
            return true;
        }
        if (normalized.startsWith("NOM DE ") || normalized.startsWith("DATE DE ")
                || normalized.startsWith("LIEU DE ") || normalized.startsWith("TYPE DE ")) {
            return true;
        }
        if ("TEL".equals(type) && digitCount(normalized) <= 6) {
            return true;
        }
        if (("DAT".equals(type) || "IDN".equals(type)) && isYearLikeNumber(normalized)) {
            return true;
        }
        if (("JOB".equals(type) || "PRO".equals(type))
                && normalized.length() <= MAX_WEAK_JOB_PRO_LENGTH
                && !containsDigit(normalized)
                && wordCount(normalized) <= 5) {
            return true;
        }
        if ("ORG".equals(type) && wordCount(normalized) <= 3) {
            String[] words = normalized.split(" ");
            for (String word : words) {
                if (!WEAK_ORG_WORDS.contains(word)) {
                    return false;
                }
            }
            return words.length > 0;
        }
        return false;
    }

    /**
     * The type is the uppercased part before the first underscore, so "per_12" gives "PER". Keys
     * without an underscore, or starting with one, are returned whole.
     */
    private static String pseudonymType(String key) {
        String normalized = key == null ? "" : key.trim().toUpperCase(Locale.ROOT);
        int separator = normalized.indexOf('_');
        return separator <= 0 ? normalized : normalized.substring(0, separator);
    }

    /**
     * Strips accents by NFD decomposition and removal of combining marks, then turns every run of
     * non-ASCII-alphanumeric characters into one space and uppercases the result. "Société d'Été"
     * becomes "SOCIETE D ETE".
     */
    private static String normalizeGenericValue(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            return "";
        }
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        normalized = normalized.replace('\u00A0', ' ');
        normalized = normalized.replaceAll("[^A-Za-z0-9]+", " ");
        normalized = normalized.replaceAll("\\s+", " ");
        return normalized.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean containsDigit(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static int digitCount(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Exactly four digits with a value from 1900 to 2099.
     */
    private static boolean isYearLikeNumber(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("\\d{4}")) {
            return false;
        }
        int year = Integer.parseInt(normalized);
        return year >= 1900 && year <= 2099;
    }

    private static boolean isTemplateOrMetadataLink(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        if ("cv.com".equals(normalized)
                || "curriculum.com".equals(normalized)
                || "www.modeles".equals(normalized)
                || "contact@modeles".equals(normalized)) {
            return true;
        }
        if (normalized.contains("modeles-de-cv.com")
                || normalized.contains("modelos-de-curriculum.com")
                || normalized.contains("w3.org/1999/02/22-rdf")
                || normalized.contains("ns.adobe.com/")
                || normalized.contains("purl.org/dc/elements")) {
            return true;
        }
        return false;
    }

    /**
     * Counts whitespace-separated words of the trimmed value; an empty value gives 0.
     */
    private static int wordCount(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            return 0;
        }
        return normalized.split("\\s+").length;
    }

    /**
     * Loads the file afresh and returns PDFBox's extracted text, so each check sees what text
     * extraction of the saved output yields.
     */
    private static String extractPdfText(Path pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            return stripper.getText(document);
        }
    }

    /**
     * Tf needs a name and a size; a missing name, or a name absent from the resources, fails the
     * stream.
     */
    private static PDFont resolveFont(PDResources resources,
                                      List<Object> operands,
                                      String context) throws IOException {
        if (resources == null || operands.size() < 2 || !(operands.get(0) instanceof COSName fontName)) {
            throw new IOException("Invalid PDF font operator in " + context);
        }
        PDFont font = resources.getFont(fontName);
        if (font == null) {
            throw new IOException("Font resource not found in " + context + ": " + fontName.getName());
        }
        return font;
    }

    private static String currentFontName(List<Object> operands) {
        if (operands.size() < 2 || !(operands.get(0) instanceof COSName fontName)) {
            return "";
        }
        return fontName.getName();
    }

    /**
     * Negative sizes are taken as absolute values and sizes below 1 are raised to 1, so tolerances
     * and widths never use zero. Without a numeric operand, DEFAULT_FONT_SIZE is used.
     */
    private static float readFontSize(List<Object> operands) {
        if (operands.size() < 2 || !(operands.get(1) instanceof COSNumber number)) {
            return DEFAULT_FONT_SIZE;
        }
        return Math.max(1.0f, Math.abs(number.floatValue()));
    }

    /**
     * Reads only the last operand, with the same absolute value and minimum of 1; without a number
     * the scale is 100.
     */
    private static float readHorizontalScale(List<Object> operands) {
        if (operands.isEmpty() || !(operands.get(operands.size() - 1) instanceof COSNumber number)) {
            return DEFAULT_HORIZONTAL_SCALE;
        }
        return Math.max(1.0f, Math.abs(number.floatValue()));
    }

    /**
     * Tm operands are a b c d e f. The translation e and f, at indexes 4 and 5, is taken as the
     * position.
     */
    private static float readTextMatrixX(List<Object> operands) {
        return readNumberOperand(operands, 4);
    }

    private static float readTextMatrixY(List<Object> operands) {
        return readNumberOperand(operands, 5);
    }

    /**
     * Td and TD operands are tx then ty.
     */
    private static float readTextDeltaX(List<Object> operands) {
        return readNumberOperand(operands, 0);
    }

    private static float readTextDeltaY(List<Object> operands) {
        return readNumberOperand(operands, 1);
    }

    /**
     * NaN marks a missing or non-numeric operand, which the line-joining checks treat as an
     * unknown position.
     */
    private static float readNumberOperand(List<Object> operands, int index) {
        if (operands.size() > index && operands.get(index) instanceof COSNumber number) {
            return number.floatValue();
        }
        return Float.NaN;
    }

    private static boolean isTextShowOperator(String operatorName) {
        return "Tj".equals(operatorName)
                || "TJ".equals(operatorName)
                || "'".equals(operatorName)
                || "\"".equals(operatorName);
    }

    private static void appendOriginal(List<Object> target, List<Object> operands, Operator operator) {
        target.addAll(operands);
        target.add(operator);
    }

    private static void ensureOutputDirectory(Path file) throws IOException {
        Path parent = file.toAbsolutePath().normalize().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    /**
     * "report.out.pdf" gives "report.out.pdf.properties" in the same folder. A null output falls
     * back to a fixed file name with no folder.
     */
    private static Path buildPropertiesPath(Path output) {
        Path safeOutput = output == null ? Path.of("direct-pdf.out" + PDF_EXTENSION) : output;
        return safeOutput.resolveSibling(safeOutput.getFileName().toString() + PROPERTIES_EXTENSION);
    }

    /**
     * Replaces a ".pdf" extension, matched case-insensitively, with ".out.pdf", or appends
     * ".out.pdf" otherwise, keeping the input's folder. "Report.PDF" gives "Report.out.pdf" and
     * "scan" gives "scan.out.pdf".
     */
    public static Path buildOutputPath(Path input) {
        String fileName = input.getFileName().toString();
        String lowerName = fileName.toLowerCase(Locale.ROOT);
        String outputName;
        if (lowerName.endsWith(PDF_EXTENSION)) {
            outputName = fileName.substring(0, fileName.length() - PDF_EXTENSION.length())
                    + ".out" + PDF_EXTENSION;
        } else {
            outputName = fileName + ".out" + PDF_EXTENSION;
        }
        Path parent = input.getParent();
        return parent == null ? Path.of(outputName) : parent.resolve(outputName);
    }

    /**
     * Prints the report summary to standard output; optional fields are printed only when set, and
     * warnings are printed one per line.
     */
    private static void logReport(Anon2DirectPdfLineAnonymizationReport report) {
        System.out.println("Direct PDF output: " + report.getOutputFile());
        System.out.println("Direct PDF properties: " + report.getPropertiesFile());
        System.out.println("Direct PDF pages read: " + report.getPageCount());
        System.out.println("Direct PDF forms read: " + report.getFormCount());
        System.out.println("Direct PDF lines sent to Python: " + report.getLineCount());
        System.out.println("Direct PDF coverage nodes sent to Python: " + report.getCoverageNodeCount());
        System.out.println("Direct PDF total nodes sent to Python: " + report.getPythonNodeCount());
        System.out.println("Direct PDF pseudonym mappings: " + report.getPseudonymMappingCount());
        System.out.println("Direct PDF changed lines: " + report.getChangedLineCount());
        System.out.println("Direct PDF original-font replacement lines: " + report.getOriginalFontReplacementLineCount());
        System.out.println("Direct PDF fallback-font replacement lines: " + report.getFallbackFontReplacementLineCount());
        System.out.println("Direct PDF reduced-font-size replacement lines: " + report.getReducedFontSizeReplacementLineCount());
        if (report.getReducedFontSizeReplacementLineCount() > 0) {
            System.out.println("Direct PDF smallest font size scale: " + report.getSmallestFontSizeScale());
        }
        if (report.getFirstReducedFontSizeContext() != null) {
            System.out.println("Direct PDF first reduced font size context: " + report.getFirstReducedFontSizeContext());
        }
        if (report.getFirstFallbackFontOriginalName() != null) {
            System.out.println("Direct PDF first fallback original font: " + report.getFirstFallbackFontOriginalName());
        }
        if (report.getFirstFallbackFontContext() != null) {
            System.out.println("Direct PDF first fallback font context: " + report.getFirstFallbackFontContext());
        }
        System.out.println("Direct PDF rewritten streams: " + report.getRewrittenStreamCount());
        System.out.println("Direct PDF mapped PDF strings: " + report.getMappedPdfStringCount());
        System.out.println("Direct PDF remaining original values: " + report.getRemainingOriginalValueCount());
        System.out.println("Direct PDF unrewritable mappings: " + report.getUnrewritableMappingCount());
        System.out.println("Direct PDF weak remaining original values: " + report.getWeakRemainingOriginalValueCount());
        if (report.getFirstUnrewritableMapping() != null) {
            System.out.println("Direct PDF first unrewritable mapping: " + report.getFirstUnrewritableMapping());
        }
        if (report.getFirstWeakRemainingOriginalValue() != null) {
            System.out.println("Direct PDF first weak remaining original value: "
                    + report.getFirstWeakRemainingOriginalValue());
        }
        for (String warning : report.getWarnings()) {
            System.out.println("Direct PDF warning: " + warning);
        }
        System.out.println("Direct PDF yellow highlight annotations: " + report.getHighlightAnnotationCount());
    }
}
