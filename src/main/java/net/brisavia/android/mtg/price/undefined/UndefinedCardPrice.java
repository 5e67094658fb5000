/*
 * A card price with no data: it is never old, never missing, and getUrl returns null.
 */
package net.brisavia.android.mtg.price.undefined;

import net.brisavia.android.mtg.price.CardPrice;

public class UndefinedCardPrice implements CardPrice {

	@Override
	public boolean isOld() {
		return false	;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public boolean isMissing() {
		return false;
	}

}
