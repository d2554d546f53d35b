/*
 * Three outcomes that a RuntimeDiagnosticResult state can hold.
 */
package com.obvino.anon2desktop.runtime;

public enum RuntimeDiagnosticState {

	VIDE,
	CONFORME,
	KO
}
