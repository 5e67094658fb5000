/*
 * Hosts the card screen: a details tab and an image tab, plus options-menu actions for decks,
 * lists and switching tabs. When the view is created it builds both tabs, then loads the card from
 * the fragment arguments or, if there are none, from the activity intent extras. If the lookup
 * does not give exactly one card, the user is sent to search instead. populateCardWithCursor reads
 * the card row, builds the printings list from the card_sets and sets tables, and fills both tabs;
 * this must happen before either tab is drawn. The last tab shown is saved in default shared
 * preferences and restored on start and on the default-tab event.
 */
package net.brisavia.android.mtg.search.card;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseBaseActivity;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class CardFragment extends MtgBaseFragment implements View.OnClickListener {
	/**
	 * Preference key for the position of the last tab shown. onTabChanged writes it and
	 * restoreSavedTab reads it.
	 */
	public static final String				CARD_DETAIL_LAST_TAB				= "card.detail.last.tab.pref";

	public static final String				CARD_ID								= "card_id";
	public static final String				CARD_NAME							= "card_name";
	public static final String				CARD_POSITION						= "card_position";
	/**
	 * Short set name that picks the image tab's starting printing.
	 */
	private static final String				CARD_SET							= "card_set";

	private CardImageTab					mCardImageTab;
	private CardDetailsTab					mCardDetailsTab;
	private String							mCardName;
	private String							mCardId;
	private String							mTransformId;
	/**
	 * Sorted printings that have an image directory. The image tab gets this list by reference,
	 * and the legal-sets screen receives it too.
	 */
	private ArrayList<SetInfo>				mSetsArray;

	private static final String SETS_FILTER = "_id = ?";

	/**
	 * Name-based entry point; the name is looked up later and may match no rows or several.
	 */
	public static MtgBaseFragment newInstance(String name, String setShortName) {
		Bundle bundle = new Bundle();
		bundle.putString(CARD_NAME, name);
		bundle.putString(CARD_SET, setShortName);
		return newInstance(bundle);
	}

	/**
	 * Id-based entry point; with no CARD_NAME present, getCardCursor falls back to this id.
	 */
	public static MtgBaseFragment newInstance(long cardId, String setShortName) {
		Bundle bundle = new Bundle();
		bundle.putLong(CARD_ID, cardId);
		bundle.putString(CARD_SET, setShortName);
		return newInstance(bundle);
	}

	public static MtgBaseFragment newInstance(Bundle bundle) {
		MtgBaseFragment fragment = new CardFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public CardFragment() {
		// With null arguments, onViewCreated reads the activity's intent extras instead.
		setArguments(null);
	}

	@Override
	protected int getFragmentResId() {
		return R.layout.card_fragment;
	}

	@Override
	public String getTitle() {
		// Null until populateCardWithCursor has read a card row.
		return mCardName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup rootView = (ViewGroup) findViewById(R.id.tabsRoot);
		// Both tabs must exist before processArguments runs, because filling in the card writes
		// into each of them.
		mCardDetailsTab = new CardDetailsTab(this, R.id.segmented_card_details, R.layout.card_details, rootView);
		mCardImageTab = new CardImageTab(this, R.id.segmented_card_image, R.layout.card_image, rootView);

		addTab(mCardDetailsTab);
		addTab(mCardImageTab);

		if (getArguments() != null) {
			processArguments(getArguments());
		} else {
			processArguments(getActivity().getIntent().getExtras());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so the tab stored in preferences replaces whichever tab was
		// showing before.
		restoreSavedTab();

		mCardDetailsTab.setAnimation(getContext(), R.anim.grow_from_middle, R.anim.shrink_to_middle);
		mCardImageTab.setAnimation(getContext(), R.anim.grow_from_middle, R.anim.shrink_to_middle);
	}

	@Override
	public void onTabChanged(int resId) {
		super.onTabChanged(resId);
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		// The position is saved on every switch, and the menu is invalidated so it is rebuilt for
		// the new tab.
		prefEditor.putInt(CARD_DETAIL_LAST_TAB, getSelectedTabPosition());
		// commit writes synchronously, so the value is stored before the menu refresh.
		prefEditor.commit();
		getMtgActivity().supportInvalidateOptionsMenu();
	}

	private void processArguments(Bundle args) {
		if (args != null) {

			String cardName = args.getString(CARD_NAME);
			String setShortName = args.getString(CARD_SET);

			Cursor c = getCardCursor(cardName);
			// No match, or several matches for a name, hands the name to the search screen and
			// closes this activity. Example: a name matching two cards gives a count of 2, so
			// search opens.
			if (c.getCount() != 1) {
				c.close();
				((MtgBaseBaseActivity) getActivity()).openSearchActivity(cardName);
				getActivity().finish();
			} else {
				populateCardWithCursor(c);
				// The cursor is closed only after both tabs have copied their values from it.
				c.close();
				// Only records the starting index; the image loads when the image tab is shown.
				mCardImageTab.setCurrentSet(setShortName);
			}
		}
	}

	/**
	 * Also used by the transform button, so it replaces all of the current card's state: name, id,
	 * printings and transform id. A cursor with no row leaves everything unchanged.
	 */
	private void populateCardWithCursor(Cursor c) {
		if (c.moveToFirst()) {

			mCardName = c.getString(c.getColumnIndex("name"));
			mCardId = c.getString(c.getColumnIndex("_id"));

			// Must run before the tab calls, because it fills mSetsArray, which the image tab
			// receives.
			String setsString = populateSets(mCardId);

			mCardDetailsTab.setCurrentCursor(c, mCardName, mCardId, setsString);
			mCardImageTab.setCurrentCursor(c, mCardName, mCardId, mSetsArray);

			mTransformId = c.getString(c.getColumnIndex("transform_id"));
			// A null or empty transform_id hides the button.
			if (mTransformId != null && mTransformId.length() > 0) {
				findViewById(R.id.transform_button).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.transform_button).setVisibility(View.GONE);
			}
			findViewById(R.id.transform_button).setOnClickListener(this);
		}
	}

	private void restoreSavedTab() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		int savedTabPosition = pref.getInt(CARD_DETAIL_LAST_TAB, 0);
		// A saved position of 2 is reset to the first tab; onViewCreated adds only two tabs, at
		// positions 0 and 1.
		if (savedTabPosition == 2) {
			savedTabPosition = 0;
		}
		openTabByPosition(savedTabPosition);
	}

	private String populateSets(String cardId) {
		// One card_sets row per printing of this card.
		Cursor c = getContentResolver().query(MtgContentProvider.CardSets.getContentUri(), null, "card_id = " + cardId,
				null, null);

		String setsString = "";
		c.moveToFirst();

		mSetsArray = new ArrayList<SetInfo>();

		int setIdColumn = c.getColumnIndex("set_id");
		int rarityColumn = c.getColumnIndex("rarity");
		int multiverseIdColumn = c.getColumnIndex("multiverseId");

		// With no rows, the text stays empty and mSetsArray is an empty list.
		if (c.getCount() > 0) {
			do {
				String rarity = c.getString(rarityColumn);
				String multiverseId = c.getString(multiverseIdColumn);

				// One lookup per printing in the sets table by primary key. Its first row is read
				// directly after moveToFirst.
				Cursor setCursor = getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null, SETS_FILTER,
						new String[] { c.getString(setIdColumn) }, null);
				setCursor.moveToFirst();

				String imageDir = setCursor.getString(setCursor.getColumnIndex("imageDir"));
				String setName = setCursor.getString(setCursor.getColumnIndex("set_name"));

				// Printings without an image directory still appear in the text but are left out
				// of mSetsArray, so the image tab can list fewer sets than the details tab shows.
				if (imageDir != null && imageDir.length() > 0) {
					String tcgPlayer = setCursor.getString(setCursor.getColumnIndex("tcg_player_id"));
					String shark = setCursor.getString(setCursor.getColumnIndex("cardSharkName"));
					String abbr = setCursor.getString(setCursor.getColumnIndex("shortName"));
					mSetsArray.add(new SetInfo(imageDir, tcgPlayer, shark, setName, abbr, rarity, multiverseId));
				}

				// Example: rows (A, x) and (B, y) produce "A (x) B (y) ", with a trailing space.
				setsString += setName + " (" + rarity + ") ";

				setCursor.close();
			} while (c.moveToNext());
		}

		c.close();
		// SetInfo's natural order sets the image tab's index order, and so the direction of its
		// arrows.
		Collections.sort(mSetsArray);

		return setsString;
	}

	@Override
	public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is inflated only when the details item is missing, so repeated calls do not add
		// the items twice.
		if (menu.findItem(R.id.menu_card_view_details) == null) {
			inflater.inflate(R.menu.card, menu);

			// Position 0 is the details tab, so only the item that switches to the other tab is
			// shown.
			if (getSelectedTabPosition() == 0) {
				menu.findItem(R.id.menu_card_view_details).setVisible(false);
				menu.findItem(R.id.menu_card_view_image).setVisible(true);
			} else {
				menu.findItem(R.id.menu_card_view_details).setVisible(true);
				menu.findItem(R.id.menu_card_view_image).setVisible(false);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets the image tab recycle its last bitmap when the view is torn down.
		mCardImageTab.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_card_add_to_deck) {
			((CardFragmentListener) getActivity()).addToDeck(mCardName);
		} else if (item.getItemId() == R.id.menu_card_add_to_card_list) {
			((CardFragmentListener) getActivity()).addToCardList(mCardName);
		} else if (item.getItemId() == R.id.menu_card_view_details) {
			openTabByPosition(0);
		} else if (item.getItemId() == R.id.menu_card_view_image) {
			openTabByPosition(1);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onEventArrived(String event, Bundle bundle) {
		if (event.equals("default.tab.changed.event")) {
			restoreSavedTab();
			getMtgActivity().supportInvalidateOptionsMenu();
		} else if (event.equals("set.selected.event")) {
			// A set picked for this card jumps to that printing's image. A set picked for another
			// card only opens the image tab at its current printing.
			if (bundle.getString("extra.card.id.string").equals(mCardId)) {
				int setPosition = bundle.getInt("return.set.position.int", 0);
				showCardImageOfSet(setPosition);
			} else {
				openTabByPosition(1);
			}
		} else if (event.equals("price.engine.changed")) {
			mCardDetailsTab.updatePriceEngineCaption();
		}
	}

	// --------------------------------
	// Methods
	// --------------------------------

	public Cursor getCardCursor(String cardName) {
		// If this fragment created with card_name, look it up in DB
		Cursor c;
		// A non-empty name takes priority over any id in the arguments.
		if (cardName != null && cardName.length() != 0) {
			c = CardUtils.getCardCursorByName(getContext(), cardName);
		} else {
			// If fragment was created with card_id, open this specific card; without arguments the
			// id comes from the hosting activity's intent extras, as in onViewCreated.
			long cardId = (getArguments() != null ? getArguments() : getActivity().getIntent().getExtras()).getLong(CARD_ID);
			// getLong returns 0 when CARD_ID is absent, so the query then matches only a row whose
			// _id is 0.
			c = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "_id = ?",
					new String[] { String.valueOf(cardId) }, null);
		}

		return c;
	}

	// --------------------------------
	// Interface implementations
	// --------------------------------

	@Override
	public void onClick(View v) {
		// Switches the screen in place to the linked card: the same populate step runs on the
		// transform_id row, then the selected tab is reselected so it redraws with the new values.
		if (v.getId() == R.id.transform_button) {
			Cursor c = getContentResolver().query(MtgContentProvider.Cards.getContentUri(), null, "_id = ?",
					new String[] { mTransformId }, null);
			populateCardWithCursor(c);
			c.close();
			getSelectedTab().onSelected();
		}
	}

	public void showCardImageOfSet(int setPosition) {
		// Goes through onTabChanged, so the image tab position is also saved to preferences and
		// the menu refreshed, before the chosen printing is loaded.
		onTabChanged(R.id.segmented_card_image);
		mCardImageTab.setCurrentSet(setPosition);
	}

	public void openSetsLegal() {
		// Passes the current card's printings list, which includes only sets with an image
		// directory.
		getMtgActivity().openSetsLegal(mCardName, mCardId, mSetsArray);
	}
}
