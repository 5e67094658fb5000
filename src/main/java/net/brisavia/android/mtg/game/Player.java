/*
 * Runs one player's panel of a life counter. The panel tracks three TrackableValue counters (life,
 * energy, poison), and one of them at a time is the current value. Buttons, vertical drags and an
 * edit dialog change that value. Button taps and drags show the change at once and commit it to
 * the history later, either after a one-second java.util.Timer or on a forced sync, and then tell
 * the PlayerTrackChangeListener. Player and deck names come from the content provider. Per-player
 * state is saved and restored through SharedPreferences under keys ending in the zero-based
 * position.
 */
package net.brisavia.android.mtg.game;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.dialogs.PlayerInfo;
import net.brisavia.android.mtg.game.dialogs.PlayerSelectionDialog;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseActivity;
import net.brisavia.android.mtg.utils.SingleValueEditDialog;

/**
 * Listens to clicks and touches on its own views. It is also the ValueEditListener of the dialog
 * that edits the current value, so a typed value arrives in onValueUpdated.
 */
public class Player implements View.OnClickListener, View.OnTouchListener, SingleValueEditDialog.ValueEditListener {
    public static final String SELECTED_DECK = "selectedDeck";
    /**
     * Prefix of the preference key for a player's deck id; the position is appended, so the first
     * player's key is selectedDeckId0.
     */
    public static final String SELECTED_DECK_ID = "selectedDeckId";
    
    /**
     * Each prefix gets mPosition appended in saveStatus and restoreStatus. The second player's
     * tracker key is current_tracked_value_p_1, and the games-won key, which has no separator,
     * becomes gamesWon1.
     */
    private static final String SETTINGS_TRACKED_VALUE = "current_tracked_value_p_";
    private static final String SETTINGS_GAMES_WON = "gamesWon";
    private static final String SETTINGS_GENERAL_CASTS_P = "general_casts_p_";
    private static final String SETTINGS_SHOW_MANA_POOL_P = "show_mana_pool_p_";
    
    private EdhHandler mEdhHandler;
    /**
     * Created at field initialisation because the constructor attaches its view before
     * initialSetup runs.
     */
    private ManaPoolHandler mManaPoolHandler = new ManaPoolHandler();

    private Context mContext;
    private TextView mCurrentValueText;
    private TextView mTrackedHistoryText;
    private TextView mTmpValueText;
    private TextView mLastValueText;
    private TextView mPlayerNameText;

    /**
     * numGamesWon picks the stars in displayStars. mPosition is the zero-based index used in every
     * preference key and in listener calls.
     */
    int numGamesWon, mPosition;
    /**
     * A deck id of "0" means no deck; queryDeckName also sets mDeckId to "0" when the stored id
     * matches no row.
     */
    private String mDeckId, mDeckName;

    /**
     * The counter that the buttons, drags and edit dialog change. mCurrentValueText always points
     * at this counter's own text view.
     */
    TrackableValue mCurrentTrackableValue;
    TrackableValue mLife = new TrackableValue(R.id.lifeTrackerImage,
            R.id.lifeTrackerText, R.id.lifeTrackerDivider,
            TrackableValue.Tracker.Life);
    TrackableValue mEnergy = new TrackableValue(R.id.energyTrackerImage,
            R.id.energyTrackerText, R.id.energyTrackerDivider,
            TrackableValue.Tracker.Energy);
    TrackableValue mPoison = new TrackableValue(R.id.poisonTrackerImage,
            R.id.poisonTrackerText, R.id.poisonTrackerDivider,
            TrackableValue.Tracker.Poison);

    /**
     * Holds the pending commit of a delayed change. It is replaced on each delayed change, and the
     * posted commit compares against it by identity.
     */
    private Timer mTimer;
    private int mTextColorPrimary;
    private View mRootView;

    /**
     * The drag start Y and whether the gesture may still count as a tap that opens the edit
     * dialog.
     */
    private float mStartY;
    private boolean mShowDialog;

    private PlayerTrackChangeListener mListener;
    /**
     * Shared by every Player and loaded once by the first initialSetup.
     */
    private static Drawable star1, star2;
    private ScrollView mScrollView;
    private TextView mGeneralCasts;
    private int mGeneralCastCounter;
    /**
     * Selects the starting life in startNewGame and the loss rules in isAlive.
     */
    private int mGameType;
    /**
     * Mirrors whether the flipper shows the mana pool. Each showNext toggles it, and startNewGame,
     * saveStatus and showLifeCounter rely on the two staying in step.
     */
    private boolean mShowingManaPool;
    private String mDisplayName;
    /**
     * -1 means no player id is stored; getDisplayNameById then resolves or creates one by name.
     */
    private long mPlayerId;

