package net.brisavia.android.mtg.search.card;

import android.view.ViewGroup;

import net.brisavia.android.mtg.utils.DynamicTab;

/**
 * Tab of the card screen; keeps the owning CardFragment for its actions.
 */
public abstract class CardGenericTab extends DynamicTab {

	protected CardFragment mFragment;

	public CardGenericTab(CardFragment fragment, int buttonId, int layoutResId, ViewGroup tabsRoot) {
		super(fragment, buttonId, layoutResId, tabsRoot);
		mFragment = fragment;
	}

}
