/*
 * Turns a path into its last name element, or the whole path text when there is none (a root);
 * null gives "" in both overloads, and other strings pass through unchanged.
 */
package com.obvino.anon2desktop.gui;

import java.nio.file.Path;

final class DisplayFileName {
	private DisplayFileName() {
	}

	public static String clean(Path path) {
		if (path == null) {
			return "";
		}
		Path fileName = path.getFileName();
		return clean(fileName == null ? path.toString() : fileName.toString());
	}

	public static String clean(String fileName) {
		if (fileName == null) {
			return "";
		}
		return fileName;
	}
}
