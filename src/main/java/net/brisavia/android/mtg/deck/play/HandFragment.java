/*
 * Runs the hand zone in two phases: ChoosingHand shows keep and mulligan controls, and Playing
 * shows draw and shuffle controls. The sort mode is kept in default SharedPreferences and reaches
 * the list through getSortOrder. The options menu hides whichever sort item is already in use.
 * Game phase and next mulligan size survive recreation through the instance state. Drawing,
 * mulligans and shuffling go through PlaySimulatorDao, and each change that moves cards rebuilds
 * the adapter and updates the activity titles.
 */
package net.brisavia.android.mtg.deck.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.SortMode;

public class HandFragment extends PlaySimulatorBaseFragment implements View.OnClickListener {
	/**
	 * Holds the SortMode name as text and is read back with SortMode.valueOf.
	 */
	private static final String PREF_HAND_SORT = "net.brisavia.mtg.play.hand.sort.pref.string";
	private static final String SAVED_GAME_STATE = "net.brisavia.mtg.play.hand.save.gamestate.string";
	private static final String SAVED_HAND_SIZE = "net.brisavia.mtg.play.hand.save.handsize.int";
	/**
	 * Size of the opening hand; each mulligan draws one fewer.
	 */
	static final int INITIAL_HAND_SIZE = 7;
	private GameState mGameState = GameState.ChoosingHand;
	private SortMode mSortMode;
	private int mCurrentHandSize = INITIAL_HAND_SIZE;

	public static enum GameState {
		ChoosingHand,
		Playing;
	}

	@Override
	protected int getFragmentResId() {
		return R.layout.fragment_play_hand;
	}

	public static Fragment newInstance() {
		return new HandFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		// Read before super.onViewCreated, so mSortMode is already set if the base class asks
		// getSortOrder while setting up; a first run falls back to DRAW_ORDER.
		mSortMode = SortMode.valueOf(prefs.getString(PREF_HAND_SORT, SortMode.DRAW_ORDER.toString()));
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		setHasOptionsMenu(true);

		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.playSimulatorKeepHand).setOnClickListener(this);
		view.findViewById(R.id.playSimulatorTakeMulligan).setOnClickListener(this);
		view.findViewById(R.id.playSimulatorDrawDard).setOnClickListener(this);
		view.findViewById(R.id.playSimulatorShuffleLibrary).setOnClickListener(this);

