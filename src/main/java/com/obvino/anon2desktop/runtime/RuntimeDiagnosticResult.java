/*
 * Mutable holder for a runtime diagnostic outcome: the state, the runtime root and startup log
 * paths, a summary, a cause, an antivirus flag and the report lines. Every field except lines
 * starts null or false.
 */
package com.obvino.anon2desktop.runtime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class RuntimeDiagnosticResult {

	private RuntimeDiagnosticState state;
	private Path runtimeRoot;
	private Path startupLogFile;
	private String summary;
	private String cause;
	private boolean antivirusSuspected;
	/**
	 * Starts empty, and setLines never leaves it null. getLines returns this same list, so a
	 * caller who adds to it changes this result.
	 */
	private List<String> lines = new ArrayList<>();

	public RuntimeDiagnosticState getState() {
		return state;
	}

	public void setState(RuntimeDiagnosticState state) {
		this.state = state;
	}

	public Path getRuntimeRoot() {
		return runtimeRoot;
	}

	public void setRuntimeRoot(Path runtimeRoot) {
		this.runtimeRoot = runtimeRoot;
	}

	public Path getStartupLogFile() {
		return startupLogFile;
	}

	public void setStartupLogFile(Path startupLogFile) {
		this.startupLogFile = startupLogFile;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public boolean isAntivirusSuspected() {
		return antivirusSuspected;
	}

	public void setAntivirusSuspected(boolean antivirusSuspected) {
		this.antivirusSuspected = antivirusSuspected;
	}

	public List<String> getLines() {
		return lines;
	}

	public void setLines(List<String> lines) {
		// A null argument becomes an empty list. Any other list is copied, so later edits to the
		// caller's list do not reach this result.
		this.lines = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
	}

	@Override
	public String toString() {
		return "RuntimeDiagnosticResult{"
				+ "state=" + state
				+ ", runtimeRoot=" + runtimeRoot
				+ ", startupLogFile=" + startupLogFile
				+ ", summary='" + summary + '\''
				+ ", cause='" + cause + '\''
				+ ", antivirusSuspected=" + antivirusSuspected
				+ ", lines=" + lines + '}';
	}
}
