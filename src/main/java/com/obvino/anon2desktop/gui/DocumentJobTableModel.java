package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.model.DocumentJob;
import com.obvino.anon2desktop.model.DocumentStatus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the document list. Each row is one DocumentJob, and the row index is its
 * position in the jobs list.
 */
final class DocumentJobTableModel extends AbstractTableModel {

    /**
     * Column order must match the index branches in getValueAt.
     */
    private static final String[] COLUMNS = {
            "Document Original",
            "Etat",
            "Message",
            "Document Anonymisé"
    };

    private final List<DocumentJob> jobs = new ArrayList<>();

    @Override
    public int getRowCount() {
        return jobs.size();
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
        DocumentJob job = jobs.get(rowIndex);

        if (columnIndex == 0) {
            return job.getFileName();
        }

        if (columnIndex == 1) {
            return job.getStatus().getDisplayName();
        }

        if (columnIndex == 2) {
            return job.getMessage();
        }

        // Shows the delivered output name first and falls back to the technical output. The cell
        // stays empty until either one exists.
        if (columnIndex == 3) {
            Path deliveredOutput = job.getOutputPath();

            if (deliveredOutput != null) {
                return DisplayFileName.clean(deliveredOutput);
            }

            Path technicalOutput = job.getTechnicalOutputPath();

            if (technicalOutput != null) {
                return DisplayFileName.clean(technicalOutput);
            }

            return "";
        }

        return "";
    }

    /**
     * Adds a job only if its source path is not already present.
     *
     * @param job the job to add
     * @return true when added; false when already present
     */
    public boolean addJob(DocumentJob job) {
        // Duplicates are detected by source path. addOrReplaceByVisibleFileName uses the displayed
        // file name instead.
        if (containsSource(job.getSourcePath())) {
            return false;
        }

        int index = jobs.size();
        jobs.add(job);
        fireTableRowsInserted(index, index);

        return true;
    }

    /**
     * Adds or replaces a document using the same file name displayed in the table.
     *
     * <p>
     * Rows currently being processed are protected and are not replaced.
     * </p>
     *
     * @param job the new job
     * @return the insertion/replacement result
     */
    public AddResult addOrReplaceByVisibleFileName(DocumentJob job) {
        Objects.requireNonNull(job, "job cannot be null!");

        int existingIndex = indexOfVisibleFileName(job.getFileName());

        if (existingIndex < 0) {
            int index = jobs.size();
            jobs.add(job);
            fireTableRowsInserted(index, index);

            return AddResult.ADDED;
        }

        DocumentJob existingJob = jobs.get(existingIndex);

        // A row whose job is PROCESSING keeps its job, and the caller gets BUSY_DUPLICATE.
        if (existingJob.getStatus() == DocumentStatus.PROCESSING) {
            return AddResult.BUSY_DUPLICATE;
        }

        // Replaces the row in place, so its position is kept and only an update event is fired.
        jobs.set(existingIndex, job);
        fireTableRowsUpdated(existingIndex, existingIndex);

        return AddResult.REPLACED;
    }

    /**
     * Removes model rows. Removal is performed in descending order to avoid index shifting.
     *
     * @param modelRows rows in model coordinates
     */
    public void removeRows(int[] modelRows) {
        if (modelRows == null || modelRows.length == 0) {
            return;
        }

        List<Integer> indexes = new ArrayList<>();

        for (int row : modelRows) {
            // Indexes outside the current list are ignored silently.
            if (row >= 0 && row < jobs.size()) {
                indexes.add(row);
            }
        }

        // Example: removing rows 1 and 3 from five rows deletes 3 first, so row 1 still points at
        // the same job.
        indexes.sort(Collections.reverseOrder());

        for (Integer index : indexes) {
            // intValue() selects List.remove(int). Passing the Integer would call remove(Object)
            // and remove nothing.
            jobs.remove(index.intValue());
        }

        // Removed rows need not be contiguous, so the whole table is refreshed.
        fireTableDataChanged();
    }

    public void clear() {
        jobs.clear();
        fireTableDataChanged();
    }

    /**
     * Returns null rather than throwing for an out-of-range row.
     */
    public DocumentJob getJobAt(int modelRow) {
        if (modelRow < 0 || modelRow >= jobs.size()) {
            return null;
        }

        return jobs.get(modelRow);
    }

    /**
     * A copy, so later changes to the model do not affect a caller iterating it.
     */
    public List<DocumentJob> getJobsSnapshot() {
        return new ArrayList<>(jobs);
    }

    /**
     * Matches by equals. A job not in the table is ignored.
     */
    public void jobChanged(DocumentJob job) {
        int index = jobs.indexOf(job);

        if (index >= 0) {
            fireTableRowsUpdated(index, index);
        }
    }

    private boolean containsSource(Path sourcePath) {
        Path normalized = sourcePath.toAbsolutePath().normalize();

        for (DocumentJob job : jobs) {
            if (job.getSourcePath().equals(normalized)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the row visually associated with one document.
     *
     * <p>
     * The comparison is case-insensitive.
     * </p>
     *
     * @param fileName document file name
     * @return row index, or -1 if absent
     */
    private int indexOfVisibleFileName(String fileName) {
        String normalizedFileName = normalizeVisibleFileName(fileName);

        for (int i = 0; i < jobs.size(); i++) {
            String currentFileName = jobs.get(i).getFileName();

            if (normalizeVisibleFileName(currentFileName).equals(normalizedFileName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Normalizes a file name to compare documents reliably.
     *
     * @param fileName document file name
     * @return normalized file name
     */
    private static String normalizeVisibleFileName(String fileName) {
        // Locale.ROOT keeps lowercasing independent of the user's locale. A null name becomes "",
        // so two null names match.
        return fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    }

    /**
     * Result of adding a document to the table model.
     */
    public enum AddResult {
        ADDED,
        REPLACED,
        BUSY_DUPLICATE
    }
}
