/*
 * Base activity for screens built from one main fragment and, in the two-pane layout, a detail
 * fragment. afterCreate installs the main fragment, then fills the detail pane when the layout has
 * one. Navigation requests such as format details, search and single cards open in the detail pane
 * when it exists, and otherwise fall back to the inherited behaviour. Menu selector, action-bar
 * selector and title are all delegated to the main fragment.
 */
package net.brisavia.android.mtg.utils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.format.FormatDetailsFragment;
import net.brisavia.android.mtg.profiles.ProfileDetailsActivity;
import net.brisavia.android.mtg.profiles.ProfileManagerListener;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.search.SearchFragment;
import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

/**
 * F is the concrete main-fragment type, so getMainFragment returns it without a cast.
 */
public abstract class MtgBaseActivity<F extends MtgBaseFragment> extends MtgBaseBaseActivity implements DialogInterface.OnClickListener, ProfileManagerListener {
	private F mMainFragment;
	protected boolean mRegisterForHome = true;

	@Override
	protected void afterCreate(Bundle icicle) { 
		
		// The main fragment must be set first, because the menu and title methods below read it
		// through getMainFragment.
		setMainFragment(createMainFragment());
		if (hasDetailFragment()) {
			if (hasInfoForDetailFragment()) {
				// Subclasses that override hasInfoForDetailFragment to return false get an
				// EmptyFragment placeholder in the detail pane instead of createDetailsFragment's
				// result.
				setDetailsFragment(createDetailsFragment());
			} else { // empty fragment
				setDetailsFragment(new EmptyFragment());
			}
		}
	}
	
	
	protected boolean hasInfoForDetailFragment() {
		return true;
	}
	
	@Override
	protected final int getLayoutResId() {
		// Whether a detail pane exists depends on the layout chosen here; subclasses return true
		// from useSingleFragmentOnTablets to drop the second pane.
		return useSingleFragmentOnTablets() ? R.layout.mtg_default_single : R.layout.mtg_default;
	}

	protected boolean useSingleFragmentOnTablets() {
		return false;
	}


	protected MtgBaseFragment createDetailsFragment() {
		return new EmptyFragment();
	}
	
	
	@Override
	protected Dialog createMenuSelector() {
		return getMainFragment().createMenuSelector();
	}

	
	@Override
	protected boolean usingSelectorOnActionBar() {
		return getMainFragment().usingSelectorOnActionBar();
	}

	protected void setMainFragment(F fragment) {
		mMainFragment = fragment;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_main, fragment);
		// commitAllowingStateLoss lets the swap go through even after the activity state was
		// saved; the change is then not kept across a restore.
		ft.commitAllowingStateLoss();
		// Posted after the fragment is stored so the runnable sees the new main fragment.
		runOnUiThread(mUpdateMenuRunnable);
	}

	public void removeDetailsFragment() {
		if (hasDetailFragment()) {
			FragmentManager fm = getSupportFragmentManager();
			// The detail fragment is looked up by its container id, not by a stored reference.
			Fragment f = fm.findFragmentById(R.id.fragment_detail);
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			ft.commit();
		}
	}
	
	protected abstract F createMainFragment();
	
	@Override
	protected final F getMainFragment() {
		return mMainFragment;
	}

	public void enableControls(boolean enabled) {}


	@Override
	public void openFormatDetails(int formatId) {
		if (hasDetailFragment()) {
			Bundle args = new Bundle();
			// The key must match the one FormatDetailsFragment reads its format id from.
			args.putInt("format.name.argument.int", formatId);
			setDetailsFragment(FormatDetailsFragment.newInstance(args));
		} else {
			super.openFormatDetails(formatId);
		}
	}


	@Override
	public void openProfileById(long id) {
		Intent intent = new Intent(getContext(), ProfileDetailsActivity.class);
		intent.putExtra("net.brisavia.mtg.player.id", id);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	@Override
	public void createNewProfile() {
		ContentValues values = new ContentValues();

		// Inserts a player row with no values set, so the provider supplies every column.
		Uri uri = getContentResolver().insert(MtgTrackerContentProvider.Players.getContentUri(), values);

		// The returned Uri ends with the new row id; for example, a Uri ending in "/12" opens
		// profile 12. Integer.parseInt limits the id to the int range before it is widened to
		// long.
		openProfileById(Integer.parseInt(uri.getLastPathSegment()));
	}
	
	@Override
	public void onProfileNameChanged(long profileId) {}

	@Override
	public void onProfileDeleted(long profileId) {
		// Closes the screen because the profile it was showing no longer exists.
		finish();
	}
	
	

	
	@Override
	protected void openSearchActivity() {
		if (hasDetailFragment()) {
			Bundle args = new Bundle();
			args.putBoolean("search.status.save", true);
			setDetailsFragment(SearchFragment.newInstance(args));
		} else {
			super.openSearchActivity();
		}
	}
	
	
	
	@Override
	public void openSingleCardActivity(String name) {
		if (hasDetailFragment()) {
			setDetailsFragment(CardFragment.newInstance(name, null));
		} else {
			super.openSingleCardActivity(name);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Fragment fragment = getDetailsFragment();
		
		// Only a card shown in the detail pane needs its shared card list saved; other detail
		// fragments save nothing here.
		if (fragment instanceof CardFragment) {
			CardActivity.saveCurrentList(outState);
		}
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Fragment fragment = getDetailsFragment();
		
		if (fragment instanceof CardFragment) {
			CardActivity.restoreList(savedInstanceState);
		}
	}
	
	
	@Override
	protected String getMainTitle() {
		return getMainFragment().getTitle();
	}
	
	
	public static int getPrimaryColor(Context context) {
		// Inflates a dashboard item only to read the themed text color its TextView resolves; a
		// new view is inflated on each call.
		View v = View.inflate(context, R.layout.dashboard_item, null);
		TextView tv = (TextView) v.findViewById(R.id.dashboard_text);
		
		return tv.getCurrentTextColor();
	}
}
