/*
 * Robolectric tests of the life counter. open() taps the launcher dashboard's first grid item and
 * builds PlayerLifeActivity from the intent that started, while seat() reaches one player's panel.
 * The tests click a panel's buttons and wait out the delayed commit with commit(). They then check
 * the texts, dialogs, content-provider rows, alarms and notifications that result. Some tests
 * destroy the activity and reopen it from the same launcher, so the reopened instance has to
 * restore counters and history from stored state.
 */
package net.brisavia.android.mtg.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DecksPlayer;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Games;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Players;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifeCounterTest extends AppTest {

    private PlayerLifeActivity open() {
        return open(launch()).get();
    }

    /** Opens the life counter from the launcher's dashboard. */
    private static ActivityController<PlayerLifeActivity> open(Activity launcher) {
        ((AdapterView<?>) launcher.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Built from the started intent rather than taken as it is, so the caller gets the
        // controller and can drive pause, stop and destroy.
        ActivityController<PlayerLifeActivity> c = Robolectric.buildActivity(PlayerLifeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle();
        return c;
    }

    private static View seat(Activity a, int i) {
        // Seats sit at even child indexes with another view between each pair. Two players give 3
        // children (seats at 0 and 2), and four players give 7.
        return ((ViewGroup) a.findViewById(R.id.multiplayer_root_layout)).getChildAt(2 * i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(View v, int id, int times) {
        for (int i = 0; i < times; i++) {
            v.findViewById(id).performClick();
        }
    }

    /** Lets the one-second delayed commit of the life buttons run. */
    private static void commit() throws InterruptedException {
        // 1200 ms of real time leaves a margin over the one-second delay; settle() then runs the
        // work that is due.
        Thread.sleep(1200);
        settle();
    }

    private static Dialog dialog() {
        // Tests call this right after the click that opens a dialog, so the latest one is the
        // dialog that click showed.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoPlayersLifeButtonsAndHistoryKeptWhenReopened() throws Exception {
        Activity launcher = launch();
        ActivityController<PlayerLifeActivity> c = open(launcher);
        PlayerLifeActivity a = c.get();
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.multiplayer_root_layout)).getChildCount());
        // -5 then -1 takes seat 0 from 20 to 14. The shown value changes at once, before any
        // commit.
        click(seat(a, 0), R.id.substract_5_button, 1);
        click(seat(a, 0), R.id.substract_1_button, 1);
        assertEquals("14", text(seat(a, 0), R.id.lifeTrackerText));
        // Committing between the two seats records each seat's change as its own history entry.
        commit();
        click(seat(a, 1), R.id.add_5_button, 1);
        click(seat(a, 1), R.id.add_1_button, 1);
        commit();
        // The history shows the starting life and the net change of the committed step, here -6
        // from 20.
        assertEquals("20 ( -6 )", text(seat(a, 0), R.id.history_life));
        assertEquals("20 ( +6 )", text(seat(a, 1), R.id.history_life));
        assertEquals("26", text(seat(a, 1), R.id.lifeTrackerText));
        a.onBackPressed();
        // Destroying the old instance means the reopened one can only show 14 and the history if
        // they were stored.
        c.pause().stop().destroy();
        a = open(launcher).get();
        assertEquals("14", text(seat(a, 0), R.id.lifeTrackerText));
        assertEquals("20 ( -6 )", text(seat(a, 0), R.id.history_life));
    }

    @Test
    public void commanderDamageOf21FromOneOpponentEndsTheGameAndIsKeptWhenReopened() throws Exception {
        Activity launcher = launch();
        ActivityController<PlayerLifeActivity> c = open(launcher);
        PlayerLifeActivity a = c.get();
        a.findViewById(R.id.menu_selector).performClick();
        Dialog d = dialog();
        ((Spinner) d.findViewById(R.id.game_type_spinner)).setSelection(2);
        d.findViewById(R.id.button_ok).performClick();
        settle();
        assertEquals("EDH, 2 players", ((TextView) a.findViewById(R.id.menu_selector)).getText().toString());
        assertEquals("40", text(seat(a, 0), R.id.lifeTrackerText));
        commanderDamage(a, 10);
        a.onBackPressed();
        c.pause().stop().destroy();
        a = open(launcher).get();
        // 10 commander damage from the opponent took 40 down to 30, and the value outlived the
        // reopen.
        assertEquals("30", text(seat(a, 0), R.id.lifeTrackerText));
        commanderDamage(a, 21);
        // The dialog sets a total, not an increment: setting 21 over the earlier 10 gives 40 - 21
        // = 19, not 9. Reaching 21 from one opponent ends the game even though life is above zero.
        assertEquals("19", text(seat(a, 0), R.id.lifeTrackerText));
        AlertDialog end = (AlertDialog) dialog();
        assertEquals("Loss", shadowOf(end).getTitle().toString());
        // Confirming the loss starts a new game at 40 and stores one game row with win 0.
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("40", text(seat(a, 0), R.id.lifeTrackerText));
        Cursor games = a.getContentResolver().query(Games.getContentUri(), new String[]{"win"}, null, null, null);
        assertTrue(games.moveToFirst());
        assertEquals(0, games.getInt(0));
        games.close();
    }

    /** Sets the commander damage that seat 0 took from seat 1. */
    private static void commanderDamage(Activity a, int damage) {
        ListView generals = (ListView) seat(a, 0).findViewById(R.id.general_damage_list);
        // Row 1 of seat 0's list is the damage taken from seat 1. The row view is rendered and
        // passed so the click handler gets a real view.
        View row = generals.getAdapter().getView(1, null, generals);
        generals.performItemClick(row, 1, 1);
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.currentlife)).setText(String.valueOf(damage));
        d.findViewById(R.id.button_change_life).performClick();
        settle();
    }

    /**
     * kv alternates column names and values and must have an even length. The new row's id is
     * parsed from the last path segment of the returned URI.
     */
    private static long insert(android.net.Uri uri, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put(kv[i], kv[i + 1]);
        }
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v).getLastPathSegment());
    }

    private static void choose(View seat, String player) {
        seat.findViewById(R.id.player_name).performClick();
        settle();
        Dialog d = dialog();
        Spinner names = (Spinner) d.findViewById(R.id.player_name_spinner);
        // Scans the spinner's cursor rows for a name column equal to player. If nothing matches,
        // the selection is left as it was; with duplicates, the last match wins.
        for (int i = 0; i < names.getCount(); i++) {
            Cursor c = (Cursor) names.getItemAtPosition(i);
            if (player.equals(c.getString(c.getColumnIndex("name")))) {
                names.setSelection(i);
            }
        }
        settle();
        d.findViewById(R.id.button_ok).performClick();
        settle();
    }

    @Test
    public void finishedGameIsRecordedWithBothPlayersAndTheirDecks() throws Exception {
        Activity launcher = launch();
        long ann = insert(Players.getContentUri(), "name", "Ann");
        long bob = insert(Players.getContentUri(), "name", "Bob");
        long red = insert(Decks.getContentUri(), "name", "Red");
        long blue = insert(Decks.getContentUri(), "name", "Blue");
        // Each DecksPlayer row links a player to a deck, and the seat label shows that deck in
        // brackets.
        insert(DecksPlayer.getContentUri(), "player_id", "" + bob, "deck_id", "" + blue);
        insert(DecksPlayer.getContentUri(), "player_id", "" + ann, "deck_id", "" + red);
        PlayerLifeActivity a = open(launcher).get();
        choose(seat(a, 0), "Ann");
        choose(seat(a, 1), "Bob");
        assertEquals("Ann (Red)", text(seat(a, 0), R.id.player_name));
        assertEquals("Bob (Blue)", text(seat(a, 1), R.id.player_name));
        // Four -5 clicks take seat 1 from 20 to 0, which ends the game as a win for seat 0.
        click(seat(a, 1), R.id.substract_5_button, 4);
        commit();
        AlertDialog end = (AlertDialog) dialog();
        assertEquals("Win", shadowOf(end).getTitle().toString());
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Cursor c = a.getContentResolver().query(Games.getContentUri(),
                new String[]{"player_id", "opponent_id", "deck", "opponent_deck", "win"}, null, null, null);
        // Exactly one game row, from seat 0's side: Ann against Bob, Red against Blue, win 1.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ann, c.getLong(0));
        assertEquals(bob, c.getLong(1));
        assertEquals(red, c.getLong(2));
        assertEquals(blue, c.getLong(3));
        assertEquals(1, c.getInt(4));
        c.close();
    }

    @Test
    public void tournamentRoundScoresTheGamesWonAndSchedulesTheAlarms() throws Exception {
        // commit() stores the tournament settings synchronously before the activity reads them on
        // open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tournament_mode", true).putInt("round_length", 30).commit();
        PlayerLifeActivity a = open();
        shadowOf(a).clickMenuItem(R.id.menu_start_tournament);
        settle();
        TextView round = (TextView) a.findViewById(R.id.round_info);
        assertEquals(View.VISIBLE, round.getVisibility());
        // With a 30-minute round, some time has already passed by the time the text is read, so it
        // starts at 29 minutes.
        assertTrue(round.getText().toString(), round.getText().toString().startsWith("Round 1, points 0, Time left 29:"));
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Starting the tournament schedules two alarms.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // Two new games, each confirmed with the positive button, before the next round is
        // started.
        for (int i = 0; i < 2; i++) {
            shadowOf(a).clickMenuItem(R.id.menu_new_game);
            ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        shadowOf(a).clickMenuItem(R.id.menu_new_round);
        settle();
        // Those two confirmed games are expected to leave 3 points at round 2.
        assertTrue(round.getText().toString(), round.getText().toString().startsWith("Round 2, points 3"));
        shadowOf(a).clickMenuItem(R.id.menu_end_tournament);
        assertEquals(View.GONE, round.getVisibility());
        // Ending the tournament hides the round info and cancels every scheduled alarm.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void roundAlarmNotifiesAsTheSettingsAsk() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case is minutes until the round ends, the 10-minute notice setting, and the
        // expected text, with null meaning no notification. Eight minutes left notifies only when
        // the setting is on, and twenty minutes never does; a negative value means the round has
        // already ended.
        Object[][] cases = {{4, false, "5 minutes left in the round"}, {8, false, null}, {8, true, "10 minutes left in the round"},
                {-1, false, "Round time is over"}, {20, true, null}};
        for (Object[] k : cases) {
            // Clearing first makes the count that follows belong to this case only.
            nm.cancelAll();
            // The end time is now plus the minutes in milliseconds; 4 gives 240000 ms ahead. The
            // long literal keeps the product in long.
            prefs.edit().putLong("currentRoundEndTime", System.currentTimeMillis() + (Integer) k[0] * 60000L)
                    .putBoolean("notificationRound10Mins", (Boolean) k[1]).commit();
            // The broadcast carries the app's own package name in SOURCE_PACKAGE.
            app.sendBroadcast(new Intent(MtgReceiver.ACTION_SHOW_ALARM).putExtra(MtgReceiver.SOURCE_PACKAGE, app.getPackageName()));
            settle();
            List<Notification> all = shadowOf(nm).getAllNotifications();
            assertEquals(k[2] == null ? 0 : 1, all.size());
            if (k[2] != null) {
                assertEquals(k[2], all.get(0).extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void poisonEnergyAndManaPoolAreCountedAndTenPoisonEndsTheGame() throws Exception {
        PlayerLifeActivity a = open();
        View p = seat(a, 0);
        // The five after this tap goes to energy, not life, which is why life still reads 20 at
        // the end.
        click(p, R.id.energyTrackerImage, 1);
        click(p, R.id.add_5_button, 1);
        click(p, R.id.mana_pool, 1);
        // Two red adds and one subtract leave the red pool at 1.
        click(p, R.id.add_red_counter, 2);
        click(p, R.id.substract_red_counter, 1);
        assertEquals("1", text(p, R.id.red_counter));
        click(p, R.id.back_to_life_counter, 1);
        click(p, R.id.poisonTrackerImage, 1);
        // Two +5 clicks on poison reach 10, which ends the game as a loss while life is untouched.
        click(p, R.id.add_5_button, 2);
        commit();
        assertEquals("5", text(p, R.id.energyTrackerText));
        assertEquals("10", text(p, R.id.poisonTrackerText));
        assertEquals("20", text(p, R.id.lifeTrackerText));
        assertEquals("Loss", shadowOf((AlertDialog) dialog()).getTitle().toString());
    }

    @Test
    public void switchingTheTrackerCommitsThePendingChangeAndPutsTheValueOnTheAnchor() throws Exception {
        PlayerLifeActivity a = open();
        View p = seat(a, 0);
        click(p, R.id.add_1_button, 1);
        // Switching trackers before the delay ends must still commit the pending +1 to life.
        click(p, R.id.poisonTrackerImage, 1);
        commit();
        View poison = p.findViewById(R.id.poisonTrackerText);
        float x = poison.getTranslationX(), y = poison.getTranslationY();
        // The end state of the switch, applied again as the first layout does.
        new TrackableValue(R.id.poisonTrackerImage, R.id.poisonTrackerText, R.id.poisonTrackerDivider,
                TrackableValue.Tracker.Poison).setForwardPosition(p);
        assertEquals(x, poison.getTranslationX(), 0.5f);
        assertEquals(y, poison.getTranslationY(), 0.5f);
        click(p, R.id.lifeTrackerImage, 1);
        settle();
        // Switching back shows the +1 committed from the start value of 20.
        assertEquals("20 ( +1 )", text(p, R.id.history_life));
    }

    @Test
    public void newGameDialogSetsTheGameTypeAndNumberOfPlayers() {
        PlayerLifeActivity a = open();
        a.findViewById(R.id.menu_selector).performClick();
        Dialog d = dialog();
        ((Spinner) d.findViewById(R.id.game_type_spinner)).setSelection(1);
        ((Spinner) d.findViewById(R.id.num_players_spinner)).setSelection(2);
        d.findViewById(R.id.button_ok).performClick();
        settle();
        assertEquals("Two-Headed Giant, 4 players", ((TextView) a.findViewById(R.id.menu_selector)).getText().toString());
        assertEquals(7, ((ViewGroup) a.findViewById(R.id.multiplayer_root_layout)).getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("30", text(seat(a, i), R.id.lifeTrackerText));
        }
        // A seat with no chosen player gets a numbered default name and the no-deck label.
        assertEquals("Player 4 (No deck)", text(seat(a, 3), R.id.player_name));
        shadowOf(a).clickMenuItem(R.id.menu_new_game);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(3, ((AlertDialog) dialog()).getListView().getCount());
        Cursor games = a.getContentResolver().query(Games.getContentUri(), null, null, null, null);
        assertEquals(0, games.getCount());
        games.close();
    }
}
