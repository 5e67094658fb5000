/*
 * Shows one or more cards in a swipeable pager, with an optional details pane for sets and
 * formats. The intent picks the mode. A card name, a card id resolved to a name, or the last path
 * segment of a VIEW link opens a single card. Otherwise the pager walks the static shared CardList
 * from the given position. That list is written into saved state as parallel id and name arrays,
 * and it is rebuilt from them as an ArrayCardList when the static copy is gone. Page changes
 * update the title, menu and details pane.
 */
package net.brisavia.android.mtg.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.Serializable;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.CardFragment;
import net.brisavia.android.mtg.search.card.CardNotFoundFragment;
import net.brisavia.android.mtg.search.card.CardSetFormatFragment;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardActivity extends MtgBaseBaseActivity implements ViewPager.OnPageChangeListener {

	public static final String GATHERER_SEARCH_STRING = "http://gatherer.wizards.com/Pages/Search/Default.aspx?name=+[\"%s\"]";

	static final Uri APP_URI = Uri.parse("android-app://net.brisavia.android.mtgpro/cards/");
	static final Uri WEB_URL = Uri.parse("http://cardsite.example/cards/");

	private final static String SAVED_CARD_IDS = "card.list.ids.long.array";
	private final static String SAVED_CARD_NAMES = "card.list.names.string.array";

	private int mCurrentPosition;
	private CardFragmentAdapter adapter;

	/**
	 * Static so the list handed over by the search screen outlives this activity instance; sSaved
	 * is false from storeSharedCardList until saveCurrentList runs.
	 */
	private static CardList sCardList;
	/**
	 * Starts true, so a process with no stored list may rebuild it from a bundle.
	 */
	private static boolean sSaved = true;

	public static CardList getSharedCardList() {
		return sCardList;
	}

	public static void storeSharedCardList(CardList newCardList) {
		sSaved = false;
		sCardList = newCardList;
	}

	/**
	 * Rebuilds only when the list was saved and the static copy is gone, so a list stored but not
	 * yet saved is never replaced. If the bundle lacks the arrays, the ArrayCardList gets nulls
	 * and reports a count of 0.
	 */
	public static synchronized void restoreList(Bundle savedInstanceState) {
		if (!sSaved) {
			return;
		}

		if (sCardList != null) {
			return;
		}

		long[] ids = savedInstanceState.getLongArray(SAVED_CARD_IDS);
		String[] names = savedInstanceState.getStringArray(SAVED_CARD_NAMES);

		sCardList = new ArrayCardList(ids, names);
	}

	/**
	 * Copies each entry's id and name into the bundle. An exception while reading the list leaves
	 * the bundle without the arrays, yet the list is still marked saved.
	 */
	public static synchronized void saveCurrentList(Bundle outState) {
		if (sCardList == null) {
			return;
		}

		try {
			long[] ids = new long[sCardList.getCount()];
			String[] names = new String[sCardList.getCount()];

			for (int i = 0; i < sCardList.getCount(); i++) {
				ids[i] = sCardList.getCardId(i);
				names[i] = sCardList.getCardName(i);
			}

			outState.putLongArray(SAVED_CARD_IDS, ids);
			outState.putStringArray(SAVED_CARD_NAMES, names);
		} catch (Exception e) {
			// ignore, the list is not saved
		}
		sSaved = true;
	}

	@Override
	protected void afterCreate(Bundle savedInstanceState) {
		parseIntent();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.card_activity;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		parseIntent();
	}

	private void parseIntent() {
		// A view link may carry data and no extras; an empty bundle stands in for them.
		createAdapter(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
	}

	private void createAdapter(Bundle extras) {
		String cardName = extras.getString("card_name");
		// A card_id, when present, overrides card_name: its name is looked up and used instead.
		if (extras.containsKey("card_id")) cardName = CardUtils.getCardNameById(this, String.valueOf(extras.getLong("card_id")));
		String action = getIntent().getAction();
		String dataString = getIntent().getDataString();

		// For a VIEW intent, the decoded text after the last "/" of the data is taken as the card
		// name. For example, ".../cards/Serra%20Angel" gives "Serra Angel".
		if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
			cardName = Uri.decode(dataString.substring(dataString.lastIndexOf("/") + 1));
		}

		// An empty or missing name, such as a link ending in "/", falls back to the shared list.
		// With no list, the method returns before the pager is touched and adapter stays unset.
		if (cardName != null && cardName.length() > 0) {
			// Simple case
			adapter = new CardFragmentAdapter(getSupportFragmentManager(), cardName);
		} else {
			CardList list = getSharedCardList();

			if (list == null) {
				return;
			}

			// Position defaults to 0 when the extra is absent.
			int position = extras.getInt("card_position", 0);

			adapter = new CardFragmentAdapter(getSupportFragmentManager(), list, position);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(adapter.getInitialPosition());

		// When mCurrentPosition is still 0, onPageSelected(0) is called directly so the title and
		// details pane are set for the first page.
		if (mCurrentPosition == 0) {
			onPageSelected(0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list is written before the position, and restore reads it back before the adapter is
		// rebuilt.
		saveCurrentList(outState);
		outState.putInt("card_position", mCurrentPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreList(savedInstanceState);
		// The adapter is rebuilt from the saved bundle only when parseIntent made none. The bundle
		// holds card_position and possibly the list arrays just restored. Setting mCurrentPosition
		// first means a nonzero page skips the forced onPageSelected(0).
		if (adapter == null) {
			mCurrentPosition = savedInstanceState.getInt("card_position");

			createAdapter(savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflating only when the item is missing keeps repeated calls from adding the card menu
		// twice. A stored tab value of 0 hides the details item and shows the image item; any
		// other value does the reverse.
		if (menu.findItem(R.id.menu_card_view_details) == null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.card, menu);

			// choose the menu item that we want to hide from the default value
			if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(
					"card.detail.last.tab.pref", 0) == 0) {

				menu.findItem(R.id.menu_card_view_details).setVisible(false);
				menu.findItem(R.id.menu_card_view_image).setVisible(true);
			} else {
				menu.findItem(R.id.menu_card_view_details).setVisible(true);
				menu.findItem(R.id.menu_card_view_image).setVisible(false);
			}

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_card_view_details:
		case R.id.menu_card_view_image:

			// Details stores 0 and image stores 1; onCreateOptionsMenu reads this value to choose
			// the visible item.
			int newVal = item.getItemId() == R.id.menu_card_view_details ? 0 : 1;

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			editor.putInt("card.detail.last.tab.pref", newVal);
			editor.commit();

			// propagate the change to all fragments
			FragmentUtils.propagateEventToAllFragments(getSupportFragmentManager(),
					"default.tab.changed.event", null);

			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// empty
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// empty
	}

	@Override
	public void onPageSelected(int position) {
		// The position is kept for getMainTitle, getCurrentCardId and the saved state.
		mCurrentPosition = position;

		String cardName = adapter.getCardName(position);

		// The details pane gets the card id as a string; in single mode it is looked up by name
		// and may be -1.
		if (hasDetailFragment()) {
			setDetailsFragment(CardSetFormatFragment.newInstance(cardName, String.valueOf(adapter.getCardId(position)),
					null));
		}

		supportInvalidateOptionsMenu();
		getSupportActionBar().setTitle(cardName);
	}

	@Override
	protected String getMainTitle() {
		// A single space keeps the default app title from showing. The catch covers a null
		// adapter, as when createAdapter returned early.
		String title = " "; // return a blank value so we don't draw the default app title bar title
		try {
			title = adapter.getCardName(mCurrentPosition);
		} catch (NullPointerException npe) {
			// Ignore
		}
		return title;
	}

	@Override
	public void openSetsLegal(String cardName, String currentSet, Serializable legalitiesMap) {
		// With a details pane, onPageSelected already puts the set and format view there, so the
		// base opens it only when there is no pane.
		if (!hasDetailFragment()) {
			super.openSetsLegal(cardName, currentSet, legalitiesMap);
		}
	}

	@Override
	public void onSetSelected(int pos) {
		Bundle extras = new Bundle();
		// Builds the extras that onSetSelectedOnTablet broadcasts: the id of the page now showing
		// and the chosen set position.
		extras.putString("extra.card.id.string", String.valueOf(adapter.getCurrentCardId()));
		extras.putInt("return.set.position.int", pos);

		onSetSelectedOnTablet(extras);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result from the sets screen is handled as a set choice; anything else goes
		// to the base.
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_SETS_FORMATS) {
			onSetSelectedOnTablet(data.getExtras());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onSetSelectedOnTablet(Bundle extras) {
		// update default tab
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// Choosing a set stores 1 as the default tab, the same value the image menu item stores.
		editor.putInt("card.detail.last.tab.pref", 1);
		editor.commit();

		// propagate the selection to all fragments
		FragmentUtils.propagateEventToAllFragments(getSupportFragmentManager(), "set.selected.event",
				extras);
	}

	/**
	 * Feeds the pager from one of two sources: a single card name, giving one page, or a CardList,
	 * giving one page per entry. Being an inner class, it reads the activity's mCurrentPosition.
	 */
	public class CardFragmentAdapter extends FragmentPagerAdapter {
		private String mCardName;
		private boolean mSingleMode;
		private CardList mCardList;
		private int mStartPos;

		public CardFragmentAdapter(FragmentManager fm, String cardName) {
			super(fm);
			mCardName = cardName;
			mSingleMode = true;
			mStartPos = 0;
		}

		public CardFragmentAdapter(FragmentManager fm, CardList cardList, int startPos) {
			super(fm);
			mStartPos = startPos;
			mSingleMode = false;
			mCardList = cardList;
		}

		@Override
		public Fragment getItem(int pos) {
			MtgBaseFragment result;

			if (mSingleMode) {
				result = CardFragment.newInstance(mCardName, null);
			} else {
				long cardId = mCardList.getCardId(pos);
				String setCode = mCardList.getCardSet(pos);

				// An entry with an id of 0 or less has no card row, so a not-found page shows the
				// entry's name instead.
				if (cardId > 0) {
					result = CardFragment.newInstance(cardId, setCode);
				} else {
					result = CardNotFoundFragment.newInstance(mCardList.getCardName(pos));
				}
			}

			return result;
		}

		@Override
		public int getCount() {
			// Single mode always has one page; list mode with no list has none.
			return mSingleMode ? 1 : mCardList == null ? 0 : mCardList.getCount();
		}

		public int getInitialPosition() {
			return mStartPos;
		}

		public String getCardName(int pos) {
			return mSingleMode ? mCardName : mCardList.getCardName(pos);
		}

		public long getCardId(int pos) {
			if (mSingleMode) {
				// Single mode has no list, so the id is looked up by name; -1 when no card has it.
				String cardId = CardUtils.getCardId(getContentResolver(), mCardName);
				return cardId == null ? -1 : Long.parseLong(cardId);
			}
			return mCardList.getCardId(pos);
		}

		public long getCurrentCardId() {
			return getCardId(mCurrentPosition);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			super.restoreState(state, loader);
			mCardList = getSharedCardList();
		}
	}

	@Override
	protected boolean isTopLevelActivity() {
		return false;
	}

	@Override
	protected MtgBaseFragment getMainFragment() {
		return null;
	}
}
