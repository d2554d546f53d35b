/*
 * Writes timestamped log lines at three levels to standard output and appends the same line to the
 * Java log file in the workspace. A file write failure is reported on standard error and never
 * reaches the caller. The log file path is resolved on each call, so lines follow a changed
 * workspace directory.
 */
package com.obvino.anon2desktop.runtime;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public final class DesktopJavaLog {

	private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private DesktopJavaLog() {
		// Utility class.
	}

	public static void info(String message) {
		append("INFO", message);
	}

	public static void warning(String message) {
		append("WARNING", message);
	}

	public static void error(String message) {
		append("ERROR", message);
	}

	/**
	 * A null level or message throws NullPointerException before anything is printed. Example: at
	 * 09:05:03 on some day, info("started") yields "<date> 09:05:03 INFO Anon2 Java started".
	 */
	private static void append(String level, String message) {
		Objects.requireNonNull(level, "level cannot be null!");
		Objects.requireNonNull(message, "message cannot be null!");
		String line = LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT)
			+ " " + level + " Anon2 Java " + message;
		System.out.println(line);
		try {
			LogFileManager.appendLine(DesktopPaths.javaLogFile(), line);
		} catch (IOException e) {
			System.err.println("Unable to append Java log: " + e.getMessage());
		}
	}
}
