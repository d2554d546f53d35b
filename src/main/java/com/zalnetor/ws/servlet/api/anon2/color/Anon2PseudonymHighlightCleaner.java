package com.zalnetor.ws.servlet.api.anon2.color;

import com.zalnetor.ws.servlet.api.anon2.pdf.direct.color.Anon2DirectPdfPseudonymHighlighter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// Removes Anon2 pseudonym highlights from Office and PDF files.
public final class Anon2PseudonymHighlightCleaner {

    // Word and PowerPoint text runs; token matching is done per whole run.
    private static final Pattern WORD_RUN_PATTERN = Pattern
            .compile("(?s)<w:r\\b[^>]*>(?:(?!<w:r\\b).)*?</w:r>");
    /**
     * Both run patterns refuse to cross another opening run tag, so a match never spans two runs.
     * Token matching and highlight removal therefore stay inside one run.
     */
    private static final Pattern PPT_RUN_PATTERN = Pattern
            .compile("(?s)<a:r\\b[^>]*>(?:(?!<a:r\\b).)*?</a:r>");

    // Text-bearing nodes whose content is used for token matching.
    private static final Pattern TEXT_NODE_PATTERN = Pattern
            .compile("(?s)<((?:w:t)|(?:w:delText)|(?:a:t))\\b[^>]*>(.*?)</\\1>");
    /**
     * The self-closing form is tried first. Without that, a tag like <w:highlight w:val="yellow"/>
     * could match on through to a later closing tag. The \b keeps longer element names out.
     */
    private static final Pattern WORD_HIGHLIGHT_PATTERN = Pattern
            .compile("(?s)<w:highlight\\b[^>]*/>|<w:highlight\\b[^>]*>.*?</w:highlight>");
    private static final Pattern PPT_HIGHLIGHT_PATTERN = Pattern
            .compile("(?s)<a:highlight\\b[^>]*/>|<a:highlight\\b[^>]*>.*?</a:highlight>");

    private Anon2PseudonymHighlightCleaner() {}

    // Dispatch by document type. Without tokens the input is just copied.
    public static void cleanOffice(Path inputFile, Path propertiesFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        // With no tokens, every input is copied unchanged, even with an extension that would
        // otherwise be rejected below.
        List<String> tokens = Anon2PseudonymColorTags.loadTokens(propertiesFile);
        if (tokens.isEmpty()) {
            Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
            return;
        }

        String extension = extension(inputFile);
        if ("xlsx".equals(extension)) {
            // The xlsx path ignores tokens. It is driven only by the metadata sheet inside the
            // workbook.
            cleanXlsx(inputFile, outputFile);
        } else if ("docx".equals(extension) || "pptx".equals(extension)) {
            // docx/pptx are OOXML zip packages. Clean only XML parts and copy all non-XML parts through unchanged.
            cleanOoxml(inputFile, outputFile, tokens);
        } else {
            throw new IOException("Unsupported Anon2 Office highlight clean type: " + inputFile.getFileName());
        }
    }

    // Only Anon2-generated highlight annotations are removed.
    public static void cleanPdf(Path inputFile, Path outputFile) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile cannot be null!");
        Objects.requireNonNull(outputFile, "outputFile cannot be null!");

