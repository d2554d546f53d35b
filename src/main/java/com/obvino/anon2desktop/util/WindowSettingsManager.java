/*
 * Saves a window's position and size in Java Preferences under its class name and restores them
 * later. When no usable entry exists, it uses a given or centred location. All windows of one
 * class share a single entry.
 */
package com.obvino.anon2desktop.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.prefs.Preferences;

public final class WindowSettingsManager {

	private WindowSettingsManager() {
	}

	public static void save(Window window) {
		if (window == null) {
			return;
		}

		String windowName = window.getClass().getName();
		Preferences preferences = Preferences.userNodeForPackage(WindowSettingsManager.class);

		preferences.putInt("x_" + windowName, window.getX());
		preferences.putInt("y_" + windowName, window.getY());
		preferences.putInt("w_" + windowName, window.getWidth());
		preferences.putInt("h_" + windowName, window.getHeight());
	}

	public static void load(Window window) {
		if (window == null) {
			return;
		}

		// Centring uses the window's current size. A 1920x1080 screen and an 800x600 window give
		// (560, 240).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point centerPoint = new Point(
				screenSize.width / 2 - window.getWidth() / 2,
				screenSize.height / 2 - window.getHeight() / 2);

		load(window, centerPoint);
	}

	public static void load(Window window, Point defaultPoint) {
		if (window == null) {
			return;
		}

		// The fallback location is set first, so it stays whenever the saved entry is incomplete.
		window.setLocation(defaultPoint);

		String windowName = window.getClass().getName();
		Preferences preferences = Preferences.userNodeForPackage(WindowSettingsManager.class);

		// Integer.MIN_VALUE marks a missing key. Width and height must also be positive, otherwise
		// the saved values are ignored.
		int x = preferences.getInt("x_" + windowName, Integer.MIN_VALUE);
		int y = preferences.getInt("y_" + windowName, Integer.MIN_VALUE);
		int w = preferences.getInt("w_" + windowName, Integer.MIN_VALUE);
		int h = preferences.getInt("h_" + windowName, Integer.MIN_VALUE);

		if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && w > 0 && h > 0) {
			window.setLocation(x, y);
			window.setSize(new Dimension(w, h));
		}
	}
}
