/*
 * Launches the start screen and checks that its grid and drawer start the expected screens, that
 * the last top-level screen is stored, that the free tier shows the unlock entry, and that a
 * relaunch repairs deck cards saved with card_id -1.
 */
package net.brisavia.android.mtg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;

import net.brisavia.android.mtg.cardlists.CardListsListActivity;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.format.FormatListActivity;
import net.brisavia.android.mtg.game.PlayerLifeActivity;
import net.brisavia.android.mtg.profiles.ProfilesActivity;
import net.brisavia.android.mtg.search.CardSearchActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTest {
    @Test
    public void dashboardItemsOpenTheirScreens() {
        MTGTrackerActivity activity = launch();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Listed in grid position order: clicking position i must start screens[i].
        Class<?>[] screens = {PlayerLifeActivity.class, DecksActivity.class, TradeActivity.class,
                CardListsListActivity.class, Settings.class, CardSearchActivity.class};
        assertEquals(screens.length, grid.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // getChildAt(i) needs every item laid out at once; the position also serves as the row
            // id.
            grid.performItemClick(grid.getChildAt(i), i, i);
            // Taking the next started intent removes it from the queue, so each check sees only
            // its own start.
            assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTheLastOneIsRemembered() {
        MTGTrackerActivity activity = launch();
        // Paired by index with screens below: entries[i] must start screens[i].
        int[] entries = {R.id.drawerSearch, R.id.drawerLife, R.id.drawerDecks, R.id.drawerStats, R.id.drawerProfiles,
                R.id.drawerCardLists, R.id.drawerTrade, R.id.drawerFormats, R.id.drawerSettings, R.id.drawerUnlock};
        Class<?>[] screens = {CardSearchActivity.class, PlayerLifeActivity.class, DecksActivity.class,
                StatsActivity.class, ProfilesActivity.class, CardListsListActivity.class, TradeActivity.class,
                FormatListActivity.class, Settings.class, UnlockFeaturesActivity.class};
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < entries.length; i++) {
            // Opened without animation, then settled so the drawer is open before the click.
            drawer.openDrawer(GravityCompat.START, false);
            settle();
            activity.findViewById(entries[i]).performClick();
            // Closing runs before the check, so a start made after the drawer closes is seen.
            closeDrawer(drawer);
            assertEquals(screens[i].getName(), nextIntent().getComponent().getClassName());
        }
        // Opened and closed again with no entry tapped, the drawer opens nothing.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        drawer.closeDrawers();
        closeDrawer(drawer);
        assertNull(nextIntent());
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        // Checks and builds the started screen and settles it before the preference is read.
        next(DecksActivity.class);
        assertEquals(DecksActivity.class.getName(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("net.brisavia.android.lastTopLevelActivityClass.string", null));
    }

    @Test
    public void licenceCheckLeavesTheFreeTierWithTheUnlockEntry() {
        MTGTrackerActivity activity = launch();
        assertFalse(activity.isProVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerUnlock).getVisibility());
    }

    @Test
    public void startRepairsDeckCardsStoredWithoutTheirId() {
        MTGTrackerActivity activity = launch();
        ContentValues values = new ContentValues();
        values.put("deck_id", 1);
        // card_id -1 marks a stored card without its id; only the name is kept.
        values.put("card_id", -1);
        values.put("card_name", "Lightning Bolt");
        ContentResolver resolver = activity.getContentResolver();
        resolver.insert(MtgTrackerContentProvider.DeckCards.getContentUri(), values);
        // The row was inserted after the first launch, so only this second launch can repair it.
        launch();
        Cursor cursor = resolver.query(MtgTrackerContentProvider.DeckCards.getContentUri(), new String[]{"card_id"},
                "card_name = ?", new String[]{"Lightning Bolt"}, null);
        cursor.moveToFirst();
        // The stored id must equal the one found by name and be positive, so neither -1 nor a
        // non-positive lookup result passes.
        assertEquals(CardsDao.getCardIdByName(resolver, "Lightning Bolt"), cursor.getLong(0));
        assertTrue(cursor.getLong(0) > 0);
    }

    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
