/*
 * Six fixed states, each with the French label that getDisplayName returns; ordinal order is the
 * declaration order, from waiting to cancelled.
 */
package com.obvino.anon2desktop.model;

/**
 * State of a document row or a reconciliation row. The display names are the exact texts that
 * StatusCellRenderer compares to pick a colour.
 */
public enum DocumentStatus {
	WAITING("En attente"),
	PROCESSING("Traitement"),
	STAGED("Prépare"),
	DONE("Terminé"),
	ERROR("Erreur"),
	CANCELLED("Annulé");

	private final String displayName;

	DocumentStatus(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
