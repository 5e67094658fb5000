/*
 * Runs a card-name search from a text box and shows the matches in a list. The search button, the
 * keyboard's search or Enter key, an incoming query string and a sort change all go through
 * updateSearch. It disables the controls and starts a background thread. That thread queries the
 * card provider with a LIKE filter, stores the cursor in the inherited mResult and hands it to
 * onResultReady. When asked to open an exact match, a single hit opens that card and finishes the
 * host first. The last cursor is parked in a static field for save and restore.
 */
package net.brisavia.android.mtg.search;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.brisavia.android.mtg.OracleCursorAdapter;
import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.sql.MtgContentProvider;

public class BasicSearchController extends SearchController {
	/**
	 * Holds the cursor between saveSearchTerms and restoreSearchTerms; being static, it is shared
	 * by every instance of this controller.
	 */
	private static Cursor sResult;
	private final static String BASIC_SEARCH_TEXT = "save.search.basic.text";

	public BasicSearchController(SearchControllerListener listener) {
		super(R.id.no_results, "name");

		mListener = listener;

		// mResult and mSortMode are inherited from SearchController, so the adapter starts from
		// whatever cursor the base holds at construction.
		SimpleCursorAdapter adapter = new CardSearchResultAdapter(mListener, mListener.getContext(),
				R.layout.card_list_item, mResult, new String[] { "name", "cmc", "cost",
						"type" }, new int[] { R.id.card_name, R.id.card_type, R.id.card_cost,
						R.id.card_type }, mSortMode, null);
		adapter.setViewBinder(new CardsViewBinder(mListener.getContext()));

		mList = (ListView) findViewById(R.id.card_search_list);
		mList.setOnItemClickListener(this);
		mList.setAdapter(adapter);

		mText = (AutoCompleteTextView) findViewById(R.id.search_card);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mText.setTextColor(Color.BLACK);
		}
		mText.setOnEditorActionListener(this);
		mText.setAdapter(new OracleCursorAdapter(mListener.getContext()));

		// set click listener to button click
		findViewById(R.id.search_button).setOnClickListener(this);

		// set click listener to container click
		findViewById(R.id.try_search_online).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.search_button) {
			GoogleAnalyticsTracker.getInstance().trackEvent("search", "basic", "", 1);
			updateSearch(mText.getText().toString(), false, null);
		} else if (view.getId() == R.id.try_search_online) {
			// The typed text fills the %s slot of the Gatherer search URL; typing Shock gives
			// name=+["Shock"], which is opened in a browser.
			mListener.openInBrowser(String.format(CardActivity.GATHERER_SEARCH_STRING, mText.getText().toString()));
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Both the IME search action and an Enter key-down run the search and close the suggestion
		// drop-down, returning true to consume the event. Other actions and the Enter key-up fall
		// through to false.
		if (view.getId() == R.id.search_card) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				updateSearch(mText.getText().toString(), false, null);
				mText.dismissDropDown();
				return true;
			} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				updateSearch(mText.getText().toString(), false, null);
				mText.dismissDropDown();
				return true;
			}
		}

		return false;
	}

	/**
	 * Used for an incoming query: the text is shown in the box and the search runs with
	 * openIfExactMatch set, so a lone exact hit opens its card.
	 */
	public void processQueryString(String query) {
		mText.setText(query);
		updateSearch(query, true, null);
	}

	/**
	 * The controls are disabled here and the query runs off the UI thread. Trimming turns "  Shock
	 * " into "Shock" before it reaches the thread.
	 */
	private void updateSearch(String search, boolean openIfExactMatch, String selectedCard) {
		enableControls(false);
		findViewById(R.id.no_results).setVisibility(View.GONE);

		search = search.trim();

		new UpdateSearchThread(search, selectedCard, openIfExactMatch).start();
	}

	private final class UpdateSearchThread extends Thread {
		private final String searchString;
		private final String selectedCardName;
		private final boolean openIfExactMatch;

		private UpdateSearchThread(String searchString, String selectedCardName, boolean openIfExactMatch) {
			this.searchString = searchString;
			this.selectedCardName = selectedCardName;
			this.openIfExactMatch = openIfExactMatch;
		}

		@Override
		public void run() {
			ContentResolver contentResolver = mListener.getContentResolver();
			// With no resolver the thread ends without calling onResultReady.
			if (contentResolver == null) {
				return;
			}

			if (openIfExactMatch) {
				// Check to see if there is an exact match for this search
				mResult = contentResolver.query(MtgContentProvider.Cards.getContentUri(), null, "name LIKE ?",
						new String[] { searchString }, null);

				// The pattern has no wildcards, so LIKE must match the whole name. Exactly one row
				// opens that card by its _ID and finishes the host, and the thread still goes on
				// to run the broad search below.
				if (mResult.getCount() == 1) {
					mResult.moveToFirst();
					long id = mResult.getLong(mResult.getColumnIndex(BaseColumns._ID));
					mListener.openSingleCardActivity(id);
					mListener.finish();
				}

				// The exact-match cursor is closed before mResult is reassigned to the broader
				// query.
				mResult.close();
			}

			// Wrapping in % makes a substring match: "Angel" becomes "%Angel%" and matches "Serra
			// Angel".
			String filter = "%" + searchString + "%";

			mResult = contentResolver.query(MtgContentProvider.Cards.getContentUri(), null, "name LIKE ?",
					new String[] { filter }, getSorting());

			// onResultReady reads the cursor through mResult, set just above, and is called from
			// this worker thread.
			onResultReady(searchString, selectedCardName);
		}
	}

	/**
	 * Extends the base disabling to the search button and the text box.
	 */
	@Override
	protected void enableControls(boolean enabled) {
		super.enableControls(enabled);
		findViewById(R.id.search_button).setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	@Override
	public void saveSearchTerms(SharedPreferences.Editor editor) {
		editor.putString(BASIC_SEARCH_TEXT, mText.getText().toString());
		// Only the text goes to preferences; the cursor itself is kept in the static sResult.
		storeStaticResult(mResult);
	}

	@Override
	public void restoreSearchTerms(SharedPreferences prefs, String highlightCard, boolean highlightFirstCard) {
		mText.setText(prefs.getString(BASIC_SEARCH_TEXT, ""));

		// The saved cursor is shown again only when highlightFirstCard is true; otherwise only the
		// text comes back and the list is left as it is.
		if (highlightFirstCard) {
			mResult = restoreStaticResult();
			if (mResult != null) {
				onResultReady(mText.getText().toString(), highlightCard);
			}
		}
	}

	@Override
	protected void storeStaticResult(Cursor result) {
		sResult = result;
	}

	@Override
	protected Cursor restoreStaticResult() {
		return sResult;
	}

	@Override
	protected void setSelectedCard(String highlightCard) {
		// A null name leaves the selection alone; otherwise the row whose card-name column equals
		// it is selected.
		if (highlightCard != null) {
			setItemSelected(getColumnCardName(), highlightCard);
		}
	}

	@Override
	public void updateSortInSearch() {
		// Re-runs the current text so the provider returns rows in the order now given by
		// getSorting().
		updateSearch(mText.getText().toString(), false, null);

	}

	@Override
	public void clearSearchTerms() {
		mText.setText("");
		clearResults();
	}

}
