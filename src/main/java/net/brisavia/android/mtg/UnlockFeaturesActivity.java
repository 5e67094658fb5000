/*
 * Hosts the feature-unlock screen as a top-level activity whose only pane is a new
 * UnlockFeaturesFragment.
 */
package net.brisavia.android.mtg;

import net.brisavia.android.mtg.utils.MtgBaseActivity;

public class UnlockFeaturesActivity extends MtgBaseActivity<UnlockFeaturesFragment> {

	@Override
	protected UnlockFeaturesFragment createMainFragment() {
		return UnlockFeaturesFragment.newInstance();
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}
}
