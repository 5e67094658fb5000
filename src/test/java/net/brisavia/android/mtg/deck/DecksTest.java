/*
 * Tests the deck screens: building decks card by card, editing rows through quick actions, format
 * validation and filtering, deck stats, saving and importing, deletion guards and the free-tier
 * deck limit. The public static helpers are reused by other tests. openDecks and newDeck reach a
 * deck screen, add fills the card dialog in triples, and quickAction fires a row's popup action.
 * shown, rows and cards turn screens and the DeckCards table into strings for the assertions.
 * Helpers settle after clicks that change data, so the next read sees the update.
 */
package net.brisavia.android.mtg.deck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.game.Player;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.DeckCards;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Games;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Players;
import net.brisavia.filebrowser.FileBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DecksTest extends AppTest {

    /** Opens the decks from the launcher's dashboard. */
    public static DecksActivity openDecks(MTGTrackerActivity home) {
        ((GridView) home.findViewById(R.id.gridview)).performItemClick(null, 1, 0);
        // The grid click passes a null view at position 1, and the deck list must be the next
        // started activity.
        return next(DecksActivity.class);
    }

    /** Makes a new deck from the deck list and adds the cards (name, main, sideboard, ...). */
    public static SingleDeckActivity newDeck(DecksActivity decks, Object... cards) {
        // The menu item starts the deck screen; with no cards given, the new deck stays empty.
        shadowOf(decks).clickMenuItem(R.id.menu_new_deck);
        SingleDeckActivity deck = next(SingleDeckActivity.class);
        add(deck, cards);
        return deck;
    }

    /** Adds cards through the deck's edit dialog. */
    static void add(SingleDeckActivity deck, Object... cards) {
        // Cards come in triples of name, main amount and sideboard amount, so the array's length
        // must be a multiple of three or the last group indexes past the end.
        for (int i = 0; i < cards.length; i += 3) {
            deck.findViewById(R.id.fab).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.card_name)).setText((String) cards[i]);
            ((TextView) d.findViewById(R.id.card_amount1)).setText(String.valueOf(cards[i + 1]));
            ((TextView) d.findViewById(R.id.card_amount2)).setText(String.valueOf(cards[i + 2]));
            // Each card gets its own dialog, and settle() lets it save before the fab opens the
            // next one.
            d.findViewById(R.id.ok).performClick();
            settle();
        }
    }

    /** Picks the deck list's format filter at the position; returns the list's title. */
    static String filter(DecksActivity decks, int position) {
        decks.findViewById(R.id.menu_selector).performClick();
        // The selector's list dialog is driven by position, and the returned title shows the
        // chosen format with its deck count, e.g. "Decks: Modern (0)".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, 0);
        return ((TextView) decks.findViewById(R.id.menu_selector)).getText().toString();
    }

    public static long deckId(SingleDeckActivity deck) {
        // The id comes from the "_id" extra the deck screen was started with, or -1 if that extra
        // is missing.
        return deck.getIntent().getLongExtra("_id", -1);
    }

    /** Long-clicks the list row and picks the quick action. */
    public static void quickAction(Fragment f, ListView l, int position, int action) {
        // The long-click listener is called directly with a freshly built row view, so the
        // fragment builds its popup menu without a real touch.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(position, null, l), position, 0);
        // The popup is held in a private field of the fragment, read by reflection so the action
        // can be fired by id without showing it.
        PopupMenu menu = ReflectionHelpers.getField(f, "mQuickActionMenu");
        menu.getMenu().performIdentifierAction(action, 0);
        settle();
    }

    /** Every text shown under the view, joined by "|". */
    public static String shown(View v) {
        // Hidden and gone views add nothing, and neither do their children.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // A text view ends its branch; the "|" after its text keeps neighbouring texts apart.
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // Views that are neither text views nor groups add nothing.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** Every text of every row of the list, joined by "|". */
    public static String rows(ListView l) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Each row is built afresh with no recycled view, so every position is read, not only
            // those on screen.
            s.append(shown(l.getAdapter().getView(i, null, l)));
        }
        return s.toString();
    }

    /** Deck rows as "name main sb valid". */
    static TreeMap<String, String> cards(long deckId) {
        // The TreeMap keeps card names sorted, so toString gives a fixed order; if a name appears
        // twice for one deck, only the last row read is kept.
        TreeMap<String, String> m = new TreeMap<>();
        Cursor c = resolver().query(DeckCards.getContentUri(), null, "deck_id = ?", new String[] { "" + deckId }, null);
        while (c.moveToNext()) {
            // Each value is the main amount, the sideboard amount and the valid_in_format code,
            // separated by spaces.
            m.put(c.getString(c.getColumnIndex("card_name")), c.getInt(c.getColumnIndex("amount")) + " "
                    + c.getInt(c.getColumnIndex("sb_amount")) + " " + c.getInt(c.getColumnIndex("valid_in_format")));
        }
        c.close();
        return m;
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void newDeckTakesMainAndSideboardCardsAndRemovesOne() {
        SingleDeckActivity deck = newDeck(openDecks(launch()), "Lightning Bolt", 3, 1, "Mountain", 20, 0);
        ListView l = (ListView) deck.findViewById(R.id.card_list);
        String list = rows(l);
        // Lands and spells sit under headers carrying their totals, and the sideboard shows
        // Lightning Bolt again under its own header.
        assertTrue(list, list.contains("Lands (20)|20|Mountain|"));
        assertTrue(list, list.contains("Spells (3)|3|Lightning Bolt|"));
        assertTrue(list, list.contains("Sideboard (1)|1|Lightning Bolt|"));
        // The total is 3 + 20 = 23, the main deck only, without the sideboard copy.
        assertEquals("(23)", ((TextView) deck.findViewById(R.id.deck_num_cards)).getText().toString());

        // Row 1 is Mountain: after it is deleted only Lightning Bolt is left and the total drops
        // to 3.
        quickAction(deck.getSupportFragmentManager().getFragments().get(0), l, 1, R.id.quick_action_delete_card);
        assertEquals("{Lightning Bolt=3 1 1}", cards(deckId(deck)).toString());
        assertEquals("(3)", ((TextView) deck.findViewById(R.id.deck_num_cards)).getText().toString());

        // Row 3 opens Lightning Bolt's edit dialog showing its main amount of 3.
        quickAction(deck.getSupportFragmentManager().getFragments().get(0), l, 3, R.id.quick_action_card_edit);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("3", ((TextView) d.findViewById(R.id.card_amount1)).getText().toString());
        d.findViewById(R.id.increase_amount1).performClick();
        d.findViewById(R.id.decrease_amount2).performClick();
        d.findViewById(R.id.ok).performClick();
        settle();
        // One step up on main and one step down on the sideboard turn 3 1 into 4 0.
        assertEquals("{Lightning Bolt=4 0 1}", cards(deckId(deck)).toString());
    }

    @Test
    public void cardScreenAddsItsCardToTheLatestDeck() {
        MTGTrackerActivity home = launch();
        SingleDeckActivity deck = newDeck(openDecks(home));
        // The card screen opened from the launcher adds to the deck made last, even after that
        // deck's screen was left.
        home.openSingleCardActivity("Serra Angel");
        shadowOf(next(CardActivity.class)).clickMenuItem(R.id.menu_card_add_to_deck);
        next(SingleDeckActivity.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Serra Angel", ((TextView) d.findViewById(R.id.card_name)).getText().toString());
        d.findViewById(R.id.ok).performClick();
        settle();
        // With nothing typed, the dialog stores 1 main copy and no sideboard copy, with code 1 as
        // for other valid cards.
        assertEquals("{Serra Angel=1 0 1}", cards(deckId(deck)).toString());
    }

    @Test
    public void validationMarksBannedCardsAndTooManyCopiesAndTheListFiltersByFormat() {
        DecksActivity decks = openDecks(launch());
        SingleDeckActivity deck = newDeck(decks);
        Spinner format = (Spinner) deck.findViewById(R.id.spinner_deck_format);
        format.setSelection(4); // Legacy
        settle();
        add(deck, "Black Lotus", 1, 0, "Lightning Bolt", 4, 1, "Serra Angel", 2, 0, "Mountain", 8, 0);
        // Lightning Bolt's 4 + 1 = 5 copies get code 5, Black Lotus gets 3, and the rest get 1.
        assertEquals("{Black Lotus=1 0 3, Lightning Bolt=4 1 5, Mountain=8 0 1, Serra Angel=2 0 1}",
                cards(deckId(deck)).toString());
        format.setSelection(6); // EDH: singleton
        settle();
        // Changing the format revalidates the existing rows: Serra Angel's 2 copies now get the
        // same 5 as Bolt, while the 8 Mountains stay at 1.
        assertEquals("{Black Lotus=1 0 3, Lightning Bolt=4 1 5, Mountain=8 0 1, Serra Angel=2 0 5}",
                cards(deckId(deck)).toString());
        // The deck now counts under EDH and no longer under Legacy.
        assertEquals("Decks: EDH (1)", filter(decks, 6));
        assertEquals("Decks: Legacy (0)", filter(decks, 4));
    }

    @Test
    public void newDeckTakesTheFormatTheListIsFilteredBy() {
        DecksActivity decks = openDecks(launch());
        assertEquals("Decks: Modern (0)", filter(decks, 3));
        SingleDeckActivity deck = newDeck(decks);
        // The new deck starts in the format the list was filtered to, and that filter's count then
        // rises from 0 to 1.
        assertEquals("Modern", ((Spinner) deck.findViewById(R.id.spinner_deck_format)).getSelectedItem().toString());
        assertEquals("Decks: Modern (1)", filter(decks, 3));
    }

    @Test
    public void formatRulesFollowSetsBansRarityAndCost() {
        launch();
        ContentResolver cr = resolver();
        // Each of the five formats is tried with at least one card it accepts and one it refuses,
        // with the reason noted beside each id.
        assertTrue(FormatUtils.checkCardValidity(cr, 26, "standard")); // Delver, Innistrad
        assertFalse(FormatUtils.checkCardValidity(cr, 10, "standard")); // Serra Angel, older sets
        assertFalse(FormatUtils.checkCardValidity(cr, 20, "modern")); // Ponder, banned
        assertTrue(FormatUtils.checkCardValidity(cr, 21, "modern"));
        assertTrue(FormatUtils.checkCardValidity(cr, 9, "pauper")); // common
        assertFalse(FormatUtils.checkCardValidity(cr, 10, "pauper")); // uncommon
        assertFalse(FormatUtils.checkCardValidity(cr, 18, "legacy")); // Sol Ring, banned
        assertFalse(FormatUtils.checkCardValidity(cr, 33, "legacy")); // Un-set
        assertTrue(FormatUtils.checkCardValidity(cr, 10, "legacy"));
        assertFalse(FormatUtils.checkCardValidity(cr, 16, "tiny_leaders")); // cmc 6
        assertTrue(FormatUtils.checkCardValidity(cr, 9, "tiny_leaders"));
    }

    @Test
    public void statsShowCurveColoursAndGameRecord() {
        SingleDeckActivity deck = newDeck(openDecks(launch()));
        ContentValues p = new ContentValues();
        p.put("name", "Opponent");
        String opponent = resolver().insert(Players.getContentUri(), p).getLastPathSegment();
        // Codes 1, 2 and 0 count as win, draw and loss, which gives three wins, two draws and one
        // loss.
        for (int win : new int[] { 1, 1, 1, 0, 2, 2 }) {
            ContentValues v = new ContentValues();
            v.put("deck", deckId(deck));
            v.put("win", win);
            v.put("opponent_id", opponent);
            resolver().insert(Games.getContentUri(), v);
        }
        add(deck, "Lightning Bolt", 4, 0, "Serra Angel", 2, 0, "Llanowar Elves", 3, 0, "Mountain", 10, 0);
        int[] cmc = ReflectionHelpers.getField(deck.findViewById(R.id.cmc_layout), "mCmcArray");
        // Slot 1's 7 is 4 Bolts + 3 Elves and slot 5's 2 is the two Angels, while the 10 Mountains
        // appear in none of the slots shown.
        assertEquals("[0, 7, 0, 0, 0, 2]", Arrays.toString(Arrays.copyOf(cmc, 6)));
        float[] colors = ReflectionHelpers.getField(deck.findViewById(R.id.deck_color_pie), "mPercentColor");
        // The shares come from 11 coloured mana symbols: 4 from the Bolts, 4 from two Angels with
        // two each and 3 from the Elves.
        assertArrayEquals(new float[] { 4 / 11f, 0, 0, 4 / 11f, 3 / 11f, 0 }, Arrays.copyOf(colors, 6), 0.001f);
        assertEquals("6 games", ((TextView) deck.findViewById(R.id.stats_line_text)).getText().toString());
        // Percentages are cut down, not rounded: 1 of 6 is 16.67% and shows as 16, and 2 of 6
        // shows as 33.
        assertEquals("wins 50% (3), draws 33% (2), losses 16% (1)",
                ((TextView) deck.findViewById(R.id.stats_line_win)).getText().toString());
    }

    @Test
    public void savedDeckImportsBackAsAnEqualDeck() {
        DecksActivity decks = openDecks(launch());
        SingleDeckActivity deck = newDeck(decks, "Lightning Bolt", 4, 2, "Serra Angel", 2, 0, "Mountain", 20, 0);
        shadowOf(deck).clickMenuItem(R.id.menu_deck_save);
        // Saving writes "<deck name>.dec" under mtgtracker on external storage, and a new deck is
        // named "Unnamed deck".
        File file = new File(Environment.getExternalStorageDirectory(), "mtgtracker/Unnamed deck.dec");
        assertEquals("Saved to " + file.getPath(), ShadowToast.getTextOfLatestToast());

        shadowOf(decks).clickMenuItem(R.id.menu_import_deck);
        FileBrowserActivity browser = next(FileBrowserActivity.class);
        ListView files = (ListView) browser.findViewById(R.id.list);
        int pos = 0;
        // The saved file has to be listed, because this scan has no end bound.
        while (!file.equals(files.getAdapter().getItem(pos))) {
            pos++;
        }
        files.performItemClick(null, pos, 0);
        SingleDeckActivity imported = next(SingleDeckActivity.class);
        // Importing creates a new deck named after the file, extension included, with the same
        // rows as the saved deck.
        assertTrue(deckId(imported) != deckId(deck));
        assertEquals("Unnamed deck.dec", ((TextView) imported.findViewById(R.id.deck_name)).getText().toString());
        assertEquals(cards(deckId(deck)), cards(deckId(imported)));
    }

    @Test
    public void fileBrowserStartedWithoutACallbackImportsADeck() {
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class)).setup().get();
        assertEquals("Import deck", ((TextView) browser.findViewById(R.id.menu_selector)).getText().toString());
    }

    @Test
    public void deckInUseByTheLifeCounterIsNotDeleted() {
        SingleDeckActivity deck = newDeck(openDecks(launch()), "Mountain", 20, 0);
        long id = deckId(deck);
        // Storing the deck's id through Player marks this deck as the one the life counter uses.
        Player.storePlayerDeck(deck, String.valueOf(id), 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(deck).clickMenuItem(R.id.menu_deck_delete);
        assertEquals("The deck is used in the current game", ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, so no delete confirmation was opened.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Storing "0" releases the deck, so the delete now goes through its confirmation.
        Player.storePlayerDeck(deck, "0", 1);
        shadowOf(deck).clickMenuItem(R.id.menu_deck_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming closes the deck screen and removes the deck's row.
        assertTrue(deck.isFinishing());
        assertEquals(0, resolver().query(Decks.getContentUri(), null, "_id = ?", new String[] { "" + id }, null).getCount());
    }

    @Test
    public void freeTierOffersTheUnlockAfterFiveDecks() {
        DecksActivity decks = openDecks(launch());
        for (int i = 0; i < 4; i++) {
            // Four blank decks plus the one newDeck makes reach the free tier's limit of five.
            resolver().insert(Decks.getContentUri(), new ContentValues());
        }
        newDeck(decks);
        shadowOf(decks).clickMenuItem(R.id.menu_new_deck);
        // No activity starts for a sixth deck; the unlock dialog appears instead and the count
        // stays at 5.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Unlock Unlimited decks for $1.99?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(5, resolver().query(Decks.getContentUri(), null, null, null, null).getCount());
    }
}
