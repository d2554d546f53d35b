/*
 * Shows two log files, named "Java" and "Python" and located through `DesktopPaths`, in separate
 * tabs and reloads both every two seconds while the window is open. The constructor builds the
 * components, styles them, wires the buttons, fills both tabs once, then starts a repeating Swing
 * timer whose ticks call `refreshLogs` on the event thread. Each load goes through
 * `LogFileManager.readTail` and turns a missing file, an empty file or a read error into a message
 * inside the text area. Clearing asks for confirmation, clears the file and reloads that tab at
 * once. The timer is stopped when the window is closed.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.runtime.LogFileManager;
import com.obvino.anon2desktop.util.TextComponentPopupMenu;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public final class Anon2LogsFrame extends JFrame {
    /**
     * Two seconds between reloads, which matches the interval stated in `infoLabel`.
     */
    private static final int REFRESH_DELAY_MS = 2000;

    /**
     * Non-null only between `startRefreshTimer` and `stopRefreshTimer`.
     */
    private Timer refreshTimer;

    /**
     * The first `refreshLogs` call fills both tabs right away, instead of leaving them blank until
     * the first timer tick two seconds later.
     */
    public Anon2LogsFrame() {
        super("Logs Anon2 Desktop");
        initComponents();
        initFrame();
        initActions();
        refreshLogs();
        startRefreshTimer();
    }

    private void initFrame() {
        AppInfo.applyWindowIcons(this);
        setMinimumSize(new Dimension(780, 520));
        setSize(900, 620);
        configureLogArea(javaLogArea);
        configureLogArea(pythonLogArea);
        TextComponentPopupMenu.install(javaLogArea, pythonLogArea);
        // With DISPOSE_ON_CLOSE, `windowClosed` fires after disposal. Without this, the timer
        // would keep firing and reloading both files into a window that is no longer shown.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                stopRefreshTimer();
            }
        });
    }

    private void initActions() {
        clearJavaLogButton.addActionListener(event -> confirmAndClearLog(
                DesktopPaths.javaLogFile(),
                javaLogArea,
                "Java"
        ));
        clearPythonLogButton.addActionListener(event -> confirmAndClearLog(
                DesktopPaths.logFile(),
                pythonLogArea,
                "Python"
        ));
    }

    /**
     * The caret reset only affects the initial, still empty area; each later `loadLog` moves the
     * caret to the end.
     */
    private static void configureLogArea(JTextArea textArea) {
        textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        textArea.setCaretPosition(0);
    }

    public void refreshLogs() {
        loadLog(javaLogArea, DesktopPaths.javaLogFile(), "Java");
        loadLog(pythonLogArea, DesktopPaths.logFile(), "Python");
    }

    /**
     * A null result from `readTail` is shown as "introuvable" and an empty string as "vide", both
     * with the path, so the tab is never left blank. Any IOException replaces the text with the
     * path and the exception message.
     */
    private static void loadLog(JTextArea textArea, Path path, String label) {
        try {
            String text = LogFileManager.readTail(path);
            if (text == null) {
                textArea.setText(label + " log introuvable:\n" + path);
            } else {
                textArea.setText(text.isEmpty() ? label + " log vide:\n" + path : text);
            }
        } catch (IOException e) {
            textArea.setText("Impossible de lire le log " + label + ":\n" + path + "\n\n" + e.getMessage());
        }
        // Putting the caret at the document end scrolls the area to the last lines. Because this
        // runs on every timer tick, the view jumps back to the end every two seconds.
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    private void confirmAndClearLog(Path path, JTextArea textArea, String label) {
        int answer = JOptionPane.showConfirmDialog(
                this,
                "Effacer le journal " + label + " ?",
                getTitle(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // Only an explicit Yes proceeds; No and closing the confirmation window (CLOSED_OPTION)
        // both leave the file untouched.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            LogFileManager.clear(path);
            // Reloads this tab immediately so the cleared state appears without waiting for the
            // next tick; the other tab is not touched.
            loadLog(textArea, path, label);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    "Impossible d'effacer le journal " + label + ":\n" + path + "\n\n" + e.getMessage(),
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void startRefreshTimer() {
        // A `javax.swing.Timer` runs its action on the event dispatch thread, so `refreshLogs` may
        // update the text areas directly.
        refreshTimer = new Timer(REFRESH_DELAY_MS, event -> refreshLogs());
        refreshTimer.setRepeats(true);
        refreshTimer.start();
    }

    /**
     * The null check and reset make a repeated call a no-op.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        rootPanel = new javax.swing.JPanel();
        infoLabel = new javax.swing.JLabel();
        logsTabbedPane = new javax.swing.JTabbedPane();
        javaTabPanel = new javax.swing.JPanel();
        javaScrollPane = new javax.swing.JScrollPane();
        javaLogArea = new javax.swing.JTextArea();
        javaActionsPanel = new javax.swing.JPanel();
        clearJavaLogButton = new javax.swing.JButton();
        pythonTabPanel = new javax.swing.JPanel();
        pythonScrollPane = new javax.swing.JScrollPane();
        pythonLogArea = new javax.swing.JTextArea();
        pythonActionsPanel = new javax.swing.JPanel();
        clearPythonLogButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Logs Anon2 Desktop");

        rootPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        rootPanel.setLayout(new java.awt.BorderLayout(0, 8));

        // This text is fixed and not derived from `REFRESH_DELAY_MS` or any other value in this
        // class, so it must be edited by hand if those settings change.
        infoLabel.setText("Affichage dynamique toutes les 2 s - derniers 512 Ko affichés - rotation à 10 Mo, 5 archives");
        rootPanel.add(infoLabel, java.awt.BorderLayout.NORTH);

        javaTabPanel.setLayout(new java.awt.BorderLayout(0, 8));

        javaLogArea.setEditable(false);
        javaLogArea.setColumns(20);
        javaLogArea.setRows(5);
        javaScrollPane.setViewportView(javaLogArea);

        javaTabPanel.add(javaScrollPane, java.awt.BorderLayout.CENTER);

        javaActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));

        clearJavaLogButton.setText("Effacer le log Java");
        javaActionsPanel.add(clearJavaLogButton);

        javaTabPanel.add(javaActionsPanel, java.awt.BorderLayout.SOUTH);

        logsTabbedPane.addTab("Java", javaTabPanel);

        pythonTabPanel.setLayout(new java.awt.BorderLayout(0, 8));

        pythonLogArea.setEditable(false);
        pythonLogArea.setColumns(20);
        pythonLogArea.setRows(5);
        pythonScrollPane.setViewportView(pythonLogArea);

        pythonTabPanel.add(pythonScrollPane, java.awt.BorderLayout.CENTER);

        pythonActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));

        clearPythonLogButton.setText("Effacer le log Python");
        pythonActionsPanel.add(clearPythonLogButton);

        pythonTabPanel.add(pythonActionsPanel, java.awt.BorderLayout.SOUTH);

        logsTabbedPane.addTab("Python", pythonTabPanel);

        rootPanel.add(logsTabbedPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(rootPanel, java.awt.BorderLayout.CENTER);

        // The packed size is replaced by the explicit `setSize` in `initFrame`, which runs next.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton clearJavaLogButton;
    public javax.swing.JButton clearPythonLogButton;
    public javax.swing.JLabel infoLabel;
    public javax.swing.JPanel javaActionsPanel;
    public javax.swing.JTextArea javaLogArea;
    public javax.swing.JScrollPane javaScrollPane;
    public javax.swing.JPanel javaTabPanel;
    public javax.swing.JTabbedPane logsTabbedPane;
    public javax.swing.JPanel pythonActionsPanel;
    public javax.swing.JTextArea pythonLogArea;
    public javax.swing.JScrollPane pythonScrollPane;
    public javax.swing.JPanel pythonTabPanel;
    public javax.swing.JPanel rootPanel;
    // End of variables declaration//GEN-END:variables
}
