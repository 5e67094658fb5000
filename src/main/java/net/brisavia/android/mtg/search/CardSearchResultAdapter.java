/*
 * Wraps a card cursor adapter with an extra header row at position 0. The header shows the
 * formatted result count and, when a clean listener is set, a touchable filter notice. Every row
 * after it maps to cursor row position - 1. The count is therefore the cursor's count plus one,
 * and the header is neither enabled nor of the card view type.
 */
package net.brisavia.android.mtg.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionViewListener;

public class CardSearchResultAdapter extends QuickActionCursorAdapter implements View.OnClickListener {

	/**
	 * Header rows use type 0 and card rows type 1, matching getViewTypeCount of 2 so recycled
	 * views of one kind are not handed to the other.
	 */
	private static final int VIEW_CARD = 1;
	protected static final int VIEW_SUMMARY = 0;

	private CleanSearchListener mCleanListener;

	public CardSearchResultAdapter(QuickActionViewListener quickActionListener, Context context, int layout, Cursor c,
			String[] from, int[] to, SortMode sortMode, CleanSearchListener listener) {
		super(quickActionListener, context, layout, c, from, to);

		mCleanListener = listener;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		if (getItemViewType(position) == VIEW_SUMMARY) {
			result = getViewSummary(convertView);
		} else {
			// Shifting by one skips the header: list position 3 shows cursor row 2.
			result = super.getView(position - 1, convertView, parent);
		}

		return result;
	}

	@SuppressLint("InflateParams")
	private View getViewSummary(View convertView) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.card_list_item_header, null);
		}

		// super.getCount is the cursor count without the header; with 0 results the header is
		// hidden.
		int numberDisplayed = super.getCount();

		if (numberDisplayed == 0) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			
			((TextView) v.findViewById(R.id.numCardsInResult)).setText(getHeaderText(numberDisplayed));

			if (shouldHideTouchToClean(numberDisplayed)) {
				v.findViewById(R.id.cardFilteredInfo).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.cardFilteredInfo).setVisibility(View.VISIBLE);
				v.findViewById(R.id.cardFilteredInfo).setOnClickListener(this);
			}
		}

		return v;
	}

	protected boolean shouldHideTouchToClean(int numberDisplayed) {
		return mCleanListener == null;
	}

	protected String getHeaderText(int numberDisplayed) {
		NumberFormat format = NumberFormat.getInstance();
		String numResults = format.format(numberDisplayed);

		// The count is formatted for the locale before insertion; 1234 becomes 1,234 in an English
		// locale.
		return String.format(mContext.getString(R.string.num_cards_found), numResults);
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? VIEW_SUMMARY : VIEW_CARD;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return position > 0;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cardFilteredInfo && mCleanListener != null) {
			mCleanListener.cleanSearch();
			// After the listener clears the search, the list is invalidated so it redraws.
			notifyDataSetInvalidated();
		}
	}
}
