/*
 * Shows a card's text details in one tab of the card screen. CardFragment passes the row values in
 * through setCurrentCursor, which copies them into fields. onViewSelected later writes those
 * fields into the tab's views, so the copy must come first. onClick sends button clicks to the
 * owning fragment, which opens the browser or the legal-sets screen. updatePriceEngineCaption
 * relabels the price button when the price engine changes.
 */
package net.brisavia.android.mtg.search.card;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.price.PriceApiFactory;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.CardUtils;

public class CardDetailsTab extends CardGenericTab {
	/**
	 * Query template whose single %s slot takes a card name.
	 */
	public static final String				MAGICCARDS_SEARCH_STRING			= "http://magiccards.info/query.php?cardname=%s";
	/**
	 * Template whose single %s is filled with the multiverse id in onClick.
	 */
	public static final String				GATHERER_SEARCH_UPDATED_STRING		= "http://gatherer.wizards.com/Pages/Card/Details.aspx?multiverseid=%s";

	/**
	 * Assigned only in onViewSelected, and onClick reads its URL, so the price button depends on
	 * the tab having been shown.
	 */
	private PriceView	mPriceView;

	private String		mCost;
	private String		mPow;
	private String		mType;
	private String		mRulesText;
	private String		mCardName;
	private String		mSetsString;
	private String		mCardId;

	public CardDetailsTab(CardFragment fragment, int buttonId, int layoutResId, ViewGroup tabsRoot) {
		super(fragment, buttonId, layoutResId, tabsRoot);
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller must already have positioned
	 * it. Only plain strings are kept, so the caller may close the cursor straight after.
	 */
	public void setCurrentCursor(Cursor c, String name, String cardId, String setsString) {
		mCardName = name;
		mSetsString = setsString;

		mType = c.getString(c.getColumnIndex("type"));
		mRulesText = c.getString(c.getColumnIndex("text"));
		mCost = c.getString(c.getColumnIndex("cost"));
		mPow = c.getString(c.getColumnIndex("pow_tgh"));
		mCardId = cardId;
	}

	@Override
	protected void onViewSelected(View view) {
		// Null and empty cost both hide the whole row rather than showing a blank cost.
		if (mCost == null || mCost.length() == 0) {
			findViewById(R.id.card_cost_row).setVisibility(View.GONE);
		} else {
			findViewById(R.id.card_cost_row).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.card_cost)).setText(CardUtils.processCost(getContext(), mCost));
		}

		// mCardName is set only by setCurrentCursor, so null means no card has been loaded and the
		// views keep their layout defaults.
		if (mCardName != null) {
			((TextView) findViewById(R.id.card_name)).setText(mCardName);
			displayPowTghOrLoyalty(mType, mPow);
			((TextView) findViewById(R.id.card_type)).setText(mType);
			((TextView) findViewById(R.id.card_text)).setText(CardUtils.convertRulesText(getContext(), mRulesText));
			((TextView) findViewById(R.id.card_set)).setText(mSetsString);

			Button priceEngineButton = (Button) findViewById(R.id.open_external_engine);
			priceEngineButton.setOnClickListener(this);
			// The label comes from the price engine currently chosen in settings;
			// updatePriceEngineCaption repeats this step after the setting changes.
			priceEngineButton.setText(PriceApiFactory.PriceEngine.getCurrentPriceEngine(getContext()).getButtonTextResId());

			findViewById(R.id.open_wizards).setOnClickListener(this);
			findViewById(R.id.open_sets_legal).setOnClickListener(this);

			mPriceView = (PriceView) findViewById(R.id.card_price);
			// Exactly one printing lets the price view target that set's SetInfo; zero or several
			// printings pass null instead.
			ArrayList<SetInfo> setsArray = CardUtils.getCardSets(getContext(), mCardId);
			if (setsArray.size() == 1) {
				mPriceView.setPriceViews(setsArray.get(0), mCardName, mCardId, mFragment);
			} else {
				mPriceView.setPriceViews(null, mCardName, mCardId, mFragment);
			}
		}
	}

	/**
	 * The same pow_tgh value is shown as loyalty when the type contains "Planeswalker" and as
	 * power/toughness otherwise, and the other row is hidden. Example: a type with "Planeswalker"
	 * and pow "4" shows the loyalty row with 4. type must be non-null whenever pow is non-empty.
	 */
	private void displayPowTghOrLoyalty(String type, String pow) {
		if (pow != null && pow.length() != 0) {
			if (type.contains("Planeswalker")) {
				findViewById(R.id.card_pow_row).setVisibility(View.GONE);
				findViewById(R.id.card_loyalty_row).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.card_loyalty)).setText(pow);
			} else {
				findViewById(R.id.card_loyalty_row).setVisibility(View.GONE);
				findViewById(R.id.card_pow_row).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.card_pow)).setText(pow);
			}
		} else {
			findViewById(R.id.card_pow_row).setVisibility(View.GONE);
			findViewById(R.id.card_loyalty_row).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// A null view goes straight to the parent handler, before any getId call is made.
		if (view == null) {
			super.onClick(view);
		} else {
			if (view.getId() == R.id.open_wizards) {
				// The details page is keyed by multiverse id, which the DAO looks up from the card
				// id.
				String multiverseId = CardsDao.getMultiverseIdByCardId(getContext(), mCardId);
				mFragment.openInBrowser(String.format(GATHERER_SEARCH_UPDATED_STRING, multiverseId));
			}
			if (view.getId() == R.id.open_sets_legal) {
				mFragment.openSetsLegal();
			}
			// This else pairs only with the price-button check, so every other id, including the
			// two handled above, also reaches the parent handler.
			if (view.getId() == R.id.open_external_engine) {
				mFragment.openInBrowser(mPriceView.getUrl());
			} else {
				super.onClick(view);
			}
		}
	}

	public void updatePriceEngineCaption() {
		Button priceEngineButton = (Button) findViewById(R.id.open_external_engine);
		// The button lookup can fail when the tab's layout is not present, so a null result is
		// skipped.
		if (priceEngineButton != null) {
			priceEngineButton.setText(PriceApiFactory.PriceEngine.getCurrentPriceEngine(getContext()).getButtonTextResId());
		}
	}
}
