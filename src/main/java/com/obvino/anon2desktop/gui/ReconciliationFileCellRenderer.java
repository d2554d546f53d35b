/*
 * Renders the file columns of the reconciliation table. DefaultTableCellRenderer first sets the
 * colours, border and font, and this class then replaces only the text and the tooltip.
 */
package com.obvino.anon2desktop.gui;

import java.awt.Component;
import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A Path shows its clean file name with the full path as tooltip; any other value, such as the
 * model's "File not Found", shows as plain text.
 */
final class ReconciliationFileCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
    ) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Path path) {
            setText(DisplayFileName.clean(path));
            setToolTipText(path.toAbsolutePath().toString());
        } else {
            setText(value == null ? "" : String.valueOf(value));
            // One renderer component is reused for every cell, so the tooltip must be cleared
            // here. Otherwise a Path cell's tooltip would stay on the non-Path cells drawn after
            // it, and a null value would show as empty text.
            setToolTipText(null);
        }
        return this;
    }
}
