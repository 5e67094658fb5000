/*
 * Two callbacks, each receiving only a card's name as text.
 */
package net.brisavia.android.mtg.search.card;

public interface CardFragmentListener {
	void addToCardList(String cardName);
	void addToDeck(String cardName);
}
