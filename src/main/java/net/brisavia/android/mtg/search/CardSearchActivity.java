/*
 * Hosts the search screen and, when the layout has a details pane, shows the chosen card there
 * instead of opening CardActivity. Search status is saved and restored through the main fragment
 * alongside the activity's own state. The details and image menu items store the default card tab
 * and broadcast the change to all fragments. A configuration change marks the intent so that
 * search status can be restored.
 */
package net.brisavia.android.mtg.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentUtils;
import android.view.MenuItem;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.EmptyFragment;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * The main Activity that keeps a {@link SearchFragment}.
 * 
 */
public class CardSearchActivity extends MtgBaseActivity<SearchFragment> {
	public final static String SEARCH_STRING = "search_string";
	public final static String BASIC_CURSOR_RESULT = "param.basic.cursor.preload";

	@Override
	protected SearchFragment createMainFragment() {
		return SearchFragment.newInstance(getIntent().getExtras());
	}

	@Override
	protected MtgBaseFragment createDetailsFragment() {
		// With no extras the details pane starts empty; otherwise the extras go straight to a card
		// fragment.
		return getIntent().getExtras() == null ? new EmptyFragment() : CardFragment.newInstance(getIntent().getExtras());
	}

	@Override
	protected boolean isTopLevelActivity() {
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent calls see the new extras.
		setIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The fragment's search status is saved whenever the activity saves its state, and it is
		// restored after the base restores its own.
		getMainFragment().saveSearchStatus();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		getMainFragment().restoreSearchStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_card_view_details:
		case R.id.menu_card_view_image:

			int newVal = item.getItemId() == R.id.menu_card_view_details ? 0 : 1;

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			editor.putInt("card.detail.last.tab.pref", newVal);
			editor.commit();

			// propagate the change to all fragments
			FragmentUtils.propagateEventToAllFragments(getSupportFragmentManager(),
					"default.tab.changed.event", null);

			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// The flag goes on the intent before the base class handles the change.
		getIntent().putExtra("search.status.restore", true);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void openCardActivity(CardList cardList, int position) {
		// In two-pane mode the list is still shared with CardActivity. The card at position opens
		// in the details pane by name and set, and the same name is highlighted in the results.
		// With one pane, the base opens the activity.
		if (hasDetailFragment()) {
			CardActivity.storeSharedCardList(cardList);
			setDetailsFragment(CardFragment.newInstance(cardList.getCardName(position), cardList.getCardSet(position)));
			getMainFragment().setItemSelected("name", cardList.getCardName(position));
		} else {
			super.openCardActivity(cardList, position);
		}
	}

}
