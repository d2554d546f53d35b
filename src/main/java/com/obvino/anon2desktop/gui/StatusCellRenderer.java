/*
 * Sets a status cell's text colour by an exact match of its value, leaving the colour the
 * superclass set when the row is selected. Both spellings "Termine" and "Terminé" map to DONE.
 */
package com.obvino.anon2desktop.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class StatusCellRenderer extends DefaultTableCellRenderer {

    private static final Color WAITING = new Color(0x667085);
    private static final Color PROCESSING = new Color(0x2563eb);
    private static final Color CANCELLED = new Color(0x7a5c00);
    private static final Color STAGED = new Color(0xb45309);
    private static final Color DONE = new Color(0x16803c);
    private static final Color ERROR = new Color(0xb42318);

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
            component.setForeground(colorFor(String.valueOf(value)));
        }

        return component;
    }

    /**
     * Matching is exact and case-sensitive, so a value with extra text, such as "Erreur: x", or
     * null shown as "null", falls through to WAITING. ReconciliationStatusCellRenderer instead
     * matches prefixes and sends unknown text to ERROR.
     */
    private static Color colorFor(String value) {
        if ("Traitement".equals(value)) {
            return PROCESSING;
        }
        if ("Annulé".equals(value)) {
            return CANCELLED;
        }
        if ("Prépare".equals(value)) {
            return STAGED;
        }
        if ("Termine".equals(value) || "Terminé".equals(value)) {
            return DONE;
        }
        if ("Erreur".equals(value)) {
            return ERROR;
        }
        return WAITING;
    }
}
