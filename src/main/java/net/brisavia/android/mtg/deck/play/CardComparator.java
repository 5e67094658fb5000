package net.brisavia.android.mtg.deck.play;

import java.util.Comparator;
import java.util.HashMap;

import net.brisavia.android.mtg.search.SortMode;

/**
 * Orders card rows (maps of column name to string value) by the given sort mode.
 */
public class CardComparator implements Comparator<HashMap<String, String>>{
	private SortMode mSortOrder;

	public CardComparator(SortMode sortOrder) {
		mSortOrder = sortOrder;
	}

	@Override
	public int compare(HashMap<String, String> a, HashMap<String, String> b) {
		int ret = 1;
		if (mSortOrder == null) {
			ret = 1;
		} else {
			switch (mSortOrder) {
			case CMC_ASC:
				// cmc holds a whole number as text (empty when unknown), so the shorter text is the
				// lower value and "9" sorts before "10". Ties fall back to cost in reverse order,
				// then to name.
				ret = a.get("cmc").length() - b.get("cmc").length();
				if (ret == 0) {
					ret = a.get("cmc").compareToIgnoreCase(b.get("cmc"));
				}
				if (ret == 0) {
					ret = -a.get("cardCost").compareToIgnoreCase(b.get("cardCost"));
				}
				if (ret == 0) {
					ret = a.get("cardName").compareToIgnoreCase(b.get("cardName"));
				}
				break;
			case CMC_DESC:
				// Same chain reversed: cmc descending, then cost ascending, then name ascending.
				ret = b.get("cmc").length() - a.get("cmc").length();
				if (ret == 0) {
					ret = -a.get("cmc").compareToIgnoreCase(b.get("cmc"));
				}
				if (ret == 0) {
					ret = a.get("cardCost").compareToIgnoreCase(b.get("cardCost"));
				}
				if (ret == 0) {
					ret = a.get("cardName").compareToIgnoreCase(b.get("cardName"));
				}
				break;
			case NAME_ASC:
				ret = a.get("cardName").compareToIgnoreCase(b.get("cardName"));
				break;
			case NAME_DESC:
				ret = -a.get("cardName").compareToIgnoreCase(b.get("cardName"));
				break;
			case DRAW_ORDER:
				ret = -1;
				break;
			default:
				ret = 0;
				break;
			}
		}
		return ret;
	}

}
