/*
 * Checks the stats screen end to end. start seeds three players, three decks and three games
 * through the tracker provider, and openStats reaches the screen through the launcher drawer and
 * picks Ann. The tests read the summary and grouped lines, filter by opponent, undo and clear
 * games, hide stats by preference, check the rate-us game count and roll the dice and coin. The id
 * fields are set by start and hold the seeded rows' ids, which later games and the clear check
 * refer to.
 */
package net.brisavia.android.mtg.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.StatsActivity;
import net.brisavia.android.mtg.dao.GamesDao;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Games;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Players;
import net.brisavia.android.mtg.utils.CustomPopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatsTest extends AppTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private long ann, bob, cid, red, blue, green;

    /**
     * kv alternates column names and values. Each value is stored as its String.valueOf text, and
     * the new row id is parsed from the last segment of the returned URI.
     */
    private long insert(android.net.Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return Long.parseLong(cr.insert(uri, v).getLastPathSegment());
    }

    /**
     * The expected lines show how win is read: 1 for a win, 0 for a loss and 2 for a draw.
     */
    private long game(long player, long deck, long opponent, long opDeck, int win, long date) {
        return insert(Games.getContentUri(), "player_id", player, "deck", deck, "opponent_id", opponent,
                "opponent_deck", opDeck, "win", win, "date", date);
    }

    /** Starts the launcher, then records three games of Ann: a win and a loss with Red, a draw with Blue as Bob's opponent. */
    private MTGTrackerActivity start() {
        MTGTrackerActivity launcher = launch();
        ann = insert(Players.getContentUri(), "name", "Ann");
        bob = insert(Players.getContentUri(), "name", "Bob");
        cid = insert(Players.getContentUri(), "name", "Cid");
        red = insert(Decks.getContentUri(), "name", "Red");
        blue = insert(Decks.getContentUri(), "name", "Blue");
        green = insert(Decks.getContentUri(), "name", "Green");
        game(ann, red, bob, blue, 1, 100);
        game(ann, red, cid, green, 0, 200);
        // This game is recorded from Bob's side. Ann's stats still count it as her draw, with her
        // deck taken from opponent_deck, which is Blue.
        game(bob, green, ann, blue, 2, 300);
        return launcher;
    }

    /** Opens the stats from the launcher's drawer and picks Ann in the title bar. */
    private StatsActivity openStats() {
        MTGTrackerActivity launcher = start();
        DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
        // Opened without animation (false), so the stats entry can be clicked at once.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        launcher.findViewById(R.id.drawerStats).performClick();
        closeDrawer(drawer);
        StatsActivity a = next(StatsActivity.class);
        // The title button opens a dialog listing players, and item 0 is picked; the title check
        // below shows that this is Ann.
        a.findViewById(R.id.menu_selector).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        return a;
    }

    private static List<String> lines(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.stats_list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            lines.add(text(row, R.id.stats_line_text) + ": " + text(row, R.id.stats_line_win));
        }
        return lines;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void gamesAreGroupedByOpponentAndByDeck() {
        StatsActivity a = openStats();
        assertEquals("Stats: Ann", text(a, R.id.menu_selector));
        assertEquals("3 games", text(a, R.id.stats_line_text));
        // One of three games each gives 33%.
        assertEquals("wins 33% (1), draws 33% (1), losses 33% (1)", text(a, R.id.stats_line_win));
        // Zero categories are left out: Bob's line shows no losses. Bob's 2 games are the win at
        // 100 and the draw he recorded.
        assertEquals(Arrays.asList("Bob (2 games): wins 50% (1), draws 50% (1)", "Cid (1 games): losses 100% (1)"), lines(a));
        // Item 0 of the grouping dialog regroups the lines by Ann's own deck.
        a.findViewById(R.id.stats_separator).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals("By: My deck", text(a, R.id.stats_separator));
        assertEquals(Arrays.asList("Red (2 games): wins 50% (1), losses 50% (1)", "Blue (1 games): draws 100% (1)"), lines(a));
    }

    @Test
    public void filterByOpponentNarrowsTheLines() {
        StatsActivity a = openStats();
        ListView list = (ListView) a.findViewById(R.id.stats_list);
        // Clicking Bob's row opens a quick-action PopupMenu held in the first fragment's
        // mQuickActionMenu field. It is read by reflection and its filter item is triggered
        // directly.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PopupMenu menu = ReflectionHelpers.getField(a.getSupportFragmentManager().getFragments().get(0), "mQuickActionMenu");
        menu.getMenu().performIdentifierAction(R.id.menu_filter_stats, 0);
        StatsActivity filtered = next(StatsActivity.class);
        assertEquals("Opponent: Bob", text(filtered, R.id.stats_filter_oponent));
        assertEquals("By: Opponent deck", text(filtered, R.id.stats_separator));
        // The filtered screen groups Ann's games against Bob by Bob's deck: Blue in the win, Green
        // in the draw.
        assertEquals(Arrays.asList("Blue (1 games): wins 100% (1)", "Green (1 games): draws 100% (1)"), lines(filtered));
    }

    private List<Long> gameIds() {
        // Ids are sorted ascending, so list positions follow insertion order.
        Cursor c = cr.query(Games.getContentUri(), new String[]{"games._id"}, null, null, "games._id");
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    @Test
    public void undoRemovesTheLastGameAndClearRemovesThePlayersGames() {
        StatsActivity a = openStats();
        List<Long> before = gameIds();
        shadowOf(a).clickMenuItem(R.id.menu_undo);
        settle();
        // Undo deletes the second inserted game, Ann's loss to Cid dated 200. It keeps the game
        // dated 300 that Bob recorded, so Cid's line disappears.
        assertEquals(Arrays.asList(before.get(0), before.get(2)), gameIds());
        assertEquals(Arrays.asList("Bob (2 games): wins 50% (1), draws 50% (1)"), lines(a));
        shadowOf(a).clickMenuItem(R.id.menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Only games with Ann as player_id are checked; the game Bob recorded against her is not
        // asserted either way.
        Cursor c = cr.query(Games.getContentUri(), null, "player_id = ?", new String[]{"" + ann}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void statsSettingHidesThem() {
        // commit writes synchronously, so the launcher sees stats disabled before it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_stats", false).commit();
        launch().openStats();
        // With stats disabled, openStats starts no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rateUsGateNeedsTenGames() {
        start();
        // i from 3 to 8 adds six games, nine in total, and the check is still false. The tenth
        // game turns it true.
        for (int i = 3; i < 9; i++) {
            game(ann, red, bob, blue, 1, i);
        }
        assertFalse(GamesDao.checkGamesForRateUs(cr));
        game(ann, red, bob, blue, 1, 10);
        assertTrue(GamesDao.checkGamesForRateUs(cr));
    }

    /** The dice and coin popup of the general menu (the life counter replaces that menu with its own). */
    @Test
    public void diceAndCoinFromTheMenu() {
        StatsActivity a = openStats();
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.menu_roll_dice));
        shadowOf(a).clickMenuItem(R.id.menu_roll_dice);
        // The dice popup is read from the activity's private mDiceMenu field.
        CustomPopupWindow dice = ReflectionHelpers.getField(a, "mDiceMenu");
        dice.findViewById(R.id.dice_20).performClick();
        AlertDialog roll = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dice roll (D20)", shadowOf(roll).getTitle().toString());
        // The roll dialog's view is a TextView holding only the number, expected in 1 to 20.
        int n = Integer.parseInt(((TextView) shadowOf(roll).getView()).getText().toString());
        assertTrue(n >= 1 && n <= 20);
        shadowOf(a).clickMenuItem(R.id.menu_roll_dice);
        // mDiceMenu is read again after the second menu click, not reused from the first.
        dice = ReflectionHelpers.getField(a, "mDiceMenu");
        dice.findViewById(R.id.coin).performClick();
        assertTrue(Arrays.asList("Heads", "Tails").contains(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
    }
}
