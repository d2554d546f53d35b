/*
 * Makes sure the managed Anon2 runtime exists before the caller goes on, and returns true only
 * when the installer reports it installed. When a bundled seed is present, it is installed at once
 * without asking. Otherwise the user is offered a download, and each accepted download runs
 * ManagedVenvInstallDialog modally. Quitting the prompt or a failed install returns false.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.runtime.ManagedVenvInstaller;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class ManagedVenvInstallPrompt {

    private static final String DOWNLOAD = "Télécharger";
    private static final String QUIT = "Quitter";

    private final ManagedVenvInstaller installer = new ManagedVenvInstaller();

    public boolean ensureInstalled(Component parent) {
        if (installer.isInstalled()) {
            return true;
        }

        if (installer.hasPackagedRuntimeSeed()) {
            return installFromPackagedRuntimeSeed(parent);
        }

        // The loop condition rechecks the installer, so a dialog that reported success while the
        // runtime is still absent leads to another prompt.
        while (!installer.isInstalled()) {
            int choice = JOptionPane.showOptionDialog(
                    parent,
                    message(),
                    "Anon2 Desktop",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    new Object[] {DOWNLOAD, QUIT},
                    DOWNLOAD);

            // Anything other than the first option counts as quitting, including closing the
            // prompt window.
            if (choice != 0) {
                return false;
            }

            if (!installByDownload(parent)) {
                return false;
            }
        }

        return true;
    }

    private static String message() {
        return "Anon2 va maintenant télécharger les composants et modèles nécessaires.";
    }

    private boolean installByDownload(Component parent) {
        // The dialog's owner is the parent's window, which is what lets the dialog ask an
        // Anon2DesktopFrame to quit.
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        ManagedVenvInstallDialog dialog = new ManagedVenvInstallDialog(window);

        dialog.setLocationRelativeTo(parent);

        boolean installed = dialog.showAndInstall();

        if (installed) {
            showInstallResult(parent);
        }

        return installed;
    }

    private boolean installFromPackagedRuntimeSeed(Component parent) {
        Window window = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        ManagedVenvInstallDialog dialog = new ManagedVenvInstallDialog(window, true);

        dialog.setLocationRelativeTo(parent);

        boolean installed = dialog.showAndInstall();

        if (installed) {
            showInstallResult(parent);
        }

        return installed;
    }

    private void showInstallResult(Component parent) {
        // Rechecks with this prompt's own installer before announcing success.
        if (!installer.isInstalled()) {
            return;
        }

        JOptionPane.showMessageDialog(
                parent,
                "Composants Anon2 installés.",
                "Anon2 Desktop",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
