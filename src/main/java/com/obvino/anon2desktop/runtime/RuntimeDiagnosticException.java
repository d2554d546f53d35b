/*
 * Checked IOException that carries a full RuntimeDiagnosticResult and builds its message from it
 * through RuntimeDiagnostic.formatFailureMessage.
 */
package com.obvino.anon2desktop.runtime;

import java.io.IOException;
import java.util.Objects;

public final class RuntimeDiagnosticException extends IOException {

	private final RuntimeDiagnosticResult result;

	public RuntimeDiagnosticException(RuntimeDiagnosticResult result) {
		// A null result fails here, before any message is built.
		super(RuntimeDiagnostic.formatFailureMessage(Objects.requireNonNull(result, "result cannot be null!")));
		this.result = result;
	}

	public RuntimeDiagnosticResult getResult() {
		return result;
	}
}
