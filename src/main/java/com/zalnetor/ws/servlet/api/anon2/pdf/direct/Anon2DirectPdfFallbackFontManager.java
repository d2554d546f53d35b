/*
 * Builds the layout for writing a replacement string over one line of an existing PDF, picking
 * fonts that can encode it and a font-size scale that fits the line's width. buildLayout first
 * tries the line's own font alone through selectReplacement, and only if some piece cannot be
 * encoded retries with per-piece fallback fonts, taken first from TrueType files in the Windows
 * fonts folder and then from Standard 14 fonts. Pseudonym tokens become separate tagged runs,
 * while adjacent untagged text in the same font merges into one run. Loaded fallback fonts and
 * their resource names are cached per instance, so one manager serves one document.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf.direct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

final class Anon2DirectPdfFallbackFontManager {
	// Pseudonym tokens such as <PERSON_NAME> or [PERSON_NAME]
	private static final Pattern TOKEN_PATTERN = Pattern.compile("[<\\[]([A-Za-z][A-Za-z0-9_]*_[A-Za-z]+)[>\\]]");
	/**
	 * Lowest font-size scale accepted for general replacement text; a candidate needing less makes
	 * selectBestReplacement throw a too-wide error instead of drawing it.
	 */
	private static final float MIN_LOCAL_FONT_SIZE_SCALE = 0.35F;
	/**
	 * Lower floor used only when the whole replacement is exactly one visible pseudonym token, so
	 * such a token may shrink to a fifth of its original size.
	 */
	private static final float MIN_COMPACT_TOKEN_FONT_SIZE_SCALE = 0.20F;
	/**
	 * Horizontal scaling is a percentage, so 100 means unscaled; it is also used when the line
	 * reports a non-positive scale.
	 */
	private static final float DEFAULT_HORIZONTAL_SCALE = 100F;
	/**
	 * Tolerance for comparing scales and for treating a string or glyph width as zero.
	 */
	private static final float FLOAT_EPSILON = 0.001F;

	/**
	 * Fallback TrueType fonts are loaded for this document, which is why the font cache below
	 * belongs to one document.
	 */
	private final PDDocument document;
	/**
	 * Loaded fallback fonts keyed by file path or by "standard14:" plus the enum name, so each
	 * font is created once per manager.
	 */
	private final Map<String, PDFont> fallbackFonts = new LinkedHashMap<>();
	/**
	 * For each fallback key, the name it got in each resource dictionary; inner maps are identity
	 * maps, so dictionaries are matched by instance.
	 */
	private final Map<String, Map<PDResources, COSName>> fallbackResourceNames = new LinkedHashMap<>();

	Anon2DirectPdfFallbackFontManager(PDDocument document) {
		this.document = document;
	}

	/**
	 * Throws when the line lacks a font, a font name or a positive size; a null or empty
	 * replacement skips all encoding checks and yields one empty run at scale 1. The reduced flag
	 * is set whenever the chosen scale is below 0.999.
	 */
	Anon2DirectPdfReplacementLayout buildLayout(PDResources resources, Anon2DirectPdfLine line, String replacement) throws IOException {
		PDFont originalFont = line.getFirstFont();
		// The resource name is rebuilt from the line's font name string rather than looked up in
		// the resources.
		COSName originalResourceName = originalResourceName(line);
		float fontSize = line.getFirstFontSize();
		String safeReplacement = replacement == null ? "" : replacement;

		if (originalFont == null || originalResourceName == null || fontSize <= 0F) {
			throw new IOException("Invalid replacement font state for " + line.getContext());
		}

		List<Anon2DirectPdfReplacementRun> runs = new ArrayList<>();
		if (safeReplacement.isEmpty()) {
			runs.add(new Anon2DirectPdfReplacementRun(originalFont, originalResourceName, false, "", ""));
			return new Anon2DirectPdfReplacementLayout(runs, 0F, fontSize, 1F, "", false, false, null);
		}

		Anon2DirectPdfSelectedReplacement selected = selectReplacement(resources, originalFont, originalResourceName, line, safeReplacement);
		return new Anon2DirectPdfReplacementLayout(
			selected.getRuns(),
			selected.getRawWidth(),
			selected.getRenderFontSize(),
			selected.getFontSizeScale(),
			selected.getVisibleText(),
			selected.getFontSizeScale() < 0.999F,
			selected.usesFallbackFont(),
			selected.getFirstFallbackOriginalFontName()
		);
	}

	/**
	 * A null or blank name returns null, which makes buildLayout reject the line.
	 */
	private static COSName originalResourceName(Anon2DirectPdfLine line) {
		String fontName = line.getFirstFontName();
		if (fontName == null || fontName.trim().isEmpty()) {
			return null;
		}
		return COSName.getPDFName(fontName);
	}

	/**
	 * The second pass runs only when the first returns null, i.e. some piece failed in the
	 * original font; a too-wide error from the first pass propagates and skips fallback. Both
	 * passes share one failure list, so the message reports the first failure. If the replacement
	 * renders to no pieces, such as only non-whitespace control characters, both passes return
	 * null and the exception carries no failure detail.
	 */
	private Anon2DirectPdfSelectedReplacement selectReplacement(PDResources resources, PDFont originalFont, COSName originalResourceName, Anon2DirectPdfLine line, String replacement) throws IOException {
		List<String> encodingFailures = new ArrayList<>();

		Anon2DirectPdfSelectedReplacement originalSelection = selectBestReplacement(resources, originalFont, originalResourceName, line, replacement, false, encodingFailures);
		if (originalSelection != null) {
			return originalSelection;
		}

		Anon2DirectPdfSelectedReplacement fallbackSelection = selectBestReplacement(resources, originalFont, originalResourceName, line, replacement, true, encodingFailures);
		if (fallbackSelection != null) {
			return fallbackSelection;
		}

		throw new IOException("Cannot encode replacement text with original or fallback PDF font " + line.getFirstFontName() + " in " + line.getContext() + ": " + replacement + (encodingFailures.isEmpty() ? "" : ". First encoding failure: " + encodingFailures.get(0)));
	}

	/**
	 * Measures the candidate at the original size, converts it to shown width and derives a shrink
	 * scale. Example: size 12, target 50pt, raw width 120pt at horizontal scale 100 gives scale
	 * 0.4167, above 0.35, so it is kept as reduced with render size 5.0. A raw width of 200pt
	 * gives 0.25: ordinary text then fails, while a lone compact token passes the 0.20 floor.
	 */
	private Anon2DirectPdfSelectedReplacement selectBestReplacement(PDResources resources, PDFont originalFont, COSName originalResourceName, Anon2DirectPdfLine line, String replacement, boolean allowFallback, List<String> encodingFailures) throws IOException {
		float originalFontSize = line.getFirstFontSize();
		// A non-positive horizontal scale is treated as unscaled.
		float horizontalScale = line.getFirstHorizontalScale() <= 0F ? DEFAULT_HORIZONTAL_SCALE : line.getFirstHorizontalScale();
		float targetWidth = line.getWidthPoints();

		Anon2DirectPdfSelectedReplacement bestReduced = null;
		Anon2DirectPdfSelectedReplacement bestTooSmall = null;

		// Only the first visible token variant is tried
		for (int i = 0; i < 1; i++) {
			List<Anon2DirectPdfReplacementPiece> pieces = buildPieces(replacement, i);
			String candidate = joinPieces(pieces);
			List<Anon2DirectPdfReplacementRun> runs = buildRuns(resources, line, originalFont, originalResourceName, pieces, allowFallback, encodingFailures);
			if (runs.isEmpty()) {
				continue;
			}

			// Width at the original font size, before any shrinking.
			float rawWidth = measureRunsWidthPoints(runs, originalFontSize);
			// Example: 100pt of raw width at horizontal scale 80 shows as 80pt.
			float shownWidth = rawWidth * horizontalScale / DEFAULT_HORIZONTAL_SCALE;
			float scale = requiredFontSizeScale(targetWidth, shownWidth);
			float minimumScale = minimumFontSizeScale(pieces, candidate);
			boolean usesFallback = usesFallbackFont(runs);
			// Stored width and size are already multiplied by the scale; the fallback font name
			// recorded is the line's original font name.
			Anon2DirectPdfSelectedReplacement selected = new Anon2DirectPdfSelectedReplacement(
				runs,
				rawWidth * scale,
				originalFontSize * scale,
				scale,
				candidate,
				i,
				usesFallback,
				usesFallback ? line.getFirstFontName() : null
			);

			// The 0.999 tolerance lets a fit that is off only by rounding count as unshrunk and
			// return at once.
			if (scale >= 0.999F) {
				return selected;
			}

			// Candidates that still meet the floor compete as reduced; those below it are kept
			// only for the error message.
			if (scale >= minimumScale) {
				if (isBetterReduced(selected, bestReduced)) {
					bestReduced = selected;
				}
			} else if (isBetterReduced(selected, bestTooSmall)) {
				bestTooSmall = selected;
			}
		}

		if (bestReduced != null) {
			return bestReduced;
		}

		// Throwing here, rather than returning null, also stops selectReplacement from trying the
		// fallback pass.
		if (bestTooSmall != null) {
			throw new IOException("Replacement text is too wide for direct PDF line " + line.getContext() + " with font " + line.getFirstFontName() + ": required font size scale " + bestTooSmall.getFontSizeScale() + " for " + bestTooSmall.getVisibleText());
		}

		// Reached only when every variant produced no runs, which tells the caller to try the next
		// pass.
		return null;
	}

	private static float minimumFontSizeScale(List<Anon2DirectPdfReplacementPiece> pieces, String candidate) {
		return isSingleCompactPseudonymToken(pieces, candidate)
			? MIN_COMPACT_TOKEN_FONT_SIZE_SCALE
			: MIN_LOCAL_FONT_SIZE_SCALE;
	}

	/**
	 * True only for one tagged piece whose text is the whole candidate and equals
	 * visibleToken(tag); a token shown in any other candidate form falls back to the general
	 * floor.
	 */
	private static boolean isSingleCompactPseudonymToken(List<Anon2DirectPdfReplacementPiece> pieces, String candidate) {
		if (pieces.size() != 1) {
			return false;
		}
		Anon2DirectPdfReplacementPiece piece = pieces.get(0);
		String tag = piece.getPseudonymTag();
		if (tag == null || tag.isEmpty()) {
			return false;
		}
		return piece.getText().equals(candidate) && piece.getText().equals(Anon2DirectPdfPseudonymTokens.visibleToken(tag));
	}

	/**
	 * Prefers the larger scale; scales within the tolerance tie and the lower variant index wins.
	 * A null current always loses.
	 */
	private static boolean isBetterReduced(Anon2DirectPdfSelectedReplacement candidate, Anon2DirectPdfSelectedReplacement current) {
		if (current == null) {
			return true;
		}
		if (Math.abs(candidate.getFontSizeScale() - current.getFontSizeScale()) > FLOAT_EPSILON) {
			return candidate.getFontSizeScale() > current.getFontSizeScale();
		}
		return candidate.getVariantIndex() < current.getVariantIndex();
	}

	/**
	 * Each non-empty piece uses the original font when it encodes and measures, otherwise a
	 * fallback chosen for that piece alone, so one replacement may mix fonts. Returning an empty
	 * list discards partial runs and signals failure to the caller.
	 */
	private List<Anon2DirectPdfReplacementRun> buildRuns(PDResources resources, Anon2DirectPdfLine line, PDFont originalFont, COSName originalResourceName, List<Anon2DirectPdfReplacementPiece> pieces, boolean allowFallback, List<String> encodingFailures) throws IOException {
		List<Anon2DirectPdfReplacementRun> runs = new ArrayList<>();
		for (Anon2DirectPdfReplacementPiece piece : pieces) {
			String text = piece.getText();
			if (text.isEmpty()) {
				continue;
			}
			if (canEncodeAndMeasure(originalFont, text)) {
				appendRun(runs, originalFont, originalResourceName, false, text, piece.getPseudonymTag());
				continue;
			}

			// Recorded even in the fallback pass, but addEncodingFailure keeps only the first
			// entry.
			addEncodingFailure(encodingFailures, originalFont, text);
			if (!allowFallback) {
				return new ArrayList<>();
			}

			Anon2DirectPdfReplacementRun fallbackRun = selectFallbackRun(resources, line, originalFont, text, piece.getPseudonymTag());
			if (fallbackRun == null) {
				return new ArrayList<>();
			}
			appendRun(runs, fallbackRun.getFont(), fallbackRun.getResourceName(), true, text, piece.getPseudonymTag());
		}
		return runs;
	}

	/**
	 * Missing resources fail only when a fallback is actually needed. File fonts are tried in
	 * order, skipping paths that are not regular files, and the first that encodes and measures
	 * the text wins. Fonts are cached even when they fail this text, so later pieces reuse them.
	 * Any failure below throws instead of returning null.
	 */
	private Anon2DirectPdfReplacementRun selectFallbackRun(PDResources resources, Anon2DirectPdfLine line, PDFont originalFont, String text, String pseudonymTag) throws IOException {
		if (resources == null) {
			throw new IOException("PDF resources are missing for fallback font in " + line.getContext());
		}

		for (Path fontPath : fallbackFontPaths(originalFont)) {
			if (!Files.isRegularFile(fontPath)) {
				continue;
			}
			String key = fontPath.toString();
			PDFont font = this.fallbackFonts.get(key);
			if (font == null) {
				font = PDType0Font.load(this.document, fontPath.toFile());
				this.fallbackFonts.put(key, font);
			}
			if (canEncodeAndMeasure(font, text)) {
				return new Anon2DirectPdfReplacementRun(font, fallbackResourceName(key, resources, font), true, text, pseudonymTag);
			}
		}

		// Standard 14 fonts are the last resort, tried only after every file candidate.
		for (Standard14Fonts.FontName fontName : fallbackStandardFonts(originalFont)) {
			String key = "standard14:" + fontName.name();
			PDFont font = this.fallbackFonts.get(key);
			if (font == null) {
				font = new PDType1Font(fontName);
				this.fallbackFonts.put(key, font);
			}
			if (canEncodeAndMeasure(font, text)) {
				return new Anon2DirectPdfReplacementRun(font, fallbackResourceName(key, resources, font), true, text, pseudonymTag);
			}
		}

		throw new IOException("No controlled fallback PDF font can encode replacement text " + text + " in " + line.getContext() + " with original font " + line.getFirstFontName());
	}

	/**
	 * Registers the font in a given resource dictionary only once and reuses the name
	 * resources.add returned; another dictionary gets its own registration and name.
	 */
	private COSName fallbackResourceName(String key, PDResources resources, PDFont font) {
		Map<PDResources, COSName> names = this.fallbackResourceNames.get(key);
		if (names == null) {
			names = new IdentityHashMap<>();
			this.fallbackResourceNames.put(key, names);
		}
		COSName name = names.get(resources);
		if (name == null) {
			name = resources.add(font);
			names.put(resources, name);
		}
		return name;
	}

	/**
	 * Splits text into literal pieces and token pieces; "Dear <PERSON_NAME>," becomes "Dear ", a
	 * token piece holding the normalized tag and its chosen visible form, then ",". The tag must
	 * contain an underscore followed by letters, so "<NAME>" stays literal, and the brackets need
	 * not pair, as "<A_B]" also matches.
	 */
	private static List<Anon2DirectPdfReplacementPiece> buildPieces(String text, int variantIndex) {
		List<Anon2DirectPdfReplacementPiece> pieces = new ArrayList<>();
		String safeText = renderableText(text == null ? "" : text);
		Matcher matcher = TOKEN_PATTERN.matcher(safeText);
		int position = 0;
		while (matcher.find()) {
			if (matcher.start() > position) {
				pieces.add(new Anon2DirectPdfReplacementPiece(safeText.substring(position, matcher.start()), ""));
			}
			String tag = Anon2DirectPdfPseudonymTokens.normalizeTag(matcher.group(1));
			List<String> candidates = Anon2DirectPdfPseudonymTokens.visibleTokenCandidates(tag);
			// Clamps the variant index into the candidate list, so index 0 picks the first
			// candidate.
			int safeIndex = Math.min(Math.max(0, variantIndex), candidates.size() - 1);
			pieces.add(new Anon2DirectPdfReplacementPiece(candidates.get(safeIndex), tag));
			position = matcher.end();
		}
		if (position < safeText.length()) {
			pieces.add(new Anon2DirectPdfReplacementPiece(safeText.substring(position), ""));
		}
		if (pieces.isEmpty() && !safeText.isEmpty()) {
			pieces.add(new Anon2DirectPdfReplacementPiece(safeText, ""));
		}
		return pieces;
	}

	// Drops control characters; whitespace controls become a plain space
	private static String renderableText(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}

		// The builder is created only at the first control character, so text without any is
		// returned as the same instance. Example: "A\tB" plus a bell character plus "C" becomes "A
		// BC".
		StringBuilder out = null;
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			int next = i + Character.charCount(codePoint);

			if (Character.isISOControl(codePoint)) {
				if (out == null) {
					out = new StringBuilder(text.length());
					out.append(text, 0, i);
				}
				if (Character.isWhitespace(codePoint)) {
					out.append(' ');
				}
			} else if (out != null) {
				out.appendCodePoint(codePoint);
			}

			i = next;
		}

		return out == null ? text : out.toString();
	}

	/**
	 * Concatenated piece texts are the visible candidate used for width limits and error messages.
	 */
	private static String joinPieces(List<Anon2DirectPdfReplacementPiece> pieces) {
		StringBuilder out = new StringBuilder();
		for (Anon2DirectPdfReplacementPiece piece : pieces) {
			out.append(piece.getText());
		}
		return out.toString();
	}

	/**
	 * Merges into the previous run only when both are untagged and share the same font instance,
	 * resource name and fallback flag; tagged token runs never merge, so each token stays its own
	 * run.
	 */
	private static void appendRun(List<Anon2DirectPdfReplacementRun> runs, PDFont font, COSName resourceName, boolean fallbackFont, String text, String pseudonymTag) {
		if (text == null || text.isEmpty()) {
			return;
		}
		String safeTag = pseudonymTag == null ? "" : pseudonymTag;
		if (!runs.isEmpty()) {
			Anon2DirectPdfReplacementRun last = runs.get(runs.size() - 1);
			if (last.getFont() == font
				&& currentResourceNameEquals(last.getResourceName(), resourceName)
				&& last.isFallbackFont() == fallbackFont
				&& last.getPseudonymTag().equals(safeTag)
				&& safeTag.isEmpty()) {
				runs.set(runs.size() - 1, new Anon2DirectPdfReplacementRun(font, resourceName, fallbackFont, last.getText() + text, ""));
				return;
			}
		}
		runs.add(new Anon2DirectPdfReplacementRun(font, resourceName, fallbackFont, text, safeTag));
	}

	/**
	 * Returns 1, meaning no shrink, when either width is non-positive, and never exceeds 1.
	 * Example: target 60, shown 80 gives 0.75.
	 */
	private static float requiredFontSizeScale(float targetWidth, float shownWidth) {
		if (targetWidth <= 0F || shownWidth <= 0F) {
			return 1F;
		}
		return Math.min(1F, targetWidth / shownWidth);
	}

	/**
	 * Font widths are in thousandths of a text space unit, so a width of 500 at size 12 adds 6
	 * points.
	 */
	private static float measureRunsWidthPoints(List<Anon2DirectPdfReplacementRun> runs, float fontSize) throws IOException {
		float width = 0F;
		for (Anon2DirectPdfReplacementRun run : runs) {
			width += run.getFont().getStringWidth(run.getText()) / 1000F * fontSize;
		}
		return width;
	}

	private static boolean usesFallbackFont(List<Anon2DirectPdfReplacementRun> runs) {
		for (Anon2DirectPdfReplacementRun run : runs) {
			if (run.isFallbackFont()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Order is a matching Liberation file if any, the style-matched Times or Arial file by family,
	 * then styled Arial, plain Arial, styled Times and plain Times. Repeated paths reuse the cache
	 * key, so they are loaded once.
	 */
	private static List<Path> fallbackFontPaths(PDFont originalFont) {
		boolean times = isTimesFont(originalFont);
		boolean bold = isBoldFont(originalFont);
		boolean italic = isItalicFont(originalFont);
		List<Path> paths = new ArrayList<>();
		paths.addAll(preferredFamilyFontPaths(originalFont, bold, italic));
		if (times) {
			paths.add(windowsFontPath(timesFontFileName(bold, italic)));
		} else {
			paths.add(windowsFontPath(arialFontFileName(bold, italic)));
		}
		paths.add(windowsFontPath(arialFontFileName(bold, italic)));
		paths.add(windowsFontPath("arial.ttf"));
		paths.add(windowsFontPath(timesFontFileName(bold, italic)));
		paths.add(windowsFontPath("times.ttf"));
		return paths;
	}

	/**
	 * At most one Liberation family is chosen, checked sans, serif, then mono against the
	 * lowercase combined names.
	 */
	private static List<Path> preferredFamilyFontPaths(PDFont originalFont, boolean bold, boolean italic) {
		String name = fontNames(originalFont);
		List<Path> paths = new ArrayList<>();
		if (name.contains("liberationsans") || name.contains("liberation sans")) {
			paths.add(windowsFontPath(liberationSansFontFileName(bold, italic)));
		} else if (name.contains("liberationserif") || name.contains("liberation serif")) {
			paths.add(windowsFontPath(liberationSerifFontFileName(bold, italic)));
		} else if (name.contains("liberationmono") || name.contains("liberation mono")) {
			paths.add(windowsFontPath(liberationMonoFontFileName(bold, italic)));
		}
		return paths;
	}

	/**
	 * A styled Times face is offered only for Times-named fonts; styled and plain Helvetica always
	 * follow.
	 */
	private static List<Standard14Fonts.FontName> fallbackStandardFonts(PDFont originalFont) {
		boolean times = isTimesFont(originalFont);
		boolean bold = isBoldFont(originalFont);
		boolean italic = isItalicFont(originalFont);
		List<Standard14Fonts.FontName> names = new ArrayList<>();
		if (times) {
			names.add(standardTimesFontName(bold, italic));
		}
		names.add(standardHelveticaFontName(bold, italic));
		names.add(Standard14Fonts.FontName.HELVETICA);
		return names;
	}

	/**
	 * The folder is fixed; where it is absent every isRegularFile check fails and only Standard 14
	 * fonts remain.
	 */
	private static Path windowsFontPath(String fileName) {
		return Path.of("C:\\Windows\\Fonts", fileName);
	}

	private static String arialFontFileName(boolean bold, boolean italic) {
		if (bold && italic) {
			return "arialbi.ttf";
		}
		if (bold) {
			return "arialbd.ttf";
		}
		if (italic) {
			return "ariali.ttf";
		}
		return "arial.ttf";
	}

	private static String timesFontFileName(boolean bold, boolean italic) {
		if (bold && italic) {
			return "timesbi.ttf";
		}
		if (bold) {
			return "timesbd.ttf";
		}
		if (italic) {
			return "timesi.ttf";
		}
		return "times.ttf";
	}

	private static String liberationSansFontFileName(boolean bold, boolean italic) {
		if (bold && italic) {
			return "LiberationSans-BoldItalic.ttf";
		}
		if (bold) {
			return "LiberationSans-Bold.ttf";
		}
		if (italic) {
			return "LiberationSans-Italic.ttf";
		}
		return "LiberationSans-Regular.ttf";
	}

	private static String liberationSerifFontFileName(boolean bold, boolean italic) {
		if (bold && italic) {
			return "LiberationSerif-BoldItalic.ttf";
		}
		if (bold) {
			return "LiberationSerif-Bold.ttf";
		}
		if (italic) {
			return "LiberationSerif-Italic.ttf";
		}
		return "LiberationSerif-Regular.ttf";
	}

	private static String liberationMonoFontFileName(boolean bold, boolean italic) {
		if (bold && italic) {
			return "LiberationMono-BoldItalic.ttf";
		}
		if (bold) {
			return "LiberationMono-Bold.ttf";
		}
		if (italic) {
			return "LiberationMono-Italic.ttf";
		}
		return "LiberationMono-Regular.ttf";
	}

	private static Standard14Fonts.FontName standardHelveticaFontName(boolean bold, boolean italic) {
		if (bold && italic) {
			return Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE;
		}
		if (bold) {
			return Standard14Fonts.FontName.HELVETICA_BOLD;
		}
		if (italic) {
			return Standard14Fonts.FontName.HELVETICA_OBLIQUE;
		}
		return Standard14Fonts.FontName.HELVETICA;
	}

	private static Standard14Fonts.FontName standardTimesFontName(boolean bold, boolean italic) {
		if (bold && italic) {
			return Standard14Fonts.FontName.TIMES_BOLD_ITALIC;
		}
		if (bold) {
			return Standard14Fonts.FontName.TIMES_BOLD;
		}
		if (italic) {
			return Standard14Fonts.FontName.TIMES_ITALIC;
		}
		return Standard14Fonts.FontName.TIMES_ROMAN;
	}

	/**
	 * Style detection is plain substring matching on the lowercase combined names, so "semibold"
	 * also counts as bold.
	 */
	private static boolean isTimesFont(PDFont font) {
		String name = fontNames(font);
		return name.contains("times");
	}

	private static boolean isBoldFont(PDFont font) {
		String name = fontNames(font);
		return name.contains("bold");
	}

	private static boolean isItalicFont(PDFont font) {
		String name = fontNames(font);
		return name.contains("italic") || name.contains("oblique");
	}

	/**
	 * Joins the font name and the descriptor name, lowercased with the root locale so tests do not
	 * vary with the system locale; a null font gives an empty string, making every style test
	 * false.
	 */
	private static String fontNames(PDFont font) {
		if (font == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		if (font.getName() != null) {
			out.append(font.getName());
		}
		if (font.getFontDescriptor() != null && font.getFontDescriptor().getFontName() != null) {
			out.append(' ').append(font.getFontDescriptor().getFontName());
		}
		return out.toString().toLowerCase(Locale.ROOT);
	}

	/**
	 * Accepts text only if encoding succeeds, the total width is above the tolerance and every
	 * visible code point has its own advance. Encoding and width exceptions count as rejection
	 * rather than propagating.
	 */
	private static boolean canEncodeAndMeasure(PDFont font, String text) {
		if (font == null || text == null) {
			return false;
		}
		try {
			font.encode(text);
			if (text.isEmpty()) {
				return true;
			}
			if (font.getStringWidth(text) <= FLOAT_EPSILON) {
				return false;
			}
			return hasUsableGlyphAdvances(font, text);
		} catch (IOException | IllegalArgumentException | UnsupportedOperationException ex) {
			return false;
		}
	}

	/**
	 * Each code point is encoded and measured alone; control characters and combining marks are
	 * skipped so their zero advance does not reject the text. Exceptions reach the caller's catch.
	 */
	private static boolean hasUsableGlyphAdvances(PDFont font, String text) throws IOException {
		for (int i = 0; i < text.length(); ) {
			int codePoint = text.codePointAt(i);
			i += Character.charCount(codePoint);
			if (Character.isISOControl(codePoint) || isCombiningMark(codePoint)) {
				continue;
			}
			String glyph = new String(Character.toChars(codePoint));
			font.encode(glyph);
			if (font.getStringWidth(glyph) <= FLOAT_EPSILON) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCombiningMark(int codePoint) {
		int type = Character.getType(codePoint);
		return type == Character.NON_SPACING_MARK
			|| type == Character.COMBINING_SPACING_MARK
			|| type == Character.ENCLOSING_MARK;
	}

	/**
	 * Keeps only the first failure so the error message names the earliest problem.
	 */
	private static void addEncodingFailure(List<String> encodingFailures, PDFont font, String text) {
		if (encodingFailures.isEmpty()) {
			encodingFailures.add(encodingFailure(font, text));
		}
	}

	/**
	 * Gives a readable reason following the same checks as canEncodeAndMeasure; an empty string
	 * means the text passed, and an exception yields its message.
	 */
	private static String encodingFailure(PDFont font, String text) {
		if (font == null || text == null) {
			return "font or text is null";
		}
		try {
			font.encode(text);
			if (text == null || text.isEmpty()) {
				return "";
			}
			if (font.getStringWidth(text) <= FLOAT_EPSILON) {
				return "text has zero PDF width";
			}
			if (hasUsableGlyphAdvances(font, text)) {
				return "";
			}
			return "one or more glyphs have zero PDF width";
		} catch (IOException | IllegalArgumentException | UnsupportedOperationException ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Equal when both are the same reference, including both null, or when COSName equality holds.
	 */
	private static boolean currentResourceNameEquals(COSName left, COSName right) {
		return left == right || (left != null && left.equals(right));
	}
}
