/*
 * Restores original values into an anonymized PDF, Word, Excel or PowerPoint file using a
 * properties file of pseudonym mappings. reconcile checks both files and the type, picks a free
 * output name in the reconcile directory, then follows the PDF route or the Office route. Each
 * route first removes pseudonym highlighting into a temporary file or directory next to the input,
 * restores from that cleaned copy, and deletes the temporary data in a finally block whether or
 * not restoring succeeds.
 */
package com.obvino.anon2desktop.runtime;

import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.color.Anon2PseudonymHighlightCleaner;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficePseudonymRestorer;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfMarkedTokenCanonicalizer;
import com.zalnetor.ws.servlet.api.anon2.pdf.direct.Anon2DirectPdfMarkedTokenRestorer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

public final class LocalAnon2Reconciler {

	/**
	 * Throws IOException when either file is missing, the type is unsupported, or a PDF has no
	 * marked tokens; returns the written output path.
	 */
	public Path reconcile(Path anonymizedFile, Path propertiesFile) throws IOException {
		Objects.requireNonNull(anonymizedFile, "anonymizedFile cannot be null!");
		Objects.requireNonNull(propertiesFile, "propertiesFile cannot be null!");

		Path input = anonymizedFile.toAbsolutePath().normalize();
		Path properties = propertiesFile.toAbsolutePath().normalize();
		if (!Files.isRegularFile(input)) {
			throw new IOException("Fichier anonymise introuvable: " + input);
		}
		if (!Files.isRegularFile(properties)) {
			throw new IOException("Fichier properties introuvable: " + properties);
		}

		Anon2DocumentType type = Anon2DocumentType.fromPath(input);
		if (!isSupportedReconcileType(type)) {
			throw new IOException("Type de fichier non supporte pour la reconciliation: " + input.getFileName());
		}

		// Only a free name is chosen here, so a PDF rejected just below leaves no output file
		// behind, though the reconcile directory has been created.
		Path output = allocateOutputPath(input);
		if (type == Anon2DocumentType.PDF) {
			if (Anon2DirectPdfMarkedTokenCanonicalizer.hasMarkedTokens(input)) {
				reconcileMarkedDirectPdf(input, properties, output);
				return output;
			}
			throw new IOException("PDF non compatible avec la reconciliation directe: " + input.getFileName());
		}

		// The cleaned copy is created beside the input, so the input's directory must be writable.
		Path cleaned = createCleanedTempFile(input, type);
		try {
			// Highlighting is cleaned first so that restoring works on the plain pseudonyms.
			Anon2PseudonymHighlightCleaner.cleanOffice(input, properties, cleaned);
			Anon2OfficePseudonymRestorer.restore(cleaned, properties, output);
			return output;
		} finally {
			Files.deleteIfExists(cleaned);
		}
	}

	/**
	 * Restores marked tokens from a cleaned copy held in a private work directory, logs how many
	 * were restored, then removes the directory even if restoring threw.
	 */
	private void reconcileMarkedDirectPdf(Path input, Path properties, Path output) throws IOException {
		Path workDir = createReconcileWorkDir(input);
		try {
			Path cleanedPdf = workDir.resolve("cleaned-direct.pdf");
			Anon2PseudonymHighlightCleaner.cleanPdf(input, cleanedPdf);
			int restored = Anon2DirectPdfMarkedTokenRestorer.restore(cleanedPdf, properties, output);
			System.out.println("Anon2 reconcile restored direct PDF marked tokens: " + restored);
		} finally {
			tryDeleteWorkDir(workDir);
		}
	}

	private static boolean isSupportedReconcileType(Anon2DocumentType type) {
		return type == Anon2DocumentType.PDF
			|| type == Anon2DocumentType.DOCX
			|| type == Anon2DocumentType.XLSX
			|| type == Anon2DocumentType.PPTX;
	}

	/**
	 * Returns the first name not yet present, without creating it. Example: "report.docx" gives
	 * report_reconcile.docx, then report_reconcile_2.docx if that exists. A leading-dot name such
	 * as ".env" keeps the whole name as stem and gets no extension.
	 */
	private static Path allocateOutputPath(Path input) throws IOException {
		String fileName = input.getFileName().toString();
		int dot = fileName.lastIndexOf('.');
		String stem = dot <= 0 ? fileName : fileName.substring(0, dot);
		String extension = dot <= 0 ? "" : fileName.substring(dot);
		Path directory = DesktopPaths.reconcileDir();
		Files.createDirectories(directory);
		for (int index = 1; index < Integer.MAX_VALUE; index++) {
			String suffix = index == 1 ? "_reconcile" : "_reconcile_" + index;
			Path candidate = directory.resolve(stem + suffix + extension);
			if (!Files.exists(candidate)) {
				return candidate;
			}
		}
		throw new IOException("Impossible de reserver un nom de fichier reconcile pour " + input.getFileName());
	}

	private static Path createCleanedTempFile(Path input, Anon2DocumentType type) throws IOException {
		Path parent = input.getParent();
		String fileName = Anon2FileNameUtil.nativeFileName(input);
		String prefix = tempPrefix(Anon2FileNameUtil.stripExtension(fileName)) + "_clean_";
		String suffix = extensionWithDot(fileName);
		if (parent != null) {
			Files.createDirectories(parent);
			return Files.createTempFile(parent, prefix, suffix);
		}
		return Files.createTempFile(prefix, suffix);
	}

	private static Path createReconcileWorkDir(Path input) throws IOException {
		Path parent = input.getParent();
		String fileName = Anon2FileNameUtil.nativeFileName(input);
		String prefix = tempPrefix(Anon2FileNameUtil.stripExtension(fileName)) + "_reconcile_";
		if (parent != null) {
			Files.createDirectories(parent);
			return Files.createTempDirectory(parent, prefix);
		}
		return Files.createTempDirectory(prefix);
	}

	/**
	 * Deleting in reverse path order removes children before their parent directory; any deletion
	 * failure is ignored, so leftover files never mask the outcome of the restore.
	 */
	private static void tryDeleteWorkDir(Path workDir) {
		if (workDir == null) {
			return;
		}
		try {
			if (Files.exists(workDir)) {
				try (Stream<Path> paths = Files.walk(workDir)) {
					paths.sorted(Comparator.reverseOrder())
						.forEach(path -> {
							try {
								Files.deleteIfExists(path);
							} catch (IOException ignored) {
								// Best effort cleanup.
							}
						});
				}
			}
		} catch (IOException ignored) {
			// Best effort cleanup.
		}
	}

	/**
	 * A name without an extension, or with only a leading dot, gets ".tmp".
	 */
	private static String extensionWithDot(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot <= 0 ? ".tmp" : fileName.substring(dot);
	}

	/**
	 * Null or empty becomes "anon2"; names shorter than three characters are padded with
	 * underscores, so "ab" becomes "ab_" and "x" becomes "x__".
	 */
	private static String tempPrefix(String value) {
		String prefix = value == null || value.isEmpty() ? "anon2" : value;
		if (prefix.length() >= 3) {
			return prefix;
		}
		return (prefix + "___").substring(0, 3);
	}

}
