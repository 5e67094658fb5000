package net.brisavia.android.mtg.search.shared;

/**
 * Position-indexed list of cards handed between screens. An id of 0 or less means the card was not
 * found.
 */
public interface CardList {
	int getCount();
	long getCardId(int pos);
	String getCardName(int pos);
	/** Set short name, or null. */
	String getCardSet(int pos);
}
