/*
 * Runs the multiplayer life counter screen: it builds one player view per configured player from
 * shared preferences, sizes them to the screen, and keeps life snapshots as players change their
 * totals. Player callbacks for a pending change, a finished change or poison feed
 * checkForGameEnded, which uses detectWinner to offer a new game. The answer records a win, loss
 * or draw through the content provider for two-player games and can report the winner to
 * TournamentInfo. onPause writes players, tournament and game type to preferences, and onResume
 * restores them, with setupPlayers deciding whether views are rebuilt and a game started.
 * startNewGame is the only place that resets the histories and the ask-once flag.
 */
package net.brisavia.android.mtg.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.dialogs.NewGameDialog;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

/**
 * Acts as the listener for its own game-over dialog, for Player callbacks and for the
 * NewGameDialog selection.
 */
public class LifeCounterFragment extends MtgBaseFragment
		implements DialogInterface.OnClickListener, PlayerTrackChangeListener, NewGameDialog.OnGameSettingsChangeListener {

	/**
	 * Values of the "buttons_layout" preference, matched in handleButtonsLayout; BUTTONS_MINUS_TOP
	 * keeps the buttons inflated with the player layout unchanged.
	 */
	public static final int BUTTONS_MINUS_TOP = 0;
	public static final int BUTTONS_PLUS_TOP = 1;
	public static final int BUTTONS_MINUS_LEFT = 2;
	public static final int BUTTONS_NONE = 3;

	/**
	 * Game type codes stored under PREF_GAME_TYPE; createPlayerView picks the EDH layout for EDH
	 * and Duel Commander and the plain tracker for the others, and getGameStringByValue maps each
	 * to its label.
	 */
	public static final int GAME_TYPE_BASIC = 0;
	public static final int GAME_TYPE_EDH = 1;
	public static final int GAME_TYPE_2HG = 2;
	public static final int GAME_TYPE_TINY_LEADERS = 3;
	public static final int GAME_TYPE_DUEL_COMMANDER = 4;

	public static final String PREF_GAME_TYPE = "game_type";
	/**
	 * Written in onPause with the player count and game type actually on screen; onResume compares
	 * them with the current settings to decide whether a fresh game is needed.
	 */
	private static final String PREF_LAST_NUM_PLAYERS = "num.players.onPause";
	private static final String PREF_LAST_GAME_TYPE = "pref.gameType.onPause";

	private static final String TAG = "LifeCounterFragment";

    private TournamentInfo mTournamentInfo;

	private List<Player> mPlayers = new ArrayList<Player>();

	/**
	 * startNewGame clears each stack and pushes one baseline snapshot, and every life change
	 * pushes another life snapshot; in this class the energy and poison stacks are only touched in
	 * startNewGame.
	 */
	private Stack<PlayersLife> historyLife = new Stack<PlayersLife>();
	private Stack<PlayersEnergy> historyEnergy = new Stack<PlayersEnergy>();
    private Stack<PlayersPoison> historyPoison = new Stack<PlayersPoison>();

    /**
     * Mirrors the "auto_win_dialog" preference; checkForGameEnded offers a new game only when this
     * is set and mAlreadyAskedThisGame is still false, which startNewGame resets.
     */
    private boolean mAskNewGame;
	private boolean mAlreadyAskedThisGame;

	/**
	 * Negative so they never collide with a player index returned by detectWinner.
	 */
	private static final int NO_WINNER = -2;
	private static final int DRAW = -1;


	@Override
	protected boolean usingSelectorOnActionBar() {
		return true;
	}

    /**
     * Shared by the three buttons of the who-won dialog in handleNewGameClick; which tells
     * onNewGameClicked the button pressed.
     */
    private DialogInterface.OnClickListener mNewGameListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onNewGameClicked(which);
        }
    };

    /**
     * Player 0 is the device's user, so the positive button means index 0 won. The size checks
     * skip single-player games, where getContentValues would need a second player; the record
     * methods themselves write only for two players.
     */
    protected void onNewGameClicked(int which) {
        if (which == Dialog.BUTTON_POSITIVE) { // game won by you
            if (mTournamentInfo != null) {
                mTournamentInfo.setGameWinner(0);
            }
            if (mPlayers.size() > 1) {
                recordGameWin();
            }
            startNewGame();
        } else if (which == Dialog.BUTTON_NEUTRAL) { // game draw
            if (mPlayers.size() > 1) {
                recordGameDraw();
            }
            startNewGame();
        } else if (which == Dialog.BUTTON_NEGATIVE) { // game lost
            if (mPlayers.size() > 1) {
                recordGameLost();
            }
            // With two players a loss means player 1 won, and a single player has no winner to
            // pick. With more players the user has to pick the winner from a list.
            if (mPlayers.size() <= 2) {
                if (tournamentMode) {
                    mTournamentInfo.setGameWinner(1);
                }
                startNewGame();
            } else {
                displayWinnerSelectionPopUp();
            }
        }
    }

    /**
     * Lists every player except index 0, so the item at position which maps back to player which +
     * 1; with four players, picking the second entry reports player 2 as winner in tournament
     * mode.
     */
    private void displayWinnerSelectionPopUp() {
        CharSequence[] sequences = new CharSequence[mPlayers.size() -1];
        for (int i = 1; i < mPlayers.size(); i++) {
            sequences[i - 1] = mPlayers.get(i).getDisplayName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_select_winner));
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (tournamentMode) {
                    mTournamentInfo.setGameWinner(which + 1);
                }
                startNewGame();
            }
        });
        builder.create().show();
    }


    /**
	 * Tracks whether a life change is still pending and which player is being modified, so the
	 * previous player's history can be synced when another player starts changing life.
	 */
	private boolean waitingForLife = false;
	private int playerModifying;

	/**
	 * Mirrors the "tournament_mode" preference read in onResume, which creates mTournamentInfo
	 * whenever this is true.
	 */
	private boolean tournamentMode;
	private boolean shouldReact = false;

	private int mGameType = GAME_TYPE_BASIC;



	@Override
	protected int getFragmentResId() { return R.layout.multiplayer_life_fragment; }

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Reads player count, history and poison visibility and button layout from preferences, using
	 * two players if the count is not a number. A rebuild resets the tournament, creates new
	 * Player objects, lets each link its EDH fields to the full list and, when startGame is set,
	 * saves their fresh status and starts a game. Without a rebuild it only refreshes each
	 * existing player's text and history visibility.
	 */
	private void setupPlayers(boolean startGame, boolean recreateScreen) {
		Log.d(TAG, "setupPlayers (startGame:" + startGame + ", recreateScreen: " + recreateScreen + ")");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int numberOfPlayers = 2;
		try {
			numberOfPlayers = Integer.parseInt(preferences.getString("number_players", "2"));
		} catch (NumberFormatException e) {
			// Keep default value
		}

		boolean showHistory = preferences.getBoolean("show_history", true);
		boolean showPoison = preferences.getBoolean("show_poison", true);
		int buttonsLayout = Integer.parseInt(preferences.getString("buttons_layout", "0"));

		if (recreateScreen || numberOfPlayers != mPlayers.size()) {
			if (mTournamentInfo != null) {
				mTournamentInfo.resetTournament();
			}
			createPlayerViews(numberOfPlayers, showHistory, showPoison, buttonsLayout);
			
			// Runs after all players exist because each one reads the whole list.
			for (int i = 0 ; i < mPlayers.size() ; i++) {
				mPlayers.get(i).populateEDHFields(mPlayers);
			}

			if (startGame) {
				SharedPreferences.Editor editor = preferences.edit();
				for (int i = 0 ; i < mPlayers.size() ; i++) {
					mPlayers.get(i).saveStatus(editor);
				}
				editor.commit();
				startNewGame();
			}
		} else {
			for (int i = 0 ; i < numberOfPlayers ; i++) {
				mPlayers.get(i).updateDisplayString();
				mPlayers.get(i).setShowHistory(showHistory);
			}
		}
	}

	/**
	 * Empties the root layout and mPlayers together so view order and list order stay aligned, and
	 * each Player gets its position i. A separator goes only between neighbours, so n players add
	 * n - 1 separators.
	 */
	public void createPlayerViews(int numberOfPlayers, boolean showHistory, boolean showPoison, int buttonsLayout) {
		ViewGroup linearLayout = (ViewGroup) findViewById(R.id.multiplayer_root_layout);
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mPlayers.clear();

		int singlePlayerWidth = calculatePlayerViewWidth(numberOfPlayers, showHistory);

		for (int i = 0; i < numberOfPlayers; i++) {
			ViewGroup player = createPlayerView(linearLayout, inflater, singlePlayerWidth);
			handleButtonsLayout(buttonsLayout, inflater, player);
			linearLayout.addView(player);
			Player newPlayer = new Player(i, player, getContext(), this, mGameType);
			newPlayer.setupOnMeasured();
			newPlayer.setShowHistory(showHistory);
			mPlayers.add(newPlayer);
			if (i < numberOfPlayers - 1) {
				linearLayout.addView(LayoutInflater.from(getContext()).inflate(R.layout.vertical_separator,
						linearLayout, false));
			}
		}
	}

	protected boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected boolean isBigTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

    /**
     * Splits the screen width among at most 2 players on phones, 3 on large and 6 on extra large
     * screens; isBigTablet is checked last so extra large wins. Example: a phone 1080 px wide with
     * 4 players gives range 2 and 1080 / 2 - 1 = 539 px each; in landscape with history hidden it
     * is 2 * 1080 / (2 * 3) - 1 = 359 px. One player gets the full width.
     */
    private int calculatePlayerViewWidth(int numberOfPlayers, boolean showHistory) {
		int orientation = getResources().getConfiguration().orientation;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float divModifier = 2;
		if (isTablet()) {
			divModifier = 3;
		}
		if (isBigTablet()) {
			divModifier = 6;
		}
		float divModifierRange = Math.min(divModifier, numberOfPlayers);
		int width;
		if (numberOfPlayers == 1) {
			width = displayMetrics.widthPixels;
		} else if (!showHistory && numberOfPlayers > 2 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = (int) (2 * displayMetrics.widthPixels / (divModifierRange * 3) - (divModifierRange - 1));
		} else {
			width = (int) (displayMetrics.widthPixels / divModifierRange - 1);
		}
		return width;
	}

	/**
	 * Alternative button rows are inflated without a parent so replaceView can insert them; the
	 * hidden case keeps the view in the tree but takes no space, and unknown values leave the
	 * default row.
	 */
	@SuppressLint("InflateParams")
    private void handleButtonsLayout(int buttonsLayout, LayoutInflater inflater, ViewGroup player) {
		switch (buttonsLayout) {
			case BUTTONS_MINUS_TOP:
				break;
			case BUTTONS_PLUS_TOP:
				View view = inflater.inflate(R.layout.buttons_layout2, null, false);
				replaceView(R.id.buttons_layout, view, player);
				break;
			case BUTTONS_MINUS_LEFT:
				View biggerView = inflater.inflate(R.layout.buttons_layout3, null, false);
				replaceView(R.id.buttons_layout, biggerView, player);
				break;
			case BUTTONS_NONE:
				player.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
				break;
			default:
		}
	}

	/**
	 * Inflating against the root without attaching supplies layout params, whose width is then set
	 * to the value from calculatePlayerViewWidth. Unknown game types fall back to the plain
	 * tracker.
	 */
	private ViewGroup createPlayerView(ViewGroup linearLayout, LayoutInflater inflater, int width) {
		ViewGroup player;
		switch (mGameType) {
			case GAME_TYPE_BASIC:
			case GAME_TYPE_2HG:
			case GAME_TYPE_TINY_LEADERS:
				player = (ViewGroup) inflater.inflate(R.layout.single_player_tracker, linearLayout, false);
				break;
			case GAME_TYPE_EDH:
			case GAME_TYPE_DUEL_COMMANDER:
				player = (ViewGroup) inflater.inflate(R.layout.single_player_edh, linearLayout, false);
				break;
			default:
				player = (ViewGroup) inflater.inflate(R.layout.single_player_tracker, linearLayout, false);
		}
		ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
		layoutParams.width = width;
		player.setLayoutParams(layoutParams);
		return player;
	}

	/**
	 * Swaps the child with the given id inside its own parent at the same index, so the
	 * replacement keeps the original position among its siblings.
	 */
	private void replaceView(int id, View view, ViewGroup multiplayerRootLayout) {
		View viewById = multiplayerRootLayout.findViewById(id);
		ViewGroup parent = (ViewGroup) viewById.getParent();
		for (int index = 0 ; index < parent.getChildCount() ; index++) {
			if (parent.getChildAt(index).getId() == id) {
				parent.removeViewAt(index);
				parent.addView(view, index);
				break;
			}
		}
	}


	/**
	 * Only the tournament is saved here; player status is written in onPause, which runs before
	 * destruction.
	 */
	@Override
	public final void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (mTournamentInfo != null) {
			mTournamentInfo.saveStatus(preferences);
		}
	}

	@Override
	public final void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();

		if (mTournamentInfo != null) {
			mTournamentInfo.saveStatus(editor);
		}
		for (int i = 0 ; i < mPlayers.size() ; i++) {
			mPlayers.get(i).saveStatus(editor);
		}
		editor.putInt(PREF_GAME_TYPE, mGameType);
		editor.putInt(PREF_LAST_NUM_PLAYERS, mPlayers.size());
		editor.putInt(PREF_LAST_GAME_TYPE, mGameType);
		editor.commit();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		int newNumberOfPlayers = 2;
		try {
			newNumberOfPlayers = Integer.parseInt(preferences.getString("number_players", "2"));
		} catch (NumberFormatException e) {
			// Keep default value
		}

		int prevNumberOfPlayers = preferences.getInt(PREF_LAST_NUM_PLAYERS, 2);
		// True when the configured count differs from the count saved at the last pause, for
		// example 4 now against 2 before.
		boolean recreateScreen = newNumberOfPlayers != prevNumberOfPlayers;

		int prevGameType = preferences.getInt(PREF_LAST_GAME_TYPE, GAME_TYPE_BASIC);
		// getGameString also reloads mGameType from preferences, which the type comparison below
		// depends on.
		String gameString = getGameString(preferences);

		setMenuSelectorText(String.format(getString(R.string.game_type_bar_format), gameString,
				newNumberOfPlayers));

		boolean gameTypeChanged = prevGameType != mGameType;

		// Clearing the list makes setupPlayers rebuild views for any nonzero player count; a new
		// game starts only if the count or type changed, and saved status is then restored into
		// the rebuilt players.
		mPlayers.clear();
		setupPlayers(recreateScreen || gameTypeChanged, false);
		for (int i = 0 ; i < mPlayers.size() ; i++) {
			mPlayers.get(i).restoreStatus(preferences);
		}

		mAskNewGame = preferences.getBoolean("auto_win_dialog", true);
		tournamentMode = preferences.getBoolean("tournament_mode", false);

		// TournamentInfo is created once and kept; its timer runs and the round banner shows only
		// once a tournament has started. Leaving tournament mode stops the timer and clears the
		// stored tournament status.
		if (tournamentMode) {
			if (mTournamentInfo == null) {
				mTournamentInfo = new TournamentInfo(mPlayers, getContext());
			}
			mTournamentInfo.restoreStatus(preferences);
			startTournamentTimer();
			if (mTournamentInfo.isStarted()) {
				findViewById(R.id.round_info).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.round_info).setVisibility(View.GONE);
			}
			mTournamentInfo.displayStars();
		} else {
			if (mTournamentInfo != null) {
				mTournamentInfo.stopTimer();
			}
			TournamentInfo.cleanStatus(preferences);
			findViewById(R.id.round_info).setVisibility(View.GONE);
		}
	}

	/**
	 * Side effect: sets mGameType from the stored setting before mapping it to a label.
	 */
	private String getGameString(SharedPreferences preferences) {
		mGameType = preferences.getInt(PREF_GAME_TYPE, GAME_TYPE_BASIC);
		return getGameStringByValue(getContext(), mGameType);
	}

    /**
     * Returns an empty string for an unknown code.
     */
    public static String getGameStringByValue(Context context, int gameType) {
        String gameString = "";
        switch (gameType) {
            case GAME_TYPE_BASIC:
                gameString = context.getString(R.string.game_type_basic);
                break;
            case GAME_TYPE_EDH:
                gameString = context.getString(R.string.game_type_edh);
                break;
            case GAME_TYPE_2HG:
                gameString = context.getString(R.string.game_type_2hg);
                break;
            case GAME_TYPE_TINY_LEADERS:
                gameString = context.getString(R.string.game_type_tiny_leaders);
                break;
            case GAME_TYPE_DUEL_COMMANDER:
                gameString = context.getString(R.string.game_type_duel_commander);
                break;
        }
        return gameString;
    }

	/**
	 * Resets the ask-once flag and any pending life change, restarts each player for the current
	 * game type, then seeds every history stack with one snapshot of the starting values.
	 */
	private void startNewGame() {
		GoogleAnalyticsTracker.getInstance().trackEvent("game", "newGame", getGameStringByValue(getContext(), mGameType) + "-" + mPlayers.size(), 1);
		waitingForLife = false;

		mAlreadyAskedThisGame = false;
		for (int i = 0 ; i < mPlayers.size() ; i++) {
			mPlayers.get(i).startNewGame(mGameType);
		}

		PlayersLife playersLife = new PlayersLife(mPlayers);
		historyLife.clear();
		historyLife.push(playersLife);
		PlayersPoison playersPoison = new PlayersPoison(mPlayers);
		historyPoison.clear();
		historyPoison.push(playersPoison);
		PlayersEnergy playersEnergy = new PlayersEnergy(mPlayers);
		historyEnergy.clear();
		historyEnergy.push(playersEnergy);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (!tournamentMode) {
			menu.findItem(R.id.menu_start_tournament).setVisible(false);
			menu.findItem(R.id.menu_end_tournament).setVisible(false);
			menu.findItem(R.id.menu_new_round).setVisible(false);
		} else if (!mTournamentInfo.isStarted()) {
			menu.findItem(R.id.menu_start_tournament).setVisible(true);
			menu.findItem(R.id.menu_end_tournament).setVisible(false);
			menu.findItem(R.id.menu_new_round).setVisible(false);
		} else {
			menu.findItem(R.id.menu_start_tournament).setVisible(false);
			menu.findItem(R.id.menu_end_tournament).setVisible(true);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			boolean showNewRound = preferences.getBoolean("short_rounds", true) || mTournamentInfo.isTimeOfTheRound();
			menu.findItem(R.id.menu_new_round).setVisible(showNewRound);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // Cleared before inflating so earlier items are not listed twice.
        menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.life_counter, menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_game) {
			handleNewGameClick();
		} else if (itemId == R.id.menu_clear_game) {
			handleClearGameClick();
		} else if (itemId == R.id.menu_start_tournament) {
			findViewById(R.id.round_info).setVisibility(View.VISIBLE);
			mTournamentInfo.startNextRound();
			startTournamentTimer();
			startNewGame();
			getActivity().supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menu_new_round) {
			mTournamentInfo.startNextRound();
			startTournamentTimer();
			startNewGame();
			getActivity().supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menu_end_tournament) {
			mTournamentInfo.resetTournament();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			mTournamentInfo.saveStatus(preferences);
			findViewById(R.id.round_info).setVisibility(View.GONE);
			getActivity().supportInvalidateOptionsMenu();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * After a yes, restarts the game without recording any result.
	 */
	private void handleClearGameClick() {
		AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
		ab.setMessage(getText(R.string.confirm_reset_game))
				.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startNewGame();
					}
				}).setNegativeButton(getText(android.R.string.no), null).create().show();
	}

	/**
	 * Lets the user report a result before the counters reach an end; the answer goes to
	 * onNewGameClicked.
	 */
	private void handleNewGameClick() {
		AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
		ab.setMessage(getText(R.string.dialog_ask_who_won))
				.setTitle(getText(R.string.new_game))
				.setPositiveButton(getText(R.string.title_win), mNewGameListener)
				.setNeutralButton(getText(R.string.title_draw), mNewGameListener)
				.setNegativeButton(getText(R.string.title_loss), mNewGameListener).create().show();
	}

	/**
	 * Callers must have created mTournamentInfo; the timer is bound to the round_info view only
	 * once a tournament has started.
	 */
	private void startTournamentTimer() {
		if (mTournamentInfo.isStarted()) {
			TextView timerView = (TextView) findViewById(R.id.round_info);
			mTournamentInfo.startTimer(timerView);
		}
	}
	

	/**
	 * Reuses onPause so state is written to preferences whenever instance state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.onPause();
	}

	@Override
	public final void onLifeWillChange(int player, int previousValue) {
		if (waitingForLife && this.playerModifying != player) {
			mPlayers.get(playerModifying).forceHistorySync();
		}
		waitingForLife = true;
		playerModifying = player;
	}

	@Override
	public final void onLifeHasChanged(int player, int change, boolean forced) {
		// A forced change keeps the pending state open, so the next change from another player
		// still forces a sync.
		waitingForLife = forced;
		// Each change pushes a snapshot of every player's life, not just the changed one.
		PlayersLife playersLife = new PlayersLife(mPlayers);
		historyLife.push(playersLife);
		checkForGameEnded();
	}

	/**
	 * Asks at most once per game, with the fragment itself handling the answer in onClick. The
	 * title is from player 0's view: win if only player 0 survives, draw if nobody does, loss
	 * otherwise.
	 */
	private void checkForGameEnded() {
		if (!mAlreadyAskedThisGame && mAskNewGame) {
			int winner = detectWinner();
			if (winner != NO_WINNER) {
				mAlreadyAskedThisGame = true;
				AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(
						getText(R.string.ask_new_game)).setPositiveButton(getText(android.R.string.yes), this)
						.setNegativeButton(getText(android.R.string.no), this).create();
				if (winner == DRAW) {
					dialog.setTitle(getText(R.string.title_draw));
				} else if (winner == 0) {
					dialog.setTitle(getText(R.string.title_win));
				} else {
					dialog.setTitle(getText(R.string.title_loss));
				}
				dialog.show();
			}
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == Dialog.BUTTON_POSITIVE) {
			int winner = detectWinner();
			if (tournamentMode && winner != DRAW && winner != NO_WINNER) {
				mTournamentInfo.setGameWinner(winner);
			}

			if (mPlayers.size() > 1) {
				if (winner == 0) {
					recordGameWin();
				} else if (winner == DRAW) {
					recordGameDraw();
				} else {
					recordGameLost();
				}
			}

			startNewGame();
		}
	}

	/**
	 * Describes player 0's game against player 1 with both decks and the current time in
	 * milliseconds; needs at least two players.
	 */
	private ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("player_id", mPlayers.get(0).getPlayerId());
		contentValues.put("opponent_id", mPlayers.get(1).getPlayerId());
		contentValues.put("deck", mPlayers.get(0).getDeckId());
		contentValues.put("opponent_deck", mPlayers.get(1).getDeckId());
		contentValues.put("date", System.currentTimeMillis());
		return contentValues;
	}

	/**
	 * The win column holds 0 for a loss, 1 for a win and 2 for a draw; games with more than two
	 * players are not stored.
	 */
	private void recordGameLost() {
		if (mPlayers.size() <= 2) {
			ContentValues contentValues = getContentValues();
			contentValues.put("win", 0);
			getContentResolver().insert(MtgTrackerContentProvider.Games.getContentUri(), contentValues);
		}
	}


	private void recordGameDraw() {
		if (mPlayers.size() <= 2) {
			ContentValues contentValues = getContentValues();
			contentValues.put("win", 2);
			getContentResolver().insert(MtgTrackerContentProvider.Games.getContentUri(), contentValues);
		}
	}

	private void recordGameWin() {
		if (mPlayers.size() <= 2) {
			ContentValues contentValues = getContentValues();
			contentValues.put("win", 1);
			getContentResolver().insert(MtgTrackerContentProvider.Games.getContentUri(), contentValues);
		}
	}

	/**
	 * Counts living players and remembers the last living index. Example: three players with only
	 * index 2 alive return 2; none alive returns DRAW; two or more alive return NO_WINNER.
	 */
	private int detectWinner() {
		int aliveCount = 0;
		int winner = NO_WINNER;
		for (int i = 0 ; i < mPlayers.size() ; i++) {
			if (mPlayers.get(i).isAlive()) {
				aliveCount ++;
				winner = i;
			}
		}
		if (aliveCount == 1) {
			return winner;
		} else if (aliveCount == 0) {
			return DRAW;
		} else {
			return NO_WINNER;
		}
	}

	/**
	 * Static so other screens can check a deck against the saved selections without this fragment.
	 */
	public static boolean checkIfDeckIsBeingUsed(String deckName, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int numberOfPlayers = 2;
		try {
			numberOfPlayers = Integer.parseInt(preferences.getString("number_players", "2"));
		} catch (NumberFormatException e) {
			// keep default value
		}
		// Checks the "selectedDeckId" + i keys for each current player. On the first match it shows
		// a toast and returns true.
		for (int i = 0 ; i < numberOfPlayers ; i++) {
			if (deckName.equals(preferences.getString("selectedDeckId" + i, context.getString(R.string.no_deck)))) {
				Toast toast = Toast.makeText(context,
						context.getString(R.string.deck_is_being_used), Toast.LENGTH_SHORT);
				toast.show();
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onPlayerIsPoisoned(int player) {
		checkForGameEnded();
	}

	@Override
	public final void onGameHasChanged() {
		for (int i = 0 ; i < mPlayers.size() ; i++) {
			mPlayers.get(i).onPlayerNameChanged(mPlayers);
		}
	}

	@Override
	protected Dialog createMenuSelector() {
		return new NewGameDialog(getContext(), this);
	}

	@Override
	public void onMenuSelectorSelected(int gameType, int numberOfPlayers) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("number_players", String.valueOf(numberOfPlayers));
		editor.putInt(PREF_GAME_TYPE, gameType);
		editor.commit();
		String gameString = getGameString(preferences);
		setMenuSelectorText(String.format(getString(R.string.game_type_bar_format), gameString, numberOfPlayers));

		setupPlayers(true, true);
		startNewGame();
	}
}
