package net.brisavia.android.mtg.utils;

import net.brisavia.android.mtg.search.SortMode;

/**
 * Base of fragments that show a sorted card list.
 */
public abstract class MtgListBaseFragment extends MtgBaseFragment {

	protected SortMode getSortMode() {
		return getDeckSortMode();
	}

}
