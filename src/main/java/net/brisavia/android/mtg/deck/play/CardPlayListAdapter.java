/*
 * Backs a play-zone list with card rows held as column-name-to-text maps. The rows are either
 * copied from a given list, or loaded for one zone from PlaySimulatorDao and sorted with
 * CardComparator. Each row view keeps a CardViewHandler in its tag. The handler fills name, type,
 * cost and a tapped marker, tints rows whose selected column matches the selected value, and
 * passes quick-action touches to the parent fragment. toggle collapses the list by reporting zero
 * rows while keeping the data.
 */
package net.brisavia.android.mtg.deck.play;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.PlaySimulatorDao;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.SortMode;
import net.brisavia.android.mtg.utils.ISectionAdapter;
import net.brisavia.android.mtg.utils.MtgCustomAdapter;

public class CardPlayListAdapter extends BaseAdapter implements ISectionAdapter, MtgCustomAdapter {
	/**
	 * Each map uses keys such as "_id", "cardId", "cardName", "cardType", "cardCost" and "tapped".
	 */
	private ArrayList<HashMap<String, String>> mCards;
	private LayoutInflater mLayoutInflater;
	private String mSelectedColumn;
	private String mSelectedValue;
	/**
	 * While false, getCount reports 0, so the list shows nothing, but mCards and getItem still
	 * hold every card.
	 */
	private boolean mExpanded = true;
	/**
	 * Set only by the zone constructor; the quick-action touch handler calls it.
	 */
	private PlaySimulatorBaseFragment mParent;

	public CardPlayListAdapter(Context context, List<HashMap<String, String>> existingList) {
		mLayoutInflater = LayoutInflater.from(context);
		mCards = new ArrayList<HashMap<String, String>>();
		// The list is new, but the maps in it are the same objects as in existingList.
		mCards.addAll(existingList);
	}

	public CardPlayListAdapter(PlaySimulatorBaseFragment parent, Context context, PlayLocation zone, SortMode sortOrder) {
		mParent = parent;
		mLayoutInflater = LayoutInflater.from(context);
		List<HashMap<String, String>> existingList = PlaySimulatorDao.getList(zone);
		mCards = new ArrayList<HashMap<String, String>>();
		mCards.addAll(existingList);
		// Sorting is done once here, so a new sort order takes a new adapter.
		Collections.sort(mCards, new CardComparator(sortOrder));
	}

	@Override
	public int getCount() {
		return mExpanded ? mCards.size() : 0;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return mCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the "_id" column, which is a different value from the "cardId" that getCardId
		// returns.
		return Long.parseLong(getItem(position).get("_id"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardViewHandler cardView;
		// Recycled rows reuse the handler stored in the tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.card_list_item, null);
			cardView = new CardViewHandler(convertView);
			convertView.setTag(cardView);
		} else {
			cardView = (CardViewHandler) convertView.getTag();
		}

		// populate also records the position, because a recycled view can move to another row.
		cardView.populate(getItem(position), position);

		return convertView;
	}

	@Override
	public void setSelectedColumnAndValue(String columnName, String value) {
		mSelectedColumn = columnName;
		mSelectedValue = value;
	}

	@Override
	public String getColumnAtPosition(String columnName, int position) {
		return mCards.get(position).get(columnName);
	}

	@Override
	public void setViewBinder(SimpleCursorAdapter.ViewBinder viewBinder) {}

	public class CardViewHandler implements View.OnTouchListener {
		private View mRoot;
		private TextView mCardName;
		private TextView mCardType;
		private TextView mCardCost;
		private View mTapped;
		private ImageView mQuickAction;
		private int mPosition;

		public CardViewHandler(View view) {
			mRoot = view;
			mCardName = (TextView) view.findViewById(R.id.card_name);
			mCardType = (TextView) view.findViewById(R.id.card_type);
			mCardCost = (TextView) view.findViewById(R.id.card_cost);
			mQuickAction = (ImageView) view.findViewById(R.id.quick_action_selector);
			mTapped = view.findViewById(R.id.card_tapped);

			((ImageView) view.findViewById(R.id.quick_action_selector)).setImageResource(R.drawable.ic_menu_quickaction);
			view.findViewById(R.id.quick_action_selector).setVisibility(View.VISIBLE);
			view.findViewById(R.id.quick_action_selector).setOnTouchListener(this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The action fires only on ACTION_UP. Returning true for every event consumes
			// ACTION_DOWN, which Android requires before it delivers the later ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mQuickAction.setImageResource(R.drawable.ic_menu_quickaction_active);
				// Passes the row view, the icon's parent, and the position recorded by the last
				// populate.
				mParent.onQuickActionClicked((View) v.getParent(), mPosition);
			}
			return true;
		}

		public void populate(HashMap<String, String> card, int position) {
			mPosition = position;
			// Resets the icon, since a recycled row may still show the active image from an
			// earlier touch.
			mQuickAction.setImageResource(R.drawable.ic_menu_quickaction);
			// With mSelectedValue null, no row is tinted; otherwise a row is tinted when its value
			// in the selected column equals it.
			if ((mSelectedValue != null) && (card.get(mSelectedColumn).equals(mSelectedValue))) {
				mRoot.setBackgroundColor(Color.argb(50, 100, 100, 0));
			} else {
				mRoot.setBackgroundColor(Color.TRANSPARENT);
			}

			// Boolean.valueOf is true only for "true" in any case; null or other text hides the
			// marker.
			if (Boolean.valueOf(card.get("tapped"))) {
				mTapped.setVisibility(View.VISIBLE);
			} else {
				mTapped.setVisibility(View.GONE);
			}

			mCardName.setText(card.get("cardName"));
			mCardType.setText(card.get("cardType"));
			mCardCost.setText(CardUtils.processCost(mCardCost.getContext(), card.get("cardCost")));
		}
	}

	@Override
	public long getCardId(int position) {
		// Parses "cardId", so it fails with NumberFormatException if that column isn't a number.
		return Long.parseLong(getColumnAtPosition("cardId", position));
	}

	@Override
	public void toggle() {
		mExpanded = !mExpanded;
		// Invalidating makes the list rebuild with the new count of 0 or the full size.
		notifyDataSetInvalidated();
	}

	@Override
	public boolean isExpanded() {
		return mExpanded;
	}
}