    /**
     * The order matters. The primary colour must be read before initialSetup, whose setTextColor
     * calls use it. initialSetup must set mRootView and mContext before startNewGame reads
     * preferences and resets the counters.
     */
    public Player(int position, View view, Context ctx,
            PlayerTrackChangeListener listener, int gameType) {
        mManaPoolHandler.onViewCreated(view.findViewById(R.id.mana_pool_layout), this);
        mTextColorPrimary = MtgBaseActivity.getPrimaryColor(ctx);
        initialSetup(position, view, ctx, listener);
        startNewGame(gameType);
        mGameType = gameType;

        // This runs after initialSetup because it needs mContext.
        ViewAnimator flipper = (ViewAnimator) view.findViewById(R.id.viewFlipper);
        flipper.setInAnimation(mContext, R.anim.grow_from_middle);
        flipper.setOutAnimation(mContext, R.anim.shrink_to_middle);
    }

    private void initialSetup(int position, View view, Context ctx,
            PlayerTrackChangeListener listener) {

        mEdhHandler = new EdhHandler(view);
        // setCompoundDrawables draws with each drawable's own bounds, so the stars get 32x32
        // bounds once here rather than intrinsic ones.
        if (star1 == null) {
            star1 = ctx.getResources().getDrawable(R.drawable.star_1);
            star2 = ctx.getResources().getDrawable(R.drawable.star_2);

            star1.setBounds(0, 0, 32, 32);
            star2.setBounds(0, 0, 32, 32);
        }

        mRootView = view;
        mPosition = position;
        mContext = ctx;
        mListener = listener;

        // switchCurrentTrackedValue at the end of setup repoints this field at the life tracker's
        // own text view.
        mCurrentValueText = (TextView) view.findViewById(R.id.current_life);
        mCurrentValueText.setTextColor(mTextColorPrimary);

        // The touch area gets both listeners. onTouch returns true and consumes every event, so
        // the click listener runs only through onTouch's own onClick(v) call on a tap.
        view.findViewById(R.id.current_life_touch_area).setOnClickListener(this);
        view.findViewById(R.id.current_life_touch_area).setOnTouchListener(this);

        setTextColor(mLife);
        setTextColor(mPoison);
        setTextColor(mEnergy);

        mPlayerNameText = (TextView) view.findViewById(R.id.player_name);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_history);
        mTrackedHistoryText = (TextView) view.findViewById(R.id.history_life);
        mTmpValueText = (TextView) view.findViewById(R.id.tmp_life);
        mLastValueText = (TextView) view.findViewById(R.id.last_life);

        view.findViewById(R.id.poisonTrackerImage).setOnClickListener(this);
        view.findViewById(R.id.lifeTrackerImage).setOnClickListener(this);
        view.findViewById(R.id.energyTrackerImage).setOnClickListener(this);
        view.findViewById(R.id.mana_pool).setOnClickListener(this);

        mPlayerNameText.setOnClickListener(this);
        mGeneralCasts = (TextView) view.findViewById(R.id.general_cast);
        // The general-cast view is optional in the layout; every later use checks for null.
        if (mGeneralCasts != null) {
            mGeneralCasts.setOnClickListener(this);
        }

        view.findViewById(R.id.add_1_button).setOnClickListener(this);
        view.findViewById(R.id.add_5_button).setOnClickListener(this);
        view.findViewById(R.id.substract_1_button).setOnClickListener(this);
        view.findViewById(R.id.substract_5_button).setOnClickListener(this);

