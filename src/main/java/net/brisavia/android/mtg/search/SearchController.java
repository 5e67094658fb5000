/*
 * Base class for the basic and advanced search tabs. A subclass runs a query, stores the cursor in
 * mResult and calls onResultReady from the querying thread. That call moves to the UI thread
 * through the listener and runs updateWithResult, which puts the cursor into the list adapter,
 * syncs the search box, shows the no-results view for an empty cursor and reselects a card. List
 * clicks and long clicks go to the listener with the position shifted down by one. The sort mode
 * is kept here and turned into an SQL ORDER BY fragment by getSorting.
 */
package net.brisavia.android.mtg.search;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.search.shared.CursorCardList;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

public abstract class SearchController implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TextView.OnEditorActionListener {

    /**
     * Latest query result, assigned by subclasses before they report it; updateWithResult calls
     * getCount on it and getCardList wraps it.
     */
    protected Cursor mResult;
    /**
     * View shown in place of the list when a search returns no rows; clearResults hides it again.
     */
    private int mNoResultsLayoutId;

    /**
     * None of these three are set here; subclasses must assign them before any method that touches
     * the list, the search box or the listener runs.
     */
    protected ListView mList;
    protected AutoCompleteTextView mText;
    protected SearchControllerListener mListener;

    /**
     * Read only by getSorting; the fragment pushes its own mode in through setSortMode.
     */
    protected SortMode mSortMode = SortMode.NAME_ASC;

    /**
     * Column that getCardName reads the card name from.
     */
    private String mColumnCardName;

    protected SearchController(int noResultsLayoutId, String columnCardName){
        mNoResultsLayoutId = noResultsLayoutId;
        mColumnCardName = columnCardName;
    }

    protected String getColumnCardName() {
        return mColumnCardName;
    }

    public abstract void clearSearchTerms();

    /**
     * Views are looked up through the listener, so controllers resolve ids against the host's
     * layout.
     */
    protected View findViewById(int resId) {
        return mListener.findViewById(resId);
    }

    /**
     * openCardActivity takes an index into the card list, so a click on list row 3 opens cursor
     * row 2.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Cursor is shifted by 1, get back to correct position
        mListener.openCardActivity(getCardList(), position - 1);
    }

    /**
     * Builds a new wrapper around the current mResult on every call.
     */
    protected CardList getCardList() {
        return new CursorCardList(mResult);
    }

    /**
     * Called by the fragment when this controller's tab is selected.
     */
    public void onResume() {
        mText.requestFocus();
    }

    public void clearFocus() {
        mText.clearFocus();
    }

