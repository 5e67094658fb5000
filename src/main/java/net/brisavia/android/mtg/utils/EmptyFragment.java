package net.brisavia.android.mtg.utils;

import net.brisavia.android.mtg.R;

/**
 * Placeholder for an empty detail pane.
 */
public class EmptyFragment extends MtgBaseFragment {

	@Override
	protected int getFragmentResId() {
		return R.layout.empty_fragment;
	}

}
