package net.brisavia.android.mtg.utils;

/**
 * Base of the user card list screens (card lists and trade).
 */
public abstract class MtgCardListBaseFragment extends MtgBaseFragment {

	protected abstract void notifyDataSetChanged();

}
