/*
 * Tests the trade screen. openTrade sets the price engine to TCGPlayer, writes cached average
 * prices for two card ids and opens the trade from the launcher's third tile. add enters a name
 * and per-side amounts through the add dialog, and avg reads one side's average total. The checks
 * cover merged rows, totals from cached prices, splitting a row when a set is chosen, and clearing
 * both sides.
 */
package net.brisavia.android.mtg.trade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.AppTest;
import net.brisavia.android.mtg.MTGTrackerActivity;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.TradeActivity;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TradeTest extends AppTest {
	private TradeActivity openTrade() {
		MTGTrackerActivity home = launch();
		// Committed before the trade screen opens, so it prices with TCGPlayer.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("priceEngine", "TCGPlayer").commit();
		cache(home, 9, 2f);
		cache(home, 10, 5f);
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		return next(TradeActivity.class);
	}

	private static void cache(MTGTrackerActivity a, int cardId, float avg) {
		ContentValues v = new ContentValues();
		v.put("card_id", cardId);
		// Each cache row uses set_id -1 and is stamped with the current time.
		v.put("set_id", -1);
		v.put("timestamp", System.currentTimeMillis());
		v.put("price_avg", avg);
		a.getContentResolver().insert(MtgTrackerContentProvider.TcgPlayerPrices.getContentUri(), v);
	}

	private static void add(TradeActivity a, String name, int mine, int theirs) {
		shadowOf(a).clickMenuItem(R.id.menu_add_to_trade);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.card_name)).setText(name);
		((TextView) d.findViewById(R.id.card_amount1)).setText(String.valueOf(mine));
		((TextView) d.findViewById(R.id.card_amount2)).setText(String.valueOf(theirs));
		d.findViewById(R.id.ok).performClick();
		settle();
	}

	private static String avg(TradeActivity a, int priceView) {
		return ((TextView) a.findViewById(priceView).findViewById(R.id.price_avg)).getText().toString();
	}

	@Test
	public void cardOnEachSideShowsBothTotalsFromCachedPrices() {
		TradeActivity a = openTrade();
		add(a, "Lightning Bolt", 2, 0);
		add(a, "Serra Angel", 0, 1);
		add(a, "Lightning Bolt", 1, 0);
		// Lightning Bolt added twice merges into one row of 3 on my side. The totals give $2.00
		// per Bolt and $5.00 for the one Serra Angel on their side.
		assertEquals(1, ((ListView) a.findViewById(R.id.myCards)).getCount());
		assertEquals("A: $6.00", avg(a, R.id.myCardsPrice));
		assertEquals("A: $5.00", avg(a, R.id.theirCardsPrice));
	}

	@Test
	public void setChosenOnTheirSideSplitsTheRowAndPricesItFromThePriceServer() throws Exception {
		TradeActivity a = openTrade();
		add(a, "Lightning Bolt", 2, 1);
		ListView theirs = (ListView) a.findViewById(R.id.theirCards);
		// The long-click listener is called directly with a freshly built row. The quick-action
		// menu is then read by reflection from the field declared on MtgBaseFragment.
		theirs.getOnItemLongClickListener().onItemLongClick(theirs, theirs.getAdapter().getView(0, null, theirs), 0, 0);
		Field menu = MtgBaseFragment.class.getDeclaredField("mQuickActionMenu");
		menu.setAccessible(true);
		((PopupMenu) menu.get(a.getSupportFragmentManager().getFragments().get(0))).getMenu()
				.performIdentifierAction(R.id.quick_action_card_select_set, 0);
		ListView sets = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picking the set at position 1 splits their Bolt into its own row. The loop settles up to
		// ten times while the total still shows the loading text.
		sets.performItemClick(null, 1, 1);
		for (int i = 0; i < 10 && avg(a, R.id.theirCardsPrice).equals(a.getString(R.string.loading_price)); i++) settle();
		View row = theirs.getAdapter().getView(0, null, theirs);
		assertEquals("Instant", ((TextView) row.findViewById(R.id.card_type)).getText().toString());
		// My side keeps 2 Bolts at the cached $2.00, giving $4.00. Their Bolt, now with a set, is
		// priced $1.40 from the server.
		assertEquals("A: $4.00", avg(a, R.id.myCardsPrice));
		assertEquals("A: $1.40", avg(a, R.id.theirCardsPrice));
	}

	@Test
	public void clearEmptiesBothSides() {
		TradeActivity a = openTrade();
		add(a, "Lightning Bolt", 2, 1);
		shadowOf(a).clickMenuItem(R.id.menu_clear_trade);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, ((ListView) a.findViewById(R.id.myCards)).getCount());
		assertEquals(0, ((ListView) a.findViewById(R.id.theirCards)).getCount());
		// With both lists empty, the total falls back to $0.00.
		assertEquals("A: $0.00", avg(a, R.id.theirCardsPrice));
	}
}
