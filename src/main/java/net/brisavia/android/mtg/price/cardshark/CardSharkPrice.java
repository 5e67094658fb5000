/*
 * Holds the normal and foil prices, both 0 by default, and the staleness flag that subclasses set.
 */
package net.brisavia.android.mtg.price.cardshark;

import net.brisavia.android.mtg.price.Price;

public class CardSharkPrice implements Price {

	public Float price = 0.0f;

	public Float foilPrice = 0.0f;

	protected boolean mIsOld;

	@Override
	public boolean isOld() {
		return mIsOld;
	}

}
