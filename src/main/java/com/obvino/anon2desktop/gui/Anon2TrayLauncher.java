/*
 * Runs the application from the system tray: it adds an icon with Show and Quit items and opens
 * the main frame at start. The frame is created lazily on the Swing event thread and reused. Quit
 * goes through the frame's own quit request when a frame exists; the frame calls back quit, which
 * saves settings, disposes the frame, removes the icon and exits.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public final class Anon2TrayLauncher {
	/**
	 * SystemTray.getSystemTray throws UnsupportedOperationException where no tray exists, so
	 * constructing this launcher fails there.
	 */
	private final SystemTray tray = SystemTray.getSystemTray();
	private TrayIcon trayIcon;
	private Anon2DesktopFrame frame;

	public void startAsTray(String[] args) throws AWTException {
		// Turns off Swing's adjustment of popup positions to fit the screen.
		System.setProperty("javax.swing.adjustPopupLocationToFit", "false");
		PopupMenu menu = buildMenu();
		Dimension trayIconSize = tray.getTrayIconSize();
		trayIcon = new TrayIcon(loadTrayImage(trayIconSize), "Anon2 Desktop", menu);
		trayIcon.setImageAutoSize(true);
		trayIcon.addActionListener(event -> showMainWindow());
		// Throws AWTException if the icon cannot be added, before any window is created.
		tray.add(trayIcon);

		SwingUtilities.invokeLater(() -> {
			createMainWindowIfNeeded();
			frame.setVisible(true);
		});
	}

	private PopupMenu buildMenu() {
		PopupMenu menu = new PopupMenu("Anon2 Desktop");

		MenuItem showItem = new MenuItem("Show Anon2 Desktop");
		showItem.addActionListener(event -> showMainWindow());
		menu.add(showItem);

		MenuItem quitItem = new MenuItem("Quit");
		quitItem.addActionListener(event -> requestQuit());
		menu.add(quitItem);

		return menu;
	}

	private Image loadTrayImage(Dimension trayIconSize) {
		Image image = AppInfo.createTrayImage(trayIconSize);
		if (image != null) {
			return image;
		}
		// Transparent placeholder when no tray image is available
		int width = trayIconSize == null ? 16 : Math.max(1, trayIconSize.width);
		int height = trayIconSize == null ? 16 : Math.max(1, trayIconSize.height);
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	private void showMainWindow() {
		SwingUtilities.invokeLater(() -> {
			createMainWindowIfNeeded();
			frame.showFromTray();
		});
	}

	private void createMainWindowIfNeeded() {
		if (frame == null) {
			// The frame gets the tray icon and this::quit as the callback that ends the
			// application.
			frame = new Anon2DesktopFrame(trayIcon, this::quit);
		}
	}

	private void requestQuit() {
		SwingUtilities.invokeLater(() -> {
			if (frame != null) {
				frame.requestQuitApplication();
				return;
			}
			// Reached only when the frame was never created, so there are no frame settings to
			// save.
			quit();
		});
	}

	private void quit() {
		SwingUtilities.invokeLater(() -> {
			if (frame != null) {
				// Settings are saved before dispose; the icon is removed before exit with status
				// 0.
				frame.saveSettings();
				frame.dispose();
			}
			tray.remove(trayIcon);
			System.exit(0);
		});
	}
}
