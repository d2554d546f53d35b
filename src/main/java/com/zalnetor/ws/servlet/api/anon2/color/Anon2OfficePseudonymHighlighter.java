/*
 * Adds a yellow highlight to the text of DOCX, PPTX and XLSX files wherever it matches a pseudonym
 * token loaded from a properties file. For DOCX and PPTX, every zip entry is copied into a temp
 * archive, and each .xml part is rewritten as plain text with regular expressions: runs holding a
 * token are split so only the token pieces get a highlight in their run properties. Every XML part
 * is then parsed, and a DOCX is also loaded with POI, before the result is accepted. For XLSX,
 * matching string cells get a yellow-filled clone of their style, and a hidden sheet records each
 * cell's position and original style index. Both paths write to a temp file beside the output,
 * move it into place only when something changed, otherwise copy the input, and always delete the
 * temp file.
 */
package com.zalnetor.ws.servlet.api.anon2.color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.xml.sax.SAXException;

/**
 * Adds a yellow highlight directly to the pseudonym text of the Office files Anon2 produces.
 *
 * <p>
 * DOCX and PPTX are highlighted run by run in the OOXML, XLSX through cell styles.
 * </p>
 */
public final class Anon2OfficePseudonymHighlighter {
	/**
	 * Matches one w:r element up to the nearest </w:r>; the tempered dot refuses to cross another
	 * "<w:r" opening, and \b keeps tags such as <w:rPr> from counting as a run start.
	 */
	private static final Pattern WORD_RUN_PATTERN = Pattern.compile("(?s)<w:r\\b[^>]*>(?:(?!<w:r\\b).)*?</w:r>");

	private static final Pattern PPT_RUN_PATTERN = Pattern.compile("(?s)<a:r\\b[^>]*>(?:(?!<a:r\\b).)*?</a:r>");

	/**
	 * Group 1 is the open tag, group 2 the element name, group 3 the raw content and group 4 the
	 * close tag, which must name the same element through the \2 backreference.
	 */
	private static final Pattern TEXT_NODE_PATTERN =
			Pattern.compile("(?s)(<((?:w:t)|(?:w:delText)|(?:a:t))\\b[^>]*>)(.*?)(</\\2>)");

	/**
	 * Each match sets either groups 1 to 4, for a text node laid out as in TEXT_NODE_PATTERN, or
	 * group 5, for a self-closing break, carriage return or tab, never both.
	 */
	private static final Pattern WORD_TEXT_OR_SEPARATOR_PATTERN = Pattern.compile(
			"(?s)" + "(<((?:w:t)|(?:w:delText))\\b[^>]*>)(.*?)(</\\2>)"
					+ "|(<(?:w:br|w:cr|w:tab)\\b[^>]*/>)");

	/**
	 * Group 1 holds the content of one CDATA section, without its delimiters.
	 */
	private static final Pattern CDATA_PATTERN = Pattern.compile("(?s)<!\\[CDATA\\[(.*?)]]>");

	/**
	 * A decimal or hexadecimal character reference, such as &#160; or &#xA0;.
	 */
	private static final Pattern CHARACTER_REFERENCE_PATTERN = Pattern.compile("&#(?:x([0-9A-Fa-f]+)|([0-9]+));");

	/**
	 * Covers both the self-closing form and a form with content, so a highlight can be stripped
	 * whatever its shape.
	 */
	private static final Pattern WORD_HIGHLIGHT_PATTERN =
			Pattern.compile("(?s)<w:highlight\\b[^>]*/>|<w:highlight\\b[^>]*>.*?</w:highlight>");

	/**
	 * The content form matters here, because the PPT highlight wraps a colour child element.
	 */
	private static final Pattern PPT_HIGHLIGHT_PATTERN =
			Pattern.compile("(?s)<a:highlight\\b[^>]*/>|<a:highlight\\b[^>]*>.*?</a:highlight>");

	/**
	 * Group 1 keeps the attributes, so the self-closing tag can be reopened with them unchanged.
	 */
	private static final Pattern WORD_RPR_SELF_CLOSING_PATTERN =
			Pattern.compile("(?s)<w:rPr\\b([^>]*)/>");

	/**
	 * Lazily ends at the first </w:rPr>, which closes the whole rPr because rPr does not nest.
	 */
	private static final Pattern WORD_RPR_PATTERN =
			Pattern.compile("(?s)<w:rPr\\b[^>]*>.*?</w:rPr>");

