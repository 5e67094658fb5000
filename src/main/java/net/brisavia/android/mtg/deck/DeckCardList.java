package net.brisavia.android.mtg.deck;

import net.brisavia.android.mtg.search.shared.CardList;

/**
 * The deck's cards by card position, separators left out.
 */
public class DeckCardList implements CardList {
	private DeckCardsAdapter mAdapter;

	public DeckCardList(DeckCardsAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public int getCount() {
		return mAdapter.getCardListCount();
	}

	@Override
	public long getCardId(int pos) {
		// -1 (not opened) when the position holds no card.
		try {
			return Long.parseLong(mAdapter.getColumnByCardPosition("card_id", pos));
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public String getCardName(int pos) {
		return mAdapter.getColumnByCardPosition("card_name", pos);
	}

	@Override
	public String getCardSet(int pos) {
		return null;
	}
}