    /**
     * Disabling hides the list as well as the box, so no stale rows can be clicked while a search
     * runs.
     */
    protected void enableControls(boolean enable) {
        mListener.enableControls(enable);
        mText.setEnabled(enable);
        if (enable) {
            mList.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.GONE);
        }
    }

    /**
     * Invoked when the query has finished and the query result is ready
     *
     * Classes that must update on the UI thread when the search results are
     * fetched should call this method from the thread performing the query
     *
     * @param searchString
     * @param selectedCardName
     */
    protected final void onResultReady(final String searchString,
                                       final String selectedCardName) {
        // updateWithResult touches views, so it has to run on the UI thread; the Runnable captures
        // the final parameters.
        mListener.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateWithResult(searchString, selectedCardName);
            }
        });
    }

    /**
     * Synchronized on the controller, so overlapping calls apply their results one after another.
     */
    @SuppressWarnings("deprecation")
    protected synchronized void updateWithResult(String searchString,
                                                 String selectedCardName) {
        ( (CardSearchResultAdapter) mList.getAdapter()).changeCursor(mResult);
        mList.invalidate();
        // Skips setText when the box already holds the search, for example a query the user just
        // typed.
        if (! mText.getText().toString().equals(searchString)) {
            // Move focus to list, so that autocomplete is not triggered
            mList.requestFocus();
            mText.setText(searchString);
        }

        // This also makes the list visible, so the empty-result check below must come after it for
        // its hiding of the list to take effect.
        enableControls(true);

        // No results layout
        if (mResult.getCount() == 0) {
            // The no-results view is prepared before it is made visible.
            prepareNoResultsLayout(findViewById(mNoResultsLayoutId));
            findViewById(mNoResultsLayoutId).setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
        }

        // Long clicks are only handled once a result has been shown.
        mList.setOnItemLongClickListener(this);

        /*  Set the selected card, otherwise, when returning from the Card Screen
         *  we could click another card (after switching the tab, for example)
         *  which will display the saved one.
         */
        setSelectedCard(selectedCardName);
    }

    /**
     * Default preparation hides the filtered-info view if the layout has one; subclasses can
     * override it to show more.
     */
    protected void prepareNoResultsLayout(View noResultsLayout) {
        View filterInfoView = noResultsLayout.findViewById(R.id.cardFilteredInfo);
        if (filterInfoView != null) {
            filterInfoView.setVisibility(View.GONE);
        }
    }

    protected abstract void setSelectedCard(String selectedCardName);

    /**
     *
     * @param position
     * @return The name of the card in a given position of the list
     */
    public String getCardName(int position) {
        // Reads from the adapter's cursor and moves that cursor to the given position as a side
        // effect; the column index is looked up by name on each call.
        CursorAdapter adapter = (CursorAdapter) mList.getAdapter();
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        return c.getString(c.getColumnIndex(getColumnCardName()));
    }

    /**
     * Invalidating makes the list redraw its rows after the quick-action popup closes.
     */
    public void onQuickActionDismissed() {
        ((SimpleCursorAdapter) mList.getAdapter()).notifyDataSetInvalidated();
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Show menu
        QuickActionCursorAdapter.onItemLongClick(view);
        // Same one-row shift as onItemClick; returning true consumes the event, so no ordinary
        // click follows.
        mListener.onQuickActionClicked(view, position - 1);
        return true;
    }

    /**
     * The adapter marks rows whose column equals the value, and notifyDataSetChanged redraws them.
     */
    protected void setItemSelected(String column, String value) {
        QuickActionCursorAdapter adapter = (QuickActionCursorAdapter) mList.getAdapter();
        adapter.setSelectedColumnAndValue(column, value);
        adapter.notifyDataSetChanged();
    }

    public final void setSortMode(SortMode sortMode) {
        mSortMode = sortMode;
    }

    public abstract void updateSortInSearch();

    /**
     * Maps the sort mode to an ORDER BY fragment for subclass queries, e.g. CMC_DESC gives "cmc
     * DESC"; name sorts ignore case through COLLATE NOCASE, and an unmatched mode returns null.
     */
    protected final String getSorting() {
        String order = null;
        switch (mSortMode) {
            case NAME_ASC:
                order = "name COLLATE NOCASE ASC";
                break;
            case NAME_DESC:
                order = "name COLLATE NOCASE DESC";
                break;
            case CMC_ASC:
                order = "cmc ASC";
                break;
            case CMC_DESC:
                order = "cmc DESC";
                break;
            default:
                break;
        }
        return order;
    }

    protected abstract Cursor restoreStaticResult();

    public abstract void restoreSearchTerms(SharedPreferences settings, String cardName, boolean refresh);

    public abstract void saveSearchTerms(SharedPreferences.Editor editor);

    protected abstract void storeStaticResult(Cursor cursor);

    /**
     * Reverses what updateWithResult does for an empty result: detaches the cursor, shows the list
     * again and hides the no-results view.
     */
    public void clearResults() {
        ( (SimpleCursorAdapter) mList.getAdapter()).changeCursor(null);
        mList.invalidate();
        mList.setVisibility(View.VISIBLE);
        findViewById(mNoResultsLayoutId).setVisibility(View.GONE);
    }
}