	private static final Pattern WORD_RPR_CLOSE_PATTERN =
			Pattern.compile("(?s)</w:rPr>");

	/**
	 * These are the w:rPr children that follow highlight in schema order; the highlight goes
	 * before the first of them found, or before </w:rPr> if none is present.
	 */
	private static final Pattern WORD_HIGHLIGHT_INSERT_BEFORE_PATTERN =
			Pattern.compile("<w:(?:u|effect|bdr|shd|fitText|vertAlign|rtl|cs|em|lang|eastAsianLayout|specVanish|oMath)\\b");

	/**
	 * The \b excludes <w:rPr> and <w:rFonts>, so only the run's own open tag matches.
	 */
	private static final Pattern WORD_RUN_OPEN_PATTERN =
			Pattern.compile("(?s)<w:r\\b[^>]*>");

	private static final Pattern PPT_RPR_SELF_CLOSING_PATTERN =
			Pattern.compile("(?s)<a:rPr\\b([^>]*)/>");

	/**
	 * Also matches the self-closing <a:rPr/>, which is why addPptHighlight tests the self-closing
	 * pattern first.
	 */
	private static final Pattern PPT_RPR_OPEN_PATTERN =
			Pattern.compile("(?s)<a:rPr\\b[^>]*>");

	private static final Pattern PPT_RUN_OPEN_PATTERN =
			Pattern.compile("(?s)<a:r\\b[^>]*>");

	/**
	 * These are the a:rPr children that follow highlight in schema order, after ln, the fill and
	 * the effects. Highlight is inserted before the first of them, or before </a:rPr>.
	 */
	private static final Pattern PPT_HIGHLIGHT_INSERT_BEFORE_PATTERN =
			Pattern.compile("<a:(?:uLnTx|uLn|uFillTx|uFill|latin|ea|cs|sym|hlinkClick|hlinkMouseOver|rtl|extLst)\\b|</a:rPr>");

	private static final String WORD_YELLOW_HIGHLIGHT = "<w:highlight w:val=\"yellow\"/>";

	private static final String PPT_YELLOW_HIGHLIGHT =
			"<a:highlight><a:srgbClr val=\"FFFF00\"/></a:highlight>";

	/**
	 * Name of the hidden bookkeeping sheet, visible to the rest of the package.
	 */
	static final String XLSX_META_SHEET_NAME = "__anon2_highlight_meta";

	private Anon2OfficePseudonymHighlighter() {}

	/**
	 * Highlights the text of an Office file that matches a pseudonym token of the properties file.
	 *
	 * @param inputFile Office file anonymized by Anon2
	 * @param propertiesFile Anon2 typed pseudonym properties file
	 * @param outputFile highlighted Office output file
	 * @throws IOException if reading, writing or zip handling fails, or the file type is not supported
	 */
	public static void highlight(Path inputFile, Path propertiesFile, Path outputFile)
			throws IOException {
		Objects.requireNonNull(inputFile, "inputFile cannot be null!");
		Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");
		Objects.requireNonNull(outputFile, "outputFile cannot be null!");

		// With no tokens, the input is copied before the type check, so even an unsupported
		// extension succeeds.
		List<String> tokens = Anon2PseudonymColorTags.loadTokens(propertiesFile);
		if (tokens.isEmpty()) {
			Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
			return;
		}

		// Lower-cased, so "Report.DOCX" is handled as "docx".
		String extension = extension(inputFile);
		if ("xlsx".equals(extension)) {
			highlightXlsx(inputFile, outputFile, tokens);
		} else if ("docx".equals(extension) || "pptx".equals(extension)) {
			highlightOoxml(inputFile, outputFile, tokens, extension);
		} else {
			// Any other extension, including none, fails without writing the output.
			throw new IOException("Unsupported Anon2 Office highlight type: " + inputFile.getFileName());
		}
	}

