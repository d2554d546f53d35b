/*
 * Resolves every directory, file and URL the desktop application uses, from a manual properties
 * file, a stored workspace preference, the location of the running code and the user's home and
 * working directories. The properties file is read once when the class loads; every other lookup
 * is recomputed on each call. Runtime locations are chosen by probing candidate directories in a
 * fixed order and falling back to a default that need not exist. Callers get normalized absolute
 * paths.
 */
package com.obvino.anon2desktop.runtime;

import com.obvino.anon2desktop.util.UserPreferencesManager;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class DesktopPaths {

	public static final String PUBLIC_BASE_URL = "https://www.desktop-vendor.example";

	private static final String APP_VENDOR = "ObviNo";
	private static final String APP_NAME = "Anon2Desktop";
	private static final String MANUAL_CONFIG_FILE = "anon2-desktop-manual.properties";
	private static final String DEFAULT_RUNTIME_PACKAGE_MANIFEST_URL =
		PUBLIC_BASE_URL + "/runtime/anon2-runtime-v1.0.6.json";
	private static final String DEFAULT_VERSION_CHECK_URL = PUBLIC_BASE_URL + "/desktop/version.txt";
	/**
	 * Built during class initialization from config/anon2-desktop-manual.properties under the
	 * working directory; later edits to that file are not seen until a new JVM starts.
	 */
	private static final Properties CONFIG = loadConfig();

	private DesktopPaths() {
		// Utility class.
	}

	/**
	 * A non-blank app.home setting wins; otherwise the path is built under the home directory in
	 * the AppData/Local layout.
	 */
	public static Path appHome() {
		String override = configValue("app.home");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return Paths.get(System.getProperty("user.home"), "AppData", "Local", APP_VENDOR, APP_NAME)
			.toAbsolutePath().normalize();
	}

	/**
	 * Unlike most locations here, no configuration key overrides this one.
	 */
	public static Path runtimeStorageDir() {
		return Paths.get(System.getProperty("user.home"), "obvino-runtime")
			.toAbsolutePath().normalize();
	}

	/**
	 * Order: config workspace.dir, then the stored WORKSPACE_DIRECTORY preference, then
	 * ~/obvino. Nothing is cached, so every directory derived from this follows a changed
	 * preference on the next call.
	 */
	public static Path workspaceDir() {
		String override = configValue("workspace.dir");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		String stored = new UserPreferencesManager().getPreference(UserPreferencesManager.WORKSPACE_DIRECTORY);
		if (stored != null && !stored.isBlank()) {
			return Paths.get(stored).toAbsolutePath().normalize();
		}
		return defaultWorkspaceDir();
	}

	public static Path defaultWorkspaceDir() {
		return Paths.get(System.getProperty("user.home"), "obvino")
			.toAbsolutePath().normalize();
	}

	/**
	 * Each workspace subdirectory re-reads workspaceDir, so these directories move together when
	 * the workspace changes; none of them are created here.
	 */
	public static Path inputDir() {
		return workspaceDir().resolve("anon2-in");
	}

	public static Path outputDir() {
		return workspaceDir().resolve("anon2-out");
	}

	public static Path anonymizedDir() {
		return workspaceDir().resolve("anon");
	}

	public static Path errorDir() {
		return workspaceDir().resolve("anon2-error");
	}

	public static Path workDir() {
		return workspaceDir().resolve("anon2-work");
	}

	public static Path archiveDir() {
		return workspaceDir().resolve("anon2-archive");
	}

	public static Path reconcileDir() {
		return workspaceDir().resolve("reconcile");
	}

	public static Path pythonDepositDir() {
		return workspaceDir().resolve("anon2-python-deposit");
	}

	/**
	 * Logs split by root: this directory sits under appHome, while the three log files below live
	 * in the workspace.
	 */
	public static Path logDir() {
		return appHome().resolve("logs");
	}

	public static Path logFile() {
		return workspaceDir().resolve("anon2.log");
	}

	public static Path javaLogFile() {
		return workspaceDir().resolve("anon2-java.log");
	}

	public static Path pythonStartupLogFile() {
		return workspaceDir().resolve("anon2-python-startup.log");
	}

	/**
	 * Order: a non-blank runtime.dir setting, then code-source runtime, code-source .runtime,
	 * working-directory .runtime and the install directory under runtimeStorageDir. A candidate is
	 * taken only if it holds the embedded Python layout; if none does, the code-source runtime
	 * path is returned even when it does not exist.
	 */
	public static Path managedRuntimeDir() {
		String override = configValue("runtime.dir");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		Path appRuntime = managedRuntimeInstallDir();
		Path preferredRuntime = codeSourceDir().resolve("runtime");
		return firstManagedRuntimeDirectory(
			preferredRuntime,
			codeSourceDir().resolve(".runtime"),
			Paths.get(System.getProperty("user.dir"), ".runtime"),
			appRuntime
		);
	}

	public static Path managedRuntimeInstallDir() {
		return runtimeStorageDir().resolve("runtime");
	}

	/**
	 * Falls back to the working-directory runtime-seed path when the code-source one is not a
	 * directory, even if that fallback is missing too.
	 */
	public static Path packagedRuntimeSeedDir() {
		return firstDirectory(
			codeSourceDir().resolve("runtime-seed"),
			Paths.get(System.getProperty("user.dir"), "runtime-seed")
		);
	}

	public static Path managedVenvDir() {
		return managedRuntimeDir().resolve("python");
	}

	public static Path managedPythonBaseDir() {
		return managedRuntimeDir().resolve("python-base");
	}

	/**
	 * When no app-python directory sits beside the code, the src/main/python tree under the
	 * working directory is used.
	 */
	public static Path appPythonRuntimeDir() {
		return firstDirectory(
			codeSourceDir().resolve("app-python"),
			Paths.get(System.getProperty("user.dir"), "src", "main", "python")
		);
	}

	/**
	 * Candidates here only need to be existing directories, not full embedded runtimes, and the
	 * last fallback is whatever managedRuntimeDir returns.
	 */
	public static Path bundledToolsRuntimeDir() {
		String override = configValue("tools.runtime.dir");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return firstDirectory(
			codeSourceDir().resolve("runtime"),
			codeSourceDir().resolve(".runtime"),
			Paths.get(System.getProperty("user.dir"), ".runtime"),
			managedRuntimeDir()
		);
	}

	public static Path runtimeDir() {
		return managedRuntimeDir();
	}

	public static Path anon2PythonRuntimeDir() {
		String override = configValue("anon2.python.runtime.dir");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return appPythonRuntimeDir();
	}

	/**
	 * Without an anon2.python.exe setting, python.exe directly in the venv directory is preferred
	 * over Scripts/python.exe; when neither exists the Scripts path is returned.
	 */
	public static Path pythonExe() {
		String override = configValue("anon2.python.exe");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return firstRegularFile(
			managedVenvDir().resolve("python.exe"),
			managedVenvDir().resolve("Scripts").resolve("python.exe")
		);
	}

	public static boolean isEmbeddedPythonRuntime() {
		return isEmbeddedPythonRuntime(managedRuntimeDir());
	}

	public static Path wordBridgeExe() {
		String override = configValue("wordbridge.exe");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return bundledToolsRuntimeDir().resolve("tools").resolve("WordBridge.exe");
	}

	public static Path anon2DesktopEngineJar() {
		String override = configValue("desktop.engine.jar");
		if (override != null && !override.isBlank()) {
			return Paths.get(override).toAbsolutePath().normalize();
		}
		return managedRuntimeDir().resolve("java").resolve("obvino-anon2-engine.jar");
	}

	public static Path runtimeManifestFile() {
		return managedRuntimeDir().resolve("runtime-manifest.json");
	}

	public static Path managedModelHubDir() {
		return managedRuntimeDir().resolve("models").resolve("huggingface").resolve("hub");
	}

	public static Path runtimeDownloadsDir() {
		return runtimeStorageDir().resolve("downloads");
	}

	public static String runtimePackageManifestUrl() {
		String override = configValue("runtime.package.manifest.url");
		if (override != null && !override.isBlank()) {
			return override;
		}
		return DEFAULT_RUNTIME_PACKAGE_MANIFEST_URL;
	}

	public static String versionCheckUrl() {
		String override = configValue("version.check.url");
		if (override != null && !override.isBlank()) {
			return override;
		}
		return DEFAULT_VERSION_CHECK_URL;
	}

	/**
	 * configValue maps a blank value to null, so runtime.dir set to spaces counts as no override.
	 */
	public static boolean hasManualRuntimeOverride() {
		return configValue("runtime.dir") != null;
	}

	/**
	 * Returns the trimmed value, or null when the key is absent or blank, which lets every caller
	 * test only for null.
	 */
	private static String configValue(String propertyName) {
		String propertyValue = CONFIG.getProperty(propertyName);
		if (propertyValue != null && !propertyValue.isBlank()) {
			return propertyValue.trim();
		}
		return null;
	}

	/**
	 * A missing file yields empty properties; a read error is printed and whatever was loaded
	 * before it is kept.
	 */
	private static Properties loadConfig() {
		Properties properties = new Properties();
		Path configFile = manualConfigFile();
		if (!Files.isRegularFile(configFile)) {
			return properties;
		}
		try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			System.err.println("Unable to read Anon2 Desktop config file " + configFile + ": " + e.getMessage());
		}
		return properties;
	}

	private static Path manualConfigFile() {
		return Paths.get(System.getProperty("user.dir"), "config", MANUAL_CONFIG_FILE)
			.toAbsolutePath().normalize();
	}

	/**
	 * Needs at least one candidate, since the fallback indexes the last element; that last
	 * candidate is returned even when it is not a directory.
	 */
	private static Path firstDirectory(Path... candidates) {
		for (Path candidate : candidates) {
			Path normalized = candidate.toAbsolutePath().normalize();
			if (Files.isDirectory(normalized)) {
				return normalized;
			}
		}
		return candidates[candidates.length - 1].toAbsolutePath().normalize();
	}

	/**
	 * Unlike firstDirectory, the fallback here is the preferred path, not the last candidate.
	 */
	private static Path firstManagedRuntimeDirectory(Path preferredRuntime, Path... fallbackCandidates) {
		Path preferred = preferredRuntime.toAbsolutePath().normalize();
		if (isManagedRuntimeDirectory(preferred)) {
			return preferred;
		}
		for (Path candidate : fallbackCandidates) {
			Path normalized = candidate.toAbsolutePath().normalize();
			if (isManagedRuntimeDirectory(normalized)) {
				return normalized;
			}
		}
		return preferred;
	}

	private static boolean isManagedRuntimeDirectory(Path root) {
		return isEmbeddedPythonRuntime(root);
	}

	/**
	 * A root qualifies only if python/python.exe and python/python311._pth are regular files and
	 * python/Lib/site-packages is a directory.
	 */
	private static boolean isEmbeddedPythonRuntime(Path root) {
		Path pythonDir = root.resolve("python");
		return Files.isRegularFile(pythonDir.resolve("python.exe"))
			&& Files.isRegularFile(pythonDir.resolve("python311._pth"))
			&& Files.isDirectory(pythonDir.resolve("Lib").resolve("site-packages"));
	}

	private static Path firstRegularFile(Path... candidates) {
		for (Path candidate : candidates) {
			Path normalized = candidate.toAbsolutePath().normalize();
			if (Files.isRegularFile(normalized)) {
				return normalized;
			}
		}
		return candidates[candidates.length - 1].toAbsolutePath().normalize();
	}

	/**
	 * Code loaded from a jar resolves to the jar's parent directory, while a classes directory is
	 * returned as is; if the location cannot be turned into a path, the working directory is used.
	 */
	private static Path codeSourceDir() {
		try {
			Path location = Paths.get(DesktopPaths.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
			return Files.isRegularFile(location) ? location.getParent() : location;
		} catch (URISyntaxException | RuntimeException e) {
			return Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
		}
	}
}
