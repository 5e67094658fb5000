/*
 * Robolectric tests of player profiles. The profile list opens from the launcher's drawer and a
 * profile's details open from the list. Each screen is held as an ActivityController so the tests
 * can pause, resume and destroy it in the order the app would. Players, decks and games are
 * inserted straight into the content provider, and the screens are then checked for names, game
 * totals, deck choices and cursor closing. Tests leave the details screen through back, which
 * destroys it before the list is resumed and read.
 */
package net.brisavia.android.mtg.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Games;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Players;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AppTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating column names and values, so "name", "Bob" stores name as Bob, each value
     * as text; an odd number of arguments throws on the missing last value. It returns the new
     * row's id, read from the last path segment of the inserted URI.
     */
    private long insert(android.net.Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return Long.parseLong(cr.insert(uri, v).getLastPathSegment());
    }

    /** Opens the screen that the app started last, keeping its controller to leave it later. */
    private static <T extends Activity> ActivityController<T> nextScreen(Class<T> cls) {
        // Building from the started intent gives the new screen the extras the app put in it, such
        // as the player id read later; setup runs it through to resumed.
        ActivityController<T> c = Robolectric.buildActivity(cls,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle();
        return c;
    }

    /** Opens the profiles from the launcher's drawer. */
    private ActivityController<ProfilesActivity> openProfiles(MTGTrackerActivity launcher) {
        // The drawer is opened without animation and settled so its profiles item can be clicked,
        // and it is closed again before the profiles screen is built.
        DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        launcher.findViewById(R.id.drawerProfiles).performClick();
        closeDrawer(drawer);
        return nextScreen(ProfilesActivity.class);
    }

    private static List<String> rows(Activity a, int listId, int textId) {
        ListView list = (ListView) a.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Each row's view is built from the adapter, so the names follow the adapter's order and
        // count even for rows never laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ActivityController<ProfileDetailsActivity> openProfile(ActivityController<ProfilesActivity> c, String name) {
        ProfilesActivity profiles = c.get();
        ListView list = (ListView) profiles.findViewById(R.id.profilesList);
        // A name not in the list gives -1, and the row lookup then fails; the list is paused
        // before the details are built, as it would be when another screen comes up.
        int pos = rows(profiles, R.id.profilesList, R.id.profileName).indexOf(name);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        c.pause();
        return nextScreen(ProfileDetailsActivity.class);
    }

    /** Leaves the details with the back key and resumes the list. */
    private static void back(ActivityController<ProfileDetailsActivity> details, ActivityController<ProfilesActivity> profiles) {
        // onBackPressed only finishes the screen, so the controller drives pause, stop and destroy
        // itself; the first test relies on this path for the typed name and chosen decks to show
        // up afterwards.
        details.get().onBackPressed();
        details.pause().stop().destroy();
        profiles.resume();
        settle();
    }

    @Test
    public void newProfileWithTwoDecksShowsThemAndItsGameTotals() {
        MTGTrackerActivity launcher = launch();
        insert(Decks.getContentUri(), "name", "Red");
        insert(Decks.getContentUri(), "name", "Blue");
        insert(Decks.getContentUri(), "name", "Green");
        long bob = insert(Players.getContentUri(), "name", "Bob");
        ActivityController<ProfilesActivity> profiles = openProfiles(launcher);
        // The add item opens an empty details screen, and the list is paused as it would be when
        // that screen comes up.
        shadowOf(profiles.get()).clickMenuItem(R.id.menu_profiles_add);
        profiles.pause();
        ActivityController<ProfileDetailsActivity> c = nextScreen(ProfileDetailsActivity.class);
        ProfileDetailsActivity details = c.get();
        ((TextView) details.findViewById(R.id.profileDetailsName)).setText("Ann");
        details.findViewById(R.id.segmented_profile_decks).performClick();
        ListView decks = (ListView) details.findViewById(R.id.deck_list);
        // Decks are listed by name as Blue, Green, Red, so rows 0 and 2 tick Blue and Red,
        // matching the states checked at the end.
        for (int i : new int[]{0, 2}) {
            decks.getAdapter().getView(i, null, decks).findViewById(R.id.deckSelected).performClick();
        }
        back(c, profiles);
        // Ann's id comes from the intent the details screen was started with, which gets the new
        // player's id once the profile exists.
        long ann = details.getIntent().getLongExtra("net.brisavia.mtg.player.id", -1);
        // From Ann's side these games are a win as player, a loss when Bob won and a win when Bob
        // lost, so 2 wins and 1 loss of 3 games; the shares are cut down to whole numbers, 2/3
        // showing as 66%.
        insert(Games.getContentUri(), "player_id", ann, "opponent_id", bob, "win", 1, "date", 1);
        insert(Games.getContentUri(), "player_id", bob, "opponent_id", ann, "win", 1, "date", 2);
        insert(Games.getContentUri(), "player_id", bob, "opponent_id", ann, "win", 0, "date", 3);

        assertEquals(Arrays.asList("Ann", "Bob"), rows(profiles.get(), R.id.profilesList, R.id.profileName));
        details = openProfile(profiles, "Ann").get();
        assertEquals("Ann", text(details, R.id.profileDetailsName));
        assertEquals("3 games", text(details, R.id.stats_line_text));
        assertEquals("wins 66% (2), losses 33% (1)", text(details, R.id.stats_line_win));
        ListView decksOfAnn = (ListView) details.findViewById(R.id.deck_list);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < decksOfAnn.getAdapter().getCount(); i++) {
            View row = decksOfAnn.getAdapter().getView(i, null, decksOfAnn);
            checked.add(((TextView) row.findViewById(R.id.deckName)).getText() + " "
                    + ((CheckBox) row.findViewById(R.id.deckSelected)).isChecked());
        }
        assertEquals(Arrays.asList("Blue true", "Green false", "Red true"), checked);
    }

    private static Cursor cursor(Activity a, int listId) {
        return ((CursorAdapter) ((ListView) a.findViewById(listId)).getAdapter()).getCursor();
    }

    @Test
    public void resumedProfileScreensCloseTheCursorsOfTheListsTheyReplace() {
        MTGTrackerActivity launcher = launch();
        insert(Players.getContentUri(), "name", "Ann");
        ActivityController<ProfilesActivity> profiles = openProfiles(launcher);
        // The cursor is taken before the pause and resume, and afterwards this replaced cursor
        // must be closed; the details screen's deck list is checked the same way below.
        Cursor list = cursor(profiles.get(), R.id.profilesList);
        profiles.pause().resume();
        assertTrue(list.isClosed());

        ActivityController<ProfileDetailsActivity> details = openProfile(profiles, "Ann");
        Cursor decks = cursor(details.get(), R.id.deck_list);
        details.pause().resume();
        assertTrue(decks.isClosed());
    }

    @Test
    public void deletingAProfileRemovesItAndItsGamesUnlessItIsInTheGame() {
        MTGTrackerActivity launcher = launch();
        long ann = insert(Players.getContentUri(), "name", "Ann");
        long bob = insert(Players.getContentUri(), "name", "Bob");
        insert(Games.getContentUri(), "player_id", ann, "opponent_id", bob, "win", 1, "date", 1);
        // Storing Bob's id under p2_id puts him in the current game, so deleting him is refused
        // with a toast and no confirmation dialog.
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putLong("p2_id", bob).commit();
        ActivityController<ProfilesActivity> profiles = openProfiles(launcher);

        ActivityController<ProfileDetailsActivity> details = openProfile(profiles, "Bob");
        shadowOf(details.get()).clickMenuItem(R.id.menu_profile_delete);
        assertEquals("The profile is used in the current game", ShadowToast.getTextOfLatestToast());
        back(details, profiles);

        details = openProfile(profiles, "Ann");
        shadowOf(details.get()).clickMenuItem(R.id.menu_profile_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(details.get().isFinishing());
        back(details, profiles);
        assertEquals(Arrays.asList("Bob"), rows(profiles.get(), R.id.profilesList, R.id.profileName));
        // Ann's only game goes with her, so the games table is empty even though Bob, her opponent
        // there, remains.
        Cursor c = cr.query(Games.getContentUri(), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
