/*
 * Builds a fixed list of status lines, first the workspace directory check and then the lines from
 * RuntimeDiagnostic.inspectStructure. It can return them as a list or joined into one text.
 */
package com.obvino.anon2desktop.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RuntimeHealth {

	private final List<String> lines;

	private RuntimeHealth(List<String> lines) {
		// The list is copied and then wrapped as unmodifiable, so neither the builder nor any
		// reader can change it.
		this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
	}

	public static RuntimeHealth inspect() {
		List<String> result = new ArrayList<>();

		result.add(format("Workspace", DesktopPaths.workspaceDir(), true));
		RuntimeDiagnosticResult diagnostic = RuntimeDiagnostic.inspectStructure();
		result.addAll(diagnostic.getLines());

		return new RuntimeHealth(result);
	}

	private static String format(String label, Path path, boolean directoryExpected) {
		boolean exists = directoryExpected ? Files.isDirectory(path) : Files.isRegularFile(path);
		// An existing workspace directory gives "OK    Workspace  " plus the path. The
		// four-character tags keep the labels aligned.
		return (exists ? "OK  " : "TODO") + "  " + label + "  " + path;
	}

	public List<String> getLines() {
		return lines;
	}

	public String toMultilineText() {
		return String.join(System.lineSeparator(), lines);
	}
}
