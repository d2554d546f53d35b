/*
 * Holds the input files for a reconciliation as a two-column Swing table: the path and a size read
 * from disk on every getValueAt. addFiles stores absolute normalized paths without duplicates and
 * appends them at the end. removeRows deletes by row index. getFilesSnapshot returns a copy, so
 * changing it leaves the rows untouched.
 */
package com.obvino.anon2desktop.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

final class ReconciliationInputTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Fichier", "Taille"};

    private final List<Path> files = new ArrayList<>();

    @Override
    public int getRowCount() {
        return files.size();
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
        Path path = files.get(rowIndex);
        if (columnIndex == 0) {
            return path;
        }
        if (columnIndex == 1) {
            return formatSize(path);
        }
        return "";
    }

    /**
     * Duplicates are detected by Path equality after normalizing, including within the same batch.
     * Example: with 3 rows, adding two new paths and one already present gives first = 3 and fires
     * an insert for rows 3..4.
     */
    public void addFiles(List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        int first = files.size();
        for (Path path : paths) {
            Path normalized = path.toAbsolutePath().normalize();
            if (!files.contains(normalized)) {
                files.add(normalized);
            }
        }
        if (files.size() > first) {
            fireTableRowsInserted(first, files.size() - 1);
        }
    }

    public void removeRows(int[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        List<Integer> indexes = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0 && row < files.size()) {
                indexes.add(row);
            }
        }
        // Deleting from the highest index down keeps pending indexes valid: removing row 1 first
        // would shift old row 3 to 2. Unboxing to int makes remove delete by index, not by value.
        indexes.sort(Collections.reverseOrder());
        for (int row : indexes) {
            files.remove(row);
        }
        fireTableDataChanged();
    }

    public List<Path> getFilesSnapshot() {
        return new ArrayList<>(files);
    }

    /**
     * 1536 bytes gives "1.50 KB", and 3145728 gives "3.00 MB". Locale.ROOT keeps the dot as the
     * decimal separator. A file that cannot be read shows an empty cell.
     */
    private static String formatSize(Path path) {
        try {
            long bytes = Files.size(path);
            if (bytes < 1024) {
                return bytes + " B";
            }
            double kb = bytes / 1024.0;
            if (kb < 1024) {
                return String.format(Locale.ROOT, "%.2f KB", kb);
            }
            return String.format(Locale.ROOT, "%.2f MB", kb / 1024.0);
        } catch (IOException e) {
            return "";
        }
    }
}
