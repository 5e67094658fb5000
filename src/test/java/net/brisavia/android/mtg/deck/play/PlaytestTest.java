/*
 * Robolectric tests of the deck playtest screen. Each test builds a 60-card deck through the
 * launcher and taps the deck's play menu item. When "playtest" has been added to the billing
 * stub's owned set, the test then works on the PlaySimulationActivity that was started. The
 * helpers find a zone fragment (hand, library, battlefield) among the activity's fragments and
 * read its ListView, so the assertions check adapter counts and rendered rows. Some tests also
 * read or change PlaySimulatorDao directly, and the activity's lists are expected to reflect that
 * same state.
 */
package net.brisavia.android.mtg.deck.play;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.HostParts;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.deck.DecksTest;
import net.brisavia.android.mtg.deck.SingleDeckActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaytestTest extends AppTest {

    /** A 60-card deck made from the launcher; "play" on its menu. */
    private SingleDeckActivity playDeck() {
        // The counts 24, 12, 12 and 12 add up to the 60 cards that later tests split into a 7-card
        // hand and a 53-card library.
        SingleDeckActivity deck = DecksTest.newDeck(DecksTest.openDecks(launch()), "Mountain", 24, 0,
                "Llanowar Elves", 12, 0, "Serra Angel", 12, 0, "Lightning Bolt", 12, 0);
        shadowOf(deck).clickMenuItem(R.id.menu_deck_play);
        return deck;
    }

    private PlaySimulationActivity play() {
        // Without "playtest" in the owned set, the play item offers an unlock instead of starting
        // the simulator (see freeTierIsOfferedTheUnlock), so this has to run before playDeck().
        HostParts.billing.owned.add("playtest");
        playDeck();
        return next(PlaySimulationActivity.class);
    }

    /**
     * Returns the first attached fragment that is an instance of cls. If that zone is not shown,
     * the test fails with an AssertionError naming the class instead of getting null.
     */
    private static PlaySimulatorBaseFragment zone(PlaySimulationActivity p, Class<?> cls) {
        for (Fragment f : p.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (PlaySimulatorBaseFragment) f;
            }
        }
        throw new AssertionError(cls + " not shown");
    }

    private static ListView list(PlaySimulatorBaseFragment f) {
        // Needs the fragment's view to exist; getView() is called without a null check.
        return (ListView) f.getView().findViewById(R.id.list);
    }

    private static void quickAction(PlaySimulatorBaseFragment f, int position, int action) {
        // Passes the zone's own list, so the deck tests' quick-action code also drives the
        // playtest lists.
        DecksTest.quickAction(f, list(f), position, action);
    }

    @Test
    public void preparedDeckGivesSevenCardHandAndTheRestInLibrary() {
        // 60 cards minus a 7-card hand leaves 53 in the library. Keeping the hand and drawing one
        // gives 8 and 52, and add_5 is expected to show life 25.
        PlaySimulationActivity p = play();
        assertEquals(7, list(zone(p, HandFragment.class)).getAdapter().getCount());
        assertEquals(53, list(zone(p, LibraryFragment.class)).getAdapter().getCount());
        assertEquals("Hand (7)", ((TextView) p.findViewById(R.id.menu_selector)).getText().toString());
        p.findViewById(R.id.add_5_button).performClick();
        View hand = zone(p, HandFragment.class).getView();
        hand.findViewById(R.id.playSimulatorKeepHand).performClick();
        hand.findViewById(R.id.playSimulatorDrawDard).performClick();
        // Lets queued work run before the counts are read after the draw.
        settle();
        assertEquals(8, list(zone(p, HandFragment.class)).getAdapter().getCount());
        assertEquals(52, list(zone(p, LibraryFragment.class)).getAdapter().getCount());
        assertEquals("25", ((TextView) p.findViewById(R.id.playSimulatorPlayerLife)).getText().toString());
        assertEquals("Turn 1", ((TextView) p.findViewById(R.id.playSimulatorTurnCount)).getText().toString());
    }

    @Test
    public void landMovedToBattlefieldShowsUnderLandsAndTaps() {
        PlaySimulationActivity p = play();
        PlaySimulatorBaseFragment library = zone(p, LibraryFragment.class);
        // The library zone also has a draw button under the same id as the hand's.
        library.getView().findViewById(R.id.playSimulatorDrawDard).performClick();
        ((TextView) library.getView().findViewById(R.id.playSimulatorFilter)).setText("Mountain");
        // The filter narrows the library list to Mountains, so position 0 is a Mountain whatever
        // order the cards came in.
        quickAction(library, 0, R.id.quick_action_move_to_battlefield);

        PlaySimulatorBaseFragment battlefield = zone(p, BattlefieldFragment.class);
        String rows = DecksTest.rows(list(battlefield));
        // The rows start with a "Lands (1)" header followed by the Mountain, and the Creatures and
        // Other headers show zero.
        assertTrue(rows, rows.startsWith("Lands (1)|Mountain|"));
        assertTrue(rows, rows.contains("Creatures (0)|Other (0)|"));
        // Position 1 is the Mountain, because position 0 holds the "Lands (1)" header.
        quickAction(battlefield, 1, R.id.quick_action_tap);
        ListView l = list(battlefield);
        // 0 is View.VISIBLE, so the tapped marker shows on a freshly rendered row.
        assertEquals(0, l.getAdapter().getView(1, null, l).findViewById(R.id.card_tapped).getVisibility());
        // Page 0 of the zone pager is the library, and its title carries the library count.
        assertEquals("Library (52)", ((ViewPager) p.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
    }

    @Test
    public void resetBringsEveryCardBackAndDrawsANewHand() {
        PlaySimulationActivity p = play();
        // Both moves use position 0: once the first card leaves the hand, the next one shifts up
        // into that slot.
        quickAction(zone(p, HandFragment.class), 0, R.id.quick_action_move_to_graveyard);
        quickAction(zone(p, HandFragment.class), 0, R.id.quick_action_move_to_battlefield);
        shadowOf(p).clickMenuItem(R.id.menu_play_reset);
        // Reset asks for confirmation; pressing the positive button of the latest alert carries it
        // out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // After the reset, the graveyard and battlefield cards are back: the library holds 53
        // again beside a fresh 7-card hand.
        assertEquals(53, PlaySimulatorDao.getLibrary().size());
        assertEquals(7, list(zone(p, HandFragment.class)).getAdapter().getCount());
        assertEquals(0, PlaySimulatorDao.getCount(null, PlayLocation.Graveyard));
        assertEquals(0, PlaySimulatorDao.getCount(null, PlayLocation.Battlefield));
    }

    @Test
    public void recreatedWhilePreparingClosesItsDialogAndAMulliganAfterItDrawsOneFewer() {
        HostParts.billing.owned.add("playtest");
        playDeck();
        CountDownLatch hold = new CountDownLatch(1); // keeps the deck in preparation
        // AsyncTask.execute(Runnable) runs on AsyncTask's shared serial executor, so background
        // work queued after this runnable cannot start until hold is counted down.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Built from the intent the play item started rather than through play(), so the test
        // keeps the controller and can recreate the activity.
        ActivityController<PlaySimulationActivity> c = Robolectric.buildActivity(PlaySimulationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Right after setup, the latest dialog is the one shown while the deck is being prepared.
        Dialog preparing = ShadowDialog.getLatestDialog();
        assertTrue(preparing.isShowing());
        c.recreate();
        hold.countDown();
        // The dialog belonged to the instance that recreate() replaced, so it must no longer be
        // showing once the blocked work is released.
        assertFalse(preparing.isShowing());
        settle();
        zone(c.get(), HandFragment.class).getView().findViewById(R.id.playSimulatorTakeMulligan).performClick();
        // Each mulligan gives one card fewer than the hand before: 7 becomes 6 here.
        assertEquals(6, PlaySimulatorDao.getCount(null, PlayLocation.Hand));
        settle();
        c.recreate();
        settle();
        zone(c.get(), HandFragment.class).getView().findViewById(R.id.playSimulatorTakeMulligan).performClick();
        // The second mulligan runs on a recreated instance and still goes from 6 to 5, so
        // recreation did not bring the hand back to 7.
        assertEquals(5, PlaySimulatorDao.getCount(null, PlayLocation.Hand));
    }

    @Test
    public void deckReadyRedrawsTheLibraryAsItNowIs() {
        PlaySimulationActivity p = play();
        // The draw goes straight through the DAO, so the library fragment does not see it until it
        // is told.
        PlaySimulatorDao.drawCard(null);
        // Sends DECK_READY to every fragment, as the activity does once preparation ends. The
        // library list must rebuild from the DAO and drop from 53 to 52.
        FragmentUtils.propagateEventToAllFragments(p.getSupportFragmentManager(), PlaySimulationActivity.DECK_READY, null);
        assertEquals(52, list(zone(p, LibraryFragment.class)).getAdapter().getCount());
    }

    @Test
    public void freeTierIsOfferedTheUnlock() {
        playDeck();
        // Without the entitlement, the play item starts no activity and shows an unlock offer in
        // an alert instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Unlock Deck playtest for $0.99?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void handSortIsKeptAndExitAsksWhenTheSettingSaysSo() {
        PlaySimulationActivity p = play();
        shadowOf(p).clickMenuItem(R.id.menu_play_sort_name_desc);
        ListView l = list(zone(p, HandFragment.class));
        // The sentinel "~" sorts after every letter in ASCII, so the first name always passes the
        // descending check.
        String last = "~";
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            String name = ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.card_name)).getText().toString();
            // Each name must compare less than or equal to the one before it, which proves
            // name-descending order even with duplicates.
            assertTrue(name + " after " + last, name.compareTo(last) <= 0);
            last = name;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p);
        // The chosen sort is saved as "NAME_DESC" under this preference key, so it is kept beyond
        // this screen.
        assertEquals("NAME_DESC", prefs.getString("net.brisavia.mtg.play.hand.sort.pref.string", null));

        // commit() writes synchronously, so onBackPressed already sees the setting.
        prefs.edit().putBoolean("showAlertExitingPlaytest", true).commit();
        p.onBackPressed();
        // With the exit alert enabled, back does not finish the activity; it only shows the
        // confirmation dialog.
        assertFalse(p.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
