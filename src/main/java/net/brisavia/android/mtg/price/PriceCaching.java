/*
 * Reads the price caching length in days, stored as a string under "priceCaching" with "3" as the
 * default. It maps 1, 3 and 5 days to labels, and any other count gets the "none" label.
 */
package net.brisavia.android.mtg.price;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.brisavia.android.mtg.R;

public final class PriceCaching {
	public static int getCurrentPriceCaching(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String priceCaching = sharedPreferences.getString("priceCaching", "3");
		// parseInt throws NumberFormatException on non-numeric text.
		return Integer.parseInt(priceCaching);
	}
	
	public static int getSettingTextResId(int priceCachingDays) {
		int textResId = R.string.none;
		switch (priceCachingDays) {
		case 1:
			textResId = R.string.one_day;
			break;
		case 3:
			textResId = R.string.three_days;
			break;
		case 5:
			textResId = R.string.five_days;
			break;
		default:
			break;
		}
		return textResId;
	}
}
