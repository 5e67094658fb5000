/*
 * Robolectric tests of the card screen. A search for "angel" from the launcher leads to a pager of
 * card pages, and the tests read fields off those pages, page through results, open the sets and
 * formats list and follow menu items to the intents they start. Pages are looked up by the tag
 * that FragmentPagerAdapter gives each position, so page(a, 1) is the page at position 1. Other
 * tests build CardActivity straight from a view link, a card id, a card name or a shared card list
 * to check the ways in that skip the search.
 */
package net.brisavia.android.mtg.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.search.card.CardSetFormatActivity;
import net.brisavia.android.mtg.search.card.FormatInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardScreenTest extends AppTest {
    /** Searches "angel" from the launcher and opens the second result, Serra Angel. */
    private CardActivity openSerraAngel() {
        searchSerraAngel();
        return next(CardActivity.class);
    }

    private CardSearchActivity searchSerraAngel() {
        ((GridView) launch().findViewById(R.id.gridview)).performItemClick(null, 5, 5);
        CardSearchActivity s = next(CardSearchActivity.class);
        ((TextView) s.findViewById(R.id.search_card)).setText("angel");
        s.findViewById(R.id.search_button).performClick();
        settle();
        ((ListView) s.findViewById(R.id.card_search_list)).performItemClick(null, 2, 0);
        settle();
        return s;
    }

    private static View page(CardActivity a, int position) {
        // A page that the pager has not made gives null here, and getView then throws.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent started() {
        // Each call takes the next started intent, so calls must follow the order in which the
        // screen started activities.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void cardScreenShowsDetailsAndPagesThroughTheResults() {
        CardActivity a = openSerraAngel();
        View card = page(a, 1);
        assertEquals("Serra Angel", a.getSupportActionBar().getTitle());
        assertEquals("Serra Angel", text(card, R.id.card_name));
        assertEquals("Creature — Angel", text(card, R.id.card_type));
        assertEquals("4/4", text(card, R.id.card_pow));
        assertEquals("Limited Edition Alpha (U) Magic 2010 (U)", text(card, R.id.card_set).trim());
        CharSequence cost = ((TextView) card.findViewById(R.id.card_cost)).getText();
        // The mana cost is drawn as image spans inside the text, and three are expected for this
        // card.
        assertEquals(3, ((Spanned) cost).getSpans(0, cost.length(), ImageSpan.class).length);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        settle();
        assertEquals("Baneslayer Angel", a.getSupportActionBar().getTitle());
        assertEquals("5/5", text(page(a, 0), R.id.card_pow));
    }

    @Test
    public void setsAndFormatsScreenListsThemAndSendsTheChosenSetBack() {
        CardActivity a = openSerraAngel();
        page(a, 1).findViewById(R.id.open_sets_legal).performClick();
        CardSetFormatActivity sets = next(CardSetFormatActivity.class);
        ListView list = (ListView) sets.findViewById(R.id.sets_list);
        StringBuilder shown = new StringBuilder();
        Adapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object item = ad.getItem(i);
            if (item != null) {
                // Null items are skipped, formats get + when valid and - otherwise, and sets are
                // added bare, which is why the expected string lists formats first and sets last.
                shown.append(item instanceof FormatInfo ? (((FormatInfo) item).isValid() ? "+" : "-") : "").append(item).append(", ");
            }
        }
        assertEquals("-block, -standard, +modern, +legacy, +vintage, +edh, -tiny_leaders, +duel_commander, -pauper, "
                + "Limited Edition Alpha (U), Magic 2010 (U), ", shown.toString());
        // The last row is the last set, Magic 2010, and clicking it finishes the list with a
        // result.
        list.performItemClick(null, ad.getCount() - 1, 0);
        assertTrue(sets.isFinishing());
        // Nothing routes the list's result back under test, so it is handed to onActivityResult
        // directly, after which the image set name must read Magic 2010.
        a.onActivityResult(2, Activity.RESULT_OK, shadowOf(sets).getResultIntent());
        settle();
        assertEquals("Magic 2010", text(page(a, 1), R.id.card_image_set_name));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
    public void onALargeScreenTheSetsAndFormatsOpenBesideTheCard() {
        // The shared card list is cleared so this screen is built only from the search that
        // follows.
        CardActivity.storeSharedCardList(null);
        searchSerraAngel().findViewById(R.id.fragment_detail).findViewById(R.id.open_sets_legal).performClick();
        CardActivity a = next(CardActivity.class);
        assertEquals("Serra Angel", a.getSupportActionBar().getTitle());
        View sets = a.findViewById(R.id.fragment_detail);
        assertEquals("Serra Angel", text(sets, R.id.card_name));
        // The same 13 rows, 9 formats, 2 sets and 2 others, are expected whether the screen comes
        // from the search or from a card name alone.
        assertEquals(2 + 9 + 2, ((ListView) sets.findViewById(R.id.sets_list)).getAdapter().getCount());
        // a single named card, with no list behind it
        a = Robolectric.buildActivity(CardActivity.class, new Intent().putExtra("card_name", "Serra Angel")).setup().get();
        settle();
        assertEquals(2 + 9 + 2, ((ListView) a.findViewById(R.id.fragment_detail).findViewById(R.id.sets_list)).getAdapter().getCount());
    }

    @Test
    public void viewLinkAndCardIdOpenTheCard() {
        // The last path segment of the view link, decoded, names the card shown on page 0.
        CardActivity a = Robolectric.buildActivity(CardActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://net.brisavia.android.mtgpro/cards/Serra%20Angel"))).setup().get();
        settle();
        assertEquals("Serra Angel", text(page(a, 0), R.id.card_name));
        // a card fragment made without arguments reads the screen's card id
        a = Robolectric.buildActivity(CardActivity.class, new Intent().putExtra("card_id", 22L)).setup().get();
        CardFragment card = new CardFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        // Card id 22 is expected to be Baneslayer Angel in the test data.
        assertEquals("Baneslayer Angel", text(card.getView(), R.id.card_name));
    }

    @Test
    public void cardMenuAddsToDeckAndCardListAndOpensTheBrowser() {
        CardActivity a = openSerraAngel();
        // Each menu item starts an activity, and started() takes those intents in the same order.
        shadowOf(a).clickMenuItem(R.id.menu_card_add_to_deck);
        Intent deck = started();
        assertEquals("net.brisavia.android.mtg.deck.SingleDeckActivity", deck.getComponent().getClassName());
        assertEquals("Serra Angel", deck.getStringExtra("card_name"));
        shadowOf(a).clickMenuItem(R.id.menu_card_add_to_card_list);
        Intent list = started();
        assertEquals("Serra Angel", list.getStringExtra("card_name"));
        assertEquals("mode.option.add", list.getStringExtra("param.mode"));
        page(a, 1).findViewById(R.id.open_wizards).performClick();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The open link button starts a browser view whose address ends with the card's multiverse
        // id.
        assertTrue(browser.getDataString().endsWith("multiverseid=191060"));
    }

    @Test
    public void cardMissingFromTheDatabaseShowsTheNotFoundScreen() {
        // One card with id 0 and a name that is not in the database; opening position 0 must show
        // the not-found page with that name and the option to search online.
        CardActivity.storeSharedCardList(new ArrayCardList(new long[] {0}, new String[] {"Unheard Of"}));
        CardActivity a = Robolectric.buildActivity(CardActivity.class,
                new Intent().putExtra("card_position", 0)).setup().get();
        settle();
        assertEquals("Unheard Of", text(page(a, 0), R.id.cardName));
        assertEquals(View.VISIBLE, page(a, 0).findViewById(R.id.try_search_online).getVisibility());
    }
}
