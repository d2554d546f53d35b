/*
 * Shows every JVM system property as a read-only, key-sorted table of name and value. Rows can be
 * copied to the clipboard as tab-separated lines through the buttons or a right-click menu. The
 * constructor builds the widgets, styles them, then wires the listeners; initActions sets the
 * initial disabled state of the copy-selection controls. The populated model is installed last.
 * Because the table has a row sorter, the selection and copy code maps view rows back to model
 * rows before reading values.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public final class Anon2SystemPropertiesDialog extends JDialog {
	private static final Color APP_BACKGROUND = new Color(0xF6F7F9);
	private static final Color SURFACE = Color.WHITE;
	private static final Color BORDER = new Color(0xD7DCE2);
	private static final Color TEXT_PRIMARY = new Color(0x1F2933);
	/**
	 * The popup items mirror the copy buttons and share their handlers; they are added to the menu
	 * in initActions.
	 */
	private final JPopupMenu tablePopupMenu = new JPopupMenu();
	private final JMenuItem copySelectionMenuItem = new JMenuItem("Copier la sélection");
	private final JMenuItem copyAllMenuItem = new JMenuItem("Tout copier");

	public Anon2SystemPropertiesDialog(Window owner) {
		super(owner, "Infos système", ModalityType.APPLICATION_MODAL);
		initComponents();
		initFrame();
		initActions();
		populatePropertiesTable();
	}

	private void initFrame() {
		AppInfo.applyWindowIcons(this);
		setMinimumSize(new Dimension(620, 420));
		setSize(760, 520);
		rootPanel.setBackground(APP_BACKGROUND);
		headerLabel.setForeground(TEXT_PRIMARY);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 16f));
		propertiesTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Header clicks re-sort the view, so view row indices can differ from model indices;
		// copyRows converts them.
		propertiesTable.setAutoCreateRowSorter(true);
		propertiesTable.setFillsViewportHeight(true);
		propertiesTable.setRowHeight(24);
		propertiesTable.getTableHeader().setReorderingAllowed(false);
		propertiesScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
		propertiesScrollPane.getViewport().setBackground(SURFACE);
		buttonsPanel.setOpaque(false);
		// Enter closes the dialog.
		getRootPane().setDefaultButton(closeButton);
	}

	private void initActions() {
		closeButton.addActionListener(event -> dispose());
		copySelectionButton.addActionListener(event -> copySelectedRows());
		copyAllButton.addActionListener(event -> copyAllRows());
		copySelectionMenuItem.addActionListener(event -> copySelectedRows());
		copyAllMenuItem.addActionListener(event -> copyAllRows());
		tablePopupMenu.add(copySelectionMenuItem);
		tablePopupMenu.add(copyAllMenuItem);
		// Keeps the copy-selection button and menu item enabled only while at least one row is
		// selected.
		propertiesTable.getSelectionModel().addListSelectionListener(event -> updateSelectionActions());
		// isPopupTrigger is true on press on some platforms and on release on others, so both
		// events are checked.
		propertiesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				showTablePopupIfNeeded(event);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				showTablePopupIfNeeded(event);
			}
		});
		// No row is selected yet, so this starts with the copy-selection controls disabled.
		updateSelectionActions();
	}

	private void populatePropertiesTable() {
		// Returning false for every cell makes the table read-only.
		DefaultTableModel model = new DefaultTableModel(new Object[]{"Propriété", "Valeur"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// stringPropertyNames covers only entries whose key and value are both strings. The sort
		// fixes model order alphabetically, and the "" default keeps cells non-null.
		List<String> keys = new ArrayList<>(System.getProperties().stringPropertyNames());
		Collections.sort(keys);
		for (String key : keys) {
			model.addRow(new Object[]{key, System.getProperty(key, "")});
		}
		propertiesTable.setModel(model);
		propertiesTable.getColumnModel().getColumn(0).setPreferredWidth(220);
		propertiesTable.getColumnModel().getColumn(1).setPreferredWidth(480);
	}

	private void showTablePopupIfNeeded(MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		// Right-clicking an unselected row selects only that row. Right-clicking inside an
		// existing multi-row selection keeps it, and clicking below the last row (index -1)
		// changes nothing.
		selectRowUnderMouse(event);
		// Refreshed before showing so the menu item's enabled state matches the selection just
		// changed.
		updateSelectionActions();
		tablePopupMenu.show(propertiesTable, event.getX(), event.getY());
	}

	private void selectRowUnderMouse(MouseEvent event) {
		int row = propertiesTable.rowAtPoint(event.getPoint());
		if (row >= 0 && !propertiesTable.isRowSelected(row)) {
			propertiesTable.setRowSelectionInterval(row, row);
		}
	}

	private void updateSelectionActions() {
		boolean hasSelection = propertiesTable.getSelectedRowCount() > 0;
		copySelectionButton.setEnabled(hasSelection);
		copySelectionMenuItem.setEnabled(hasSelection);
	}

	private void copySelectedRows() {
		// These are view indices in the current sort order.
		int[] viewRows = propertiesTable.getSelectedRows();
		if (viewRows.length == 0) {
			return;
		}
		copyRows(viewRows);
	}

	/**
	 * Copies view rows 0 to rowCount-1, so the clipboard follows the on-screen order; an empty
	 * table copies an empty string.
	 */
	private void copyAllRows() {
		int rowCount = propertiesTable.getRowCount();
		int[] viewRows = new int[rowCount];
		for (int index = 0; index < rowCount; index++) {
			viewRows[index] = index;
		}
		copyRows(viewRows);
	}

	/**
	 * Each row becomes "key", a tab, "value" and the platform line separator. Values are read from
	 * the model after converting each view row, so sorting never mismatches key and value.
	 */
	private void copyRows(int[] viewRows) {
		StringBuilder builder = new StringBuilder();
		for (int viewRow : viewRows) {
			int modelRow = propertiesTable.convertRowIndexToModel(viewRow);
			builder.append(valueAt(modelRow, 0))
					.append('\t')
					.append(valueAt(modelRow, 1))
					.append(System.lineSeparator());
		}
		// The null owner means no callback is made when another application replaces the clipboard
		// contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(builder.toString()), null);
	}

	private String valueAt(int modelRow, int modelColumn) {
		// A null cell is copied as an empty string.
		Object value = propertiesTable.getModel().getValueAt(modelRow, modelColumn);
		return value == null ? "" : value.toString();
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		rootPanel = new JPanel();
		headerLabel = new JLabel();
		propertiesScrollPane = new JScrollPane();
		propertiesTable = new JTable();
		buttonsPanel = new JPanel();
		copySelectionButton = new JButton();
		copyAllButton = new JButton();
		closeButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Infos système");

		rootPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		rootPanel.setLayout(new BorderLayout(0, 8));

		headerLabel.setText("Propriétés système Java");
		rootPanel.add(headerLabel, BorderLayout.NORTH);

		// This empty generated model is replaced by populatePropertiesTable.
		propertiesTable.setModel(new DefaultTableModel(
			new Object [][] {

			},
			new String [] {
				"Propriété", "Valeur"
			}
		));
		propertiesScrollPane.setViewportView(propertiesTable);

		rootPanel.add(propertiesScrollPane, BorderLayout.CENTER);

		buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));

		copySelectionButton.setText("Copier sélection");
		buttonsPanel.add(copySelectionButton);

		copyAllButton.setText("Tout copier");
		buttonsPanel.add(copyAllButton);

		closeButton.setText("Fermer");
		buttonsPanel.add(closeButton);

		rootPanel.add(buttonsPanel, BorderLayout.SOUTH);

		getContentPane().add(rootPanel, BorderLayout.CENTER);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	public JButton closeButton;
	public JButton copyAllButton;
	public JButton copySelectionButton;
	public JLabel headerLabel;
	public JPanel buttonsPanel;
	public JPanel rootPanel;
	public JScrollPane propertiesScrollPane;
	public JTable propertiesTable;
	// End of variables declaration//GEN-END:variables
}
