package net.brisavia.android.mtg.profiles;

import android.content.Intent;

import net.brisavia.android.mtg.utils.MtgBaseActivity;

/**
 * One profile, given by the extra "net.brisavia.mtg.player.id".
 */
public class ProfileDetailsActivity extends MtgBaseActivity<ProfileDetailsFragment> {

	@Override
	protected ProfileDetailsFragment createMainFragment() {
		return ProfileDetailsFragment.newInstance(getIntent().getLongExtra("net.brisavia.mtg.player.id", -1));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Brought back by REORDER_TO_FRONT, possibly for another profile.
		setIntent(intent);
		setMainFragment(createMainFragment());
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}
}
