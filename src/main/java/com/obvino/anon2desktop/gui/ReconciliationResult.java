/*
 * Mutable holder for one reconciliation row: three paths, a status, a message and an elapsed time,
 * each with its own getter and setter. Volatile makes each single write visible to the other
 * thread. The fields are still independent, so a reader can see one setter's write before
 * another's, for example a new status with the previous message.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.model.DocumentStatus;

import java.nio.file.Path;

/**
 * One row of a reconciliation run. The worker thread writes these fields while the event thread
 * reads them, hence the volatile fields.
 */
public final class ReconciliationResult {

    private volatile Path anonymizedFile;
    private volatile Path propertiesFile;
    private volatile Path reconciledFile;
    /**
     * Null until the first setStatus call; no default status is given.
     */
    private volatile DocumentStatus status;
    /**
     * Starts empty for the same reason setStatusMessage maps null to an empty string.
     */
    private volatile String statusMessage = "";
    private volatile double elapsedSeconds;

    public Path getAnonymizedFile() {
        return anonymizedFile;
    }

    public void setAnonymizedFile(Path anonymizedFile) {
        this.anonymizedFile = anonymizedFile;
    }

    public Path getPropertiesFile() {
        return propertiesFile;
    }

    public void setPropertiesFile(Path propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    public Path getReconciledFile() {
        return reconciledFile;
    }

    public void setReconciledFile(Path reconciledFile) {
        this.reconciledFile = reconciledFile;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public void setStatus(DocumentStatus status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        // Never null: the results table calls isBlank on it directly.
        this.statusMessage = statusMessage == null ? "" : statusMessage;
    }

    public double getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(double elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }
}
