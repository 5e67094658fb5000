/*
 * Drives the card search screen under Robolectric, opening it from the launcher grid or from
 * search intents, and checks result rows, sorting, clearing, the empty state, advanced and random
 * search, and search-box suggestions. searchIntent and openSearch open the screen. search fills
 * one field and presses one button. rows flattens a results list into one comparable string. Every
 * click is followed by settle() before any view is read, and the random search reads the drawn
 * card back through CardActivity's shared card list.
 */
package net.brisavia.android.mtg.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardSearchTest extends AppTest {
    /**
     * Clicks the launcher tile at position 5 and returns the intent that click started, after
     * asserting that it targets CardSearchActivity. Tests then build the activity from this intent
     * directly instead of following real navigation.
     */
    private Intent searchIntent() {
        ((GridView) launch().findViewById(R.id.gridview)).performItemClick(null, 5, 5);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CardSearchActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Builds and sets up the search screen from that intent, then settles pending work so that
     * callers read finished views.
     */
    private CardSearchActivity openSearch() {
        CardSearchActivity a = Robolectric.buildActivity(CardSearchActivity.class, searchIntent()).setup().get();
        settle();
        return a;
    }

    /** The header's count, then the card names, as the results list shows them. */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, so rows that
            // are off screen are included too.
            View row = list.getAdapter().getView(i, null, list);
            // Row 0 is the header and adds its count text plus ": ". Later rows add card names,
            // with ", " only from row 2 on, so the first name follows the colon directly: a header
            // "2 cards found" and names A, B give "2 cards found: A, B".
            s.append(i > 1 ? ", " : "").append(((TextView) row.findViewById(i == 0 ? R.id.numCardsInResult : R.id.card_name)).getText()).append(i == 0 ? ": " : "");
        }
        return s.toString();
    }

    /**
     * text and button are resource ids: the value is typed into the first view, then the second is
     * clicked and the work settles.
     */
    private static void search(Activity a, int text, String value, int button) {
        ((TextView) a.findViewById(text)).setText(value);
        a.findViewById(button).performClick();
        settle();
    }

    @Test
    public void basicSearchListsMatchesSortsKeepsTheSortAndClears() {
        // The controller is kept rather than only the activity, so the test can pause and resume
        // it later.
        ActivityController<CardSearchActivity> c = Robolectric.buildActivity(CardSearchActivity.class, searchIntent()).setup();
        CardSearchActivity a = c.get();
        // The query has spaces around it. The four expected names all contain "ol" and appear in
        // alphabetical order, which is the default sort this asserts.
        search(a, R.id.search_card, " ol ", R.id.search_button);
        ListView list = (ListView) a.findViewById(R.id.card_search_list);
        assertEquals("4 cards found: Brimstone Volley, Lightning Bolt, Olivia Voldaren, Sol Ring", rows(list));
        shadowOf(a).clickMenuItem(R.id.menu_search_sort_cmc_desc);
        settle();
        // After the descending mana-value sort only the first two names are pinned; the order of
        // the rest is not checked. The failure message shows the whole row string.
        assertTrue(rows(list), rows(list).startsWith("4 cards found: Olivia Voldaren, Brimstone Volley, "));
        // Pausing is the step that must store the chosen sort mode in default shared preferences
        // under "prefs.search.sort.mode".
        c.pause();
        assertEquals("CMC_DESC", PreferenceManager.getDefaultSharedPreferences(a).getString("prefs.search.sort.mode", null));
        c.resume();
        shadowOf(a).clickMenuItem(R.id.menu_search_clean);
        assertEquals("", ((TextView) a.findViewById(R.id.search_card)).getText().toString());
        // After clearing, the adapter holds one item, the header row, and no cards.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyState() {
        CardSearchActivity a = openSearch();
        search(a, R.id.search_card, "zzz", R.id.search_button);
        // No match shows the no_results view and hides the list entirely with GONE, not INVISIBLE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_results).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.card_search_list).getVisibility());
    }

    @Test
    public void advancedSearchByRulesTermsAndByColourCmcAndFormat() {
        CardSearchActivity a = openSearch();
        // Switches to the advanced tab, whose results go to a separate list, advanced_search_list.
        a.findViewById(R.id.segmented_advanced_search).performClick();
        ListView list = (ListView) a.findViewById(R.id.advanced_search_list);
        // a quoted phrase and an excluded ~ term
        search(a, R.id.adv_search_card_rules, "\"3 damage\" ~morbid", R.id.advanced_search_button);
        assertEquals("1 cards found: Lightning Bolt", rows(list));
        // green, cmc = 1
        View green = a.findViewById(R.id.card_green);
        // The rules field is emptied in the next search, so only the colour and cmc narrow this
        // one.
        toggle(green);
        ((TextView) a.findViewById(R.id.adv_cmc)).setText("1");
        search(a, R.id.adv_search_card_rules, "", R.id.advanced_search_button);
        assertEquals("2 cards found: Giant Growth, Llanowar Elves", rows(list));
        // instants legal in modern (Innistrad and Magic 2010)
        toggle(green);
        ((TextView) a.findViewById(R.id.adv_cmc)).setText("");
        ((Spinner) a.findViewById(R.id.adv_card_set)).setSelection(3);
        // Green is toggled off and cmc emptied first because the advanced criteria stay in their
        // views between searches. The set spinner, left at index 3, still applies to the search
        // after this one.
        search(a, R.id.adv_search_card_type, "instant", R.id.advanced_search_button);
        assertEquals("4 cards found: Brimstone Volley, Doom Blade, Giant Growth, Lightning Bolt", rows(list));
        // a quote still being typed: the lone quote matches anything
        search(a, R.id.adv_search_card_type, "angel \"", R.id.advanced_search_button);
        assertEquals("2 cards found: Baneslayer Angel, Serra Angel", rows(list));
    }

    /**
     * Sends a down and then an up event at (0,0), the touch sequence of a tap. A second call on
     * the same view is used to switch the colour back off.
     */
    private static void toggle(View colour) {
        colour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        colour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void randomCardLeavesOutUnSetsUnlessTheBoxIsChecked() {
        CardSearchActivity a = openSearch();
        a.findViewById(R.id.segmented_random_search).performClick();
        // artifacts of cmc 0: Black Lotus, and Blacker Lotus printed only in an Un-set
        ((TextView) a.findViewById(R.id.random_cmc)).setText("0");
        ((Spinner) a.findViewById(R.id.cardtype_spinner)).setSelection(3);
        // With Un-sets excluded only Black Lotus qualifies, so all eight draws must return it.
        for (int i = 0; i < 8; i++) {
            assertEquals("Black Lotus", random(a));
        }
        ((CheckBox) a.findViewById(R.id.include_un_sets)).setChecked(true);
        String name = "";
        // With the box checked both cards can be drawn, and up to 30 draws are tried until Blacker
        // Lotus appears. If each draw picked one of the two evenly, missing it 30 times would have
        // a chance of 1 in 2^30.
        for (int i = 0; i < 30 && !name.equals("Blacker Lotus"); i++) {
            name = random(a);
        }
        assertEquals("Blacker Lotus", name);
        // uncommon instants of cmc 1: only Goblin Tutor, printed only in an Un-set
        ((CheckBox) a.findViewById(R.id.include_un_sets)).setChecked(false);
        ((TextView) a.findViewById(R.id.random_cmc)).setText("1");
        ((Spinner) a.findViewById(R.id.cardtype_spinner)).setSelection(5);
        ((CheckBox) a.findViewById(R.id.random_search_view).findViewById(R.id.adv_search_uncommon)).setChecked(true);
        // The uncommon box is looked up inside random_search_view so it is that tab's checkbox,
        // not the first view with that id on the whole screen. With Un-sets excluded again nothing
        // qualifies, and the click shows the toast instead of opening a card.
        a.findViewById(R.id.perform_random_search).performClick();
        settle();
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the random button and asserts that CardActivity started next. Its "card_position"
     * extra is then resolved against CardActivity's shared card list to get the drawn name; 0 is
     * used if the extra is absent.
     */
    private static String random(Activity a) {
        a.findViewById(R.id.perform_random_search).performClick();
        settle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), i.getComponent().getClassName());
        return CardActivity.getSharedCardList().getCardName(i.getIntExtra("card_position", 0));
    }

    @Test
    public void searchBoxQueryAndPickedSuggestionOpenTheExactCard() {
        // An ACTION_SEARCH query typed in lower case must open the card screen for the exact card
        // straight away, not a results list.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "serra angel");
        Robolectric.buildActivity(CardSearchActivity.class, query).setup();
        settle();
        assertEquals("Serra Angel", ((TextView) next(CardActivity.class).findViewById(R.id.card_name)).getText().toString());

        // Asks the cards provider's suggestion path for "baneslayer" and takes the intent data of
        // the first suggestion. That URI is then sent as an ACTION_VIEW intent, as picking the
        // suggestion would send it.
        Cursor s = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://net.brisavia.android.mtgpro.cards/search_suggest_query/baneslayer"), null, null, null, null);
        assertNotNull(s);
        assertTrue(s.moveToFirst());
        String data = s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        s.close();
        // Empties the queue of started activities, so the check below reads the activity started
        // by the view intent and not a leftover from the first search.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(CardSearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup();
        settle();
        assertEquals("Baneslayer Angel", ((TextView) next(CardActivity.class).findViewById(R.id.card_name)).getText().toString());
    }
}
