/*
 * Holds four price figures as public fields; isOld reports mIsOld, which subclasses set.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import net.brisavia.android.mtg.price.Price;

public abstract class TcgPlayerPrice implements Price {

	public float hiPrice;
	public float lowPrice;
	public float avgPrice;
	public float foilPrice;

	protected boolean mIsOld;

	@Override
	public boolean isOld() {
		return mIsOld;
	}

}
