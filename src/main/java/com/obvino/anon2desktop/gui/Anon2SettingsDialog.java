/*
 * Shows a modal dialog where the user picks the root folder for documents and logs. The path is
 * displayed in a read-only field and changed only through a directory chooser. Nothing is
 * persisted until OK: the path is parsed, the folder is created and a write is probed, then the
 * path is stored in the preferences and the saved flag is set. Callers read isSaved after the
 * modal dialog returns. The constructor must run initComponents first, then initFrame (styling and
 * text overrides), then initActions (listeners).
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppIcons;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.util.UserPreferencesManager;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public final class Anon2SettingsDialog extends JDialog {
	private static final Color APP_BACKGROUND = new Color(0xF6F7F9);
	private static final Color SURFACE = Color.WHITE;
	private static final Color BORDER = new Color(0xD7DCE2);
	private static final Color TEXT_SECONDARY = new Color(0x667085);

	/**
	 * Written only by validateAndSave, after the chosen directory has passed the write probe.
	 */
	private final UserPreferencesManager preferences = new UserPreferencesManager();
	/**
	 * Stays false on Cancel, on the window close box and on any failed validation; it becomes true
	 * only when the preference has been written.
	 */
	private boolean saved;

	public Anon2SettingsDialog(Window owner) {
		// initFrame and initActions dereference the component fields assigned in initComponents,
		// so this order avoids null components.
		super(owner, "Paramètres", ModalityType.APPLICATION_MODAL);
		initComponents();
		initFrame();
		initActions();
	}

	private void initFrame() {
		// Window icons and the header icon are set together, only when the dialog icon exists;
		// otherwise the label stays empty.
		ImageIcon settingsIcon = AppIcons.settingsDialogIcon();
		if (settingsIcon != null) {
			setIconImages(AppIcons.settingsWindowIcons());
			iconLabel.setIcon(settingsIcon);
		}

		// Runs after the pack() in initComponents, so these sizes replace the packed size.
		setMinimumSize(new Dimension(760, 300));
		setSize(820, 330);
		rootPanel.setBackground(APP_BACKGROUND);
		rootPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		headerPanel.setOpaque(false);
		headerTextPanel.setOpaque(false);
		contentPanel.setBackground(SURFACE);
		contentPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(BORDER),
				BorderFactory.createEmptyBorder(14, 14, 14, 14)));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
		// initFrame runs after initComponents, so this text replaces the generated description;
		// the border title and the field label below are replaced the same way.
		descriptionLabel.setText("Choisissez la racine des documents et journaux Anon2.");
		descriptionLabel.setForeground(TEXT_SECONDARY);
		storagePanel.setOpaque(false);
		storagePanel.setBorder(BorderFactory.createTitledBorder("Documents et journaux"));
		settingsPanel.setOpaque(false);
		workspaceDirectoryLabel.setText("Racine documents ObviNo");
		workspaceHintLabel.setForeground(TEXT_SECONDARY);
		buttonsPanel.setOpaque(false);

		jTextFieldDirStorage.setEditable(false);
		jTextFieldDirStorage.setMargin(new Insets(0, 5, 0, 5));
		// The field starts from the current workspace directory; caret 0 keeps the start of a long
		// path visible.
		jTextFieldDirStorage.setText(DesktopPaths.workspaceDir().toString());
		jTextFieldDirStorage.setCaretPosition(0);

		// Keeps the button's natural height but fixes its width at 96 pixels.
		jButtonChoose.setPreferredSize(new Dimension(96, jButtonChoose.getPreferredSize().height));
		workspaceHintLabel.setBorder(new EmptyBorder(6, 0, 0, 0));

		refreshDefaultHint();
	}

	private void initActions() {
		jButtonChoose.addActionListener(event -> chooseWorkspaceDirectory());
		okButton.addActionListener(event -> validateAndSave());
		cancelButton.addActionListener(event -> dispose());
		// Pressing Enter triggers OK and therefore runs the full validation and save.
		getRootPane().setDefaultButton(okButton);
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Only updates the text field; the choice is persisted later by validateAndSave.
	 */
	private void chooseWorkspaceDirectory() {
		SystemFileChooser fc = new SystemFileChooser();
		fc.setDialogTitle("Choisir la racine des documents ObviNo");
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(SystemFileChooser.DIRECTORIES_ONLY);

		// showError is false, so an empty or unparsable field just leaves the chooser at its own
		// default location.
		Path current = parseWorkspacePath(false);
		if (current != null) {
			File currentFile = current.toFile();
			// A path that is not an existing directory, such as a root not created yet, opens its
			// parent instead. For example, a missing /home/u/obvino opens /home/u. A null parent
			// skips seeding.
			File chooserDirectory = currentFile.isDirectory() ? currentFile : currentFile.getParentFile();
			if (chooserDirectory != null) {
				fc.setCurrentDirectory(chooserDirectory);
			}
		}

		if (fc.showOpenDialog(this) == SystemFileChooser.APPROVE_OPTION) {
			File selected = fc.getSelectedFile();
			if (selected != null) {
				// Stored in the same absolute, normalized form that parseWorkspacePath returns.
				jTextFieldDirStorage.setText(selected.toPath().toAbsolutePath().normalize().toString());
				jTextFieldDirStorage.setCaretPosition(0);
			}
		}
	}

	/**
	 * On a parse or IO failure it returns after showing a message and leaves the dialog open for
	 * another choice.
	 */
	private void validateAndSave() {
		Path workspace = parseWorkspacePath(true);
		if (workspace == null) {
			return;
		}

		try {
			validateWorkspaceDirectory(workspace);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"La racine documents n'est pas utilisable:\n" + workspace + "\n\n" + e.getMessage(),
					getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Saved only after the probe succeeds; dispose then returns control to the code that
		// showed this modal dialog.
		preferences.setPreference(UserPreferencesManager.WORKSPACE_DIRECTORY, workspace.toString());
		saved = true;
		dispose();
	}

	/**
	 * Returns the trimmed text as an absolute, normalized path, or null when it is blank or
	 * invalid. For example, " docs/../data " becomes <working dir>/data. showError decides whether
	 * a warning is shown for a null result.
	 */
	private Path parseWorkspacePath(boolean showError) {
		String value = jTextFieldDirStorage.getText();
		if (value == null || value.trim().isEmpty()) {
			if (showError) {
				JOptionPane.showMessageDialog(this, "Veuillez choisir une racine documents.", getTitle(), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}

		try {
			// Paths.get throws InvalidPathException, a RuntimeException, for strings the file
			// system rejects; that case is handled below.
			return Paths.get(value.trim()).toAbsolutePath().normalize();
		} catch (RuntimeException e) {
			if (showError) {
				JOptionPane.showMessageDialog(this, "Chemin documents invalide:\n" + value, getTitle(), JOptionPane.WARNING_MESSAGE);
			}
			return null;
		}
	}

	// Creates the directory if needed and checks that a file can be written in it.
	private static void validateWorkspaceDirectory(Path workspace) throws IOException {
		// Succeeds when the directory already exists, but throws if the path names an existing
		// regular file.
		Files.createDirectories(workspace);
		// A uniquely named temp file never overwrites existing content; it is removed right away,
		// and any IOException reaches the error dialog in validateAndSave.
		Path probe = Files.createTempFile(workspace, ".anon2-write-test-", ".tmp");
		Files.deleteIfExists(probe);
	}

	private void refreshDefaultHint() {
		// Replaces the generated placeholder hint with the actual default directory.
		workspaceHintLabel.setText("Par défaut: " + DesktopPaths.defaultWorkspaceDir()
				+ " - l'arborescence Anon2 est créée automatiquement au lancement.");
	}

	/**
	 * Builds the form: header at the top, storage panel in the centre, right-aligned OK and Cancel
	 * at the bottom. Several texts set here are later overridden by initFrame.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		rootPanel = new JPanel();
		headerPanel = new JPanel();
		iconLabel = new JLabel();
		headerTextPanel = new JPanel();
		titleLabel = new JLabel();
		descriptionLabel = new JLabel();
		contentPanel = new JPanel();
		storagePanel = new JPanel();
		settingsPanel = new JPanel();
		workspaceDirectoryLabel = new JLabel();
		jTextFieldDirStorage = new JTextField();
		jButtonChoose = new JButton();
		workspaceHintLabel = new JLabel();
		buttonsPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		// Closing the window disposes it like Cancel, so saved stays false.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Paramètres");

		rootPanel.setLayout(new BorderLayout(0, 12));

		headerPanel.setLayout(new BorderLayout(10, 0));
		headerPanel.add(iconLabel, BorderLayout.WEST);

		headerTextPanel.setLayout(new BoxLayout(headerTextPanel, BoxLayout.PAGE_AXIS));

		titleLabel.setText("Paramètres");
		headerTextPanel.add(titleLabel);

		descriptionLabel.setText("Choisissez la racine locale utilisée par Anon2 Desktop.");
		headerTextPanel.add(descriptionLabel);

		headerPanel.add(headerTextPanel, BorderLayout.CENTER);
		rootPanel.add(headerPanel, BorderLayout.NORTH);

		contentPanel.setLayout(new BorderLayout(0, 10));

		storagePanel.setBorder(BorderFactory.createTitledBorder("Stockage local"));
		storagePanel.setLayout(new BorderLayout(0, 8));

		settingsPanel.setLayout(new BorderLayout(10, 0));

		workspaceDirectoryLabel.setText("Racine workspace ObviNo");
		settingsPanel.add(workspaceDirectoryLabel, BorderLayout.WEST);

		jTextFieldDirStorage.setEditable(false);
		settingsPanel.add(jTextFieldDirStorage, BorderLayout.CENTER);

		jButtonChoose.setText("Choisir");
		settingsPanel.add(jButtonChoose, BorderLayout.EAST);
		storagePanel.add(settingsPanel, BorderLayout.NORTH);

		workspaceHintLabel.setText("Par défaut: user.home/obvino - l'arborescence Anon2 est créée automatiquement au lancement.");
		storagePanel.add(workspaceHintLabel, BorderLayout.CENTER);

		contentPanel.add(storagePanel, BorderLayout.CENTER);
		rootPanel.add(contentPanel, BorderLayout.CENTER);

		buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));

		okButton.setText("OK");
		buttonsPanel.add(okButton);

		cancelButton.setText("Annuler");
		buttonsPanel.add(cancelButton);

		rootPanel.add(buttonsPanel, BorderLayout.SOUTH);

		getContentPane().add(rootPanel, BorderLayout.CENTER);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	public JButton cancelButton;
	public JPanel buttonsPanel;
	public JPanel contentPanel;
	public JLabel descriptionLabel;
	public JPanel headerPanel;
	public JPanel headerTextPanel;
	public JButton jButtonChoose;
	public JTextField jTextFieldDirStorage;
	public JLabel iconLabel;
	public JButton okButton;
	public JPanel rootPanel;
	public JPanel settingsPanel;
	public JPanel storagePanel;
	public JLabel titleLabel;
	public JLabel workspaceDirectoryLabel;
	public JLabel workspaceHintLabel;
	// End of variables declaration//GEN-END:variables
}
