/*
 * Exercises card lists opened from the dashboard: creating a list, adding cards through the add
 * dialog, searching inside a list, pricing it, saving and importing it, the large-screen two-pane
 * layout and the free-tier limit. openLists and newList reach the starting screens, page finds the
 * view of the visible pager fragment, add fills and confirms the card dialog, and countLine reads
 * the list's first row. Lists made in a test are read back through CardListsDao, with the new list
 * as id 2 and an imported copy as id 3.
 */
package net.brisavia.android.mtg.cardlists;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.HostParts;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.search.CardActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.filebrowser.FileBrowserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardListsTest extends AppTest {
	private CardListsListActivity openLists(boolean unlocked) {
		// Owning unlimitedcardlists lifts the free tier's list limit, and the free-tier test
		// passes false.
		if (unlocked) HostParts.billing.owned.add("unlimitedcardlists");
		GridView grid = (GridView) launch().findViewById(R.id.gridview);
		// getChildAt needs the grid to be laid out already; child 3 opens the card lists.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		return next(CardListsListActivity.class);
	}

	private CardListPhoneActivity newList() {
		openLists(true).findViewById(R.id.fab).performClick();
		return next(CardListPhoneActivity.class);
	}

	private static View page(CardListPhoneActivity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the fragment of the current page.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
				+ pager.getCurrentItem()).getView();
	}

	private static void add(View page, String name, int amount) {
		page.findViewById(R.id.fab).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.card_name)).setText(name);
		((TextView) d.findViewById(R.id.card_amount1)).setText(String.valueOf(amount));
		// settle() lets the list reload after each add, before the caller reads its rows.
		d.findViewById(R.id.ok).performClick();
		settle();
	}

	private static String countLine(View page) {
		ListView list = (ListView) page.findViewById(R.id.advanced_search_list);
		// Position 0 of the list is the count row, e.g. "3 of 3 cards", so the cards start at
		// position 1.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.numCardsInResult)).getText().toString();
	}

	@Test
	public void newListTakesThreeCardsAndShowsTheCountLineAndPrice() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("priceEngine", "TCGPlayer").commit();
		CardListPhoneActivity a = newList();
		View page = page(a);
		add(page, "Lightning Bolt", 4);
		add(page, "Serra Angel", 2);
		add(page, "Sol Ring", 1);
		// Adding Sol Ring a second time keeps a single row, so the count line still reads 3 cards.
		add(page, "Sol Ring", 1);
		assertEquals("3 of 3 cards", countLine(page));
		for (int id : new int[] {9, 10, 18}) {
			ContentValues v = new ContentValues();
			v.put("card_id", id);
			v.put("set_id", -1);
			v.put("timestamp", System.currentTimeMillis());
			// Average prices are id minus 8, which gives 1, 2 and 10 for ids 9, 10 and 18.
			v.put("price_avg", id - 8);
			a.getContentResolver().insert(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), v);
		}
		page.findViewById(R.id.listPriceTapToCalculate).performClick();
		TextView price = (TextView) page.findViewById(R.id.listPriceView).findViewById(R.id.price_avg);
		// The price can still show the loading text after the tap, so the loop settles up to ten
		// times until the text changes.
		for (int i = 0; i < 10 && price.getText().toString().equals(a.getString(R.string.loading_price)); i++) settle();
		// $28.00 is 4 × 1 + 2 × 2 + 2 × 10, so the two Sol Ring adds count as 2 copies in the
		// total.
		assertEquals("A: $28.00", price.getText().toString());
	}

	@Test
	public void cardScreenAddsToTheOpenList() {
		CardListPhoneActivity a = newList();
		View page = page(a);
		add(page, "Lightning Bolt", 1);
		((ListView) page.findViewById(R.id.advanced_search_list)).performItemClick(null, 1, 0);
		shadowOf(next(CardActivity.class)).clickMenuItem(R.id.menu_card_add_to_card_list);
		// Adding from the card screen goes back to the list screen, which opens the add dialog
		// with the card's name filled in.
		next(CardListPhoneActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Lightning Bolt", ((TextView) d.findViewById(R.id.card_name)).getText().toString());
		((TextView) d.findViewById(R.id.card_amount1)).setText("3");
		d.findViewById(R.id.ok).performClick();
		settle();
		// The typed 3 replaces the copy already in the list instead of adding to it; otherwise the
		// line would read 4.
		assertEquals("3 Lightning Bolt\n", CardListsDao.getCardListAsString(a, 2));
	}

	@Test
	public void searchInsideTheListNarrowsIt() {
		View page = page(newList());
		add(page, "Lightning Bolt", 4);
		add(page, "Serra Angel", 2);
		add(page, "Sol Ring", 1);
		((TextView) page.findViewById(R.id.adv_search_card)).setText("Serra");
		page.findViewById(R.id.advanced_search_button).performClick();
		settle();
		assertEquals("1 of 3 cards", countLine(page));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void largeScreenCardPaneAddsToTheListBesideIt() {
		// In the large landscape configuration the list screen holds the detail pane itself, so
		// pressing the fab restarts it instead of opening the phone screen.
		openLists(true).findViewById(R.id.fab).performClick();
		CardListsListActivity a = next(CardListsListActivity.class);
		View pane = a.findViewById(R.id.fragment_detail);
		add(pane, "Serra Angel", 1);
		((ListView) pane.findViewById(R.id.advanced_search_list)).performItemClick(null, 1, 0);
		settle();
		// In this layout the add-to-list action is on the list screen's menu, and it leads to
		// CardListActivity with the add dialog.
		shadowOf(a).clickMenuItem(R.id.menu_card_add_to_card_list);
		next(CardListActivity.class);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.card_amount1)).setText("3");
		d.findViewById(R.id.ok).performClick();
		settle();
		// The typed 3 replaces the single Serra Angel, just as it does on a phone.
		assertEquals("3 Serra Angel\n", CardListsDao.getCardListAsString(a, 2));
	}

	@Test
	public void savedListImportsBackEqual() {
		CardListPhoneActivity a = newList();
		View page = page(a);
		((TextView) page.findViewById(R.id.card_list_name)).setText("Burn 100%");
		add(page, "Lightning Bolt", 4);
		add(page, "Fireball", 2);
		shadowOf(a).clickMenuItem(R.id.menu_save_wishlist);
		// Saving writes a file named after the list under mtgtracker on external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "mtgtracker/Burn 100%");
		assertEquals(a.getString(R.string.toast_deck_saved, file.getPath()), ShadowToast.getTextOfLatestToast());
		CardListsListActivity lists = openLists(true);
		shadowOf(lists).clickMenuItem(R.id.menu_import_list);
		FileBrowserActivity browser = next(FileBrowserActivity.class);
		ListView files = (ListView) browser.findViewById(R.id.list);
		for (int i = 0; i < files.getCount(); i++) {
			// The browser's items are File objects, so the saved file is found by equality and
			// then clicked.
			if (file.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
		}
		// Picking the file returns to the list screen, which then opens the imported list.
		next(CardListsListActivity.class);
		CardListPhoneActivity imported = next(CardListPhoneActivity.class);
		settle();
		// The import (id 3) must read back the same as the saved list (id 2), and its count line
		// shows both cards.
		assertEquals(CardListsDao.getCardListAsString(a, 2), CardListsDao.getCardListAsString(a, 3));
		assertEquals("2 of 2 cards", countLine(page(imported)));
	}

	@Test
	public void freeTierAtItsListLimitOffersTheUnlock() {
		// Without the unlock, the fab shows the unlock offer instead of creating a list.
		CardListsListActivity a = openLists(false);
		a.findViewById(R.id.fab).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Unlock "));
		// The count is still 2, so no list was created.
		assertEquals(2, CardListsDao.getNumCardLists(a.getContentResolver()));
	}
}
