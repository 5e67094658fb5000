/*
 * Price source for the UNDEFINED engine that has no prices to give. Each price lookup, whether by
 * name or from the local database, returns a new empty UndefinedCardPrice, and list items are
 * UndefinedCardListPrice objects. Price updates and cache cleaning do nothing.
 */
package net.brisavia.android.mtg.price.undefined;

import android.content.Context;

import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.PriceApi;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.search.card.SetInfo;

public class UndefinedPriceApi extends PriceApi<UndefinedCardPrice> {

	public UndefinedPriceApi(Context context) {
		super(context);
	}

	@Override
	public PriceApiFactory.PriceEngine getPriceEngine() {
		return PriceApiFactory.PriceEngine.UNDEFINED;
	}

	@Override
	protected UndefinedCardPrice getPrice(String cardName, SetInfo cardSet) {
		return new UndefinedCardPrice();
	}

	@Override
	public UndefinedCardPrice getCardPriceFromLocalDb(String cardId, SetInfo cardSet) {
		return new UndefinedCardPrice();
	}

	@Override
	protected CardListPrice<UndefinedCardPrice> createCardListItem() {
		return new UndefinedCardListPrice();
	}

	@Override
	protected void updateCardPrice(String cardName, String setId, UndefinedCardPrice price) {}

	@Override
	public void cleanCache() {}

}
