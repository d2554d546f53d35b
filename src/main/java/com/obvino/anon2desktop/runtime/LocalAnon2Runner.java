/*
 * Drives a desktop run through the file-based engine. ensureWorkspace builds the folder tree under
 * DesktopPaths. anonymizeBatch copies each source into the input folder beside a JSON options
 * file, runs one Anon2BatchProcessor pass over that folder, and then finds each outcome by looking
 * for an output file or an error report. The engine and this class meet only through file names
 * built by Anon2FileNameUtil, so the helpers at the end must derive names the same way the
 * processor does. cleanupCancellationArtifacts removes what staging left after a cancelled run.
 */
package com.obvino.anon2desktop.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnetor.ws.servlet.api.anon2.Anon2BatchProcessor;
import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the Anon2 engine for the window: stages each document into the workspace input folder with
 * its options, runs one batch pass, and reports where each result went.
 */
public final class LocalAnon2Runner {

	/**
	 * Any other value fromPath returns, including UNKNOWN, makes isSupportedDocument false.
	 */
	private static final Set<Anon2DocumentType> SUPPORTED_TYPES = Set.of(
		Anon2DocumentType.DOCX, Anon2DocumentType.XLSX, Anon2DocumentType.PPTX, Anon2DocumentType.PDF);
	/**
	 * These are the same suffixes the batch processor skips when it lists the input folder, which
	 * is what keeps half-written copies and option files out of a pass.
	 */
	private static final String FILEPART_SUFFIX = ".filepart";
	private static final String OPTIONS_SUFFIX = ".options";
	/**
	 * With HTML escaping off, file names and option codes holding characters such as < or & are
	 * written into the options JSON as they are.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public void ensureWorkspace() throws IOException {
		Files.createDirectories(DesktopPaths.inputDir());
		Files.createDirectories(DesktopPaths.outputDir());
		Files.createDirectories(DesktopPaths.anonymizedDir());
		Files.createDirectories(DesktopPaths.errorDir());
		Files.createDirectories(DesktopPaths.workDir());
		Files.createDirectories(DesktopPaths.archiveDir());
		Files.createDirectories(DesktopPaths.reconcileDir());
		Files.createDirectories(DesktopPaths.pythonDepositDir());
		Files.createDirectories(DesktopPaths.logDir());
		Files.createDirectories(DesktopPaths.javaLogFile().getParent());
	}

	public static boolean isSupportedDocument(Path path) {
		return SUPPORTED_TYPES.contains(Anon2DocumentType.fromPath(path));
	}

	/**
	 * True for a name Anon2FileNameUtil.getAnonFilename produced: "_anon" right before the
	 * extension.
	 */
	public static boolean isAnonymizedOutputFile(Path path) {
		if (path == null || path.getFileName() == null) {
			return false;
		}
		// The stem is lower-cased first, so Report_ANON.pdf counts as output, while anon.pdf does
		// not because it lacks the underscore.
		String stem = Anon2FileNameUtil.stripExtension(path.getFileName().toString());
		return stem.toLowerCase(Locale.ROOT).endsWith("_anon");
	}

	/**
	 * Stages every source, then runs one batch pass. A cancellation surfaces as an IOException.
	 */
	public List<LocalAnon2RunResult> anonymizeBatch(
			List<Path> sources,
			List<String> optionCodes,
			boolean writePseudonymProperties,
			BooleanSupplier cancelled) throws IOException {
		ensureWorkspace();
		List<Path> stagedFiles = new ArrayList<>();
		for (Path source : sources) {
			// Cancellation is checked before each copy, so a cancel stops staging between sources.
			// Copies already made stay in the input folder for cleanupCancellationArtifacts.
			checkCancelled(cancelled);
			stagedFiles.add(stage(source, optionCodes, writePseudonymProperties));
		}
		checkCancelled(cancelled);

		try {
			// The processor lists the whole input folder, so documents left there by earlier runs
			// are handled in this pass too. Only this run's staged files are reported.
			new Anon2BatchProcessor(desktopConfig(), cancelled::getAsBoolean).processInputDirectory();
		} catch (Anon2ProcessingException e) {
			// Both engine errors become IOException so callers handle a single type. A
			// cancellation reuses the message from checkCancelled and keeps the engine error as
			// its cause.
			if (e.getErrorCode() == Anon2ErrorCode.CANCELLED) {
				throw new IOException("Traitement annulé par l'utilisateur.", e);
			}
			throw new IOException("Erreur du moteur Anon2 (" + e.getErrorCode() + "): " + e.getMessage(), e);
		}

		List<LocalAnon2RunResult> results = new ArrayList<>();
		for (Path staged : stagedFiles) {
			results.add(result(staged));
		}
		return results;
	}

