/*
 * Shows and edits one player profile: name and DCI fields saved through PlayerInfo, a decks tab
 * whose checkboxes link decks to the player, and a win/draw/loss line filled by
 * LoadProfileGamesStatsTask. onViewCreated reads the player id from the arguments and loads
 * PlayerInfo. onResume fills the fields and builds a fresh deck adapter, and onPause saves the
 * fields. Deleting from the menu is refused while the player fills a game slot in the shared
 * preferences; otherwise it removes the player's games, deck links and player row, then tells the
 * activity. The hosting activity must implement ProfileManagerListener and be an
 * MtgBaseBaseActivity, because both casts are made.
 */
package net.brisavia.android.mtg.profiles;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.Player;
import net.brisavia.android.mtg.game.dialogs.PlayerInfo;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.stats.Stats;
import net.brisavia.android.mtg.stats.StatsAdapter;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class ProfileDetailsFragment extends MtgBaseFragment implements
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
		LoadProfileGamesStatsTask.LoadProfileGamesStatsListener {

	/**
	 * Set from the arguments in onViewCreated; used as a string in queries and compared as a long
	 * with the game slot preferences.
	 */
	private long mPlayerId;
	private PlayerInfo mPlayerInfo;

	private DecksPlayerAdapter mDeckAdapter;

	// DCI field
	private TextWatcher mDciTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The points button is enabled only while the DCI has six or more characters, e.g.
			// "12345" leaves it disabled and "123456" enables it.
			if (s.toString().length() > 5) {
				findViewById(R.id.buttonViewPlaneswalkerPoints).setEnabled(true);
			} else {
				findViewById(R.id.buttonViewPlaneswalkerPoints).setEnabled(false);
			}
		}
	};

	private static final String ARG_PLAYER_ID = "net.brisavia.mtg.player.id";

	/**
	 * The id is kept in the fragment arguments, so a fragment recreated by the system reads the
	 * same id back.
	 */
	public static ProfileDetailsFragment newInstance(long id) {
		ProfileDetailsFragment fragment = new ProfileDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PLAYER_ID, id);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected int getFragmentResId() {
		return R.layout.profile_details;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	setHasOptionsMenu(true);
    	// Needs arguments set through newInstance; without them getArguments() returns null here.
    	mPlayerId = getArguments().getLong(ARG_PLAYER_ID);
    	mPlayerInfo = PlayerInfo.getById(String.valueOf(mPlayerId), getContext());
    	addTab(R.id.segmented_profile_info, R.id.view_profile_info);
    	addTab(R.id.segmented_profile_decks, R.id.view_profile_decks);
    	// Starts on the first tab added, the profile info view.
    	openTabByPosition(0);
    	// The stats load in the background by player id, and the result arrives in
    	// onStatsRetrievalCompleted.
    	new LoadProfileGamesStatsTask(this, getContext()).execute(mPlayerInfo.getPlayerId());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Edits are saved on every pause. The DCI watcher is removed because onResume adds it
		// again, so it is never attached twice.
		saveProfileInfo();
		((TextView) findViewById(R.id.profileDetailsDci)).removeTextChangedListener(mDciTextChangedListener);
	}

	/**
	 * Copies both fields into PlayerInfo, saves it, and tells the activity the name may have
	 * changed. It runs on pause, when the name field loses focus, and before the points page
	 * opens.
	 */
	protected void saveProfileInfo() {
		// Save modified name
		TextView nameField = (TextView) findViewById(R.id.profileDetailsName);
		mPlayerInfo.setPlayerName(nameField.getText().toString());
		// Save DCI
		TextView dciField = (TextView) findViewById(R.id.profileDetailsDci);
		mPlayerInfo.setDci(dciField.getText().toString());

		mPlayerInfo.saveData(getContext());
		((ProfileManagerListener) getActivity()).onProfileNameChanged(mPlayerId);
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView name = (TextView) findViewById(R.id.profileDetailsName);
		name.setText(mPlayerInfo.getPlayerName());
		name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveProfileInfo();
				}
			}
		});
		
		TextView dci = (TextView) findViewById(R.id.profileDetailsDci);
		dci.setText(mPlayerInfo.getDci());
		dci.addTextChangedListener(mDciTextChangedListener);
		findViewById(R.id.buttonViewPlaneswalkerPoints).setOnClickListener(this);
		// The initial button state comes from the stored DCI; after that the DCI watcher updates
		// it as the user types.
		findViewById(R.id.buttonViewPlaneswalkerPoints).setEnabled(mPlayerInfo.hasDci());

		loadDecksOfUser();
	}
	
	private void loadDecksOfUser() {
		((EditText) findViewById(R.id.decks_filter)).addTextChangedListener(this);
		// The previous resume's adapter gives up its cursor and observer before it is replaced.
		if (mDeckAdapter != null) {
			mDeckAdapter.changeCursor(null);
		}
		// A new adapter each resume requeries the decks and their links, so changes made elsewhere
		// show up.
		mDeckAdapter = new DecksPlayerAdapter(getContext(), String.valueOf(mPlayerId));
		ListView deckList = (ListView) findViewById(R.id.deck_list);
		deckList.setAdapter(mDeckAdapter);
		// A row tap opens the deck, while checkbox taps are handled inside the adapter.
		deckList.setOnItemClickListener(this);
	}
	@Override
	public void onStatsRetrievalCompleted(Stats stats) {
		// Any exception while filling the stats views is caught and ignored, leaving the line as
		// it was or only partly set.
		try {
			int gamesLost = stats.getLost();
			TextView statsLineText = (TextView) findViewById(R.id.stats_line_text);
			TextView statsLineWin = (TextView) findViewById(R.id.stats_line_win);
			ProgressBar statsLineBar = (ProgressBar) findViewById(R.id.stats_line_bar);
			// With no games, the bar is hidden and an empty-stats text is shown instead of
			// dividing by zero.
			if (stats.getTotal() == 0) {
				statsLineText.setText(getText(R.string.stats_empty));
				statsLineWin.setText("");
				statsLineBar.setVisibility(View.INVISIBLE);
			} else {
				statsLineBar.setVisibility(View.VISIBLE);
				// Integer percentages stack on one bar: 3 wins, 1 draw and 6 losses out of 10 give
				// progress 30 and secondary 100 - 60 = 40, so draws fill the band from 30 to 40.
				statsLineBar.setProgress(stats.getWins() * 100 / stats.getTotal());
				statsLineBar.setSecondaryProgress(100 - (gamesLost * 100 / stats.getTotal()));
				statsLineText.setText(String.format(getString(R.string.stats_overview), stats.getTotal()));
				statsLineWin.setText(
						StatsAdapter.formatStatsString(getActivity(), stats.getWins(), stats.getDraws(), gamesLost));
			}
		} catch (Exception e) {}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.profile_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_profile_delete) {
			// A player who is still in a game slot cannot be deleted.
			if (isUserInGame()) {
				Toast.makeText(getContext(), getString(R.string.error_delete_user_in_game), Toast.LENGTH_LONG).show();
			} else {
				askForDeleteConfirmation();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	private boolean isUserInGame() {
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getContext());
		// Two players are assumed when the preference is missing or is not a number.
		int numberOfPlayers = 2;
		try {
			numberOfPlayers = Integer.parseInt(prefs.getString("number_players", "2"));
		} catch (NumberFormatException e) {}
		// Checks each slot's stored player id; -1 stands for an empty slot and never equals a
		// stored row id.
		for (int i = 0; i < numberOfPlayers; i++) {
			if (prefs.getLong(Player.getPrefsKeyId(i), -1) == mPlayerId) {
				return true;
			}
		}
		return false;
	}

	private void askForDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setMessage(getText(R.string.profile_delete_confirmation))
			.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs only after the user confirms with the positive button.
					deleteUser();
					dialog.dismiss();
				}
			}).setNegativeButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
		builder.create().show();
	}

	/**
	 * Removes games where the player was either side, then the deck links, then the player row,
	 * and only then tells the activity to drop the profile.
	 */
	protected void deleteUser() {
		ContentResolver cr = getContext().getContentResolver();
		String playerId = String.valueOf(mPlayerId);
		//Delete all games played
		cr.delete(MtgTrackerContentProvider.Games.getContentUri(),
				"player_id = ? OR opponent_id = ?",
				new String[]{playerId, playerId});
		//Delete all decks information
		cr.delete(MtgTrackerContentProvider.DecksPlayer.getContentUri(),
				"player_id = ?",
				new String[]{playerId});
		
		//Delete player
		cr.delete(MtgTrackerContentProvider.Players.getContentUri(),
				"_id = ?",
				new String[]{playerId});
		((ProfileManagerListener) getActivity()).onProfileDeleted(mPlayerId);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each change to the deck filter box re-queries decks by name through the adapter's filter
		// provider.
		mDeckAdapter.getFilter().filter(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * id is the deck's "_id" from the adapter cursor, passed to the activity to open that deck.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		((MtgBaseBaseActivity) getActivity()).openDeckActivity(id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonViewPlaneswalkerPoints) {
			// Saving first makes the page address use the DCI as currently typed, not the last
			// stored one.
			saveProfileInfo();
			String searchUrl = String.format("https://www.wizards.com/Magic/PlaneswalkerPoints/%s", mPlayerInfo.getDci());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(searchUrl));
			startActivity(intent);
		}
	}
}
