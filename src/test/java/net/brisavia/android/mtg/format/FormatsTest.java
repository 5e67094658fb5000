/*
 * Robolectric tests of the format screens. openFormat walks launcher, drawer entry, format list
 * and detail activity for a given list row. The tests then read the detail's set and banned-card
 * lists through rows(), which joins one text view from each adapter row. One test clears
 * tournamentValid on every row of the sets table before opening a format. Another runs the list
 * activity in a large landscape configuration, where the detail is a fragment beside the list.
 */
package net.brisavia.android.mtg.format;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.sql.MtgSqlLiteOpen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormatsTest extends AppTest {
    /** Opens the formats from the launcher's drawer, then the format at the given row. */
    private FormatDetailsActivity openFormat(int row) {
        MTGTrackerActivity launcher = launch();
        DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation, so the formats entry can be
        // clicked once settle() has run.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        launcher.findViewById(R.id.drawerFormats).performClick();
        closeDrawer(drawer);
        FormatListActivity list = next(FormatListActivity.class);
        ((ListView) list.findViewById(R.id.formatslist)).performItemClick(null, row, row);
        return next(FormatDetailsActivity.class);
    }

    /**
     * Each row is rendered afresh with getView(i, null, list) rather than read from visible
     * children, so off-screen rows count too. Every text is followed by ", ": an empty list gives
     * "" and one row gives "X, ".
     */
    private static String rows(ListView list, int id) {
        StringBuilder s = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            s.append(((TextView) a.getView(i, null, list).findViewById(id)).getText()).append(", ");
        }
        return s.toString();
    }

    @Test
    public void formatShowsItsLegalSetsAndBannedCardsAndKeepsTheTab() {
        FormatDetailsActivity a = openFormat(2);
        assertEquals("Modern", a.getSupportActionBar().getTitle());
        ListView sets = (ListView) a.findViewById(R.id.formatSets);
        // The sets come back in alphabetical order here.
        assertEquals("Innistrad, Magic 2010, ", rows(sets, R.id.set_name));
        // the set symbol comes from the image server
        View symbol = null;
        // The symbol image arrives later, so row 0 is re-rendered up to ten times with a settle()
        // before each try. The loop stops as soon as set_image is visible, and the assert below
        // fails if it never becomes visible.
        for (int i = 0; i < 10 && (symbol == null || symbol.getVisibility() != View.VISIBLE); i++) {
            settle();
            symbol = sets.getAdapter().getView(0, null, sets).findViewById(R.id.set_image);
        }
        assertEquals(View.VISIBLE, symbol.getVisibility());
        assertEquals("Ponder, ", rows((ListView) a.findViewById(R.id.formatBannedList), R.id.card_name));
        // This format shows no rules link; the row-5 format in the next test does.
        assertEquals(View.GONE, a.findViewById(R.id.format_view_rules).getVisibility());
        // Selecting the banned segment shows formatBanned. Opening the row-3 format next checks
        // that this choice carries over.
        a.findViewById(R.id.segmentedBanned).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.formatBanned).getVisibility());

        // legacy has no set rows: every tournament-valid set; the tab is kept
        a = openFormat(3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.formatBanned).getVisibility());
        // This format has no set rows of its own, so it lists every set marked tournament-valid.
        assertEquals("Innistrad, Limited Edition Alpha, Magic 2010, ",
                rows((ListView) a.findViewById(R.id.formatSets), R.id.set_name));
        assertEquals("Ancestral Recall, Black Lotus, Sol Ring, Time Walk, ",
                rows((ListView) a.findViewById(R.id.formatBannedList), R.id.card_name));
    }

    @Test
    public void rulesLinkOpensTheBrowserAndNoBannedCardsShowsTheEmptyNote() {
        // The row-5 format's rules link fires an ACTION_VIEW intent for an http URL.
        FormatDetailsActivity a = openFormat(5);
        a.findViewById(R.id.format_view_rules).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http"));
        a = openFormat(1);
        assertEquals("Innistrad, ", rows((ListView) a.findViewById(R.id.formatSets), R.id.set_name));
        // The row-1 format has no banned cards, so the empty note replaces the banned list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.bannedEmpty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.formatBannedList).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void onALargeScreenTheFormatAskedForOrPickedStaysAfterAResume() {
        launch();
        // launch() runs first, then the list activity is built directly with a starting format
        // value of 7 in its intent.
        ActivityController<FormatListActivity> c = Robolectric.buildActivity(FormatListActivity.class,
                new Intent().putExtra(FormatDetailsFragment.ARGUMENT_FORMAT_INT, 7)).setup();
        settle();
        ((ListView) c.get().findViewById(R.id.formatslist)).performItemClick(null, 3, 3); // Legacy
        c.pause().resume();
        settle();
        // The item picked at position 3 is expected to give current format 4, and that choice must
        // survive pause and resume.
        assertEquals(4, ((FormatDetailsFragment) c.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_detail)).getCurrentFormat());
        // A new intent naming format 5 must replace the earlier pick after the next resume.
        c.newIntent(new Intent().putExtra(FormatDetailsFragment.ARGUMENT_FORMAT_INT, 5)); // Vintage
        c.pause().resume();
        settle();
        assertEquals(5, ((FormatDetailsFragment) c.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_detail)).getCurrentFormat());
    }

    @Test
    public void withNoTournamentValidSetsLegacyShowsNoSets() {
        SQLiteDatabase db = new MtgSqlLiteOpen(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Setting tournamentValid to 0 on every set leaves the row-3 format, which takes its sets
        // from that flag, with none to show. The database is closed before the activity opens its
        // own.
        db.execSQL("UPDATE sets SET tournamentValid = ?", new Object[] { 0 });
        db.close();
        FormatDetailsActivity a = openFormat(3);
        assertEquals(0, ((ListView) a.findViewById(R.id.formatSets)).getAdapter().getCount());
    }

    @Test
    public void bannedCardOpensTheCardScreen() {
        // The first banned card of the row-2 format is expected to open CardActivity with that
        // card's name as both title and name text.
        FormatDetailsActivity a = openFormat(2);
        ((ListView) a.findViewById(R.id.formatBannedList)).performItemClick(null, 0, 0);
        CardActivity card = next(CardActivity.class);
        assertEquals("Ponder", card.getSupportActionBar().getTitle());
        assertEquals("Ponder", ((TextView) card.findViewById(R.id.card_name)).getText().toString());
    }
}
