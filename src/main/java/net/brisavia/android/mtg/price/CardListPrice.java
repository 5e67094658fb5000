/*
 * Price of a card list: card prices are added with their copy counts, and cards without a price
 * are recorded by name.
 */
package net.brisavia.android.mtg.price;

public interface CardListPrice<E extends CardPrice> extends Price {
	void addMissing(String cardName);
	/** price may be null. */
	void add(E price, int copies);
	int getMissingCardsCount();
	String getMissingCard(int position);
}
