/*
 * Renders a document table cell as the job's file name with the system icon of its source file and
 * the absolute path as tooltip. When the model is not a DocumentJobTableModel, the plain cell
 * value is shown instead.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.model.DocumentJob;

import java.awt.Component;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;

final class DocumentFileCellRenderer extends DefaultTableCellRenderer {
	private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		// The super call applies selection and focus colours; text, icon, tooltip and border are
		// then set on every call, because the renderer component is reused across cells.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		DocumentJob job = getJobAt(table, row);
		File file = job == null ? null : job.getSourcePath().toFile();
		Icon icon = file == null ? null : fileSystemView.getSystemIcon(file);
		setText(job == null ? String.valueOf(value) : job.getFileName());
		setToolTipText(file == null ? null : file.getAbsolutePath());
		setIcon(icon);
		setIconTextGap(8);
		setVerticalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		return this;
	}

	private static DocumentJob getJobAt(JTable table, int viewRow) {
		if (table == null || !(table.getModel() instanceof DocumentJobTableModel model)) {
			return null;
		}
		// The table may be sorted or filtered, so the view row is mapped to the model row before
		// looking up the job.
		int modelRow = table.convertRowIndexToModel(viewRow);
		return model.getJobAt(modelRow);
	}
}
