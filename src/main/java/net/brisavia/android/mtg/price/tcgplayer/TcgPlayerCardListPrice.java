/*
 * Sums the high, low, average and foil prices of a card list, each weighted by its copy count. It
 * marks the total old once any added price is old and keeps the names of cards reported missing.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.price.CardListPrice;

public class TcgPlayerCardListPrice extends TcgPlayerPrice implements CardListPrice<TcgPlayerCardPrice> {

	private List<String> mMissingCards;

	public TcgPlayerCardListPrice() {
		mMissingCards = new ArrayList<String>();
	}

	@Override
	public void addMissing(String name) {
		mMissingCards.add(name);
	}

	@Override
	public int getMissingCardsCount() {
		return mMissingCards.size();
	}

	@Override
	public String getMissingCard(int index) {
		return mMissingCards.get(index);
	}

	@Override
	public void add(TcgPlayerCardPrice price, int copies) {
		// A null price is skipped and not counted as missing; for example, a low price of 0.25
		// with 4 copies adds 1.00 to lowPrice.
		if (price != null) {
			this.hiPrice += price.hiPrice * copies;
			this.lowPrice += price.lowPrice * copies;
			this.avgPrice += price.avgPrice * copies;
			this.foilPrice += price.foilPrice * copies;

			if (price.isOld()) {
				// If one of the card is old, the whole list of cards is
				// old.
				mIsOld = true;
			}
		}
	}
}
