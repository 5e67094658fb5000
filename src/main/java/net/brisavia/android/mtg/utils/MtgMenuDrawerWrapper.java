/*
 * Binds the navigation drawer's entries to the activity's open methods. A tap only records the
 * entry's view id and closes the drawer; the matching screen is opened in onDrawerClosed, so
 * navigation starts after the drawer has finished closing. The entry for the current activity is
 * highlighted, and its listener is swapped for one that just closes the drawer, so tapping it
 * reopens nothing. The unlock entry is hidden for pro installs.
 */
package net.brisavia.android.mtg.utils;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.StatsActivity;
import net.brisavia.android.mtg.TradeActivity;
import net.brisavia.android.mtg.UnlockFeaturesActivity;
import net.brisavia.android.mtg.cardlists.CardListsListActivity;
import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.format.FormatListActivity;
import net.brisavia.android.mtg.game.PlayerLifeActivity;
import net.brisavia.android.mtg.profiles.ProfilesActivity;
import net.brisavia.android.mtg.search.CardSearchActivity;

public class MtgMenuDrawerWrapper implements DrawerLayout.DrawerListener, View.OnClickListener {
	private DrawerLayout mDrawer;
	private MtgBaseBaseActivity mActivity;
	
	/**
	 * 0 means no navigation is pending; it is set by onClick and cleared after each close.
	 */
	private int mSelectedId;
	
	public MtgMenuDrawerWrapper(MtgBaseBaseActivity activity, DrawerLayout drawer) {
		mActivity = activity;
		mDrawer = drawer;
		// Registering this wrapper is what makes onDrawerClosed run the pending navigation.
		mDrawer.setDrawerListener(this);
		
		mDrawer.findViewById(R.id.drawerSearch).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerLife).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerDecks).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerStats).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerProfiles).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerCardLists).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerTrade).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerFormats).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerSettings).setOnClickListener(this);
		mDrawer.findViewById(R.id.drawerFeedback).setOnClickListener(this);
		
		View v = mDrawer.findViewById(R.id.drawerUnlock);
		
		// The pro check runs once here, so the unlock entry's visibility does not change while
		// this wrapper lives.
		if (mActivity.isProVersion()) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}

		// Runs after the generic listeners are set so that the current activity's entry ends up
		// with a DismissListener instead of this wrapper.
		markActivityAsSelected(mActivity, mDrawer);
	}
	
	private void markActivityAsSelected(MtgBaseBaseActivity activity, DrawerLayout drawer) {
		// The exact class name is compared, so a subclass of a listed activity gets no highlight
		// and keeps the navigating listener.
		String activityClassName = activity.getClass().getName();

		if (activityClassName.equals(CardSearchActivity.class.getName())) {
			drawer.findViewById(R.id.drawerSearch).setSelected(true);
			drawer.findViewById(R.id.drawerSearch).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(PlayerLifeActivity.class.getName())) {
			drawer.findViewById(R.id.drawerLife).setSelected(true);
			drawer.findViewById(R.id.drawerLife).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(DecksActivity.class.getName())) {
			drawer.findViewById(R.id.drawerDecks).setSelected(true);
			drawer.findViewById(R.id.drawerDecks).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(StatsActivity.class.getName())) {
			drawer.findViewById(R.id.drawerStats).setSelected(true);
			drawer.findViewById(R.id.drawerStats).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(ProfilesActivity.class.getName())) {
			drawer.findViewById(R.id.drawerProfiles).setSelected(true);
			drawer.findViewById(R.id.drawerProfiles).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(CardListsListActivity.class.getName())) {
			drawer.findViewById(R.id.drawerCardLists).setSelected(true);
			drawer.findViewById(R.id.drawerCardLists).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(TradeActivity.class.getName())) {
			drawer.findViewById(R.id.drawerTrade).setSelected(true);
			drawer.findViewById(R.id.drawerTrade).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(FormatListActivity.class.getName())) {
			drawer.findViewById(R.id.drawerFormats).setSelected(true);
			drawer.findViewById(R.id.drawerFormats).setOnClickListener(new DismissListener());
		} else if (activityClassName.equals(UnlockFeaturesActivity.class.getName())) {
			drawer.findViewById(R.id.drawerUnlock).setSelected(true);
			drawer.findViewById(R.id.drawerUnlock).setOnClickListener(new DismissListener());
		} 
	}
	

	@Override
	public void onClick(View v) {
		mSelectedId = v.getId();
		// Closing the drawer leads to onDrawerClosed, which acts on the id just stored.
		mDrawer.closeDrawers();
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {}

	@Override
	public void onDrawerOpened(View drawerView) {}

	@Override
	public void onDrawerClosed(View drawerView) {
		// mSelectedId holds the id of the item tapped through this listener since the drawer last
		// closed; it is cleared below so a later close does not navigate again.
		if (mSelectedId == R.id.drawerSearch) {
			mActivity.openSearchActivity();
		} else if (mSelectedId == R.id.drawerLife) {
			mActivity.openLifeCounter();
		} else if (mSelectedId == R.id.drawerDecks) {
			mActivity.openDecks();
		} else if (mSelectedId == R.id.drawerStats) {
			mActivity.openStats();
		} else if (mSelectedId == R.id.drawerProfiles) {
			mActivity.openProfiles();
		} else if (mSelectedId == R.id.drawerCardLists) {
			mActivity.openCardLists();
		} else if (mSelectedId == R.id.drawerTrade) {
			mActivity.openTrade();
		} else if (mSelectedId == R.id.drawerFormats) {
			mActivity.openFormats();
		} else if (mSelectedId == R.id.drawerSettings) {
			mActivity.openSettings();
		} else if (mSelectedId == R.id.drawerUnlock) {
			mActivity.openUnlockFeatures();
		} else if (mSelectedId == R.id.drawerFeedback) {
			mActivity.openFacebookPage();
		}
		mSelectedId = 0;
	}

	@Override
	public void onDrawerStateChanged(int newState) {}
	
	/**
	 * Closes the drawer without touching mSelectedId, so the close that follows opens no screen.
	 */
	private class DismissListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mDrawer.closeDrawers();
		}
	}
}
