/*
 * Modal About dialog showing the app name, version, description and three read-only paths from
 * `DesktopPaths`: workspace, Java log and Python log. It also has a button that opens a system
 * properties dialog. Construction runs in a fixed order. `initComponents` creates, fills with
 * placeholder text and packs every widget. `initFrame` then overwrites the text, applies colours
 * and size, and rebuilds the details grid. `initActions` finally wires the two buttons. The widget
 * fields are public and are all assigned in `initComponents`, so `initFrame` and `initActions`
 * depend on it running first.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.util.TextComponentPopupMenu;
import com.obvino.anon2desktop.version.VersionValues;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class Anon2AboutDialog extends JDialog {

    /**
     * Outer margin colour, behind the white bordered card.
     */
    private static final Color APP_BACKGROUND = new Color(0xf6f7f9);
    /**
     * Card colour, also applied to the read-only path fields so they blend with the card.
     */
    private static final Color SURFACE = Color.WHITE;
    private static final Color BORDER = new Color(0xd7dce2);
    private static final Color TEXT_PRIMARY = new Color(0x1f2933);
    private static final Color TEXT_SECONDARY = new Color(0x667085);
    /**
     * Cached child dialog, rebuilt only after it has been disposed.
     */
    private Anon2SystemPropertiesDialog systemPropertiesDialog;

    public Anon2AboutDialog(Window owner) {
        // `APPLICATION_MODAL` blocks input to every other window of the application while this
        // dialog is open.
        super(owner, "A Propos", Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
        initFrame();
        initActions();
    }

    private void initFrame() {
        AppInfo.applyWindowIcons(this);
        // The logo is drawn in code rather than loaded from a resource.
        ObviNoWaveIcon icon = new ObviNoWaveIcon();
        logoLabel.setIcon(icon);
        setMinimumSize(new Dimension(760, 360));
        // Called after `pack()` in `initComponents`, so the dialog opens at 820x420 rather than
        // its packed size. The user can shrink it no smaller than 760x360.
        setSize(820, 420);

        rootPanel.setBackground(APP_BACKGROUND);
        contentPanel.setBackground(SURFACE);
        contentPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(16, 16, 16, 16)));
        // Nested panels are made transparent so the white card shows through them.
        infoPanel.setOpaque(false);
        headerInfoPanel.setOpaque(false);
        detailsPanel.setOpaque(false);
        // Replaces the 3x2 `GridLayout` from `initComponents`, which made labels and fields equal
        // width, with a grid where the field column takes the extra space.
        configureDetailsPanelLayout();
        buttonsPanel.setOpaque(false);

        // Clears the "Logo" placeholder so that only the painted icon appears.
        logoLabel.setText("");
        // Pins the label to the icon's 118x36, so the `WEST` region of the `BorderLayout` is
        // exactly as wide as the logo.
        Dimension logoSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
        logoLabel.setMinimumSize(logoSize);
        logoLabel.setPreferredSize(logoSize);
        logoLabel.setMaximumSize(logoSize);

        nameLabel.setForeground(TEXT_PRIMARY);
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 20f));
        versionLabel.setForeground(TEXT_SECONDARY);
        descriptionLabel.setForeground(TEXT_PRIMARY);
        copyrightLabel.setForeground(TEXT_SECONDARY);

        nameLabel.setText(AppInfo.APP_NAME);
        versionLabel.setText("Version " + VersionValues.getVersion() + " - 17/09/2026");
        descriptionLabel.setText("Application locale de pseudo-anonymisation réversible.");
        copyrightLabel.setText("Copyright ObviNo");

        // Paths are read once at construction; a dialog left open does not pick up later changes.
        setReadOnlyPath(workspaceField, DesktopPaths.workspaceDir().toString());
        setReadOnlyPath(javaLogField, DesktopPaths.javaLogFile().toString());
        setReadOnlyPath(pythonLogField, DesktopPaths.logFile().toString());

        TextComponentPopupMenu.install(workspaceField, javaLogField, pythonLogField);
        // Enter activates Close.
        getRootPane().setDefaultButton(closeButton);
    }

    private void configureDetailsPanelLayout() {
        // Removes the six components added under the old layout before they are re-added with grid
        // constraints.
        detailsPanel.removeAll();
        detailsPanel.setLayout(new GridBagLayout());
        addDetailRow(0, workspaceLabel, workspaceField);
        addDetailRow(1, javaLogLabel, javaLogField);
        addDetailRow(2, pythonLogLabel, pythonLogField);
    }

    /**
     * `row` becomes `gridy`. Labels go in column 0, fields in column 1, so rows 0 to 2 give a
     * two-column table.
     */
    private void addDetailRow(int row, JLabel label, JTextField field) {
        label.setForeground(TEXT_PRIMARY);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.WEST;
        // 16 px to the right of each label separates it from its field.
        labelConstraints.insets = new Insets(4, 0, 4, 16);
        detailsPanel.add(label, labelConstraints);

        // 52 columns sets the preferred width. `weightx` 1 with horizontal fill gives all extra
        // width to the field column when the dialog widens.
        field.setColumns(52);
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        fieldConstraints.weightx = 1d;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(4, 0, 4, 0);
        detailsPanel.add(field, fieldConstraints);
    }

    private static void setReadOnlyPath(JTextField field, String value) {
        field.setText(value);
        field.setToolTipText(value);
        // Caret at 0 keeps the start of a long path visible; the tooltip shows the full value.
        field.setCaretPosition(0);
        field.setBackground(SURFACE);
    }

    private void initActions() {
        systemInfoButton.addActionListener(event -> showSystemPropertiesDialog());
        // `dispose` matches the `DISPOSE_ON_CLOSE` used for the window's own close button.
        closeButton.addActionListener(event -> dispose());
    }

    private void showSystemPropertiesDialog() {
        // The dialog is reused while still displayable. Once it has been disposed,
        // `isDisplayable()` is false and a fresh instance is created on the next click.
        if (systemPropertiesDialog == null || !systemPropertiesDialog.isDisplayable()) {
            systemPropertiesDialog = new Anon2SystemPropertiesDialog(this);
        }
        // Recentred on this dialog each time, even when reused.
        systemPropertiesDialog.setLocationRelativeTo(this);
        systemPropertiesDialog.setVisible(true);
    }

    private void initComponents() {
        rootPanel = new JPanel();
        contentPanel = new JPanel();
        logoLabel = new JLabel();
        infoPanel = new JPanel();
        headerInfoPanel = new JPanel();
        nameLabel = new JLabel();
        versionLabel = new JLabel();
        descriptionLabel = new JLabel();
        copyrightLabel = new JLabel();
        detailsPanel = new JPanel();
        workspaceLabel = new JLabel();
        workspaceField = new JTextField();
        javaLogLabel = new JLabel();
        javaLogField = new JTextField();
        pythonLogLabel = new JLabel();
        pythonLogField = new JTextField();
        buttonsPanel = new JPanel();
        systemInfoButton = new JButton();
        closeButton = new JButton();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("A Propos");
        rootPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        rootPanel.setLayout(new BorderLayout(0, 12));
        contentPanel.setLayout(new BorderLayout(16, 0));
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        logoLabel.setText("Logo");
        logoLabel.setVerticalAlignment(SwingConstants.TOP);
        contentPanel.add(logoLabel, BorderLayout.WEST);
        infoPanel.setLayout(new BorderLayout(0, 12));
        // Four rows, one per header label, with a 3 px vertical gap.
        headerInfoPanel.setLayout(new GridLayout(4, 1, 0, 3));
        nameLabel.setText("ObviNo Anon2 Desktop");
        headerInfoPanel.add(nameLabel);
        versionLabel.setText("Version 0.1.0");
        headerInfoPanel.add(versionLabel);
        descriptionLabel.setText("Application locale de pseudo-anonymisation réversible.");
        headerInfoPanel.add(descriptionLabel);
        copyrightLabel.setText("Copyright ObviNo");
        headerInfoPanel.add(copyrightLabel);
        infoPanel.add(headerInfoPanel, BorderLayout.NORTH);
        // Temporary layout; `configureDetailsPanelLayout` replaces it.
        detailsPanel.setLayout(new GridLayout(3, 2, 8, 6));
        workspaceLabel.setText("Dossier de travail");
        detailsPanel.add(workspaceLabel);
        workspaceField.setEditable(false);
        detailsPanel.add(workspaceField);
        javaLogLabel.setText("Journal Java");
        detailsPanel.add(javaLogLabel);
        javaLogField.setEditable(false);
        detailsPanel.add(javaLogField);
        pythonLogLabel.setText("Journal Python");
        detailsPanel.add(pythonLogLabel);
        pythonLogField.setEditable(false);
        detailsPanel.add(pythonLogField);
        infoPanel.add(detailsPanel, BorderLayout.CENTER);
        contentPanel.add(infoPanel, BorderLayout.CENTER);
        rootPanel.add(contentPanel, BorderLayout.CENTER);
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        systemInfoButton.setText("Infos système");
        buttonsPanel.add(systemInfoButton);
        closeButton.setText("Fermer");
        buttonsPanel.add(closeButton);
        rootPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(rootPanel, BorderLayout.CENTER);
        pack();
    }

    /**
     * Public so other code can reach the widgets directly. They are null until `initComponents`
     * runs in the constructor.
     */
    public JLabel descriptionLabel;
    public JPanel headerInfoPanel;
    public JButton systemInfoButton;
    public JTextField javaLogField;
    public JLabel javaLogLabel;
    public JPanel infoPanel;
    public JPanel rootPanel;
    public JPanel detailsPanel;
    public JPanel contentPanel;
    public JLabel logoLabel;
    public JLabel workspaceLabel;
    public JPanel buttonsPanel;
    public JButton closeButton;
    public JTextField pythonLogField;
    public JTextField workspaceField;
    public JLabel nameLabel;
    public JLabel copyrightLabel;
    public JLabel pythonLogLabel;
    public JLabel versionLabel;
}
