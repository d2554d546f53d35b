/*
 * Shows the French user guide as read-only HTML in a modal dialog. The constructor builds the
 * Swing components, then styles them and loads the guide text, and only then wires the close
 * button and link handling, so every step after the first relies on fields created by
 * `initComponents`. The guide comes from the classpath resource first and falls back to the
 * source-tree file; failures become a small HTML error page instead of an exception. Activated
 * links are passed to the system browser through `Desktop`, and any failure there is only logged
 * to standard error.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

public final class Anon2HelpDialog extends JDialog {
    private static final Color APP_BACKGROUND = new Color(0xF6F7F9);
    private static final Color SURFACE = Color.WHITE;
    private static final Color BORDER = new Color(0xD7DCE2);
    private static final Color TEXT_PRIMARY = new Color(0x1F2933);
    private static final Color TEXT_SECONDARY = new Color(0x667085);
    // Classpath resource used when the desktop app runs from the jar.
    private static final String HELP_RESOURCE = "/messages/anon2_desktop_user_guide_fr.html";
    // Source-tree location used only when running from an IDE or development directory.
    private static final Path DEV_HELP_FILE = Path.of("src", "main", "resources", "messages", "anon2_desktop_user_guide_fr.html");

    /**
     * APPLICATION_MODAL blocks input to every other window of the application until this dialog is
     * disposed. The three init calls must keep this order, because the later two dereference
     * component fields that are null until `initComponents` runs.
     */
    public Anon2HelpDialog(Window owner) {
        super(owner, "Aide Anon2 Desktop", ModalityType.APPLICATION_MODAL);
        initComponents();
        initFrame();
        initActions();
    }

    private void initFrame() {
        AppInfo.applyWindowIcons(this);
        setMinimumSize(new Dimension(760, 560));
        // This explicit size replaces the size that `pack()` computed at the end of
        // `initComponents`.
        setSize(860, 660);
        rootPanel.setBackground(APP_BACKGROUND);
        headerPanel.setOpaque(false);
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 22f));
        subtitleLabel.setForeground(TEXT_SECONDARY);
        subtitleLabel.setFont(subtitleLabel.getFont().deriveFont(13f));
        buttonsPanel.setOpaque(false);
        helpScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
        helpEditorPane.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        // Makes the HTML renderer take its default font and colour from the component, so the
        // guide follows the look-and-feel font unless the HTML sets its own.
        helpEditorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        helpEditorPane.setBackground(SURFACE);
        // The content type must be set before `setText`, so the string is parsed as HTML rather
        // than shown as raw markup.
        helpEditorPane.setContentType("text/html");
        helpEditorPane.setEditable(false);
        helpEditorPane.setText(loadHelpHtml());
        // Moves the view back to the top of the guide once the text is loaded, instead of leaving
        // it wherever the caret ended up.
        helpEditorPane.setCaretPosition(0);
        // Pressing Enter anywhere in the dialog triggers the close button.
        getRootPane().setDefaultButton(closeButton);
    }

    private void initActions() {
        closeButton.addActionListener(event -> dispose());
        helpEditorPane.addHyperlinkListener(event -> {
            // Hover events (ENTERED/EXITED) are ignored, and a link whose href cannot form a `URL`
            // gives a null URL and is skipped.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
                openLink(event.getURL().toString());
            }
        });
    }

    /**
     * An IOException while reading the bundled resource returns an error page straight away and
     * does not try the development file. A null stream, meaning the resource is absent from the
     * classpath, falls through to the source-tree file, and if that is not a regular file either,
     * a "not found" page naming the resource path is returned.
     */
    private static String loadHelpHtml() {
        try (InputStream inputStream = Anon2HelpDialog.class.getResourceAsStream(HELP_RESOURCE)) {
            if (inputStream != null) {
                return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return errorHtml("Impossible de lire la ressource d'aide.", e);
        }
        try {
            if (!Files.isRegularFile(DEV_HELP_FILE)) {
                return "<html><body style='font-family: Segoe UI, Arial, sans-serif; padding: 16px;'>"
                        + "<h1>Aide introuvable</h1>"
                        + "<p>La ressource " + HELP_RESOURCE + " n'a pas ete trouvee.</p>"
                        + "</body></html>";
            }
            return Files.readString(DEV_HELP_FILE, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return errorHtml("Impossible de lire le fichier d'aide en mode dev.", e);
        }
    }

    /**
     * Builds a minimal page with the given title as heading and the exception message as its only
     * paragraph.
     */
    private static String errorHtml(String title, IOException exception) {
        return "<html><body style='font-family: Segoe UI, Arial, sans-serif; padding: 16px;'>"
                + "<h1>" + title + "</h1>"
                + "<p>" + exception.getMessage() + "</p>"
                + "</body></html>";
    }

    private static void openLink(String link) {
        // Platforms without `Desktop` support ignore the click silently.
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        try {
            // `URI.create` throws IllegalArgumentException on malformed syntax, which the catch
            // below turns into a log line rather than an error in the dialog.
            Desktop.getDesktop().browse(URI.create(link));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Unable to open help link: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        rootPanel = new javax.swing.JPanel();
        headerPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        subtitleLabel = new javax.swing.JLabel();
        helpScrollPane = new javax.swing.JScrollPane();
        helpEditorPane = new javax.swing.JEditorPane();
        buttonsPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();

        // Closing the window disposes the dialog, the same as the close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Aide Anon2 Desktop");

        rootPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(16, 16, 16, 16));
        rootPanel.setLayout(new java.awt.BorderLayout(0, 12));

        headerPanel.setLayout(new java.awt.BorderLayout(0, 3));

        titleLabel.setText("Guide utilisateur Anon2 Desktop");
        headerPanel.add(titleLabel, java.awt.BorderLayout.NORTH);

        subtitleLabel.setText("Workflow local, pseudo-anonymisation, réconciliation et fichiers générés");
        headerPanel.add(subtitleLabel, java.awt.BorderLayout.SOUTH);

        rootPanel.add(headerPanel, java.awt.BorderLayout.NORTH);

        helpEditorPane.setEditable(false);
        helpEditorPane.setContentType("text/html");
        helpScrollPane.setViewportView(helpEditorPane);

        rootPanel.add(helpScrollPane, java.awt.BorderLayout.CENTER);

        // Right-aligned with zero gaps, so the single button sits flush with the right edge of the
        // root panel's padding.
        buttonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));

        closeButton.setText("Fermer");
        buttonsPanel.add(closeButton);

        rootPanel.add(buttonsPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(rootPanel, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JPanel buttonsPanel;
    public javax.swing.JButton closeButton;
    public javax.swing.JEditorPane helpEditorPane;
    public javax.swing.JScrollPane helpScrollPane;
    public javax.swing.JPanel headerPanel;
    public javax.swing.JPanel rootPanel;
    public javax.swing.JLabel subtitleLabel;
    public javax.swing.JLabel titleLabel;
    // End of variables declaration//GEN-END:variables
}
