package net.brisavia.android.mtg.deck;

/**
 * Lets a host activity highlight a card of the shown deck.
 */
public interface DeckUpdateListener {
	void setItemSelected(String cardName);
}
