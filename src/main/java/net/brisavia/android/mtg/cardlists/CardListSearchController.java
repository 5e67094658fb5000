/*
 * Narrows the general advanced card search to the cards of one user list. A search with no set
 * filter and no bound parameters reads all the list's rows directly; one with a single name
 * parameter applies it as a LIKE filter and back-fills missing card ids; any other search goes to
 * the parent class. performFiltering intersects a cursor of cards, matched by name, with the
 * list's rows. The result in mResult feeds the row adapter, the price task, the text export, the
 * type summary and the CardList wrapper. Tapping the price area starts a CardListPriceLoadTask,
 * and each advanced-search update cancels it and shows the tap prompt again.
 */
package net.brisavia.android.mtg.cardlists;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.dao.CardsDao;
import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.AdvancedSearchController;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.CleanSearchListener;
import net.brisavia.android.mtg.search.SearchControllerListener;
import net.brisavia.android.mtg.search.SearchUtils;
import net.brisavia.android.mtg.search.shared.CardList;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.trade.SetImageAndCardCostViewBinder;
import net.brisavia.android.mtg.trade.TradePriceLoadTask;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;

public class CardListSearchController extends AdvancedSearchController implements
CleanSearchListener,
GetSetImageTask.SetImageTaskListener,
TradePriceLoadTask.CompletionListener {
    /**
     * Id of the user list; it scopes every query, delete and total and the preference prefix.
     */
    private long mCardListId;
    private CardListPriceLoadTask mPriceTask;

    /**
     * mCardListId is still 0 while this runs, so any call into getCardListId or getPrefsPrefix
     * from here sees 0 and the prefix "adv.list.0.".
     */
    private CardListSearchController(final SearchControllerListener listener, int sortMode) {
        super(listener, sortMode, "card_name");

        // Hides the advanced options panel and switches the toggle to its collapsed icon.
        if (findViewById(R.id.advanced_options).getVisibility() != View.GONE) {
            findViewById(R.id.advanced_options).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.advanced_options_toogle)).setImageResource(R.drawable.ic_menu_quickaction);
        }

        updateAdvSearch();

        findViewById(R.id.list_price).setVisibility(View.VISIBLE);

        findViewById(R.id.listPriceTapToCalculate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoadingPrice();
            }
        });
    }

    @Override
    protected String getPrefsPrefix() {
        // List 42 gives "adv.list.42.", so each list keeps its search settings under its own keys.
        return "adv.list." + mCardListId + ".";
    }

    public CardListSearchController(final SearchControllerListener listener, int sortMode, long cardListId) {
        this(listener, sortMode);

        mCardListId = cardListId;
    }

    protected long getCardListId() {
        return mCardListId;
    }

    public String getSaveFileName() {
        return getName();
    }

    public String getName() {
        // The list name is queried again on each call, never cached.
        return CardListsDao.getCardListName(mListener.getContext(), mCardListId);
    }

    @Override
    protected boolean allowSimpleSearchIfLocked() {
        return true;
    }

    protected void startLoadingPrice() {
        findViewById(R.id.listPriceTapToCalculate).setVisibility(View.GONE);
        // The task copies mResult's rows in its constructor, so a result must already exist and
        // later changes to mResult do not affect this price.
        mPriceTask = new CardListPriceLoadTask(mListener.getActivity(), mResult, this);
        mPriceTask.execute(String.valueOf(getCardListId()));
    }

    @Override
    public void displayLoadingPrice() {
        findViewById(R.id.listPriceTapToCalculate).setVisibility(View.GONE);
        PriceView listPrice = (PriceView) findViewById(R.id.listPriceView);
        listPrice.setVisibility(View.VISIBLE);
        listPrice.displayLoading();
    }

    @Override
    public void updatePriceInfo(CardListPrice<? extends CardPrice> price) {
        PriceView listPrice = (PriceView) findViewById(R.id.listPriceView);
        listPrice.setVisibility(View.VISIBLE);
        listPrice.setPriceViews(price, null);
    }

    public void cancelPriceLoading() {
        if (mPriceTask != null) {
            // Cancelling with interruption stops the result from reaching updatePriceInfo; the
            // prompt is shown again so the price can be recalculated.
            mPriceTask.cancel(true);
        }

        findViewById(R.id.listPriceTapToCalculate).setVisibility(View.VISIBLE);
    }

    @Override
    protected SimpleCursorAdapter getAutocompleteAdapter(Context context) {
        return new CardListCursorAdapter(context, getCardListId());
    }

    @Override
    protected QuickActionCursorAdapter createAdapter(
            final SearchControllerListener listener) {
        // The five columns are bound in order to name, amount, set, cost and type views.
        CardListAdapter adapter = new CardListAdapter(listener, listener.getContext(), R.layout.card_list_card_item, mResult, new String[]{
                "card_name",
                "amount", "set_name",
                "card_cost", "card_type"},
                new int[]{R.id.card_name, R.id.card_amount, R.id.card_set, R.id.card_cost, R.id.card_type},
                mSortMode, this);
        adapter.setViewBinder(new SetImageAndCardCostViewBinder(this, listener.getActivity()));
        adapter.setListTotals(CardListsDao.getTotalCardsOfList(mListener.getContext(),
                mCardListId));
        return adapter;
    }

    @Override
    public void onDownloadSetImageCompleted(Bitmap bitmap, String setName) {
        // Redraws rows so the newly downloaded set image appears.
        super.notifyDataSetChanged();
    }

    @Override
    protected void updateAdvSearch() {
        super.updateAdvSearch();

        // Any change to the advanced search makes the shown price stale, so a running load is
        // stopped.
        cancelPriceLoading();
    }

    @Override
    protected Cursor performFiltering(Cursor cursor) {
        ContentResolver resolver = mListener.getContentResolver();
        if (resolver == null) {
            return null;
        }
        // Selection is built from the numeric id, so no bind arguments are needed.
        String selection = "list_id = " + this.getCardListId();

        Cursor listCursor = resolver.query( MtgTrackerContentProvider.CardsCardList.getContentUri(), null, selection, null,
                "card_name COLLATE NOCASE ASC");

        // Fake the columns
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{
                        "_id", "card_id",
                        "card_name", "amount", "set_name", "card_cost",
                        "card_type"
                });

        // This assumes both cursors are ordered by card name
        int col_id = listCursor.getColumnIndex("_id");
        int col_card_id = listCursor.getColumnIndex("card_id");
        int col_name = listCursor.getColumnIndex("card_name");
        int col_amount = listCursor.getColumnIndex("amount");
        int col_set_name = listCursor.getColumnIndex("set_name");
        int col_cost = listCursor.getColumnIndex("card_cost");
        int col_type = listCursor.getColumnIndex("card_type");

        // The incoming cursor must expose a "name" column ordered the same way as the list query.
        int reference_col_name = cursor.getColumnIndex("name");

        boolean listHasRow = listCursor.moveToNext();
        // The incoming cursor is not moved at all when the list has no rows.
        boolean referenceHasRow = listHasRow && cursor.moveToNext();

        while (listHasRow && referenceHasRow) {
            boolean sameName = listCursor.getString(col_name).compareToIgnoreCase(
                    cursor.getString(reference_col_name)) == 0;
            if (sameName) {
                matrixCursor.addRow(new String[]{
                        listCursor.getString(col_id),
                        listCursor.getString(col_card_id),
                        listCursor.getString(col_name),
                        listCursor.getString(col_amount),
                        listCursor.getString(col_set_name),
                        listCursor.getString(col_cost),
                        listCursor.getString(col_type),
                });

                listHasRow = listCursor.moveToNext();
            } else {
                if (listCursor.getString(col_name).compareToIgnoreCase(
                        cursor.getString(reference_col_name)) < 0) {
                    listHasRow = listCursor.moveToNext();
                } else {
                    referenceHasRow = cursor.moveToNext();
                }
            }
        }

        listCursor.close();
        cursor.close();

        return matrixCursor;
    }

    @Override
    protected void performAdvancedSearch(String titleString, String query,
                                         SearchUtils.CardSearchParams searchParams, long setCode, String searchDescription) {
        // Taken when there is no set filter, no bound parameters and the query equals its query
        // string; all the list's rows are read in name order.
        if (setCode == -1 && searchParams.params.length == 0
                && searchParams.queryString.equals(query)) {
            // Set filter to any
            mResult =
                    mListener.getContentResolver().query(
                            MtgTrackerContentProvider.CardsCardList.getContentUri(), null, "list_id = " + getCardListId(),
                            null, "card_name COLLATE NOCASE ASC");

            onResultReady(titleString, searchDescription);
        } else if (setCode == -1 && searchParams.params.length == 1
                && searchParams.queryString.equals(query)
                && query.contains("name")) {
            // A single bound parameter with "name" in the query is applied as a LIKE on card_name
            // within this list.
            mResult = mListener.getContentResolver().query(
                    MtgTrackerContentProvider.CardsCardList.getContentUri(), null,
                    "list_id = " + getCardListId()
                            + " AND card_name like ?", searchParams.params,
                    "card_name COLLATE NOCASE ASC");

            // Called before onResultReady so list rows stored with card id -1 get a real id
            // written to the provider.
            fixMissingIds(mResult);

            onResultReady(titleString, searchDescription);
        } else {
            super.performAdvancedSearch(titleString, query, searchParams,
                    setCode, searchDescription);
        }
    }

    @Override
    protected void updateWithResult(String titleString, String searchDescription) {
        super.updateWithResult(titleString, searchDescription);

        ((CardListAdapter) mList.getAdapter()).setListTotals(CardListsDao
                .getTotalCardsOfList(mListener.getContext(), this.getCardListId()));
    }

    // Resolves card ids for list entries stored without one (-1) by looking them up by name
    private void fixMissingIds(Cursor cursor) {
        final int col_card_id = cursor
                .getColumnIndex("card_id");
        final int col_id = cursor
                .getColumnIndex("_id");
        final int col_name = cursor
                .getColumnIndex("card_name");

        // Iterates from the cursor's current position, so it expects a cursor that is still before
        // its first row.
        while (cursor.moveToNext()) {
            long cardId = cursor.getLong(col_card_id);

            if (cardId == -1) {
                String name = cursor.getString(col_name);

                String id = cursor.getString(col_id);

                cardId = CardsDao.getCardIdByName(mListener.getContentResolver(),
                        name);

                ContentValues values = new ContentValues();
                // The id returned by the name lookup is written as given, whatever its value.
                values.put("card_id", cardId);

                // Only the row with this _id is updated, passed as a bind argument.
                mListener.getContentResolver().update(
                        MtgTrackerContentProvider.CardsCardList.getContentUri(), values,
                        "_id = ? ",
                        new String[]{String.valueOf(id)});
            }
        }
        // Leaves the cursor on its first row for the code that reads mResult next.
        cursor.moveToFirst();
    }

    public String getCardListAsString() {
        return CardListsDao.getCardListAsString(mResult);
    }

    public ListInfo getListInfo() {
        ListInfo info = new ListInfo();
        Cursor listCards = mResult;

        int amountIndex = listCards.getColumnIndex("amount");
        int cardIdIndex = listCards.getColumnIndex("card_id");

        // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
        // ListInfo is returned; otherwise mResult ends past its last row.
        listCards.moveToFirst();

        while (!listCards.isAfterLast()) {
            // One query per list row to read the card's type; type stays 0 unless exactly one card
            // has that id.
            Cursor cards = mListener.getContentResolver().query(MtgContentProvider.Cards.getContentUri(),
                    null, "_id = ?",
                    new String[]{
                            listCards.getString(cardIdIndex)
                    }, null);
            int type = 0;
            if (cards.getCount() == 1) {
                cards.moveToFirst();
                type = CardUtils.getCardType(cards.getString(cards
                        .getColumnIndex("type")));
            }
            cards.close();
            info.update(listCards.getInt(amountIndex), type);

            listCards.moveToNext();
        }


        return info;
    }

    public void setItemSelected(String name) {
        super.setSelectedCard(name);
    }

    @Override
    public CardList getCardList() {
        return new UserListCardList(mResult);
    }

    public void clearList(ContentResolver contentResolver) {
        // Removes every row of this list from the provider; mResult is not re-queried here.
        contentResolver.delete(
                MtgTrackerContentProvider.CardsCardList.getContentUri(),
                "list_id = " + getCardListId(), null);
    }

    @Override
    public void cleanSearch() {
        // updateAdvSearch also cancels any price load and brings back the tap prompt.
        cleanSearchFields();
        updateAdvSearch();
    }

    @Override
    protected boolean showCleanList() {
        // The clean-list option is shown only when the list holds at least one card.
        return CardListsDao.getTotalCardsOfList(mListener.getContext(), mCardListId) > 0;
    }
}