        // Setting the current value to mLife first makes the switch below take its same-value
        // branch, which only refreshes the texts and runs no animation.
        mCurrentTrackableValue = mLife;
        switchCurrentTrackedValue(mLife);
    }

    private void setTextColor(TrackableValue trackable) {
        ((TextView) mRootView.findViewById(trackable.getTextResId())).setTextColor(mTextColorPrimary);
    }

    /**
     * Position 0 gives "p1name"; getPrefsKeyId gives "p1_id" in the same way.
     */
    public static String getPrefsKey(int position) {
        return "p" + (position + 1) + "name";
    }

    public static String getPrefsKeyId(int position) {
        return "p" + (position + 1) + "_id";
    }

    /**
     * Position 0 uses its own string; other positions format position + 1, so position 2 shows as
     * player 3.
     */
    public String getDefaultName() {
        return mPosition == 0 ? mContext.getString(R.string.player_1) : String.format(
                mContext.getString(R.string.player_name_format), (mPosition + 1));
    }

    /**
     * Falls back to the default name when the stored name is null or empty.
     */
    public String getDisplayName() {
        if (mDisplayName == null || mDisplayName.length() == 0) {
            return getDefaultName();
        }
        return mDisplayName;
    }

    public long getPlayerId() {
        return mPlayerId;
    }

    /**
     * Dispatches on view id. The four step buttons compute the new value from the current one,
     * pass the step as the animation delta and leave the history commit to the delayed timer.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.player_name) {
            new PlayerSelectionDialog(mContext, this).show();
        } else if (v.getId() == R.id.add_1_button) {
            updateLifeWithDelay(mCurrentTrackableValue.getValue() + 1, 1);
        } else if (v.getId() == R.id.add_5_button) {
            updateLifeWithDelay(mCurrentTrackableValue.getValue() + 5, 5);
        } else if (v.getId() == R.id.substract_1_button) {
            updateLifeWithDelay(mCurrentTrackableValue.getValue() - 1, -1);
        } else if (v.getId() == R.id.substract_5_button) {
            updateLifeWithDelay(mCurrentTrackableValue.getValue() - 5, -5);
        } else if (v.getId() == R.id.current_life_touch_area) {
            // The edited value comes back through onValueUpdated and is committed at once, without
            // the one-second delay.
            new SingleValueEditDialog(mContext, this,
                    mCurrentTrackableValue.getValue(), getDisplayName(),
                    true).show();
        } else if (v.getId() == R.id.poisonTrackerImage) {
            switchCurrentTrackedValue(mPoison);
        } else if (v.getId() == R.id.lifeTrackerImage) {
            switchCurrentTrackedValue(mLife);
        } else if (v.getId() == R.id.energyTrackerImage) {
            switchCurrentTrackedValue(mEnergy);
        } else if (v.getId() == R.id.general_cast) {
            // The general-cast counter uses a separate listener so that its dialog result goes to
            // setGeneralCasts instead of the tracked value.
            SingleValueEditDialog.ValueEditListener l = new SingleValueEditDialog.ValueEditListener() {

                @Override
                public void onValueUpdated(int newValue) {
                    setGeneralCasts(newValue);
                }
            };
            new SingleValueEditDialog(mContext, l, mGeneralCastCounter,
                    "General casts").show();
        } else if (v.getId() == R.id.mana_pool)
        {
            // Each press flips the view and toggles the flag, which keeps the two in step.
            ViewAnimator flipper = (ViewAnimator) mRootView.findViewById(R.id.viewFlipper);
            flipper.showNext();
            mShowingManaPool = !mShowingManaPool;
        }
    }

    /**
     * Choosing the counter that is already current only refreshes the last value and history.
     * Choosing another one first forces the pending change to commit and animates the old tracker
     * back and the new one forward. It then fades the history out over 200 ms, swaps in the new
     * counter's history and last value, and fades back in over 200 ms.
     */
    private void switchCurrentTrackedValue(TrackableValue trackable) {
        // Repointed before either branch, so later text updates go to the chosen tracker's view.
        mCurrentValueText = (TextView) mRootView.findViewById(trackable.getTextResId());

        if (mCurrentTrackableValue == trackable) {
            mLastValueText.setText(String.valueOf(trackable.getValue()));
            mTmpValueText.setVisibility(View.GONE);
            setTrackedValueHistory(mCurrentTrackableValue.getHistoryString());

        } else {
            if (mCurrentTrackableValue != null) {
                // A change still waiting for its timer belongs to the value being left.
                forceHistorySync();
                mCurrentTrackableValue.animateBack(mRootView);
            }
            mCurrentTrackableValue = trackable;
            mCurrentTrackableValue.animateForward(mRootView);
            // Remove tmp value.
            mTmpValueText.setVisibility(View.GONE);
            ViewCompat.animate(mTrackedHistoryText).setDuration(200).alpha(0.0f)
                    .withEndAction(new Runnable() {

                        @Override
                        public void run() {
                            // Runs at the end of the fade-out, so the swap happens while the
                            // history text is invisible.
                            Player.this.setTrackedValueHistory(mCurrentTrackableValue.getHistoryString());
                            mLastValueText.setText(String.valueOf(mCurrentTrackableValue.getValue()));
                            ViewCompat.animate(mTrackedHistoryText).alpha(1.0f).setDuration(200).start();
                        }
                    }).start();
        }
    }

    /**
     * Zero shows as empty text rather than "0".
     */
    private void setGeneralCasts(int updatedCasts) {
        mGeneralCastCounter = updatedCasts;
        if (mGeneralCasts != null) {
            if (mGeneralCastCounter == 0) {
                mGeneralCasts.setText("");
            } else {
                mGeneralCasts.setText(String.valueOf(mGeneralCastCounter));
            }
        }
    }

    private void updateHistory(final boolean forcedUpdate) {
        // View work is posted to the UI thread. A change of zero means nothing was committed and
        // the listener is not told.
        final int change = mCurrentTrackableValue.updateHistory(forcedUpdate);
        if (change != 0) {
            // The scroll is posted a second time so that it runs in a later UI message than the
            // history text change.
            mScrollView.post(new Runnable() {
                public void run() {
                    mCurrentValueText.setTextColor(mTextColorPrimary);
                    mTmpValueText.setVisibility(View.GONE);
                    mLastValueText.setText(String.valueOf(mCurrentTrackableValue.getValue()));
                    setTrackedValueHistory(mCurrentTrackableValue.getHistoryString());
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    mListener.onLifeHasChanged(mPosition, change, forcedUpdate);
                }
            });
        }
    }

    /**
     * Called by the edit dialog for the current value.
     */
    @Override
    public void onValueUpdated(int newValue) {
        updateTrackedValue(newValue);
    }

    /**
     * Commits immediately: it hides the pending diff, sets both texts to the new value and commits
     * the history unforced.
     */
    private void updateTrackedValue(int newValue) {
        mTmpValueText.setVisibility(View.GONE);
        mCurrentTrackableValue.updateValue(newValue);
        mLastValueText.setText(String.valueOf(mCurrentTrackableValue.getValue()));
        mCurrentValueText.setText(String.valueOf(mCurrentTrackableValue.getValue()));
        updateHistory(false);
    }

    /**
     * Shows a change before it is committed, measuring the diff from getPreviousValue. From a
     * previous value of 20, two +1 taps set 21 and then 22, and the second shows " ( +2 )" in
     * green. It cancels any pending timer, and it returns true only for a nonzero diff, meaning
     * the caller should schedule a new commit. Returning to the previous value hides the diff and
     * leaves nothing scheduled.
     */
    private boolean updateLifeTemporary(int newLifeVal, int deltaAmount) {
        boolean timerRunning = false;

        int diff = newLifeVal - mCurrentTrackableValue.getPreviousValue();
        if (shouldUseAnimations()) {
            // The old animation's listener is cleared before it is cancelled so its end callback
            // cannot act on the new pulse.
            Animation anim = mCurrentValueText.getAnimation();
            if (anim != null) {
                anim.setAnimationListener(null);
                anim.cancel();
            }
            mCurrentValueText.clearAnimation();
            animateLifeText(deltaAmount);
        }

        if (diff > 0) {
            mTmpValueText.setTextColor(Color.GREEN);
        } else if (diff < 0) {
            mTmpValueText.setTextColor(Color.RED);
        } else {
            mTmpValueText.setTextColor(mTextColorPrimary);
        }
        mCurrentTrackableValue.updateValue(newLifeVal);
        mCurrentValueText.setText(String.valueOf(mCurrentTrackableValue.getValue()));

        mListener.onLifeWillChange(mPosition, mCurrentTrackableValue.getPreviousValue());
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (diff != 0) {
            mTmpValueText.setText(String.format(" ( %+d )", diff));
            mTmpValueText.setVisibility(View.VISIBLE);
            timerRunning = true;
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            mTmpValueText.setVisibility(View.GONE);
        }
        return timerRunning;
    }

    /**
     * Defaults to true when the preference "show_life_animations" is unset.
     */
    private boolean shouldUseAnimations() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("show_life_animations", true);
    }

    /**
     * Does nothing for a delta of zero. scale is the configured life text size divided by the
     * view's current text size. If both are 48, scale is 1, so a gain pulses to 1.1 and a loss to
     * 0.9.
     */
    private void animateLifeText(int deltaAmount) {
        float pulse = 1.0f;
        if (deltaAmount != 0) {
            if (deltaAmount > 0) {
                mCurrentValueText.setTextColor(Color.GREEN);
                pulse = 1.1f;
            } else if (deltaAmount < 0) {
                mCurrentValueText.setTextColor(Color.RED);
                pulse = 0.9f;
            } else {
                mCurrentValueText.setTextColor(mTextColorPrimary);
            }

            // Cancelling first keeps rapid taps from stacking pulses.
            ViewCompat.animate(mCurrentValueText).cancel();

            Resources res = mRootView.getResources();
            final float scale = res.getDimension(R.dimen.player_life_text_size)
                    / mCurrentValueText.getTextSize();

            // Resets to the base scale at once, so every pulse starts from the same size.
            ViewCompat.setScaleX(mCurrentValueText, scale);
            ViewCompat.setScaleY(mCurrentValueText, scale);

            final Runnable colorRestoreRun = new Runnable() {
                @Override
                public void run() {
                    mCurrentValueText.setTextColor(mTextColorPrimary);
                }
            };

            final Runnable sizeRestoreRun = new Runnable() {
                @Override
                public void run() {
                    ViewCompat.animate(mCurrentValueText).setStartDelay(200)
                            .setDuration(200)
                            .setInterpolator(new AccelerateInterpolator())
                            .scaleY(scale).scaleX(scale).withEndAction(colorRestoreRun)
                            .start();
                }
            };

            // Pulses to scale * pulse in 200 ms (1.1 for a gain, 0.9 for a loss), then back to scale
            // after a 200 ms delay, and only then restores the text color.
            ViewCompat.animate(mCurrentValueText).setDuration(200)
                    .scaleY(scale * pulse).scaleX(scale * pulse)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(sizeRestoreRun)
                    .withStartAction(null).start();
        }
    }

    /**
     * Shows the new value now and commits it to history one second after the last change. Three
     * taps of +1 inside a second therefore commit once as +3, because each tap cancels and
     * replaces the timer.
     */
    public void updateLifeWithDelay(int newLifeVal, int deltaAmount) {
        if (updateLifeTemporary(newLifeVal, deltaAmount)) {
            // A cancelled java.util.Timer cannot schedule again, so a new one is created for each
            // delayed commit. Its task runs on the timer thread, so it posts the commit to the UI
            // thread, where the taps change the value; a tap handled before the post runs has
            // replaced the timer and commits on its own.
            mTimer = new Timer();
            final Timer timer = mTimer;
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (timer == mTimer) {
                                updateHistory(false);
                            }
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Hides the history view when the string is empty; the argument must be non-null.
     */
    private void setTrackedValueHistory(String history) {
        mTrackedHistoryText.setText(history);
        if (history.length() == 0) {
            mTrackedHistoryText.setVisibility(View.GONE);
        } else {
            mTrackedHistoryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scroll_layout wrapper exists only in some layouts, so it is null-checked.
     */
    public void setShowHistory(boolean showHistory) {
        if (showHistory) {
            mScrollView.setVisibility(View.VISIBLE);
            View scrollLayout = mRootView.findViewById(R.id.scroll_layout);
            if (scrollLayout != null) {
                scrollLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mScrollView.setVisibility(View.GONE);
            View scrollLayout = mRootView.findViewById(R.id.scroll_layout);
            if (scrollLayout != null) {
                scrollLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * No wins clears the drawable, one win shows star1 and two or more show star2.
     */
    public void displayStars() {
        if (numGamesWon > 1) {
            mPlayerNameText.setCompoundDrawables(star2, null, null, null);
        } else if (numGamesWon > 0) {
            mPlayerNameText.setCompoundDrawables(star1, null, null, null);
        } else {
            mPlayerNameText.setCompoundDrawables(null, null, null, null);
        }

    }

    public int getNumGamesWon() {
        return numGamesWon;
    }

    public void setGamesWon(int numGamesWon) {
        this.numGamesWon = numGamesWon;
    }

    /**
     * Reloads the player and deck from preferences, then resets the counters. Life starts at 20
     * for basic, 40 for EDH, 30 for two-headed giant and duel commander, and 25 for tiny leaders.
     * Any other game type leaves life as it was. Poison, energy and general casts go to 0, the
     * mana pool flips back to the life counter, and life becomes the current value.
     */
    public final void startNewGame(int gameType) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        
        // Reads -1 when no id is stored; getDisplayNameById may then set mPlayerId itself.
        mPlayerId = prefs.getLong(getPrefsKeyId(mPosition), -1);
        mDisplayName = getDisplayNameById(mPlayerId);

        // The default is the no_deck string, not "0". queryDeckName then looks it up as an id,
        // finds no row and resets mDeckId to "0".
        mDeckId = prefs.getString(SELECTED_DECK_ID + mPosition, mContext.getString(R.string.no_deck));
        mDeckName = queryDeckName(mDeckId);
        updateDisplayString();


        mGameType = gameType;
        switch (gameType) {
        case LifeCounterFragment.GAME_TYPE_BASIC:
            mLife.reset(20, mRootView);
            break;
        case LifeCounterFragment.GAME_TYPE_EDH:
            mLife.reset(40, mRootView);
            break;
        case LifeCounterFragment.GAME_TYPE_2HG:
        case LifeCounterFragment.GAME_TYPE_DUEL_COMMANDER:
            mLife.reset(30, mRootView);
            break;
        case LifeCounterFragment.GAME_TYPE_TINY_LEADERS:
            mLife.reset(25, mRootView);
            break;
        default:
            break;
        }
        setTrackedValueHistory("");
        mPoison.reset(0, mRootView);
        mEnergy.reset(0, mRootView);

        setGeneralCasts(0);

        mEdhHandler.startNewGame();
        mManaPoolHandler.startNewGame();

        if (mShowingManaPool) {
            mShowingManaPool = false;
            ViewAnimator flipper = (ViewAnimator) mRootView.findViewById(R.id.viewFlipper);
            flipper.showNext();
        }
        
        switchCurrentTrackedValue(mLife);
    }

    /**
     * With an id, it looks the player up by _id and keeps the default name if no row matches.
     * Without one, it takes the stored name or the default and finds a player by name. If none
     * exists, it inserts a new one and parses the id from the returned URI's last path segment. In
     * every case except a failed lookup by id, it sets mPlayerId as a side effect.
     */
    private String getDisplayNameById(long playerId) {
        String result = getDefaultName();
        Cursor c;
        if (playerId != -1) {
            c = mContext.getContentResolver().query(MtgTrackerContentProvider.Players.getContentUri(), 
                    null, "_id = ?", new String[] {String.valueOf(playerId)}, null);
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndex("name"));
            }
            c.close();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            result = prefs.getString(getPrefsKey(mPosition), getDefaultName());
            c = mContext.getContentResolver().query(MtgTrackerContentProvider.Players.getContentUri(), 
                    null, "name = ?", new String[] {result}, null);
            if (c.moveToFirst()) {
                mPlayerId = c.getLong(c.getColumnIndex("_id"));
            } else {
                ContentValues values = new ContentValues();
                values.put("name", result);
                Uri uri = mContext.getContentResolver().insert(MtgTrackerContentProvider.Players.getContentUri(), values);
                mPlayerId = Long.parseLong(uri.getLastPathSegment());
            }
            c.close();
        }
        return result;
    }

    /**
     * Only "0" skips the query. Any other id, including the empty string that restoreStatus can
     * pass, is looked up in Decks, and a miss sets mDeckId to "0" and returns the no_deck text.
     */
    private String queryDeckName(String deckId) {
        String result;
        if (deckId.equals("0")) {
            result = mContext.getString(R.string.no_deck);
        } else {
            Cursor c = mContext.getContentResolver().query(MtgTrackerContentProvider.Decks.getContentUri(), 
                    new String []{"name"},
                    "_id = ?", new String[]{deckId}, null);
            result = mContext.getString(R.string.no_deck);
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = c.getString(0);
            } else {
                mDeckId = "0";
            }
            c.close();
        }
        return result;
    }

    /**
     * Stores the chosen name and id under this position's keys. commit writes synchronously, so a
     * later startNewGame reads the new values.
     */
    public void onPlayerSelected(PlayerInfo info) {
        mDisplayName = info.getPlayerName();
        mPlayerId = info.getPlayerId();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(getPrefsKey(mPosition), info.getPlayerName());
        editor.putLong(getPrefsKeyId(mPosition), info.getPlayerId());
        editor.commit();
        updateDisplayString();
    }

    /**
     * Shows "name (deck)". A view left in marquee mode, the only kind that is focusable, is first
     * reset to multi-line so its line count can be measured again. The posted check runs after the
     * text is laid out: if it wraps, the view switches to a single-line marquee, which scrolls
     * only while the view is focused or selected.
     */
    void updateDisplayString() {
        if (mPlayerNameText.isFocusable()) {
            mPlayerNameText.setSingleLine(false);
            mPlayerNameText.setEllipsize(TextUtils.TruncateAt.START);
            mPlayerNameText.setFocusable(false);
            mPlayerNameText.setFocusableInTouchMode(false);
        }

        String playerName = mDisplayName == null ? "" : mDisplayName;
        if (playerName.length() == 0) {
            playerName = getDefaultName();
        }
        mPlayerNameText.setText(String.format("%s (%s)", playerName, mDeckName));
        mPlayerNameText.post(new Runnable() {

            @Override
            public void run() {
                if (mPlayerNameText.getLineCount() > 1) {
                    mPlayerNameText.setSingleLine(true);
                    mPlayerNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    mPlayerNameText.setFocusable(true);
                    mPlayerNameText.setFocusableInTouchMode(true);
                    mPlayerNameText.invalidate();
                }
            }
        });

        // The mana pool gets the same combined "name (deck)" text.
        mManaPoolHandler.updatePlayerName(mPlayerNameText.getText().toString());
        mListener.onGameHasChanged();
    }

    public void setPlayerDeck(String deckId) {
        mDeckId = deckId;
        mDeckName = queryDeckName(mDeckId);
        storePlayerDeck(mContext, deckId, mPosition);
        updateDisplayString();
    }

    /**
     * Static so that a deck can be stored for any index without a Player; it writes the key that
     * startNewGame and restoreStatus read.
     */
    public static void storePlayerDeck(Context ctx, String deckId, int playerIndex) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        edit.putString(SELECTED_DECK_ID + playerIndex, deckId);
        edit.commit();
    }
    
    public String getDeckName() {
        return mDeckName;
    }

    public String getDeckId() {
        return mDeckId;
    }

    /**
     * Cancels the delayed commit and commits the pending change now, passing forcedUpdate as true
     * to the tracker and the listener.
     */
    public void forceHistorySync() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        updateHistory(true);
    }

    /**
     * The counters are restored before the switch so that it shows their restored values and
     * history. Tracker.valueOf throws IllegalArgumentException if the stored name matches no
     * constant. A missing deck key gives "", which queryDeckName turns into "0". The flip assumes
     * the flipper currently shows the life counter.
     */
    public void restoreStatus(SharedPreferences prefs) {
        mLife.restoreStatus(prefs, mPosition, mRootView);
        mPoison.restoreStatus(prefs, mPosition, mRootView);
        mEnergy.restoreStatus(prefs, mPosition, mRootView);
        switchCurrentTrackedValue(getTrackableValueOfTracker(TrackableValue.Tracker
                .valueOf(prefs.getString(SETTINGS_TRACKED_VALUE + mPosition,
                        TrackableValue.Tracker.Life.toString()))));
        setGamesWon(prefs.getInt(SETTINGS_GAMES_WON + mPosition, 0));

        setPlayerDeck(prefs.getString(SELECTED_DECK_ID + mPosition, ""));

        setGeneralCasts(prefs.getInt(SETTINGS_GENERAL_CASTS_P
                + mPosition, 0));
        
        mShowingManaPool = prefs.getBoolean(SETTINGS_SHOW_MANA_POOL_P + mPosition, false);
        if (mShowingManaPool) {
            ViewAnimator flipper = (ViewAnimator) mRootView.findViewById(R.id.viewFlipper);
            flipper.showNext();
        }
        
        mEdhHandler.restoreStatus(prefs);
        mManaPoolHandler.restoreStatus(prefs);
    }

    /**
     * Waits for the first global layout, when the views have sizes, then places the current
     * tracker at its forward position. The listener removes itself, using the method name that
     * changed in API 16, so this runs once per call.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setupOnMeasured() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver observer = mRootView
                                .getViewTreeObserver();
                        if (observer.isAlive()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                observer.removeOnGlobalLayoutListener(this);
                            } else {
                                observer.removeGlobalOnLayoutListener(this);
                            }

                        }
                        mCurrentTrackableValue
                                .setForwardPosition(mRootView);
                    }
                });

    }

    /**
     * Maps a stored tracker enum to its counter; no case returns null for the three constants.
     */
    private TrackableValue getTrackableValueOfTracker(TrackableValue.Tracker tracker) {
        switch (tracker) {
        case Life:
            return mLife;
        case Poison:
            return mPoison;
        case Energy:
            return mEnergy;
        default:
            return null;
        }
    }

    /**
     * Writes the same per-position keys that restoreStatus reads, then lets the EDH and mana pool
     * handlers add their own.
     */
    public void saveStatus(SharedPreferences.Editor editor) {
        Log.d("Player", "Saving status player " + mPosition + "... "
                + mCurrentTrackableValue.getHistoryString());
        mLife.saveStatus(editor, mPosition);
        mEnergy.saveStatus(editor, mPosition);
        mPoison.saveStatus(editor, mPosition);
        editor.putString(SETTINGS_TRACKED_VALUE + mPosition, mCurrentTrackableValue
                .getTracker().toString());
        editor.putInt(SETTINGS_GAMES_WON + mPosition, numGamesWon);

        editor.putString(SELECTED_DECK_ID + mPosition, mDeckId);

        editor.putInt(SETTINGS_GENERAL_CASTS_P + mPosition,
                mGeneralCastCounter);
        
        editor.putBoolean(SETTINGS_SHOW_MANA_POOL_P + mPosition, mShowingManaPool);

        mEdhHandler.saveStatus(editor);
        mManaPoolHandler.saveStatus(editor);
    }

    /**
     * A player is alive while life is above 0 and poison is under 15 in two-headed giant, or under
     * 10 otherwise. In EDH and duel commander the EdhHandler must also report no lethal commander
     * damage. For example, poison 12 is alive in two-headed giant but dead in basic.
     */
    public boolean isAlive() {
        return mLife.getValue() > 0
                && (mGameType == LifeCounterFragment.GAME_TYPE_2HG ?
                        mPoison.getValue() < 15 : mPoison.getValue() < 10)
                && (mGameType == LifeCounterFragment.GAME_TYPE_EDH || mGameType == LifeCounterFragment.GAME_TYPE_DUEL_COMMANDER ?
                        !mEdhHandler.checkForLethalDamage()
                        : true);
    }

    /**
     * Each 20 px of vertical drag changes the value by one: down subtracts and up adds. From Y
     * 100, a move to 145 gives (int)(45 / 20) = 2, so previous - 2, and a move to 55 gives
     * (int)(-2.25) = -2, so previous + 2. Only a downward drag of at least 40 px cancels the tap.
     * On release, an unchanged value with the tap still allowed opens the edit dialog through
     * onClick, and the value is committed at once. A cancel restores the previous value.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartY = event.getY();
            mShowDialog = true;
            break;
        case MotionEvent.ACTION_MOVE:
            int numLife = (int) ((event.getY() - mStartY) / 20);
            if (numLife > 1) {
                mShowDialog = false;
            }
            updateLifeTemporary(mCurrentTrackableValue.getPreviousValue()
                    - numLife, -numLife);
            break;
        case MotionEvent.ACTION_CANCEL:
            updateTrackedValue(mCurrentTrackableValue.getPreviousValue());
            break;
        case MotionEvent.ACTION_UP:
            numLife = (int) ((event.getY() - mStartY) / 20);
            int newLifeVal = mCurrentTrackableValue.getPreviousValue() - numLife;
            if (newLifeVal == mCurrentTrackableValue.getPreviousValue()
                    && mShowDialog) {
                onClick(v);
            }
            updateTrackedValue(newLifeVal);
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Gives the EdhHandler every player and this one.
     */
    public void populateEDHFields(List<Player> players) {
        mEdhHandler.setupPlayers(players, this);
    }

    /**
     * Commits any pending change first so that the damage lands as its own history entry. It
     * subtracts from whichever counter is current, so 7 damage takes a current life of 40 to 33.
     */
    public void onGeneralDamageChanged(int commanderDamage) {
        mEdhHandler.notifyDataSetChanged();
        this.forceHistorySync();
        updateTrackedValue(mCurrentTrackableValue.getValue() - commanderDamage);
    }

    public int getPosition() {
        return mPosition;
    }

    public void onPlayerNameChanged(List<Player> players) {
        mEdhHandler.onPlayerNameChanged(players);
    }
    
    /**
     * Returns the flipper to the life counter and clears the mana pool flag to match.
     */
    public void showLifeCounter() {
        ViewAnimator flipper = (ViewAnimator) mRootView.findViewById(R.id.viewFlipper);
        flipper.showPrevious();
        mShowingManaPool = false;
    }

    public TrackableValue getTrackedLife() {
        return mLife;
    }

    public TrackableValue getEnergy() {
        return mEnergy;
    }

    public TrackableValue getPoison() {
        return mPoison;
    }
}
