/*
 * Entry point. It sets display properties and the FlatLaf theme, then runs two startup checks,
 * beta expiry and then the word-processor install check. Each failing check shows an error dialog
 * and exits with status 1. Otherwise the app starts in the system tray, or in a plain window when
 * the tray is unsupported or fails to start. The theme is set first so that the check dialogs
 * already use it.
 */
package com.obvino.anon2desktop;

import com.obvino.anon2desktop.gui.Anon2DesktopFrame;
import com.obvino.anon2desktop.gui.Anon2TrayLauncher;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.zalnetor.ws.servlet.api.anon2.windows.WinWordInstallChecker;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class ObviNoAnon2Desktop {

    private ObviNoAnon2Desktop() {
    }

    public static void main(String[] args) {
        // Set before any window is created, because these properties are read when the toolkit
        // starts.
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        System.setProperty("file.encoding", "UTF-8");
        try {
            FlatIntelliJLaf.setup();
            UIManager.put("Component.arc", 8);
            UIManager.put("Button.arc", 8);
            UIManager.put("TextComponent.arc", 8);
            UIManager.put("ScrollBar.width", 12);
        } catch (RuntimeException ex) {
            ex.printStackTrace(System.out);
        }

        if (BetaAccessGate.isCurrentRuntimeBlocked()) {
            JOptionPane.showMessageDialog(null, BetaAccessGate.message(),
                    "Anon2 Desktop", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }

        // The checker's `IOException` counts as not installed, so the user gets the exit dialog
        // instead of a crash.
        if (!isMicrosoftWordInstalled()) {
            JOptionPane.showOptionDialog(null,
                    "Microsoft Word n'est pas installé ou n'est pas détectable sur ce poste.\n\n"
                            + "Anon2 Desktop nécessite Microsoft Word pour anonymiser les documents Office.\n"
                            + "Installez Microsoft Word, puis relancez Anon2 Desktop.",
                    "Anon2 Desktop",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    new Object[] { "Quitter" },
                    "Quitter");
            System.exit(1);
            return;
        }

        // An unsupported tray opens the window silently; a tray that throws opens it with a
        // warning carrying the exception message.
        if (SystemTray.isSupported()) {
            try {
                new Anon2TrayLauncher().startAsTray(args);
            } catch (AWTException | RuntimeException ex) {
                ex.printStackTrace(System.out);
                startWithoutTray(ex);
            }
        } else {
            startWithoutTray(null);
        }
    }

    /**
     * Returns false on `IOException`; any other exception from the checker propagates to `main`.
     */
    private static boolean isMicrosoftWordInstalled() {
        try {
            return WinWordInstallChecker.checkInstalled();
        } catch (IOException ex) {
            return false;
        }
    }

    private static void startWithoutTray(Exception trayException) {
        // The frame is built and shown on the event dispatch thread.
        EventQueue.invokeLater(() -> {
            try {
                Anon2DesktopFrame frame = new Anon2DesktopFrame();
                frame.setVisible(true);
                // The warning is shown after the frame is visible, so it is centred on it.
                if (trayException != null) {
                    JOptionPane.showMessageDialog(frame,
                            "Le tray Windows n'a pas pu demarrer.\nL'application reste utilisable en mode fenetre.\n\n"
                                    + trayException.getMessage(),
                            "Anon2 Desktop",
                            JOptionPane.WARNING_MESSAGE);
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace(System.out);
                // A null parent, since the frame may not exist when its construction failed.
                JOptionPane.showMessageDialog(null,
                        "Impossible de demarrer Anon2 Desktop:\n" + ex.getMessage(),
                        "Anon2 Desktop",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