	/**
	 * Highlights the DOCX/PPTX text runs that contain a pseudonym token.
	 */
	private static void highlightOoxml(Path inputFile, Path outputFile, List<String> tokens, String extension)
			throws IOException {
		// Compiled once and reused for every XML part of the archive.
		Pattern tokenPattern = Anon2PseudonymColorTags.buildTokenPattern(tokens);
		// The temp file lives in the output's directory, so the final move stays within that
		// directory.
		Path temp = createTempOutput(outputFile);
		// A one-element array lets highlightXml raise one flag shared across all entries; it is
		// set and never cleared.
		boolean[] changed = new boolean[] { false };
		try {
			try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inputFile));
			        ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp))) {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					// Only the name and modification time carry over from the source entry; other
					// entry metadata is left out, because the data may change length.
					ZipEntry outEntry = new ZipEntry(entry.getName());
					outEntry.setTime(entry.getTime());
					out.putNextEntry(outEntry);
					// Each entry is read whole into memory before it is written.
					byte[] data = readEntry(in);
					// Only parts whose names end in lower-case ".xml" are rewritten; ".rels" parts
					// and binary media are copied byte for byte.
					if (entry.getName().endsWith(".xml")) {
						data = highlightXml(data, tokenPattern, changed);
					}
					out.write(data);
					out.closeEntry();
					in.closeEntry();
				}
			}

			// A validation failure throws here, so the finally block deletes the temp file and the
			// output is not written.
			if (changed[0]) {
				validateOoxml(temp, extension);
			}
			moveTempOrCopyOriginal(inputFile, outputFile, temp, changed[0]);
		} finally {
			// After a successful move the temp file is gone, so this deletion does nothing in that
			// case.
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Parses every XML entry of the written archive with external entity and DTD loading turned
	 * off, and for DOCX also opens the whole file with POI; any parse error becomes an
	 * IOException.
	 */
	private static void validateOoxml(Path file, String extension)
			throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Validation resolves no external entity and no external DTD.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new IOException("Cannot configure OOXML validation parser", e);
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file))) {
			ZipEntry entry;
			// Every entry is read in full even when it is not XML, to move the stream on to the
			// next one.
			while ((entry = in.getNextEntry()) != null) {
				byte[] data = readEntry(in);
				if (entry.getName().endsWith(".xml")) {
					validateXmlEntry(factory, entry.getName(), data);
				}
				in.closeEntry();
			}
		}

		if ("docx".equals(extension)) {
			try (InputStream in = Files.newInputStream(file)) {
				// Only construction matters; the document is closed at once. IOExceptions from POI
				// pass through unwrapped, and only runtime failures are wrapped.
				XWPFDocument ignored = new XWPFDocument(in);
				ignored.close();
			} catch (RuntimeException e) {
				throw new IOException("Invalid highlighted DOCX: " + file.getFileName(), e);
			}
		}
	}

	private static void validateXmlEntry(DocumentBuilderFactory factory, String entryName, byte[] data)
			throws IOException {
		try {
			// A new builder per entry, since a DocumentBuilder is not meant to be shared between
			// parses.
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.parse(new ByteArrayInputStream(data));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid highlighted OOXML entry: " + entryName, e);
		}
	}

	/**
	 * Highlights XLSX cells through their style.
	 */
	private static void highlightXlsx(Path inputFile, Path outputFile, List<String> tokens)
			throws IOException {
		Path temp = createTempOutput(outputFile);
		boolean changed = false;
		try {
			try (InputStream in = Files.newInputStream(inputFile);
			        XSSFWorkbook workbook = new XSSFWorkbook(in);
			        OutputStream out = Files.newOutputStream(temp)) {
				// Dropping a sheet left by an earlier run avoids a duplicate-name failure in
				// createSheet and stale rows.
				removeExistingMetaSheet(workbook);
				// Keyed by original style index, so each source style gets at most one highlighted
				// clone, however many cells share it.
				Map<Short, CellStyle> highlightedStyles = new HashMap<>();
				// Created before the loop so it is known before iteration; the name check below
				// skips it during that iteration.
				Sheet metaSheet = workbook.createSheet(XLSX_META_SHEET_NAME);
				int metaRowIndex = 0;
				for (Sheet sheet : workbook) {
					if (XLSX_META_SHEET_NAME.equals(sheet.getSheetName())) {
						continue;
					}
					for (Row row : sheet) {
						for (Cell cell : row) {
							// Only cells stored as strings are checked; numeric and formula cells
							// are never highlighted.
							if (cell.getCellType() == CellType.STRING
									&& Anon2PseudonymColorTags.containsAnyToken(cell.getStringCellValue(), tokens)) {
								// Written before the new style is set, so column 3 keeps the
								// cell's original style index.
								writeMetaRow(metaSheet, metaRowIndex++, sheet.getSheetName(), cell);
								cell.setCellStyle(highlightedStyle(workbook, cell.getCellStyle(), highlightedStyles));
								changed = true;
							}
						}
					}
				}
				if (changed) {
					// With no hits the sheet is removed, and the rewritten workbook is then
					// discarded anyway in favour of a copy of the input.
					workbook.setSheetHidden(workbook.getSheetIndex(metaSheet), true);
				} else {
					workbook.removeSheetAt(workbook.getSheetIndex(metaSheet));
				}
				workbook.write(out);
			}

			moveTempOrCopyOriginal(inputFile, outputFile, temp, changed);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	private static void removeExistingMetaSheet(XSSFWorkbook workbook) {
		int index = workbook.getSheetIndex(XLSX_META_SHEET_NAME);
		if (index >= 0) {
			workbook.removeSheetAt(index);
		}
	}

	/**
	 * Records the highlighted cell's position and original style index in the hidden metadata sheet.
	 */
	private static void writeMetaRow(Sheet metaSheet, int rowIndex, String sheetName, Cell cell) {
		Row row = metaSheet.createRow(rowIndex);
		row.createCell(0).setCellValue(sheetName);
		row.createCell(1).setCellValue(cell.getRowIndex());
		row.createCell(2).setCellValue(cell.getColumnIndex());
		row.createCell(3).setCellValue(cell.getCellStyle() == null ? -1D : cell.getCellStyle().getIndex());
	}

	/**
	 * Creates a yellow-filled copy of the source style, so the original cell style is left untouched.
	 */
	private static CellStyle highlightedStyle(XSSFWorkbook workbook, CellStyle sourceStyle,
			Map<Short, CellStyle> highlightedStyles) {
		// A missing style is keyed as -1, so all style-less cells share one plain yellow style.
		short sourceIndex = sourceStyle == null ? (short) -1 : sourceStyle.getIndex();
		CellStyle cached = highlightedStyles.get(sourceIndex);
		if (cached != null) {
			return cached;
		}
		CellStyle style = workbook.createCellStyle();
		if (sourceStyle != null) {
			// Copies font, borders, format and alignment, so only the fill differs from the source
			// style.
			style.cloneStyleFrom(sourceStyle);
		}
		style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		highlightedStyles.put(sourceIndex, style);
		return style;
	}

	/**
	 * Processes an OOXML XML part as UTF-8 text with regular expressions, without building a document model.
	 */
	private static byte[] highlightXml(byte[] data, Pattern tokenPattern, boolean[] changed) {
		// The part is always decoded as UTF-8, whatever encoding its declaration names.
		String xml = new String(data, StandardCharsets.UTF_8);
		// The Word pass runs first and the PowerPoint pass then scans its output; each pass
		// matches only its own prefix, so a part is changed only by the pass that fits it.
		String highlighted = highlightRuns(xml, WORD_RUN_PATTERN, tokenPattern, true);
		highlighted = highlightRuns(highlighted, PPT_RUN_PATTERN, tokenPattern, false);
		// Re-encoding the same string is compared as text, so a part without hits does not raise
		// the flag.
		if (!xml.equals(highlighted)) {
			changed[0] = true;
		}
		return highlighted.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Processes the runs matched by the given run pattern, and splits only the runs that hold a token.
	 */
	private static String highlightRuns(String xml, Pattern runPattern, Pattern tokenPattern, boolean wordRun) {
		Matcher matcher = runPattern.matcher(xml);
		StringBuilder highlighted = new StringBuilder(xml.length());
		int cursor = 0;
		while (matcher.find()) {
			highlighted.append(xml, cursor, matcher.start());
			highlighted.append(highlightRun(matcher.group(), tokenPattern, wordRun));
			cursor = matcher.end();
		}
		highlighted.append(xml, cursor, xml.length());
		return highlighted.toString();
	}

	/**
	 * Checks whether one run holds pseudonym text; on a hit, only the pseudonym itself goes into a highlighted run.
	 */
	private static String highlightRun(String runXml, Pattern tokenPattern, boolean wordRun) {
		if (wordRun) {
			return highlightWordRun(runXml, tokenPattern);
		}

		// This is the PowerPoint path; the text of all nodes is joined so a token is found in the
		// visible text.
		String text = extractText(runXml);
		if (text.isEmpty()) {
			return runXml;
		}

		Matcher matcher = tokenPattern.matcher(text);
		if (!matcher.find()) {
			return runXml;
		}

		// The first find only tests for a hit; reset starts the split again from index 0.
		matcher.reset();
		// Text "Hi PERSON_1 there" with token PERSON_1 gives "Hi " plain, "PERSON_1" highlighted
		// and " there" plain, so the run becomes three copies.
		List<TextSegment> segments = new ArrayList<>();
		int cursor = 0;
		while (matcher.find()) {
			if (matcher.start() > cursor) {
				segments.add(new TextSegment(text.substring(cursor, matcher.start()), false));
			}
			segments.add(new TextSegment(matcher.group(), true));
			cursor = matcher.end();
		}
		if (segments.isEmpty()) {
			return runXml;
		}
		if (cursor < text.length()) {
			segments.add(new TextSegment(text.substring(cursor), false));
		}

		StringBuilder rebuilt = new StringBuilder(runXml.length() + 64);
		for (TextSegment segment : segments) {
			if (segment.text.isEmpty()) {
				continue;
			}
			// Each segment is a copy of the whole run, properties included, with the segment text
			// in place of the run's text.
			String segmentRun = replaceRunText(runXml, segment.text);
			if (segment.highlight) {
				segmentRun = addPptHighlight(segmentRun);
			}
			rebuilt.append(segmentRun);
		}
		return rebuilt.toString();
	}

	/**
	 * Word keeps line breaks, tabs and several text nodes in one run. Only the text nodes that hold a pseudonym
	 * are split, so the whole run is not coloured.
	 */
	private static String highlightWordRun(String runXml, Pattern tokenPattern) {
		// The body is everything between the run's open and close tags, without a leading rPr;
		// with no body, the run is kept as it is.
		String bodyXml = wordRunBodyWithoutProperties(runXml);
		if (bodyXml.isEmpty()) {
			return runXml;
		}
		// Text nodes and breaks each become a run of their own; any other content between them is
		// kept in a plain run of its own.
		Matcher matcher = WORD_TEXT_OR_SEPARATOR_PATTERN.matcher(bodyXml);
		StringBuilder rebuilt = new StringBuilder(runXml.length() + 64);
		int cursor = 0;
		boolean changed = false;
		while (matcher.find()) {
			if (matcher.start() > cursor) {
				rebuilt.append(buildWordRun(runXml, bodyXml.substring(cursor, matcher.start()), false));
			}
			if (matcher.group(1) != null) {
				boolean[] textChanged = new boolean[] { false };
				rebuilt.append(highlightWordTextNode(runXml, matcher.group(1), matcher.group(3),
						matcher.group(4), tokenPattern, textChanged));
				changed = changed || textChanged[0];
			} else {
				rebuilt.append(buildWordRun(runXml, matcher.group(5), false));
			}
			cursor = matcher.end();
		}
		if (cursor < bodyXml.length()) {
			rebuilt.append(buildWordRun(runXml, bodyXml.substring(cursor), false));
		}
		// If no text node held a token, the original run string comes back, so untouched runs keep
		// their exact bytes and attributes.
		return changed ? rebuilt.toString() : runXml;
	}

	/**
	 * Turns the pseudonyms of a plain text node into yellow runs; the rest of its text stays in runs without
	 * highlight.
	 */
	private static String highlightWordTextNode(String runXml, String openTag, String encodedText, String closeTag,
			Pattern tokenPattern, boolean[] changed) {
		// CDATA and entities are decoded first, so tokens match the visible text rather than its
		// escaped form.
		String text = decodeXmlText(encodedText);
		Matcher matcher = tokenPattern.matcher(text);
		if (!matcher.find()) {
			// Without a hit, the text node keeps its original encoded content and is only wrapped
			// in its own run.
			return buildWordRun(runXml, openTag + encodedText + closeTag, false);
		}
		matcher.reset();
		StringBuilder rebuilt = new StringBuilder();
		int cursor = 0;
		while (matcher.find()) {
			if (matcher.start() > cursor) {
				// Pieces are escaped again when built; " there" gets xml:space="preserve" because
				// it starts with a space.
				rebuilt.append(buildWordTextRun(runXml, openTag, text.substring(cursor, matcher.start()), closeTag, false));
			}
			rebuilt.append(buildWordTextRun(runXml, openTag, matcher.group(), closeTag, true));
			changed[0] = true;
			cursor = matcher.end();
		}
		if (cursor < text.length()) {
			rebuilt.append(buildWordTextRun(runXml, openTag, text.substring(cursor), closeTag, false));
		}
		return rebuilt.toString();
	}

	/**
	 * Empty text yields no run, so a token at the very start or end of a node leaves no empty run.
	 */
	private static String buildWordTextRun(String sourceRunXml, String openTag, String text, String closeTag,
			boolean highlight) {
		if (text.isEmpty()) {
			return "";
		}
		String adjustedOpenTag = adjustSpacePreserve(openTag, text);
		return buildWordRun(sourceRunXml, adjustedOpenTag + escapeXml(text) + closeTag, highlight);
	}

	private static String buildWordRun(String sourceRunXml, String bodyXml, boolean highlight) {
		if (bodyXml.isEmpty()) {
			return "";
		}
		// The source open tag, attributes included, and its rPr with any highlight stripped are
		// reused, so plain pieces also lose an earlier highlight.
		String rebuilt = wordRunOpen(sourceRunXml) + wordRunPropertiesWithoutHighlight(sourceRunXml) + bodyXml + "</w:r>";
		return highlight ? addWordHighlight(rebuilt) : rebuilt;
	}

	private static String wordRunOpen(String runXml) {
		Matcher matcher = WORD_RUN_OPEN_PATTERN.matcher(runXml);
		// The "<w:r>" fallback applies only when no run open tag is found.
		return matcher.find() ? matcher.group() : "<w:r>";
	}

	/**
	 * Returns the run's rPr with highlight children removed, or an empty string if the run has
	 * none.
	 */
	private static String wordRunPropertiesWithoutHighlight(String runXml) {
		Matcher properties = WORD_RPR_PATTERN.matcher(runXml);
		if (properties.find()) {
			return WORD_HIGHLIGHT_PATTERN.matcher(properties.group()).replaceAll("");
		}
		Matcher selfClosing = WORD_RPR_SELF_CLOSING_PATTERN.matcher(runXml);
		if (selfClosing.find()) {
			return WORD_HIGHLIGHT_PATTERN.matcher(selfClosing.group()).replaceAll("");
		}
		return "";
	}

	private static String wordRunBodyWithoutProperties(String runXml) {
		Matcher open = WORD_RUN_OPEN_PATTERN.matcher(runXml);
		if (!open.find()) {
			return "";
		}
		// The last </w:r> is used, so the body runs to the end of the run; "<w:r></w:r>" gives an
		// empty body.
		int close = runXml.lastIndexOf("</w:r>");
		if (close <= open.end()) {
			return "";
		}
		String bodyXml = runXml.substring(open.end(), close);
		Matcher properties = WORD_RPR_PATTERN.matcher(bodyXml);
		// The rPr is dropped only when just whitespace comes before it; an rPr later in the body
		// stays in the body.
		if (properties.find() && bodyXml.substring(0, properties.start()).trim().isEmpty()) {
			return bodyXml.substring(0, properties.start()) + bodyXml.substring(properties.end());
		}
		Matcher selfClosing = WORD_RPR_SELF_CLOSING_PATTERN.matcher(bodyXml);
		if (selfClosing.find() && bodyXml.substring(0, selfClosing.start()).trim().isEmpty()) {
			return bodyXml.substring(0, selfClosing.start()) + bodyXml.substring(selfClosing.end());
		}
		return bodyXml;
	}

	/**
	 * Joins the visible text of all text nodes of a Word or PowerPoint run.
	 */
	private static String extractText(String runXml) {
		Matcher matcher = TEXT_NODE_PATTERN.matcher(runXml);
		StringBuilder text = new StringBuilder();
		while (matcher.find()) {
			text.append(decodeXmlText(matcher.group(3)));
		}
		return text.toString();
	}

	/**
	 * Only the first text node receives the new text; later nodes stay but are emptied, so nodes
	 * "ab" and "cd" with new text "x" become "x" and "".
	 */
	private static String replaceRunText(String runXml, String text) {
		Matcher matcher = TEXT_NODE_PATTERN.matcher(runXml);
		StringBuilder replaced = new StringBuilder(runXml.length());
		int cursor = 0;
		boolean wroteText = false;
		while (matcher.find()) {
			replaced.append(runXml, cursor, matcher.start(1));
			String openTag = matcher.group(1);
			String newText = wroteText ? "" : text;
			replaced.append(adjustSpacePreserve(openTag, newText));
			replaced.append(escapeXml(newText));
			replaced.append(matcher.group(4));
			wroteText = true;
			cursor = matcher.end(4);
		}
		replaced.append(runXml, cursor, runXml.length());
		return replaced.toString();
	}

	private static String addWordHighlight(String runXml) {
		// Any old highlight is removed first, so the run ends up with exactly one yellow
		// highlight.
		String withoutHighlight = WORD_HIGHLIGHT_PATTERN.matcher(runXml).replaceAll("");
		Matcher selfClosing = WORD_RPR_SELF_CLOSING_PATTERN.matcher(withoutHighlight);
		if (selfClosing.find()) {
			return withoutHighlight.substring(0, selfClosing.start())
					+ "<w:rPr" + selfClosing.group(1) + ">" + WORD_YELLOW_HIGHLIGHT + "</w:rPr>"
					+ withoutHighlight.substring(selfClosing.end());
		}
		Matcher runProperties = WORD_RPR_PATTERN.matcher(withoutHighlight);
		if (runProperties.find()) {
			return withoutHighlight.substring(0, runProperties.start())
					+ insertWordHighlightInOrder(runProperties.group())
					+ withoutHighlight.substring(runProperties.end());
		}
		Matcher runOpen = WORD_RUN_OPEN_PATTERN.matcher(withoutHighlight);
		if (runOpen.find()) {
			// With no rPr, a new one goes straight after the run's open tag, where run properties
			// belong.
			return withoutHighlight.substring(0, runOpen.end())
					+ "<w:rPr>" + WORD_YELLOW_HIGHLIGHT + "</w:rPr>"
					+ withoutHighlight.substring(runOpen.end());
		}
		return withoutHighlight;
	}

	/**
	 * The children of a Word rPr must come in schema order, so the highlight is inserted where it is valid.
	 */
	private static String insertWordHighlightInOrder(String rPrXml) {
		Matcher close = WORD_RPR_CLOSE_PATTERN.matcher(rPrXml);
		// Without </w:rPr> there is nowhere to insert, so the properties are returned unchanged.
		if (!close.find()) {
			return rPrXml;
		}

		int insertion = close.start();
		Matcher before = WORD_HIGHLIGHT_INSERT_BEFORE_PATTERN.matcher(rPrXml);
		if (before.find() && before.start() < insertion) {
			insertion = before.start();
		}
		return rPrXml.substring(0, insertion) + WORD_YELLOW_HIGHLIGHT + rPrXml.substring(insertion);
	}

	private static String addPptHighlight(String runXml) {
		String withoutHighlight = PPT_HIGHLIGHT_PATTERN.matcher(runXml).replaceAll("");
		Matcher selfClosing = PPT_RPR_SELF_CLOSING_PATTERN.matcher(withoutHighlight);
		// The self-closing case must come first because PPT_RPR_OPEN_PATTERN also matches
		// <a:rPr/>. In an existing a:rPr, the highlight goes in schema order.
		if (selfClosing.find()) {
			return withoutHighlight.substring(0, selfClosing.start())
					+ "<a:rPr" + selfClosing.group(1) + ">" + PPT_YELLOW_HIGHLIGHT + "</a:rPr>"
					+ withoutHighlight.substring(selfClosing.end());
		}
		Matcher runProperties = PPT_RPR_OPEN_PATTERN.matcher(withoutHighlight);
		Matcher before = PPT_HIGHLIGHT_INSERT_BEFORE_PATTERN.matcher(withoutHighlight);
		// Searching from the end of the rPr open tag finds the first later sibling or, failing
		// that, </a:rPr>; "<a:rPr lang="en-US"><a:latin typeface="X"/></a:rPr>" gets the highlight
		// before <a:latin.
		if (runProperties.find() && before.find(runProperties.end())) {
			return withoutHighlight.substring(0, before.start()) + PPT_YELLOW_HIGHLIGHT
					+ withoutHighlight.substring(before.start());
		}
		Matcher runOpen = PPT_RUN_OPEN_PATTERN.matcher(withoutHighlight);
		if (runOpen.find()) {
			return withoutHighlight.substring(0, runOpen.end())
					+ "<a:rPr>" + PPT_YELLOW_HIGHLIGHT + "</a:rPr>"
					+ withoutHighlight.substring(runOpen.end());
		}
		return withoutHighlight;
	}

	/**
	 * An existing xml:space attribute is kept as it is; otherwise preserve is added only when the
	 * text starts or ends with whitespace, so "<w:t>" with " there" becomes "<w:t
	 * xml:space="preserve">".
	 */
	private static String adjustSpacePreserve(String openTag, String text) {
		if (text == null || text.isEmpty() || openTag.contains("xml:space=")) {
			return openTag;
		}
		if (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))) {
			// Assumes the tag ends in ">", and replaces that last character with the new attribute
			// and a fresh ">".
			return openTag.substring(0, openTag.length() - 1) + " xml:space=\"preserve\">";
		}
		return openTag;
	}

	/**
	 * Parent directories are created first; the output file name serves as prefix and ".tmp" as
	 * suffix, and with no parent the default temp directory is used.
	 */
	private static Path createTempOutput(Path outputFile)
			throws IOException {
		Path parent = outputFile.getParent();
		if (parent != null) {
			Files.createDirectories(parent);
			return Files.createTempFile(parent, outputFile.getFileName().toString(), ".tmp");
		}
		return Files.createTempFile(outputFile.getFileName().toString(), ".tmp");
	}

	private static void moveTempOrCopyOriginal(Path inputFile, Path outputFile, Path temp, boolean changed)
			throws IOException {
		if (changed) {
			// REPLACE_EXISTING lets a rerun overwrite an earlier output.
			Files.move(temp, outputFile, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Anon2PseudonymColorTags.copyInput(inputFile, outputFile);
		}
	}

	/**
	 * Takes the text after the last dot, lower-cased: "a.tar.DOCX" gives "docx", and a name with
	 * no dot gives "".
	 */
	private static String extension(Path inputFile) {
		String fileName = inputFile.getFileName().toString().toLowerCase(Locale.ROOT);
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	private static String unescapeXml(String value) {
		String text = value == null ? "" : value;
		// &amp; is decoded last so that "&amp;lt;" becomes "&lt;", not "<". Character references
		// are decoded just before it, so that escapeXml does not write them back as text.
		String named = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'");
		// "&#x41;" is read as hexadecimal and "&#65;" as decimal, both giving "A"; a number too
		// large for an int throws NumberFormatException, and an invalid code point makes
		// Character.toString throw.
		return CHARACTER_REFERENCE_PATTERN.matcher(named).replaceAll(reference -> Matcher.quoteReplacement(Character.toString(
				reference.group(1) != null ? Integer.parseInt(reference.group(1), 16) : Integer.parseInt(reference.group(2)))))
				.replace("&amp;", "&");
	}

	/**
	 * CDATA sections are unwrapped before entities are unescaped.
	 */
	private static String decodeXmlText(String value) {
		return unescapeXml(unwrapCdata(value));
	}

	private static String unwrapCdata(String value) {
		String text = value == null ? "" : value;
		Matcher matcher = CDATA_PATTERN.matcher(text);
		StringBuffer unwrapped = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement keeps any "$" or "\" inside the CDATA content literal.
			matcher.appendReplacement(unwrapped, Matcher.quoteReplacement(matcher.group(1)));
		}
		matcher.appendTail(unwrapped);
		return unwrapped.toString();
	}

	private static String escapeXml(String value) {
		String text = value == null ? "" : value;
		// "&" is replaced first, so the entities added afterwards are not escaped again; "a<b"
		// becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static byte[] readEntry(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// On a ZipInputStream, read returns -1 at the end of the current entry, so exactly one
		// entry is read.
		while ((read = inputStream.read(buffer)) >= 0) {
			outputStream.write(buffer, 0, read);
		}
		return outputStream.toByteArray();
	}

	/**
	 * One piece of a PowerPoint run's text, marked for highlight when it is a token match.
	 */
	private static final class TextSegment {
		private final String text;

		private final boolean highlight;

		private TextSegment(String text, boolean highlight) {
			this.text = text;
			this.highlight = highlight;
		}
	}
}
