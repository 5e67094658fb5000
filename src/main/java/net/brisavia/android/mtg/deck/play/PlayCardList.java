/*
 * Copies a play zone's cards into a new list sorted like the adapter. Positions then match the
 * shown rows, and the order stays fixed while this object is used.
 */
package net.brisavia.android.mtg.deck.play;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.search.shared.CardList;

/**
 * The cards of a zone in the order CardPlayListAdapter shows them.
 */
public class PlayCardList implements CardList {
	private List<HashMap<String, String>> mCards;

	public PlayCardList(PlayLocation location, SortMode sortMode) {
		mCards = new ArrayList<HashMap<String, String>>(PlaySimulatorDao.getList(location));
		Collections.sort(mCards, new CardComparator(sortMode));
	}

	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public long getCardId(int pos) {
		// Card ids are stored as strings in each map and parsed here; a missing or non-numeric id
		// throws NumberFormatException.
		return Long.parseLong(mCards.get(pos).get("cardId"));
	}

	@Override
	public String getCardName(int pos) {
		return mCards.get(pos).get("cardName");
	}

	@Override
	public String getCardSet(int pos) {
		// Play cards carry no set, so this is always null.
		return null;
	}
}
