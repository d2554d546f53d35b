/*
 * Sets a status cell's text colour by the prefix of its value, leaving the colour the superclass
 * set when the row is selected. Texts starting with "Terminé" or "OK" use OK, "En cours"
 * PROCESSING, "En attente" WAITING.
 */
package com.obvino.anon2desktop.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class ReconciliationStatusCellRenderer extends DefaultTableCellRenderer {

    private static final Color OK = new Color(0x16803c);
    private static final Color ERROR = new Color(0xb42318);
    private static final Color PROCESSING = new Color(0x2563eb);
    private static final Color WAITING = new Color(0x667085);

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
    ) {
        Component component = super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column
        );
        if (!isSelected) {
            // A null value becomes "null", which, like any unmatched text including an empty one,
            // falls to ERROR.
            String text = String.valueOf(value);
            if (text.startsWith("Terminé") || text.startsWith("OK")) {
                component.setForeground(OK);
            } else if (text.startsWith("En cours")) {
                component.setForeground(PROCESSING);
            } else if (text.startsWith("En attente")) {
                component.setForeground(WAITING);
            } else {
                component.setForeground(ERROR);
            }
        }
        return component;
    }
}
