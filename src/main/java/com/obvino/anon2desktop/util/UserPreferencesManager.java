/*
 * Stores string and boolean user settings in the Java Preferences node for this class's package.
 * An application prefix is added to every key before any read, write or removal. The public
 * constants name the settings that callers pass in.
 */
package com.obvino.anon2desktop.util;

import java.util.prefs.Preferences;

public final class UserPreferencesManager {

	private static final String KEY_SEPARATOR = ".";

	public final static String FILE_CHOOSER_CURRENT_DIRECTORY = "FILE_CHOOSER_CURRENT_DIRECTORY";
	public final static String RECONCILIATION_ANON_FILE_CHOOSER_DIRECTORY = "RECONCILIATION_ANON_FILE_CHOOSER_DIRECTORY";
	public final static String RECONCILIATION_PROPERTIES_FILE_CHOOSER_DIRECTORY = "RECONCILIATION_PROPERTIES_FILE_CHOOSER_DIRECTORY";
	public final static String RECONCILIATION_DOWNLOAD_DIRECTORY = "RECONCILIATION_DOWNLOAD_DIRECTORY";
	public final static String WORKSPACE_DIRECTORY = "WORKSPACE_DIRECTORY";
	public final static String SELECTED_ANON2_OPTIONS = "SELECTED_ANON2_OPTIONS";
	public final static String SELECTED_ANON2_OPTIONS_DEFAULTS_VERSION = "SELECTED_ANON2_OPTIONS_DEFAULTS_VERSION";
	public final static String PSEUDO_ANON_SELECTED = "PSEUDO_ANON_SELECTED";

	private final Preferences preferences = Preferences.userNodeForPackage(UserPreferencesManager.class);

	public void setPreference(final String prefName, final String prefValue) {
		// Preferences.put rejects a null value, so a null value removes the entry instead.
		if (prefValue == null) {
			removePreference(prefName);
			return;
		}

		preferences.put(scopedPreferenceName(prefName), prefValue);
	}

	public String getPreference(final String prefName) {
		return preferences.get(scopedPreferenceName(prefName), null);
	}

	public void setPreference(final String prefName, final boolean prefValue) {
		setPreference(prefName, Boolean.toString(prefValue));
	}

	public boolean getBooleanPreference(final String prefName, final boolean defaultValue) {
		final String value = getPreference(prefName);
		if (value == null) {
			return defaultValue;
		}

		// Any stored text other than "true", in any letter case, reads as false, not as the
		// default.
		return Boolean.parseBoolean(value);
	}

	public void removePreference(final String prefName) {
		preferences.remove(scopedPreferenceName(prefName));
	}

	private String scopedPreferenceName(final String prefName) {
		// A null, empty or blank name fails here, so every get, set and remove rejects it.
		if (prefName == null || prefName.trim().isEmpty()) {
			throw new IllegalArgumentException("prefName cannot be null or empty!");
		}

		final String appPrefix = "Anon2 Desktop" + KEY_SEPARATOR;
		// A name that already carries the prefix is kept as it is. The prefix is never doubled, so
		// the bare name and the prefixed name reach the same key.
		if (prefName.startsWith(appPrefix)) {
			return prefName;
		}

		return appPrefix + prefName;
	}

}
