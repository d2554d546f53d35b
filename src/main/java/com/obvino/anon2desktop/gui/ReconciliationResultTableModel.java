/*
 * Presents ReconciliationResult entries as three file columns and a French status text. Each file
 * column is checked on disk at every render, showing FILE_NOT_FOUND instead of the path when the
 * path is null or not a regular file. setResults replaces the whole list. fireResultUpdated
 * repaints one row after its result changed in place. The status texts start with the prefixes
 * ReconciliationStatusCellRenderer tests.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.model.DocumentStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

final class ReconciliationResultTableModel extends AbstractTableModel {

    private static final String FILE_NOT_FOUND = "File not Found";
    private static final String[] COLUMNS = {
            "Document anonymisé",
            "Properties",
            "Réconcilié",
            "Statut"
    };

    private final List<ReconciliationResult> results = new ArrayList<>();

    @Override
    public int getRowCount() {
        return results.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ReconciliationResult result = results.get(rowIndex);
        if (columnIndex == 0) {
            return existingOrMissing(result.getAnonymizedFile());
        }
        if (columnIndex == 1) {
            return existingOrMissing(result.getPropertiesFile());
        }
        if (columnIndex == 2) {
            return existingOrMissing(result.getReconciledFile());
        }
        if (columnIndex == 3) {
            return formatStatus(result);
        }
        return "";
    }

    /**
     * A null list just empties the table; entries are copied into the model's own list.
     */
    public void setResults(List<ReconciliationResult> values) {
        results.clear();
        if (values != null) {
            results.addAll(values);
        }
        fireTableDataChanged();
    }

    /**
     * Returns null instead of throwing for an out-of-range row, so callers must check.
     */
    public ReconciliationResult getResultAt(int row) {
        if (row < 0 || row >= results.size()) {
            return null;
        }
        return results.get(row);
    }

    public void fireResultUpdated(int row) {
        if (row >= 0 && row < results.size()) {
            fireTableRowsUpdated(row, row);
        }
    }

    private static Object existingOrMissing(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return FILE_NOT_FOUND;
        }
        return path;
    }

    /**
     * ERROR with 2.34 seconds and message "x" gives "Erreur en 2.3s: x"; a blank message drops the
     * colon part. Any other status, null included, reads "En attente".
     */
    private static String formatStatus(ReconciliationResult result) {
        if (result == null) {
            return "";
        }
        DocumentStatus status = result.getStatus();
        if (status == DocumentStatus.PROCESSING) {
            return "En cours...";
        }
        if (status == DocumentStatus.DONE) {
            return "Terminé en " + formatElapsedSeconds(result.getElapsedSeconds());
        }
        if (status == DocumentStatus.ERROR) {
            String message = result.getStatusMessage();
            return "Erreur en " + formatElapsedSeconds(result.getElapsedSeconds())
                    + (message.isBlank() ? "" : ": " + message);
        }
        return "En attente";
    }

    private static String formatElapsedSeconds(double elapsedSeconds) {
        // Negative durations show as "0.0s"; Locale.ROOT keeps the dot separator.
        return String.format(Locale.ROOT, "%.1fs", Math.max(0.0, elapsedSeconds));
    }
}
