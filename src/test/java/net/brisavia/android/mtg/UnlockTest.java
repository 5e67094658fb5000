/*
 * Checks the paid features: the unlock screen's product rows and what a failed purchase leaves
 * behind, the deck limit and ad view once products are added to HostParts.billing.owned, and the
 * free package making the launcher a non-pro copy. Screens are reached from the launcher's drawer
 * or dashboard, and settle() follows each click that starts a screen or shows a toast.
 */
package net.brisavia.android.mtg;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.deck.SingleDeckActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UnlockTest extends AppTest {
    @Test
    public void unlockScreenListsTheFourItemsAndABuyLeavesThemLocked() {
        MTGTrackerActivity launcher = launch();
        DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        launcher.findViewById(R.id.drawerUnlock).performClick();
        // The unlock screen starts only after the drawer has closed, so the drawer is closed and
        // the looper settled before next() looks for that screen.
        closeDrawer(drawer); // the drawer closes, then the screen opens
        settle();
        UnlockFeaturesActivity unlock = next(UnlockFeaturesActivity.class);
        ListView list = (ListView) unlock.findViewById(R.id.iabList);
        String[] rows = {"Unlimited decks $1.99", "Deck playtest $0.99", "No ads $0.99", "Unlimited card lists $1.99"};
        // getChildCount counts laid-out rows, so this also checks that all four rows are on
        // screen.
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], row(list.getChildAt(i)));
        }
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // Without in-app billing a buy only shows a toast, and the item stays unbought with its
        // price still visible.
        assertEquals("In-app purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isItemPurchased("unlimiteddecks"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iabPrice).getVisibility());
    }

    @Test
    public void paidByTestCodeTheDeckLimitIsGone() {
        // Five existing decks put the free tier at its limit, so the new-deck menu offers the
        // unlock instead of opening a deck.
        for (int i = 0; i < 5; i++) {
            ContentValues deck = new ContentValues();
            deck.put("name", "Deck " + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Decks.getContentUri(), deck);
        }
        shadowOf(openDecks()).clickMenuItem(R.id.menu_new_deck);
        settle();
        assertEquals("Unlock Unlimited decks for $1.99?", message(ShadowDialog.getLatestDialog()));
        // Once the product id is in the owned set the limit is lifted, and the same menu item now
        // starts the deck screen.
        HostParts.billing.owned.add("unlimiteddecks");
        shadowOf(openDecks()).clickMenuItem(R.id.menu_new_deck);
        settle();
        next(SingleDeckActivity.class);
    }

    @Test
    public void adViewLoadsUnlessAdFree() {
        assertEquals(View.VISIBLE, openDecks().findViewById(R.id.ad).getVisibility());
        HostParts.billing.owned.add("adfree");
        // Each openDecks call builds the screen again, so the ad view's visibility reflects
        // ownership at the moment the screen is created.
        assertEquals(View.GONE, openDecks().findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void licenceRefusedKeepsTheFreeTierAndOffersNoImport() {
        PackageInfo free = new PackageInfo();
        free.packageName = "net.brisavia.android.mtg.free";
        // With the free package installed, the launcher must run as the free version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(free);
        MTGTrackerActivity launcher = launch();
        assertFalse(launcher.isProVersion());
        // No dialog shown at any point during launch may be the import dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ImportDialog);
        }
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.drawerUnlock).getVisibility());
    }

    private DecksActivity openDecks() {
        GridView grid = (GridView) launch().findViewById(R.id.gridview);
        // Dashboard item 1 opens the deck list.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        return next(DecksActivity.class);
    }

    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.iabText)).getText() + " "
                + ((TextView) row.findViewById(R.id.iabPrice)).getText();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
