/*
 * Robolectric tests of card prices and card images, run through the app's real screens. openCard
 * reaches a card from the launcher grid by way of a card search. The tests then read price text
 * views and query the provider's price tables as space-joined rows. Preferences written with pref
 * pick the price engine, the display style and the servers, so a test that needs a given engine or
 * server writes it before opening the screen. The cache checks compare provider rows before and
 * after a second open, and ageing a row's timestamp to 0 is what makes the app fetch again.
 */
package net.brisavia.android.mtg.price;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.deck.DecksActivity;
import net.brisavia.android.mtg.deck.SingleDeckActivity;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.search.CardSearchActivity;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.card.tasks.DownloadImageTask;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.CardSharkPrices;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.TcgPlayerPrices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PricesTest extends AppTest {
    /**
     * Server location that tests give to the price and image preferences when requests to that
     * server must fail; the down-server test shows that a CardShark price request to it ends in
     * the loading error.
     */
    private static final String DOWN = "http://127.0.0.1:9/";

    @Test
    public void cardPriceIsFetchedShownAndCachedUntilOld() {
        CardActivity card = openCard("snapcaster");
        // The click on the prices line opens a list dialog, and pick answers it by position.
        card.findViewById(R.id.prices_line).performClick();
        pick(0); // TCGPlayer
        assertEquals("A: $24.00", text(card, R.id.price_avg));
        assertEquals("Foil: $95.00", text(card, R.id.price_foil));
        // both price views of the card may cache it at once, so there may be one row or two
        List<String> cached = rows(TcgPlayerPrices.getContentUri(), "card_id", "price_avg", "price_foil", "timestamp");
        assertFalse(cached.isEmpty());
        // Each row must begin with card 28 and the prices shown above, for example 28 24 95
        // followed by the fetch time, however many rows there are.
        for (String row : cached) {
            assertTrue(row, row.startsWith("28 24 95 "));
        }
        // A second open must show the same price, and comparing the full rows, timestamps
        // included, is how the test sees that nothing was rewritten.
        assertEquals("A: $24.00", text(openCard("snapcaster"), R.id.price_avg));
        assertEquals(cached, rows(TcgPlayerPrices.getContentUri(), "card_id", "price_avg", "price_foil", "timestamp")); // the server was not asked
        // With no selection the update ages the cached prices to timestamp 0, so the next open
        // counts them as old and must store a fresh time.
        resolver().update(TcgPlayerPrices.getContentUri(), values("timestamp", 0), null, null);
        openCard("snapcaster");
        // One refreshed row is enough to pass, since there may be one or two cached rows.
        assertTrue(rows(TcgPlayerPrices.getContentUri(), "timestamp").stream().anyMatch(t -> !t.equals("0"))); // an old price is asked again
    }

    @Test
    public void switchingTheEngineChangesTheSource() {
        // The engine is set before the card opens, so TCGPlayer prices show at once; the long
        // click then brings up the engine chooser.
        pref("priceEngine", "TCGPlayer");
        CardActivity card = openCard("snapcaster");
        assertEquals("A: $24.00", text(card, R.id.price_avg));
        card.findViewById(R.id.prices_line).performLongClick();
        pick(1); // CardShark
        assertEquals("Normal: $23.99", text(card, R.id.price_normal));
        // CardShark rows keep one normal price column rather than an average, and every row must
        // read card 28 at 23.99 normal and 94.99 foil.
        List<String> cached = rows(CardSharkPrices.getContentUri(), "card_id", "price", "price_foil");
        assertFalse(cached.isEmpty());
        for (String row : cached) {
            assertEquals("28 23.99 94.99", row);
        }
    }

    @Test
    public void deckTotalListsTheCardTheServerDoesNotKnowAsMissing() {
        pref("priceEngine", "TCGPlayer");
        // With this display the deck screen is expected to show average and high totals and to
        // hide the foil line.
        pref("priceDisplay", "LowAvgHigh");
        Uri deck = resolver().insert(Decks.getContentUri(), values("name", "Burn"));
        // One ContentValues is reused for both deck cards: deck_id and sb_amount stay, and each
        // putAll overwrites the name, id and amount before the next insert.
        ContentValues card = values("deck_id", Long.parseLong(deck.getLastPathSegment()));
        card.put("sb_amount", 0);
        card.putAll(values("card_name", "Lightning Bolt"));
        card.putAll(values("card_id", 9));
        card.putAll(values("amount", 4));
        resolver().insert(DeckCards.getContentUri(), card);
        card.putAll(values("card_name", "Ancestral Recall"));
        card.putAll(values("card_id", 7));
        card.putAll(values("amount", 1));
        resolver().insert(DeckCards.getContentUri(), card);
        // Grid row 1 leads to the deck list, whose row 0 is expected to be Burn, the only deck
        // inserted here.
        item(launch(), R.id.gridview, 1);
        item(next(DecksActivity.class), R.id.deck_list, 0);
        SingleDeckActivity screen = next(SingleDeckActivity.class);
        settle();
        assertEquals("A: $982.00", text(screen, R.id.price_avg)); // 4 x 245.50, Alpha is the server's first row
        assertEquals("H: $1280.00", text(screen, R.id.price_high));
        assertEquals(View.GONE, screen.findViewById(R.id.price_foil).getVisibility());
        // Ancestral Recall, id 7, gets no price, so it is counted on the error line instead of in
        // the totals.
        assertEquals("1 cards without price", text(screen, R.id.price_error));
    }

    @Test
    public void cardImageIsDownloadedAndStored() {
        // The first open must show the image, which comes from the default image servers.
        assertEquals("", imageOf(openCard("snapcaster")));
        pref("imageServerCard", DOWN); // the second look comes from storage
        pref("imageServerCardByName", DOWN);
        // Had the image not been stored, the download from DOWN would fail and imageOf would
        // return the loading line's text instead of "".
        assertEquals("", imageOf(openCard("snapcaster")));
    }

    @Test
    public void cardImageWithoutMultiverseIdIsDownloadedByName() {
        Bitmap[] image = new Bitmap[1];
        // The callback writes into a one-slot array because a lambda can only write through a
        // final reference; the name, set code and "0" id exercise the by-name path.
        new DownloadImageTask((bitmap, id, animate) -> image[0] = bitmap, RuntimeEnvironment.getApplication(), false)
                .executeSomehow("Black Lotus", "LEA", "0");
        settle();
        settle(); // the first may end as the task posts its result
        assertNotNull(image[0]);
    }

    @Test
    public void priceViewReboundToAnotherCardKeepsThatCardsPrice() {
        pref("priceEngine", "TCGPlayer");
        // The view is built on the launcher, outside any card screen, and Delver's price is cached
        // with the current time so only Snapcaster needs the server.
        PriceView view = new PriceView(launch());
        ContentValues delver = values("card_id", 26);
        delver.putAll(values("set_id", 3));
        delver.putAll(values("price_avg", 1.5));
        delver.putAll(values("timestamp", System.currentTimeMillis()));
        resolver().insert(TcgPlayerPrices.getContentUri(), delver);
        SetInfo innistrad = SetInfo.fromShortName(resolver(), "ISD");
        view.setPriceViews(innistrad, "Snapcaster Mage", "28", null); // not cached: asks the server
        // The rebind comes before Snapcaster's request ends, so its late answer must not replace
        // Delver's cached 1.50.
        view.setPriceViews(innistrad, "Delver of Secrets", "26", null);
        settle();
        settle(); // the first may end as the task posts its result
        assertEquals("A: $1.50", ((TextView) view.findViewById(R.id.price_avg)).getText().toString());
    }

    @Test
    public void serverDownShowsTheLoadingError() {
        pref("priceEngine", "CardShark");
        pref("priceServerCardShark", DOWN);
        CardActivity card = openCard("snapcaster");
        assertEquals("Price could not be loaded", text(card, R.id.price_error));
        // When the price cannot be loaded, the error text shows and the prices line is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.prices_line).getVisibility());
    }

    /**
     * Grid row 5 opens the card search, and result row 1 is the card that is opened; the screen is
     * settled after the search and again after the card opens so callers can read the price views
     * right away.
     */
    private CardActivity openCard(String query) {
        item(launch(), R.id.gridview, 5);
        CardSearchActivity search = next(CardSearchActivity.class);
        ((TextView) search.findViewById(R.id.search_card)).setText(query);
        search.findViewById(R.id.search_button).performClick();
        settle();
        item(search, R.id.card_search_list, 1);
        CardActivity card = next(CardActivity.class);
        settle();
        return card;
    }

    /** Opens the image tab; answers "" once the image shows, else the loading line's text. */
    private static String imageOf(CardActivity card) {
        card.findViewById(R.id.segmented_card_image).performClick();
        TextView loading = (TextView) card.findViewById(R.id.card_loading);
        // Waiting stops after 20 settle rounds, so a download that never ends leaves the loading
        // text to be returned instead of looping.
        for (int i = 0; i < 20 && loading.getVisibility() == View.VISIBLE; i++) {
            settle();
        }
        return loading.getVisibility() == View.VISIBLE ? loading.getText().toString() : "";
    }

    /**
     * Clicks a row as the list would, passing a real row view and the adapter's item id so a
     * listener reading either one gets a real value.
     */
    private static void item(Activity activity, int listId, int pos) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
    }

    private static void pick(int pos) {
        // The dialog's row position is also passed as the item id; two settle calls follow because
        // the fetch may post its result after the first.
        AdapterView<?> list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row's columns, joined by spaces. */
    private static List<String> rows(Uri uri, String... columns) {
        Cursor c = resolver().query(uri, columns, null, null, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < columns.length; i++) {
                row.append(' ').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private static void pref(String key, String value) {
        // commit writes at once, so the value is in place before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        // Every value is put as its String form, for example 9 as "9" and 1.5 as "1.5".
        v.put(key, String.valueOf(value));
        return v;
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
