/*
 * Totals prices over a list of cards, each weighted by its copy count, and records the names of
 * cards without a price. The total becomes old once any added price is old.
 */
package net.brisavia.android.mtg.price.cardshark;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.price.CardListPrice;

public class CardSharkListPrice extends CardSharkPrice implements
		CardListPrice<CardSharkCardPrice> {

	private List<String> mMissingCards;

	public CardSharkListPrice() {
		mMissingCards = new ArrayList<String>();
		// A new total stays fresh until add sees an old card.
		mIsOld = false;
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

	/**
	 * A null price adds nothing and is not recorded as missing; for example, 1.50 with 4 copies
	 * adds 6.00.
	 */
	@Override
	public void add(CardSharkCardPrice price, int copies) {
		if (price != null) {
			this.price += price.price * copies;
			this.foilPrice += price.foilPrice * copies;

			if (price.isOld()) {
				// If one of the card is old, the whole list of cards is
				// old.
				mIsOld = true;
			}
		}
	}

}
