package net.brisavia.android.mtg.stats;

import android.os.Bundle;

/**
 * Filtered stats in StatsActivity's detail pane; the options menu stays with the list beside it.
 */
public class StatsDetailFragment extends StatsFragment {

	public static StatsDetailFragment newInstance(Bundle args) {
		StatsDetailFragment fragment = new StatsDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected boolean getUsesOptionsMenu() {
		return false;
	}
}
