/*
 * Receives the id of a deck that has been deleted.
 */
package net.brisavia.android.mtg.deck;

public interface DeleteDeckListener {
	void onDeckDeleted(long deckId);
}
