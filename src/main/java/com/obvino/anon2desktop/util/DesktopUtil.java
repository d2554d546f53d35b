/*
 * Static helpers that open a file or a web page through java.awt.Desktop. Each first checks that
 * both the desktop and the specific action are supported, and turns a missing capability into an
 * IOException naming the file or address.
 */
package com.obvino.anon2desktop.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Hands files and web pages to the desktop's default applications.
 */
public final class DesktopUtil {

	private DesktopUtil() {
	}

	public static void open(Path path) throws IOException {
		Objects.requireNonNull(path, "path cannot be null!");
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			throw new IOException("Ouverture de fichier non prise en charge sur ce poste: " + path);
		}
		Desktop.getDesktop().open(path.toFile());
	}

	public static void openUrl(String url) throws IOException {
		Objects.requireNonNull(url, "url cannot be null!");
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new IOException("Ouverture de page web non prise en charge sur ce poste: " + url);
		}
		// For a malformed address, URI.create throws IllegalArgumentException, not IOException.
		Desktop.getDesktop().browse(URI.create(url));
	}
}