        // The temp file sits next to the output, so the final move normally stays on one file
        // system.
        Path temp = createTempOutput(outputFile);
        boolean changed = false;
        try {
            // The document is closed before the move or copy. It is always saved, even when
            // unchanged; the finally block then discards that temp file.
            try (PDDocument document = Loader.loadPDF(inputFile.toFile())) {
                for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
                    PDPage page = document.getPage(pageIndex);
                    List<PDAnnotation> annotations = page.getAnnotations();
                    List<PDAnnotation> kept = new ArrayList<>(annotations.size());
                    boolean pageChanged = false;

                    for (PDAnnotation annotation : annotations) {
                        if (isAnon2HighlightAnnotation(annotation)) {
                            pageChanged = true;
                            continue;
                        }
                        kept.add(annotation);
                    }

                    if (pageChanged) {
                        // Annotations are reset only on pages that lost one. The kept list
                        // preserves the order of the remaining annotations.
                        page.setAnnotations(kept);
                        changed = true;
                    }
                }
                document.save(temp.toFile());
            }
            // Copy the original when no matching annotation was removed.
            moveTempOrCopyOriginal(inputFile, outputFile, temp, changed);
        } finally {
            // After a successful move the temp file no longer exists. On failure this removes a
            // partial file.
            Files.deleteIfExists(temp);
        }
    }

    // Identifies Anon2 highlights by subject or by annotation name prefix.
    private static boolean isAnon2HighlightAnnotation(PDAnnotation annotation) {
        if (annotation == null) {
            return false;
        }
        // Subject is read only from markup annotations and must match exactly. The name check uses
        // a prefix and applies to every annotation type.
        String subject = annotation instanceof PDAnnotationMarkup markup ? markup.getSubject() : null;
        String name = annotation.getAnnotationName();
        return Anon2PdfPseudonymHighlighter.ANON2_HIGHLIGHT_SUBJECT.equals(subject)
                || Anon2DirectPdfPseudonymHighlighter.ANON2_DIRECT_HIGHLIGHT_SUBJECT.equals(subject)
                || (name != null && (name.startsWith(Anon2PdfPseudonymHighlighter.ANON2_HIGHLIGHT_SUBJECT)
                        || name.startsWith(Anon2DirectPdfPseudonymHighlighter.ANON2_DIRECT_HIGHLIGHT_SUBJECT)));
    }

    // Rebuilds the ZIP package into a temp file, cleaning its XML entries.
    private static void cleanOoxml(Path inputFile, Path outputFile, List<String> tokens) throws IOException {
        Path temp = createTempOutput(outputFile);
        // Single-element array so cleanXml can raise the flag for any entry.
        boolean[] changed = { false };
        try {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inputFile));
                 ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Copy every entry; only XML entries are cleaned.
                    ZipEntry outEntry = new ZipEntry(entry.getName());
                    // A fresh entry carries only name and time. Source sizes and CRC then never
                    // have to match the rewritten bytes.
                    outEntry.setTime(entry.getTime());
                    out.putNextEntry(outEntry);
                    byte[] data = readEntry(in);
                    // The suffix check is case-sensitive. Parts such as .rels are copied
                    // unmodified.
                    if (entry.getName().endsWith(".xml")) {
                        data = cleanXml(data, tokens, changed);
                    }
                    out.write(data);
                    out.closeEntry();
                    in.closeEntry();
                }
            }
            moveTempOrCopyOriginal(inputFile, outputFile, temp, changed[0]);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    // Restores the original cell styles from the Anon2 metadata sheet and removes that sheet.
    private static void cleanXlsx(Path inputFile, Path outputFile) throws IOException {
        Path temp = createTempOutput(outputFile);
        boolean changed = false;
        try {
            try (InputStream in = Files.newInputStream(inputFile);
                 XSSFWorkbook workbook = new XSSFWorkbook(in);
                 OutputStream out = Files.newOutputStream(temp)) {
                int metaIndex = workbook.getSheetIndex(Anon2OfficePseudonymHighlighter.XLSX_META_SHEET_NAME);
                if (metaIndex >= 0) {
                    Sheet meta = workbook.getSheetAt(metaIndex);
                    // Styles are restored while the metadata sheet still exists, because its rows
                    // are the source.
                    restoreXlsxStyles(workbook, meta);
                    workbook.removeSheetAt(metaIndex);
                    changed = true;
                }
                workbook.write(out);
            }
            moveTempOrCopyOriginal(inputFile, outputFile, temp, changed);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Rows with a missing sheet name, row or column are skipped. Targets that do not exist are not
     * created, and out-of-range style indexes are ignored. The cast truncates numbers, so 3.0
     * becomes 3.
     */
    private static void restoreXlsxStyles(XSSFWorkbook workbook, Sheet meta) {
        for (Row metaRow : meta) {
            // Each metadata row holds sheet name, row index, column index and style index.
            String sheetName = metaRow.getCell(0) == null ? null : metaRow.getCell(0).getStringCellValue();
            int rowIndex = metaRow.getCell(1) == null ? -1 : (int) metaRow.getCell(1).getNumericCellValue();
            int columnIndex = metaRow.getCell(2) == null ? -1 : (int) metaRow.getCell(2).getNumericCellValue();
            int styleIndex = metaRow.getCell(3) == null ? -1 : (int) metaRow.getCell(3).getNumericCellValue();
            if (sheetName == null || rowIndex < 0 || columnIndex < 0) {
                continue;
            }
            Sheet sheet = workbook.getSheet(sheetName);
            Row row = sheet == null ? null : sheet.getRow(rowIndex);
            Cell cell = row == null ? null : row.getCell(columnIndex);
            if (cell != null && styleIndex >= 0 && styleIndex < workbook.getNumCellStyles()) {
                CellStyle style = workbook.getCellStyleAt(styleIndex);
                cell.setCellStyle(style);
            }
        }
    }

    // Word runs are cleaned before PowerPoint runs. Text outside runs is left as is.
    private static byte[] cleanXml(byte[] data, List<String> tokens, boolean[] changed) {
        String xml = new String(data, StandardCharsets.UTF_8);
        String cleaned = cleanRuns(xml, WORD_RUN_PATTERN, tokens, true);
        cleaned = cleanRuns(cleaned, PPT_RUN_PATTERN, tokens, false);
        // The flag is only ever raised, so an unchanged part cannot clear a change from an earlier
        // one.
        if (!xml.equals(cleaned)) {
            changed[0] = true;
        }
        return cleaned.getBytes(StandardCharsets.UTF_8);
    }

    // Copies the XML, removing highlights from runs whose text contains a token.
    private static String cleanRuns(String xml, Pattern runPattern, List<String> tokens, boolean wordRun) {
        Matcher matcher = runPattern.matcher(xml);
        StringBuilder cleaned = new StringBuilder(xml.length());
        int cursor = 0;
        while (matcher.find()) {
            cleaned.append(xml, cursor, matcher.start());
            String runXml = matcher.group();
            // Each run's text is tested alone. A token split across two runs is not found, and
            // those runs keep their highlight.
            cleaned.append(containsAnyToken(extractText(runXml), tokens) ? removeHighlight(runXml, wordRun) : runXml);
            cursor = matcher.end();
        }
        cleaned.append(xml, cursor, xml.length());
        return cleaned.toString();
    }

    // Remove only highlight elements; the surrounding run and text nodes must remain intact.
    private static String removeHighlight(String runXml, boolean wordRun) {
        Pattern pattern = wordRun ? WORD_HIGHLIGHT_PATTERN : PPT_HIGHLIGHT_PATTERN;
        // Removes every highlight element in the matched run, not just one.
        return pattern.matcher(runXml).replaceAll("");
    }

    private static boolean containsAnyToken(String text, List<String> tokens) {
        return Anon2PseudonymColorTags.containsAnyToken(text, tokens);
    }

    // Collect run text from the supported text nodes and unescape it for token matching only; output serialization keeps original escaped text.
    private static String extractText(String runXml) {
        Matcher matcher = TEXT_NODE_PATTERN.matcher(runXml);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            text.append(unescapeXml(matcher.group(2)));
        }
        return text.toString();
    }

    // Reserves a temp path next to the output file; the created file is deleted so only the path is kept.
    private static Path createTempOutput(Path outputFile) throws IOException {
        Path parent = outputFile.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
            Path temp = Files.createTempFile(parent, outputFile.getFileName().toString(), ".tmp");
            Files.deleteIfExists(temp);
            return temp;
        }
        // Without a parent, the temp file goes to the default temp directory. The later move may
        // then have to copy across file systems.
        Path temp = Files.createTempFile(outputFile.getFileName().toString(), ".tmp");
        Files.deleteIfExists(temp);
        return temp;
    }

    // Moves the temp file into place when something changed, otherwise copies the input.
    private static void moveTempOrCopyOriginal(Path inputFile, Path outputFile, Path temp, boolean changed) throws IOException {
        if (changed) {
            // Overwrites an existing output file.
            Files.move(temp, outputFile, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
        }
    }

    private static String extension(Path inputFile) {
        String fileName = inputFile.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = fileName.lastIndexOf('.');
        // "a.tar.gz" gives "gz", ".docx" gives "docx", and a name without a dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    // Decode XML entities before token matching.
    private static String unescapeXml(String value) {
        String text = value == null ? "" : value;
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". Numeric references such
        // as &#60; stay as is.
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    // Reads one ZIP entry fully.
    private static byte[] readEntry(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }
}
