package net.brisavia.android.mtg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads user settings from the default preferences.
 */
public final class Config {

	static final String USE_EXTENDED_DECK_VIEW = "useExtendedDeckView";

	private Config() {
	}

	public static String getTheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(Settings.SETTING_THEME, Settings.THEME_LIGHT);
	}

	/** Deck shown in 9-10 sections (instants, sorceries, ...) instead of 5. */
	public static boolean useExtendedDeckView(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USE_EXTENDED_DECK_VIEW, false);
	}

	/** Whether basic lands are priced. */
	public static boolean getUseBasicLands(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Settings.USE_BASIC_LANDS, false);
	}
}
