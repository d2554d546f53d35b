/*
 * Immutable outcome of a local anonymization run, built only through three factory methods. Staged
 * results carry the staged and options files; completed ones add the technical and final output
 * files; failed ones carry a message. The factories never set both the completed and error flags.
 */
package com.obvino.anon2desktop.runtime;

import java.nio.file.Path;

public final class LocalAnon2RunResult {

	private final Path stagedFile;
	private final Path optionsFile;
	private final Path technicalOutputFile;
	private final Path outputFile;
	private final String message;
	private final boolean completed;
	private final boolean error;

	private LocalAnon2RunResult(
			Path stagedFile,
			Path optionsFile,
			Path technicalOutputFile,
			Path outputFile,
			String message,
			boolean completed,
			boolean error) {
		this.stagedFile = stagedFile;
		this.optionsFile = optionsFile;
		this.technicalOutputFile = technicalOutputFile;
		this.outputFile = outputFile;
		// Null becomes the empty string, so getMessage never returns null.
		this.message = message == null ? "" : message;
		this.completed = completed;
		this.error = error;
	}

	/**
	 * Neither completed nor error, with both output paths null, marking a file that has been
	 * staged but not yet processed.
	 */
	public static LocalAnon2RunResult staged(Path stagedFile, Path optionsFile, String message) {
		return new LocalAnon2RunResult(stagedFile, optionsFile, null, null, message, false, false);
	}

	public static LocalAnon2RunResult completed(
			Path stagedFile,
			Path optionsFile,
			Path technicalOutputFile,
			Path outputFile,
			String message) {
		// The only factory that sets completed and fills the two output paths.
		return new LocalAnon2RunResult(stagedFile, optionsFile, technicalOutputFile, outputFile, message, true, false);
	}

	public static LocalAnon2RunResult failed(Path stagedFile, Path optionsFile, String message) {
		// Output paths stay null and only the error flag is set; the staged and options paths are
		// kept as given, so they may still point to files left by the run.
		return new LocalAnon2RunResult(stagedFile, optionsFile, null, null, message, false, true);
	}

	public Path getStagedFile() { return stagedFile; }
	public Path getOptionsFile() { return optionsFile; }
	public Path getTechnicalOutputFile() { return technicalOutputFile; }
	public Path getOutputFile() { return outputFile; }
	public String getMessage() { return message; }
	public boolean isCompleted() { return completed; }
	public boolean isError() { return error; }

}
