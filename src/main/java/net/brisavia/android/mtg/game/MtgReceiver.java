/*
 * Receives the round alarm broadcast and, if the reminder preferences allow it, posts one
 * notification saying how much of the tournament round is left. The round end time and the three
 * reminder switches are read from the default shared preferences, with the same defaults used when
 * the alarms are scheduled. Tapping the notification opens PlayerLifeActivity with its parent
 * stack.
 */
package net.brisavia.android.mtg.game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import net.brisavia.android.mtg.R;

public class MtgReceiver extends BroadcastReceiver {

	public static final String ACTION_SHOW_ALARM = "net.brisavia.mtg.action.alarm";
	public static final String SOURCE_PACKAGE = "packageName.string";

	public static final int ALARM_CODE_10_MINUTES = 0;
	public static final int ALARM_CODE_5_MINUTES = 1;
	public static final int ALARM_CODE_0_MINUTES = 2;
	public static final int ALARM_CODE = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Acts only when the extra names this app's own package, which the scheduling code puts on
		// every alarm intent.
		if (context.getPackageName().equals(
				intent.getStringExtra(SOURCE_PACKAGE)))
			validateNotifications(context);
	}

	private void validateNotifications(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long roundEndTime = prefs.getLong(TournamentInfo.SETTING_CURRENT_ROUND_END_TIME, 0);
		boolean atTheEndingTime = prefs.getBoolean(TournamentInfo.PREF_NOTIF_ROUND_FINISH, true);
		boolean atFiveMinutes = prefs.getBoolean(TournamentInfo.PREF_NOTIF_ROUND_5_MINS, true);
		boolean atTenMinutes = prefs.getBoolean(TournamentInfo.PREF_NOTIF_ROUND_10_MINS, false);
		String notifText = "";
		
		// Positive while the round is running, and zero or negative once it has ended.
		long diffTime = roundEndTime - System.currentTimeMillis();

		// Branches are tried in order and the first match wins. 300000 ms is five minutes and
		// 600000 ms is ten, so an alarm firing with 300000 ms or less left shows the five-minute
		// text when that switch is on.
		if (diffTime <= 0 && atTheEndingTime) {
			notifText = context.getString(R.string.notification_time_of_the_round);
		} else if (diffTime <= 300000 && atFiveMinutes) {
			notifText = "5 " + context.getString(R.string.notification_minutes_for_the_round);
		} else if (diffTime <= 600000 && atTenMinutes) {
			notifText = "10 " + context.getString(R.string.notification_minutes_for_the_round);
		} else {
			return;
		}

		String defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		// Falls back to the system default notification sound when none has been chosen.
		String soundId = prefs.getString(TournamentInfo.PREF_NOTIF_SOUND, defaultSound);
		
		Uri alarm = Uri.parse(soundId);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(notifText).setTicker(notifText)
				.setOnlyAlertOnce(false).setAutoCancel(true).setSound(alarm);

		NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent resultIntent = new Intent(context, PlayerLifeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(PlayerLifeActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		// The id is fixed, so each new reminder replaces the previous one and TournamentInfo can
		// cancel it by the same id.
		notifMan.notify(TournamentInfo.ROUND_NOTIFICATIONS_ID, builder.build());
	}
}
