/*
 * Tracks the current tournament round for the first player in the list: round number, points
 * earned, games won per player this round, and when the round ends. startNextRound scores the
 * finished round and sets a new end time from the round length preference. It then saves the state
 * and schedules up to three AlarmManager broadcasts, which MtgReceiver handles. A java.util.Timer
 * started by startTimer posts a tick each second to the UI thread, and each tick rewrites the
 * given TextView with the round, the points and the remaining or overrun time. State is kept in
 * preferences through saveStatus and restoreStatus, and a round end time of zero means no round
 * has started.
 */
package net.brisavia.android.mtg.game;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.brisavia.android.mtg.R;

public class TournamentInfo {
	private static final String SETTING_ROUND_COUNTER = "roundCounter";
	private static final String SETTING_POINTS = "points";
	private static final String SETTING_ACCOUNT_MORE_GAMES = "tournament_round_more_games";
	/**
	 * MtgReceiver reads this key to decide which reminder to show, so it must stay the same in
	 * both places.
	 */
	public static final String SETTING_CURRENT_ROUND_END_TIME = "currentRoundEndTime";
	public static final String PREF_NOTIF_SOUND = "notificationSound";
	public static final String PREF_NOTIF_ROUND_FINISH = "notificationRoundFinished";
	public static final String PREF_NOTIF_ROUND_5_MINS = "notificationRound5Mins";
	public static final String PREF_NOTIF_ROUND_10_MINS = "notificationRound10Mins";

	/**
	 * Shared with MtgReceiver as the notification id, so posting and cancelling address the same
	 * notification.
	 */
	public static final int ROUND_NOTIFICATIONS_ID = 1;
	private TextView mMainView;
	private Context mContext;
	private int mCurrentPoints;
	private int mRoundCounter;
	private boolean mAccountMoreGames;
	private List<Player> mPlayers;
	private long mCurrentRoundEndTime;
	private Timer mTimer;
	private boolean mNotifyTimeOfTheRound;
	private boolean mNotify5Minutes;
	private boolean mNotify10Minutes;

	public TournamentInfo(List<Player> players, Context context) {
		mContext = context;
		mPlayers = players;
	}

	public boolean isTimeOfTheRound() {
		return mCurrentRoundEndTime < System.currentTimeMillis();
	}

	public void startNextRound() {
		mRoundCounter++;
		mAccountMoreGames = true;
		// The first call only opens round 1. Later calls first score the round that is ending,
		// comparing player 0 against all the others, so the list must hold at least one player.
		if (mRoundCounter > 1) {
			boolean meMoreWins = true;
			boolean anyMoreWins = false;
			int myWins = mPlayers.get(0).getNumGamesWon();
			for (int i = 1; i < mPlayers.size(); i++) {
				if (mPlayers.get(i).getNumGamesWon() >= myWins) {
					meMoreWins = false;
				}
				if (mPlayers.get(i).getNumGamesWon() > myWins) {
					anyMoreWins = true;
				}
			}
			// Player 0 gets 3 points for strictly more wins than every other player, 1 when tied
			// for the most, and 0 otherwise. Wins of 2 vs 1 give 3, 1 vs 1 give 1, and 0 vs 2 give
			// nothing.
			if (meMoreWins) {
				mCurrentPoints += 3;
			} else if (!anyMoreWins) {
				mCurrentPoints += 1;
			}
		}
		for (int i = 0; i < mPlayers.size(); i++) {
			mPlayers.get(i).setGamesWon(0);
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Round length is in minutes with a default of 50, so the end is 50 * 60 * 1000 =
		// 3,000,000 ms from now.
		mCurrentRoundEndTime = (prefs.getInt("round_length", 50) * 60) * 1000
				+ System.currentTimeMillis();
		// Commits the new state. The editor overload this calls also stops the timer, so the
		// display stays still until startTimer runs again.
		saveStatus(prefs);
		prepareNotificationList();
		displayStars();
	}

	/**
	 * Return the round indicator to be displayed.
	 * 
	 * @param diffTime
	 *            Time until the end of the current round.
	 * @return Formatted string.
	 */
	public String getRoundDisplayString(long diffTime) {
		String retVal;
		String additional;

		if (mCurrentRoundEndTime == 0) {
			retVal = mContext.getString(R.string.round_default_info);
		} else {
			retVal = mContext.getString(R.string.round) + " " + mRoundCounter;
			retVal += ", " + mContext.getString(R.string.points) + " "
					+ mCurrentPoints + ", ";
			// For example, diffTime 125000 gives mins 2 and secs (125000 - 120000) / 1000 = 5,
			// shown as 02:05.
			if (diffTime > 0) {
				int mins = (int) (diffTime / 60000);
				int secs = (int) (diffTime - (mins * 60000)) / 1000;

				additional = String.format("%s %02d:%02d",
						mContext.getString(R.string.time_remaining), mins, secs);
			} else {
				// After the end the sign is flipped so the same arithmetic applies; 65000 ms over
				// shows as -01:05.
				diffTime = -diffTime;
				int mins = (int) (diffTime / 60000);
				int secs = (int) (diffTime - (mins * 60000)) / 1000;
				additional = String.format("%s -%02d:%02d",
						mContext.getString(R.string.round_ended), mins, secs);
			}
			retVal += additional;
		}

		return retVal;
	}

	public void setGameWinner(int personIndex) {
		// Wins are counted only while mAccountMoreGames is set. Once any player reaches two,
		// further wins are ignored until startNextRound sets it again. personIndex must be
		// non-negative.
		if (mAccountMoreGames && mPlayers.size() > personIndex) {
			int numGames = mPlayers.get(personIndex).getNumGamesWon() + 1;
			mPlayers.get(personIndex).setGamesWon(numGames);
			if (numGames == 2) {
				mAccountMoreGames = false;
			}
			displayStars();
		}
	}

	public void displayStars() {
		// No stars are drawn before the first round; resetTournament calls displayStars on each
		// player directly instead.
		if (isStarted()) {
			for (int i = 0; i < mPlayers.size(); i++) {
				mPlayers.get(i).displayStars();
			}
		}
	}

	public final void resetTournament() {
		mCurrentPoints = 0;
		mRoundCounter = 0;
		mCurrentRoundEndTime = 0;

		for (int i = 0; i < mPlayers.size(); i++) {
			mPlayers.get(i).setGamesWon(0);
			mPlayers.get(i).displayStars();
		}
		// Removes pending reminders and any round notification already shown.
		cancelAllNotificationsAndAlarms((AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE));
	}

	public void restoreStatus(SharedPreferences prefs) {
		mRoundCounter = prefs.getInt(SETTING_ROUND_COUNTER, 0);
		mCurrentPoints = prefs.getInt(SETTING_POINTS, 0);
		mCurrentRoundEndTime = prefs.getLong(SETTING_CURRENT_ROUND_END_TIME, 0);
		mAccountMoreGames = prefs.getBoolean(SETTING_ACCOUNT_MORE_GAMES, false);
		displayStars();
	}

	/**
	 * Only puts values; the SharedPreferences overload below commits them.
	 */
	public void saveStatus(SharedPreferences.Editor editor) {
		stopTimer();
		editor.putInt(SETTING_ROUND_COUNTER, mRoundCounter);
		editor.putInt(SETTING_POINTS, mCurrentPoints);
		editor.putLong(SETTING_CURRENT_ROUND_END_TIME, mCurrentRoundEndTime);
		editor.putBoolean(SETTING_ACCOUNT_MORE_GAMES, mAccountMoreGames);
	}

	/**
	 * Static, so saved tournament state can be wiped without an instance; it commits immediately.
	 */
	public static void cleanStatus(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SETTING_ROUND_COUNTER, 0);
		editor.putInt(SETTING_POINTS, 0);
		editor.putLong(SETTING_CURRENT_ROUND_END_TIME, 0);
		editor.putBoolean(SETTING_ACCOUNT_MORE_GAMES, false);
		editor.commit();
	}

