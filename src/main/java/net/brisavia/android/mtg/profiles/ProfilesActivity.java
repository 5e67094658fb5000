package net.brisavia.android.mtg.profiles;

import android.content.Intent;

import net.brisavia.android.mtg.utils.EmptyFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;

/**
 * Profile list; with a detail pane the chosen profile opens beside it.
 */
public class ProfilesActivity extends MtgBaseActivity<ProfilesFragment> {

	private static final String EXTRA_PLAYER_ID = "net.brisavia.mtg.player.id";

	private long mSelectedId = -1;

	@Override
	protected ProfilesFragment createMainFragment() {
		return new ProfilesFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after the list has resumed and rebuilt its adapter. The extra is consumed so that
		// coming back here does not open the profile again.
		long id = getIntent().getLongExtra(EXTRA_PLAYER_ID, -1);
		if (id != -1) {
			getIntent().removeExtra(EXTRA_PLAYER_ID);
			openProfileById(id);
		}
	}

	@Override
	public void openProfileById(long id) {
		if (hasDetailFragment()) {
			mSelectedId = id;
			setDetailsFragment(ProfileDetailsFragment.newInstance(id));
			getMainFragment().setSelectedProfile(id);
		} else {
			super.openProfileById(id);
		}
	}

	@Override
	public void onProfileNameChanged(long profileId) {
		// Reloading the list drops its highlight, so the profile shown in the pane is selected again.
		getMainFragment().onProfileListChanged();
		getMainFragment().setSelectedProfile(mSelectedId);
	}

	@Override
	public void onProfileDeleted(long profileId) {
		mSelectedId = -1;
		getMainFragment().onProfileListChanged();
		setDetailsFragment(new EmptyFragment());
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}
}