	/**
	 * Removes what a cancelled run left for these sources: the staged copy and its options, the
	 * pending Python requests, and a partial output. The source itself is never touched.
	 */
	public void cleanupCancellationArtifacts(List<Path> sources) {
		for (Path source : sources) {
			if (source == null || source.getFileName() == null) {
				continue;
			}
			// This guards the loop below: a source picked from inside the input or output folder
			// appears among its own artifacts and must be skipped, not deleted.
			Path normalizedSource = source.toAbsolutePath().normalize();
			String name = source.getFileName().toString();
			Path staged = DesktopPaths.inputDir().resolve(name);
			// For a.docx the list is input/a.docx, a.docx.filepart, a.docx.options,
			// a.docx.options.filepart and the output name from getAnonFilename, such as
			// a_anon.docx.
			List<Path> artifacts = new ArrayList<>(List.of(
				staged,
				staged.resolveSibling(name + FILEPART_SUFFIX),
				staged.resolveSibling(name + OPTIONS_SUFFIX),
				staged.resolveSibling(name + OPTIONS_SUFFIX + FILEPART_SUFFIX),
				DesktopPaths.outputDir().resolve(Anon2FileNameUtil.getAnonFilename(name))));
			// A request matches when its name holds the document name between underscores and ends
			// in .json.txt, whether finished or still a .filepart. A failed listing is only
			// logged, so the fixed artifacts are still removed.
			try (DirectoryStream<Path> requests = Files.newDirectoryStream(DesktopPaths.pythonDepositDir(), request -> {
				String requestName = request.getFileName().toString();
				return requestName.contains("_" + name + "_")
					&& (requestName.endsWith(".json.txt") || requestName.endsWith(".json.txt" + FILEPART_SUFFIX));
			})) {
				requests.forEach(artifacts::add);
			} catch (IOException e) {
				DesktopJavaLog.warning("Cancellation cleanup could not list Python requests: " + e.getMessage());
			}
			for (Path artifact : artifacts) {
				if (artifact.toAbsolutePath().normalize().equals(normalizedSource)) {
					continue;
				}
				try {
					Files.deleteIfExists(artifact);
				} catch (IOException e) {
					DesktopJavaLog.warning("Cancellation cleanup could not delete " + artifact + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Copies the source under a .filepart name, writes its options, then gives the copy its final
	 * name, so the batch never sees a document without its options. Results of an earlier run of
	 * the same name are removed first, so they are not taken for this run's.
	 */
	private Path stage(Path source, List<String> optionCodes, boolean writePseudonymProperties) throws IOException {
		String name = source.getFileName().toString();
		Path staged = DesktopPaths.inputDir().resolve(name);
		Path technicalOutput = technicalOutput(staged);
		// This covers every file the processor writes for one document: the output, the
		// .properties and .report.json beside it, and the error report, all derived from the
		// staged name.
		Files.deleteIfExists(technicalOutput);
		Files.deleteIfExists(technicalOutput.resolveSibling(technicalOutput.getFileName() + ".properties"));
		Files.deleteIfExists(technicalOutput.resolveSibling(technicalOutput.getFileName() + ".report.json"));
		Files.deleteIfExists(errorReport(staged));

		Path filePart = staged.resolveSibling(name + FILEPART_SUFFIX);
		Files.copy(source, filePart, StandardCopyOption.REPLACE_EXISTING);
		Map<String, Object> options = new LinkedHashMap<>();
		options.put("doPseudoAnon", true);
		options.put("writePseudonymProperties", writePseudonymProperties);
		options.put("anon2Options", optionCodes);
		options.put("real_name", name);
		Path optionsFile = optionsFile(staged);
		Path optionsPart = optionsFile.resolveSibling(optionsFile.getFileName() + FILEPART_SUFFIX);
		Files.writeString(optionsPart, GSON.toJson(options), StandardCharsets.UTF_8);
		// The options file gets its final name before the document does. Whenever a pass lists the
		// document, its options are therefore already there, and the processor never falls back to
		// its defaults for a staged file.
		Files.move(optionsPart, optionsFile, StandardCopyOption.REPLACE_EXISTING);
		Files.move(filePart, staged, StandardCopyOption.REPLACE_EXISTING);
		return staged;
	}

	private static LocalAnon2RunResult result(Path staged) throws IOException {
		Path optionsFile = optionsFile(staged);
		Path technicalOutput = technicalOutput(staged);
		if (Files.isRegularFile(technicalOutput)) {
			Path delivered = DesktopPaths.anonymizedDir().resolve(technicalOutput.getFileName());
			// The output is copied, not moved, so the output folder keeps the file that stage
			// deletes before the next run of the same name.
			Files.copy(technicalOutput, delivered, StandardCopyOption.REPLACE_EXISTING);
			return LocalAnon2RunResult.completed(staged, optionsFile, technicalOutput, delivered, "Anonymisation terminée.");
		}
		Path errorReport = errorReport(staged);
		if (Files.isRegularFile(errorReport)) {
			return LocalAnon2RunResult.failed(staged, optionsFile, errorMessage(errorReport));
		}
		return LocalAnon2RunResult.staged(staged, optionsFile, "Document déposé, aucun résultat produit.");
	}

	private static String errorMessage(Path errorReport) {
		try {
			// This reads the message field that the processor's fail method writes. Unreadable
			// files, non-object JSON or a missing field fall back to a message that points at the
			// report path.
			JsonObject error = JsonParser.parseString(Files.readString(errorReport, StandardCharsets.UTF_8)).getAsJsonObject();
			return "Échec de l'anonymisation: " + error.get("message").getAsString();
		} catch (IOException | RuntimeException e) {
			return "Échec de l'anonymisation, voir " + errorReport;
		}
	}

	/**
	 * The config is built through the same argument parser the batch service uses, with every
	 * folder pointed at the desktop workspace. The Python timeout of 1,200,000 ms is 20 minutes,
	 * and responses are polled every 100 ms.
	 */
	private static Anon2Config desktopConfig() throws Anon2ProcessingException {
		return Anon2Config.fromArgs(new String[] {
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

	private static void checkCancelled(BooleanSupplier cancelled) throws IOException {
		if (cancelled.getAsBoolean()) {
			throw new IOException("Traitement annulé par l'utilisateur.");
		}
	}

	private static Path optionsFile(Path staged) {
		return staged.resolveSibling(staged.getFileName() + OPTIONS_SUFFIX);
	}

	private static Path technicalOutput(Path staged) {
		return DesktopPaths.outputDir().resolve(Anon2FileNameUtil.getAnonFilename(staged.getFileName().toString()));
	}

	private static Path errorReport(Path staged) {
		return DesktopPaths.errorDir().resolve(Anon2FileNameUtil.stripExtension(staged.getFileName().toString()) + ".error.json");
	}
}
