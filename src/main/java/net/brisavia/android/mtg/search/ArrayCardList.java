/*
 * Wraps two parallel arrays as a CardList, pairing mIds[i] with mNames[i]; no entry carries a set.
 */
package net.brisavia.android.mtg.search;

import net.brisavia.android.mtg.search.shared.CardList;

public class ArrayCardList implements CardList {
	private long[] mIds;
	private String[] mNames;

	public ArrayCardList(long[] ids, String[] names) {
		mIds = ids;
		mNames = names;
	}

	@Override
	public int getCount() {
		// A null id array counts as an empty list, and the count comes only from the id array.
		return mIds == null ? 0 : mIds.length;
	}

	@Override
	public long getCardId(int pos) {
		return mIds[pos];
	}

	@Override
	public String getCardName(int pos) {
		return mNames[pos];
	}

	@Override
	public String getCardSet(int pos) {
		return null;
	}

}
