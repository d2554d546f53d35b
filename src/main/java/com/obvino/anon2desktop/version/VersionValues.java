/*
 * BETA is a compile-time constant, so classes reading it inline the value and must be recompiled
 * when it changes.
 */
package com.obvino.anon2desktop.version;

/**
 * Version of this build. BETA keeps BetaAccessGate in force.
 */
public final class VersionValues {

	public static final boolean BETA = true;

	private static final String VERSION = "v1.0.7";

	private VersionValues() {
	}

	public static String getVersion() {
		return VERSION;
	}
}
