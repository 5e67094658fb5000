/*
 * Hosts the statistics screen, with a StatsFragment as the main pane and, when a detail pane
 * exists or the launch intent carries extras, a StatsDetailFragment built from those extras.
 * Filter choices either replace the detail pane or relaunch this activity carrying them, and a
 * stats change reloads both fragments.
 */
package net.brisavia.android.mtg;

import android.content.Intent;
import android.os.Bundle;

import net.brisavia.android.mtg.stats.StatsDetailFragment;
import net.brisavia.android.mtg.stats.StatsFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class StatsActivity extends MtgBaseActivity<StatsFragment> implements
		StatsFragment.StatsFragmentListener {

	@Override
	protected StatsFragment createMainFragment() {
		return hasDetailFragment() ? StatsFragment.newInstance(new Bundle()) : new StatsFragment();
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		return StatsDetailFragment.newInstance(getIntent().getExtras());
	}

	@Override
	protected boolean hasInfoForDetailFragment() {
		return getIntent().getExtras() != null;
	}

	@Override
	public void filterStats(String deck, String opponent, String opDeck) {
		Bundle bundle = new Bundle();
		bundle.putString("filter_deck", deck);
		bundle.putString("filter_oponent", opponent);
		bundle.putString("filter_op_deck", opDeck);

		// With a detail pane the filtered view is swapped in place; otherwise a new StatsActivity
		// starts whose non-null extras make hasInfoForDetailFragment true, so it builds its detail
		// fragment from this same bundle.
		if (hasDetailFragment()) {
			setDetailsFragment(StatsDetailFragment.newInstance(bundle));
		} else {
			Intent i = new Intent(this, StatsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	@Override
	public void onStatsChanged() {
		getMainFragment().reloadStats();
		MtgBaseFragment detailFragment = getDetailsFragment();
		if (detailFragment != null) {
			((StatsFragment) detailFragment).reloadStats();
		}
	}

    @Override
    protected boolean isTopLevelActivity(){
        return true;
    }
}