	public boolean isStarted() {
		return mRoundCounter > 0;
	}

	public void saveStatus(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		saveStatus(editor);
		editor.commit();
	}

	public void processTick() {
		long diffTime = mCurrentRoundEndTime - System.currentTimeMillis();
		String text = getRoundDisplayString(diffTime);
		// startTimer must have been called first, since mMainView is set only there.
		mMainView.setText(text);
	}

	private Context getContext() {
		return mContext;
	}

	private void prepareNotificationList() {
		AlarmManager alarmMgr = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first removes alarms left from an earlier round before the new ones are set.
		cancelAllNotificationsAndAlarms(alarmMgr);

		// Set the alarm here.
		Intent intent = new Intent(MtgReceiver.ACTION_SHOW_ALARM);
		intent.putExtra(MtgReceiver.SOURCE_PACKAGE, mContext.getPackageName());
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		mNotifyTimeOfTheRound = prefs.getBoolean(PREF_NOTIF_ROUND_FINISH, true);
		mNotify5Minutes = prefs.getBoolean(PREF_NOTIF_ROUND_5_MINS, true);
		mNotify10Minutes = prefs.getBoolean(PREF_NOTIF_ROUND_10_MINS, false);

		// delay is added back to the current time below, so each trigger lands at the round end
		// minus 10 minutes, minus 5 minutes, or exactly at the end.
		long delay = mCurrentRoundEndTime - System.currentTimeMillis();

		if (mNotify10Minutes) {
			// Each reminder uses its own request code, so the three PendingIntents coexist instead
			// of replacing one another.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext,
					MtgReceiver.ALARM_CODE_10_MINUTES, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delay - (10 * 60000), alarmIntent);
		}
		if (mNotify5Minutes) {
			PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext,
					MtgReceiver.ALARM_CODE_5_MINUTES, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delay - (5 * 60000), alarmIntent);
		}
		if (mNotifyTimeOfTheRound) {
			PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext,
					MtgReceiver.ALARM_CODE_0_MINUTES, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ delay, alarmIntent);
		}
	}

	/**
	 * Removes any pending notify left.
	 * 
	 * @param alarmMgr
	 *            the alarm manager holding the round alarms.
	 */
	private void cancelAllNotificationsAndAlarms(AlarmManager alarmMgr) {
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(MtgReceiver.ACTION_SHOW_ALARM);
		// PendingIntent matching ignores extras, so this intent without the package extra still
		// matches the alarms that were set with it.
		alarmMgr.cancel(PendingIntent.getBroadcast(mContext,
				MtgReceiver.ALARM_CODE_10_MINUTES, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		alarmMgr.cancel(PendingIntent.getBroadcast(mContext,
				MtgReceiver.ALARM_CODE_5_MINUTES, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		alarmMgr.cancel(PendingIntent.getBroadcast(mContext,
				MtgReceiver.ALARM_CODE_0_MINUTES, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		// Remove any possible status left.
		NotificationManager notifMan = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMan.cancel(ROUND_NOTIFICATIONS_ID);
	}

	public void startTimer(TextView timerView) {
		mMainView = timerView;
		// Cancelling any earlier timer keeps a single tick stream when startTimer is called again.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// A TimerTask runs on a background thread, so the update is posted to the view's
				// UI thread.
				mMainView.post(new Runnable() {

					@Override
					public void run() {
						processTick();
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * A cancelled Timer cannot be reused, so startTimer always creates a new one.
	 */
	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
}
