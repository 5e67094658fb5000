/*
 * Lists the purchasable features and maps each to a billing product id and a display label. The
 * product id is the constant name in lower case, e.g. UnlimitedDecks becomes "unlimiteddecks".
 * getFullString formats the unlock_feature text with the label and the cached price from
 * InAppBIllingHelper; that price is empty until prices have been fetched.
 */
package net.brisavia.android.mtg.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import net.brisavia.android.mtg.R;

@SuppressLint("DefaultLocale")
public enum InAppPurchase {

	UnlimitedDecks, Playtest, AdFree, UnlimitedCardLists;

	public String getIabCode() {
		// Lower-cases with the default locale, which the SuppressLint above allows.
		return toString().toLowerCase();
	}

	
	public int getStringResId() {
		int result = 0;
		switch (this) {
		case UnlimitedDecks:
			result = R.string.iab_unlimited_decks;
			break;
		case AdFree:
			result = R.string.iab_ad_free;
			break;
		case Playtest:
			result = R.string.iab_playtest_decks;
			break;
		case UnlimitedCardLists:
			result = R.string.iab_unlimited_card_lists;
			break;
		default:
			// Every current constant is handled above, so this fallback label is not reached with
			// the four constants shown.
			result = R.string.unnamed_player;
			break;
		}
		return result;
	}

	
	public String getFullString(Context context) {
		return String.format(context.getString(R.string.unlock_feature),
				context.getString(getStringResId()), getPrice(context));
	}

	
	private String getPrice(Context context) {
		return InAppBIllingHelper.getItemPrice(getIabCode(),
				context);
	}

}
