/*
 * Shows the graveyard cards; the base fragment does the listing, and this class gives only the
 * layout, zone and factory.
 */
package net.brisavia.android.mtg.deck.play;

import android.support.v4.app.Fragment;

import net.brisavia.android.mtg.R;

public class GraveyardFragment extends PlaySimulatorBaseFragment {
	@Override
	protected int getFragmentResId() {
		return R.layout.fragment_play_graveyard;
	}

	public static Fragment newInstance() {
		return new GraveyardFragment();
	}

	@Override
	protected PlayLocation getPlayLocation() {
		return PlayLocation.Graveyard;
	}
}