		// The game state and the hand size of the next mulligan are restored.
		if (savedInstanceState != null) {
			String gameState = savedInstanceState.getString(SAVED_GAME_STATE);
			// A bundle without the key starts again in ChoosingHand.
			mGameState = GameState.valueOf(gameState == null ? GameState.ChoosingHand.toString() : gameState);
			mCurrentHandSize = savedInstanceState.getInt(SAVED_HAND_SIZE, INITIAL_HAND_SIZE);
		}
		// Runs after the restore so the visible controls match the restored phase, whether it is
		// new or restored.
		processGameState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored by enum name so onViewCreated can turn it back with GameState.valueOf.
		outState.putString(SAVED_GAME_STATE, mGameState.toString());
		outState.putInt(SAVED_HAND_SIZE, mCurrentHandSize);
	}

	@Override
	protected SortMode getSortOrder() {
		return mSortMode;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// All five sort items are shown first and then the current one is hidden, so exactly one
		// is hidden for any listed mode.
		menu.findItem(R.id.menu_play_sort_name_asc).setVisible(true);
		menu.findItem(R.id.menu_play_sort_name_desc).setVisible(true);
		menu.findItem(R.id.menu_play_sort_cmc_asc).setVisible(true);
		menu.findItem(R.id.menu_play_sort_cmc_desc).setVisible(true);
		menu.findItem(R.id.menu_play_sort_draw_order).setVisible(true);

		switch(mSortMode) {
		case CMC_ASC:
			menu.findItem(R.id.menu_play_sort_cmc_asc).setVisible(false);
			break;
		case CMC_DESC:
			menu.findItem(R.id.menu_play_sort_cmc_desc).setVisible(false);
			break;
		case DRAW_ORDER:
			menu.findItem(R.id.menu_play_sort_draw_order).setVisible(false);
			break;
		case NAME_ASC:
			menu.findItem(R.id.menu_play_sort_name_asc).setVisible(false);
			break;
		case NAME_DESC:
			menu.findItem(R.id.menu_play_sort_name_desc).setVisible(false);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for the five sort items; any other item is left to the base class.
		boolean consumed = true;

		if (item.getItemId() == R.id.menu_play_sort_cmc_asc) {
			setSortMode(SortMode.CMC_ASC);
		} else if (item.getItemId() == R.id.menu_play_sort_cmc_desc) {
			setSortMode(SortMode.CMC_DESC);
		} else if (item.getItemId() == R.id.menu_play_sort_name_asc){
			setSortMode(SortMode.NAME_ASC);
		} else if (item.getItemId() == R.id.menu_play_sort_name_desc) {
			setSortMode(SortMode.NAME_DESC);
		} else if (item.getItemId() == R.id.menu_play_sort_draw_order) {
			setSortMode(SortMode.DRAW_ORDER);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	private void setSortMode(SortMode sortOrder) {
		mSortMode = sortOrder;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_HAND_SORT, mSortMode.toString());
		// commit writes the preference before returning, so the choice is kept even if the
		// fragment goes away right after.
		editor.commit();

		// A new adapter is needed because the list is sorted only when the adapter is built.
		recreateAdapter();
	}

	@Override
	protected PlayLocation getPlayLocation() {
		return PlayLocation.Hand;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.playSimulatorDrawDard) {
			// drawCard returns false when no card could be drawn, and then the button is disabled
			// instead of refreshing.
			if (PlaySimulatorDao.drawCard(getContentResolver())) {
				recreateAdapter();
				((PlaySimulationActivity) getMtgActivity()).updateTitles();

				// Notify interested parties that the library count has changed
				Intent intent = new Intent();
				// Broadcasts the library action so listeners can update the library count.
				intent.setAction(PlayLocation.Library.getNotificationAction());
				getActivity().sendBroadcast(intent);
			} else {
				v.setEnabled(false);
			}
		} else if (v.getId() == R.id.playSimulatorKeepHand) {
			// Keeping the hand swaps the keep/mulligan controls for the draw controls and then
			// advances the turn.
			mGameState = GameState.Playing;
			processGameState();
			((PlaySimulationActivity) getMtgActivity()).advanceTurn();
		} else if (v.getId() == R.id.playSimulatorTakeMulligan) {
			takeMulligan();
		} else if (v.getId() == R.id.playSimulatorShuffleLibrary) {
			// Only the library order changes here, so the hand list isn't rebuilt.
			PlaySimulatorDao.shuffleLibrary(getContext());
		}
	}

	private void processGameState() {
		if (mGameState == GameState.ChoosingHand) {
			findViewById(R.id.playSimulatorDrawHandLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.playSimulatorDrawCardLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.playSimulatorDrawHandLayout).setVisibility(View.GONE);
			findViewById(R.id.playSimulatorDrawCardLayout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the hand to the library, shuffles it, then draws one card fewer than before. For
	 * example, the first mulligan takes the size from 7 to 6 and draws 6 cards. After seven
	 * mulligans the size is 0, nothing is drawn and the mulligan button is disabled.
	 */
	private void takeMulligan() {
		PlaySimulatorDao.moveHandToLibrary(getContext());
		// Rebuilds the list once the hand has left, before the new cards are drawn.
		recreateAdapter();
		PlaySimulatorDao.shuffleLibrary(getContext());
		mCurrentHandSize--;

		// The result of drawCard isn't checked, so a library that runs out leaves a smaller hand.
		for (int i = 0; i < mCurrentHandSize; i++) {
			PlaySimulatorDao.drawCard(getContentResolver());
		}

		if (mCurrentHandSize == 0) {
			findViewById(R.id.playSimulatorTakeMulligan).setEnabled(false);
		}

		// Rebuilds the list again to show the newly drawn hand.
		recreateAdapter();
		((PlaySimulationActivity) getMtgActivity()).updateTitles();
	}
}
