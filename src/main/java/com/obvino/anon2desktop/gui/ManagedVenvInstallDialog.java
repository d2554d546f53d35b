/*
 * Shows a modal progress window while a background SwingWorker stops the running Python process
 * and installs the Anon2 runtime, either from a bundled seed or by download. showAndInstall queues
 * the worker start and then blocks in setVisible until the dialog is disposed, then returns the
 * flag set by handleDone. Progress objects travel from the installer callback through publish and
 * process to updateProgress on the event thread. Cancellation is cooperative: the Cancel button
 * and the window close only set a volatile flag that the installer polls. A 404 download failure
 * keeps the dialog open while a second worker checks for a newer application version, which may
 * end in quitting the application.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.runtime.Anon2PythonProcessManager;
import com.obvino.anon2desktop.runtime.ManagedVenvInstaller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ManagedVenvInstallDialog extends JDialog {

    private static final Color APP_BACKGROUND = new Color(0xf6f7f9);
    private static final Color TEXT_PRIMARY = new Color(0x1f2933);
    private static final Color TEXT_SECONDARY = new Color(0x667085);

    /**
     * One installer instance serves both the background install and the final isInstalled check in
     * handleDone.
     */
    private final ManagedVenvInstaller installer = new ManagedVenvInstaller();
    /**
     * Fixed in the constructor. It selects the bundled-seed install instead of the download and
     * changes the initial status text.
     */
    private final boolean packagedRuntimeSeed;

    public JPanel rootPanel;
    public JLabel titleLabel;
    public JPanel mainPanel;
    public JLabel statusLabel;
    public JProgressBar progressBar;
    public JLabel detailLabel;
    public JPanel buttonsPanel;
    public JButton cancelButton;

    /**
     * Created by startInstallation. A non-null value means an install was already started, so a
     * second call does nothing.
     */
    private SwingWorker<Void, ManagedVenvInstaller.RuntimeInstallProgress> worker;
    /**
     * Written on the event thread by requestCancel and read on the worker thread through the
     * cancellation supplier, hence volatile.
     */
    private volatile boolean cancellationRequested;
    /**
     * Stays false unless handleDone finds that the worker finished normally and the installer
     * reports the runtime present. showAndInstall returns this value.
     */
    private boolean installed;

    public ManagedVenvInstallDialog(Window owner) {
        this(owner, false);
    }

    public ManagedVenvInstallDialog(Window owner, boolean packagedRuntimeSeed) {
        super(owner, "Installation des composants Anon2", ModalityType.APPLICATION_MODAL);

        this.packagedRuntimeSeed = packagedRuntimeSeed;

        // initComponents must run first because initFrame and initActions dereference the
        // component fields it creates.
        initComponents();
        initFrame();
        initActions();
    }

    /**
     * The modal setVisible call blocks until dispose, so the start is queued with invokeLater
     * beforehand. The event loop that the modal dialog pumps then runs startInstallation while the
     * dialog is showing.
     */
    public boolean showAndInstall() {
        SwingUtilities.invokeLater(this::startInstallation);
        setVisible(true);

        return installed;
    }

    private void initFrame() {
        setMinimumSize(new Dimension(560, 220));
        setSize(620, 240);
        // This replaces the DISPOSE_ON_CLOSE set earlier in initComponents. Closing the window
        // therefore only requests cancellation through the listener, and the dialog stays open
        // until the worker finishes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        rootPanel.setBackground(APP_BACKGROUND);
        rootPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 16, 18));

        mainPanel.setOpaque(false);

        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));

        statusLabel.setForeground(TEXT_PRIMARY);
        detailLabel.setForeground(TEXT_SECONDARY);

        buttonsPanel.setOpaque(false);

        progressBar.setStringPainted(true);
        // The bar stays indeterminate with an empty string until the installer reports a
        // determinate step.
        progressBar.setIndeterminate(true);
        progressBar.setString("");

        cancelButton.setText("Annuler");

        if (packagedRuntimeSeed) {
            statusLabel.setText("Anon2 installe ses composants locaux.");
        }
    }

    private void initActions() {
        // Both actions route to requestCancel, and neither one cancels the SwingWorker itself.
        cancelButton.addActionListener(event -> requestCancel());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestCancel();
            }
        });
    }

    private void startInstallation() {
        if (worker != null) {
            return;
        }

        worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws IOException {
                // Stops the running Python process before any install work begins, on the worker
                // thread rather than the event thread.
                Anon2PythonProcessManager.getInstance()
                        .stop();

                if (packagedRuntimeSeed) {
                    // The supplier checks both the dialog flag and the worker's own cancelled
                    // state, so either one stops the installer at its next poll.
                    installer.installPackagedRuntimeSeed(
                            progress -> publish(progress),
                            () -> cancellationRequested || isCancelled());
                } else {
                    installer.downloadAndInstall(
                            progress -> publish(progress),
                            () -> cancellationRequested || isCancelled());
                }

                return null;
            }

            @Override
            protected void process(java.util.List<ManagedVenvInstaller.RuntimeInstallProgress> chunks) {
                // SwingWorker may coalesce several publish calls into one chunk list, so only the
                // newest progress is shown.
                if (!chunks.isEmpty()) {
                    updateProgress(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                // done runs on the event thread once doInBackground has returned or thrown.
                handleDone();
            }
        };

        worker.execute();
    }

    private void requestCancel() {
        // The dialog stays open here. Only handleDone disposes it, once the installer notices the
        // flag and the worker ends.
        cancellationRequested = true;
        cancelButton.setEnabled(false);

        statusLabel.setText("Annulation en cours...");
        detailLabel.setText("Nettoyage des fichiers temporaires.");
    }

    private void updateProgress(ManagedVenvInstaller.RuntimeInstallProgress progress) {
        statusLabel.setText(progress.getMessage());

        // For a determinate step at 1536 of 3072 bytes, the bar shows the installer's percent and
        // the detail line reads "1,5 Ko / 3,0 Ko".
        if (progress.isDeterminate()) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress.percent());
            progressBar.setString(progress.percent() + " %");

            detailLabel.setText(
                    formatBytes(progress.getProcessedBytes())
                            + " / "
                            + formatBytes(progress.getTotalBytes()));
        } else {
            progressBar.setIndeterminate(true);
            progressBar.setString("");
            detailLabel.setText("");
        }
    }

    private void handleDone() {
        try {
            // get does not block here because done runs after the background work has ended. It
            // rethrows any failure of the worker as an ExecutionException.
            worker.get();
            // Success comes from the installer's own check, not merely from the worker returning
            // normally.
            installed = installer.isInstalled();
            dispose();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            installed = false;
            dispose();
        } catch (CancellationException e) {
            installed = false;
            dispose();
        } catch (ExecutionException e) {
            installed = false;

            Throwable cause = e.getCause();

            // A cancellation reported by the installer closes the dialog silently and leaves
            // installed false.
            if (cause instanceof ManagedVenvInstaller.RuntimeInstallCancelledException) {
                dispose();
                return;
            }

            if (cause instanceof ManagedVenvInstaller.HttpStatusIOException httpException
                    && httpException.getStatusCode() == 404) {
                // Returns without calling dispose. The dialog stays open and modal until the
                // version-check path disposes it.
                handleDownloadNotFound(httpException);

                return;
            }

            // Uses the cause's message when a cause exists, and falls back to the wrapper's
            // message otherwise.
            String message = cause == null ? e.getMessage() : cause.getMessage();

            JOptionPane.showMessageDialog(
                    this,
                    "Installation des composants Anon2 impossible:\n" + message,
                    "Anon2 Desktop",
                    JOptionPane.ERROR_MESSAGE);

            dispose();
        }
    }

    private void handleDownloadNotFound(
            ManagedVenvInstaller.HttpStatusIOException downloadException) {

        // Cancel is disabled because requestCancel has no effect on the version-check worker.
        cancelButton.setEnabled(false);

        statusLabel.setText(
                "Package introuvable. Vérification de la version d'Anon2 Desktop...");

        detailLabel.setText(String.valueOf(downloadException.getUri()));

        progressBar.setIndeterminate(true);
        progressBar.setString("");

        SwingWorker<NewVersionChecker.CheckResult, Void> versionWorker = new SwingWorker<>() {
            @Override
            protected NewVersionChecker.CheckResult doInBackground() throws IOException {
                return new NewVersionChecker(ManagedVenvInstallDialog.this).checkNow();
            }

            @Override
            protected void done() {
                // Passes the finished worker along so the handler can call get on the event
                // thread.
                handleVersionCheckAfterDownloadNotFound(downloadException, this);
            }
        };

        versionWorker.execute();
    }

    private void handleVersionCheckAfterDownloadNotFound(
            ManagedVenvInstaller.HttpStatusIOException downloadException,
            SwingWorker<NewVersionChecker.CheckResult, Void> versionWorker) {

        try {
            NewVersionChecker.CheckResult result = versionWorker.get();

            if (result.isNewVersionAvailable()) {
                // This branch ends in dispose and a quit request. Every other branch ends in
                // showDownloadError, so each outcome disposes the dialog and lets showAndInstall
                // return false.
                notifyNewVersionAndQuit(result);
            } else {
                showDownloadError(
                        downloadException.getMessage()
                                + "\n\n"
                                + "Aucune version plus récente n'a été détectée.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            showDownloadError(
                    downloadException.getMessage()
                            + "\n\n"
                            + "Vérification de version interrompue.");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            String message = cause == null ? e.getMessage() : cause.getMessage();

            showDownloadError(
                    downloadException.getMessage()
                            + "\n\n"
                            + "Impossible de vérifier si une nouvelle version existe:\n"
                            + message);
        }
    }

    private void notifyNewVersionAndQuit(NewVersionChecker.CheckResult result) {
        JOptionPane.showMessageDialog(
                this,
                "Le téléchargement des composants de cette version est indisponible.\n"
                        + "Une nouvelle version d'Anon2 Desktop est disponible: "
                        + result.getServerVersion()
                        + ".\n\n"
                        + "La page de téléchargement va s'ouvrir, puis l'application va se fermer.",
                "Anon2 Desktop",
                JOptionPane.INFORMATION_MESSAGE);

        try {
            // A failure to open the page is reported, but it does not stop the dispose and the
            // quit request below.
            NewVersionChecker.openDownloadPage();
        } catch (IOException | IllegalArgumentException e) {
            JOptionPane.showMessageDialog(
                    this,
                    "Impossible d'ouvrir la page de téléchargement:\n" + e.getMessage(),
                    "Anon2 Desktop",
                    JOptionPane.ERROR_MESSAGE);
        }

        // Disposes first so that the blocked showAndInstall returns false, then asks the owner
        // frame to quit.
        dispose();
        requestApplicationQuit();
    }

    private void showDownloadError(String message) {
        JOptionPane.showMessageDialog(
                this,
                "Installation des composants Anon2 impossible:\n" + message,
                "Anon2 Desktop",
                JOptionPane.ERROR_MESSAGE);

        dispose();
    }

    private void requestApplicationQuit() {
        Window owner = getOwner();

        // Only an Anon2DesktopFrame owner is asked to quit. Any other owner, or no owner, leaves
        // the application running.
        if (owner instanceof Anon2DesktopFrame frame) {
            frame.requestQuitApplication();
        }
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches Go. For example, 1536
     * gives 1.5 at index 1, printed as "1,5 Ko" with the French decimal comma. 512 prints exactly
     * as "512 o", and a negative size prints an empty string.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "";
        }

        double value = bytes;
        String[] units = {"o", "Ko", "Mo", "Go"};

        int unitIndex = 0;

        // The unit index is capped, so 2 TiB stays in Go and prints as "2048,0 Go".
        while (value >= 1024d && unitIndex < units.length - 1) {
            value /= 1024d;
            unitIndex++;
        }

        if (unitIndex == 0) {
            return bytes + " " + units[unitIndex];
        }

        return String.format(
                java.util.Locale.FRANCE,
                "%.1f %s",
                value,
                units[unitIndex]);
    }

    /**
     * Lays out the title at the top, the status, bar and detail in the centre, and a right-aligned
     * Cancel button at the bottom. The detail label starts as a single space so its row already
     * has text height.
     */
    private void initComponents() {
        rootPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        mainPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        detailLabel = new javax.swing.JLabel();
        buttonsPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Installation des composants Anon2");

        rootPanel.setLayout(new java.awt.BorderLayout(0, 12));

        titleLabel.setText("Installation des composants Anon2");
        rootPanel.add(titleLabel, java.awt.BorderLayout.NORTH);

        mainPanel.setLayout(new java.awt.BorderLayout(0, 8));

        statusLabel.setText("Préparation...");
        mainPanel.add(statusLabel, java.awt.BorderLayout.NORTH);
        mainPanel.add(progressBar, java.awt.BorderLayout.CENTER);

        detailLabel.setText(" ");
        mainPanel.add(detailLabel, java.awt.BorderLayout.SOUTH);

        rootPanel.add(mainPanel, java.awt.BorderLayout.CENTER);

        buttonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));

        cancelButton.setText("Annuler");
        buttonsPanel.add(cancelButton);

        rootPanel.add(buttonsPanel, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(rootPanel, java.awt.BorderLayout.CENTER);

        // The packed size is later replaced by the setSize call in initFrame.
        pack();
    }
}
