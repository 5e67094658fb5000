/*
 * A card list price with no data: it is never old, ignores the cards added to it, and reports no
 * missing cards.
 */
package net.brisavia.android.mtg.price.undefined;

import net.brisavia.android.mtg.price.CardListPrice;

public class UndefinedCardListPrice implements CardListPrice<UndefinedCardPrice>{

	@Override
	public boolean isOld() {
		return false;
	}
	
	public void addMissing(String card) {}

	public void add(UndefinedCardPrice price, int numberOfCards) {}

	@Override
	public int getMissingCardsCount() {
		return 0;
	}

	@Override
	public String getMissingCard(int index) {
		// Returns null for any index, since the list never holds missing cards.
		return null;
	}

}
