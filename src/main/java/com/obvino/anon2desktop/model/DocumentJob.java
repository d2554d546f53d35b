/*
 * Mutable record of one document's progress, keyed by a process-unique id and an absolute source
 * path. It holds a status, a user-facing message and the paths written at each later stage (staged
 * copy, options file, technical output, final output, reconciled file). Apart from the source
 * path, every path stays null until its setter is called. Status and message never hold null.
 */
package com.obvino.anon2desktop.model;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class DocumentJob {

	/**
	 * Seeding with the start-up time in milliseconds gives ids that differ between runs as well as
	 * within one run.
	 */
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

	private final long id;
	private final Path sourcePath;
	private DocumentStatus status = DocumentStatus.WAITING;
	private String message = "";
	private Path stagedPath;
	private Path technicalOutputPath;
	private Path outputPath;
	private Path reconciledPath;
	private Path optionsPath;

	public DocumentJob(Path sourcePath) {
		// incrementAndGet is atomic, so jobs built on different threads still get distinct ids;
		// the first id is the seed plus one.
		this.id = IDS.incrementAndGet();
		// Storing the normalized absolute form lets two jobs built from "a/../b.docx" and "b.docx"
		// in the same working directory hold equal source paths.
		this.sourcePath = Objects.requireNonNull(sourcePath, "sourcePath cannot be null!").toAbsolutePath().normalize();
	}

	public long getId() {
		return id;
	}

	public Path getSourcePath() {
		return sourcePath;
	}

	public String getFileName() {
		// getFileName returns null for a root path, so the full path text is used as the display
		// name instead.
		Path fileName = sourcePath.getFileName();
		return fileName == null ? sourcePath.toString() : fileName.toString();
	}

	public DocumentStatus getStatus() {
		return status;
	}

	public void setStatus(DocumentStatus status) {
		this.status = Objects.requireNonNull(status, "status cannot be null!");
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		// Null becomes the empty string, so getMessage never returns null.
		this.message = message == null ? "" : message;
	}

	public Path getStagedPath() {
		return stagedPath;
	}

	public void setStagedPath(Path stagedPath) {
		this.stagedPath = stagedPath;
	}

	public Path getOutputPath() {
		return outputPath;
	}

	public Path getReconciledPath() {
		return reconciledPath;
	}

	public void setReconciledPath(Path reconciledPath) {
		this.reconciledPath = reconciledPath;
	}

	public Path getTechnicalOutputPath() {
		return technicalOutputPath;
	}

	public void setTechnicalOutputPath(Path technicalOutputPath) {
		this.technicalOutputPath = technicalOutputPath;
	}

	public void setOutputPath(Path outputPath) {
		this.outputPath = outputPath;
	}

	public Path getOptionsPath() {
		return optionsPath;
	}

	public void setOptionsPath(Path optionsPath) {
		this.optionsPath = optionsPath;
	}

}
