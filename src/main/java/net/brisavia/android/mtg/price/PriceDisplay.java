/*
 * Picks between the normal/foil and low/average/high price layouts, stored by constant name under
 * "priceDisplay" with NormalFoil as the default. PriceView uses it to decide which TCGPlayer
 * fields show.
 */
package net.brisavia.android.mtg.price;

import android.content.Context;
import android.preference.PreferenceManager;

import net.brisavia.android.mtg.R;

public enum PriceDisplay {
	NormalFoil, 
	LowAvgHigh;

	public static PriceDisplay getPreferredPriceDisplay(Context context) {
		String defaultValue = PriceDisplay.NormalFoil.toString();
		String priceDisplay = PreferenceManager.getDefaultSharedPreferences(context).getString("priceDisplay",
				defaultValue);
		// valueOf throws IllegalArgumentException on an unknown stored name.
		return PriceDisplay.valueOf(priceDisplay);
	}
	
	public int getSettingTextResId() {
		int textResId = 0;
		switch (this) {
		case LowAvgHigh:
			textResId = R.string.price_display_low_avg_high;
			break;
		case NormalFoil:
			textResId = R.string.price_display_normal_foil;
			break;
		}
		return textResId;
	}
}
