/*
 * Enumerates the entity categories that can be selected for anonymization, each pairing a short
 * code with a French display label.
 */
package com.obvino.anon2desktop.model;

import java.util.Arrays;
import java.util.List;

public enum Anon2Option {
	ADR("ADR", "Adresse"),
	DAT("DAT", "Date"),
	EML("EML", "Email"),
	IBA("IBA", "IBAN"),
	IDN("IDN", "Identifiant"),
	JOB("JOB", "Intitule de poste"),
	LOC("LOC", "Lieu"),
	ORG("ORG", "Organisation"),
	PER("PER", "Personne"),
	PII("PII", "Donnee personnelle"),
	PRO("PRO", "Profession"),
	TEL("TEL", "Telephone"),
	URL("URL", "URL / lien web");

	private static final List<String> DEFAULT_CODES = Arrays.asList(
		"ADR", "DAT", "EML", "IBA", "IDN", "JOB", "LOC", "ORG", "PER", "PII", "PRO", "TEL", "URL"
	);

	private final String code;
	private final String label;

	Anon2Option(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * DEFAULT_CODES lists the code of every constant, so this returns true for each of the
	 * thirteen options.
	 */
	public boolean isDefaultSelected() {
		return DEFAULT_CODES.contains(code);
	}
}
