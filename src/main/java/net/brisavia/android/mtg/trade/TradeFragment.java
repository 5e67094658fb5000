package net.brisavia.android.mtg.trade;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.price.CardListPrice;
import net.brisavia.android.mtg.price.CardPrice;
import net.brisavia.android.mtg.price.PriceView;
import net.brisavia.android.mtg.search.CardUtils;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.card.SetsAdapter;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.CardEditDialog;
import net.brisavia.android.mtg.utils.MtgCardListBaseFragment;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionViewListener;

/**
 * Acts as the listener for set image downloads and for the edit dialog's result, so both callbacks
 * refresh or write to the lists held here.
 */
public class TradeFragment extends MtgCardListBaseFragment implements
        GetSetImageTask.SetImageTaskListener, CardEditDialog.CardEditDialogListener {
    public enum TradeType {
        TradeIn, TradeOut
    }

    /**
     * Holds the _id of the trade row being edited, or null when the save should insert. It is set
     * by openEditDialogForCardName and may be replaced in onCardDetailsUpdated.
     */
    private String mEditingCardId;
    private String mEditingCardSetName;
    /**
     * Holds a selection requested before the adapters existed. loadCurrentTrade applies it once
     * and then clears it.
     */
    private String mCardName;
    private QuickActionCursorAdapter mTradeInAdapter;
    private QuickActionCursorAdapter mTradeOutAdapter;

    private PriceView mMyCardsPrice;
    private PriceView mTheirCardsPrice;
    /**
     * Holds the last price task started for each side, so that loadCurrentTrade can cancel it
     * before starting a new one.
     */
    private TradePriceLoadTask tradeInPriceTask;
    private TradePriceLoadTask tradeOutPriceTask;

    @Override
    protected int getFragmentResId() {
        return R.layout.trade;
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_trade);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // The column passed here fills the card_amount view. The "my cards" list therefore shows
        // trade_out counts and the "their cards" list shows trade_in counts.
        mTradeOutAdapter = populateTradeInfo(TradeType.TradeOut, R.id.myCards, "trade_out");
        mTradeInAdapter = populateTradeInfo(TradeType.TradeIn, R.id.theirCards, "trade_in");

        mTheirCardsPrice = (PriceView) findViewById(R.id.theirCardsPrice);
        mMyCardsPrice = (PriceView) findViewById(R.id.myCardsPrice);

    }

    /**
     * Builds the adapter with no cursor. The rows first appear when notifyDataSetChanged runs from
     * onResume. A single handler serves the list's click, long click and quick action for that
     * side.
     */
    private QuickActionCursorAdapter populateTradeInfo(TradeType type, int listViewId, String column){
        TradeListHandler handler = new TradeListHandler(type);
        QuickActionCursorAdapter adapter = new QuickActionCursorAdapter(handler, getContext(),
                R.layout.card_list_card_item, null, new String[] {
                "card_name", "set_name", column,
                "card_cost", "card_type" }, new int[] { R.id.card_name,
                R.id.card_set, R.id.card_amount, R.id.card_cost, R.id.card_type });
        adapter.setViewBinder(new SetImageAndCardCostViewBinder(this, getActivity()));

        ListView listView = (ListView) findViewById(listViewId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(handler);
        listView.setOnItemLongClickListener(handler);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCurrentTrade();

    }

    /**
     * Re-queries both lists, then recomputes both totals. trade_in rows feed theirCardsPrice and
     * trade_out rows feed myCardsPrice.
     */
    protected void loadCurrentTrade() {
        notifyDataSetChanged();

        // Cancelling the old task stops its result from reaching the view, because onPostExecute
        // skips cancelled tasks. Only the newest total is then shown.
        if (tradeInPriceTask != null) {
            tradeInPriceTask.cancel(true);
        }
        tradeInPriceTask = new TradePriceLoadTask(getActivity(), new TradePriceLoadTask.CompletionListener() {
            @Override
            public void updatePriceInfo(CardListPrice<? extends CardPrice> priceInfo) {
                mTheirCardsPrice.setPriceViews(priceInfo, TradeFragment.this);
            }

            @Override
            public void displayLoadingPrice() {
                mTheirCardsPrice.displayLoading();
            }
        });
        tradeInPriceTask.execute("trade_in");

        if (tradeOutPriceTask != null) {
            tradeOutPriceTask.cancel(true);
        }
        tradeOutPriceTask = new TradePriceLoadTask(getActivity(), new TradePriceLoadTask.CompletionListener() {
            @Override
            public void updatePriceInfo(CardListPrice<? extends CardPrice> priceInfo) {
                mMyCardsPrice.setPriceViews(priceInfo, TradeFragment.this);
            }

            @Override
            public void displayLoadingPrice() {
                mMyCardsPrice.displayLoading();
            }
        });
        tradeOutPriceTask.execute("trade_out");

        // This runs on every resume, so a name stored by setItemSelected while the views did not
        // exist is applied here and then cleared.
        if (mCardName != null) {
            mTradeInAdapter.setSelectedColumnAndValue("card_name", mCardName);
            mTradeOutAdapter.setSelectedColumnAndValue("card_name", mCardName);
            mTradeInAdapter.notifyDataSetChanged();
            mTradeOutAdapter.notifyDataSetChanged();
            mCardName = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trade, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_add_to_trade) {
            // Passing an empty name and set matches only a row whose name and set are both empty.
            // Otherwise the dialog opens for a new card with both counts at zero.
            openEditDialogForCardName("", "", 0, 0);
        } else if (item.getItemId() == R.id.menu_clear_trade) {
            showConfirmationDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showConfirmationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // only Yes or No can close it.
        builder.setMessage(getString(R.string.confirm_clean_list)).setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        TradeFragment.this.clearAll();
                    }
                }).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Logs the event, calls TradeDao.clean, then reloads so that the lists and totals show the
     * result.
     */
    protected void clearAll() {
        GoogleAnalyticsTracker.getInstance().trackEvent("trade", "clean", getClass().getSimpleName(), 1);
        TradeDao.clean(getContext());
        loadCurrentTrade();
    }

    /**
     * Looks the row up by name with LIKE, where % and _ act as wildcards, and by exact set name.
     * If a row is found, its _id is kept for the update and its stored counts replace the ones
     * passed in. Otherwise mEditingCardId stays null and the save inserts. The set name is kept
     * for onCardDetailsUpdated, which has no set argument.
     */
    private void openEditDialogForCardName(String cardName, String setName, int tradeOutCount, int tradeInCount) {
        mEditingCardSetName = setName;
        Cursor card = getContentResolver().query(MtgTrackerContentProvider.Trades.getContentUri(),
                null,
                "card_name LIKE ? AND set_name = ?",
                new String[]{cardName, setName},
                null);
        // An empty cursor means no stored row. The dialog then uses the counts passed in and the
        // save inserts a new row.
        if (!card.moveToFirst()) {
            GoogleAnalyticsTracker.getInstance().trackEvent("trade", "addCard", getClass().getSimpleName(), 1);
            mEditingCardId = null;
        } else {
            GoogleAnalyticsTracker.getInstance().trackEvent("trade", "editCard", getClass().getSimpleName(), 1);
            mEditingCardId = card.getString(card.getColumnIndex("_id"));
            // If reading the column fails, the exception is dropped and the count passed in is
            // kept.
            try {
                tradeOutCount = card.getInt(card.getColumnIndex("trade_out"));
            } catch (Exception e) {
            }
            try {
                tradeInCount = card.getInt(card.getColumnIndex("trade_in"));
            } catch (Exception e) {
            }
        }
        card.close();

        // Passing this as the listener sends the dialog's result to onCardDetailsUpdated.
        new CardEditDialog(getContext(), cardName, tradeOutCount, tradeInCount, this).show(CardEditDialog.TRADE);
    }

    /**
     * Saves the counts typed in the dialog for the name the dialog returns, in the set stored
     * earlier. Example: row A holds out 1 and is renamed to a card whose row B in the same set
     * holds out 2, in 1. With new counts out 1, in 0, row B is deleted and row A is saved with out
     * 3, in 1. Any exception ends the save without reloading.
     */
    @Override
    public void onCardDetailsUpdated(String cardName, int newTradeOutCount, int newTradeInCount) {
        try {
            // Fills the row's values from the card name. The counts are added below.
            ContentValues values = TradeDao.prepareContentValues(getContext(), cardName);

            TradeDao.Trade conflictingTrade = TradeDao.checkForExistingCardByName(getContext(), cardName, mEditingCardSetName);

            // Counts of another row for the same card and set are merged into the edited one
            int countTradeOut = 0;
            int countTradeIn = 0;
            // A match only counts as a conflict when it is a different row from the one being
            // edited.
            if (conflictingTrade != null && (mEditingCardId == null || !conflictingTrade.mId.equals(mEditingCardId))) {
                countTradeOut = conflictingTrade.mTradeOut;
                countTradeIn = conflictingTrade.mTradeIn;
            }


            if (mEditingCardId == null) {
                // A new card that matches an existing row updates that row instead of inserting a
                // duplicate. Its counts are added, so existing in 2 plus dialog in 1 gives in 3.
                mEditingCardId = conflictingTrade == null ? null : conflictingTrade.mId;
            } else {
                if (conflictingTrade != null && !conflictingTrade.mId.equals(mEditingCardId)) {
                    conflictingTrade.delete(getContext());
                }
            }

            if (countTradeOut != -1)
                values.put("trade_out", countTradeOut + newTradeOutCount);
            if (countTradeIn != -1)
                values.put("trade_in", countTradeIn + newTradeInCount);

            // An update keeps the row's stored set. Only an insert needs set_name, which comes
            // from mEditingCardSetName.
            if (mEditingCardId != null) {
                getContentResolver().update(MtgTrackerContentProvider.Trades.getContentUri(), values, "_id = ?", new String[]{mEditingCardId});
            } else {
                values.put("set_name", mEditingCardSetName);
                getContentResolver().insert(MtgTrackerContentProvider.Trades.getContentUri(), values);
            }
            loadCurrentTrade();
        } catch (Exception e) {
        }
    }

    @Override
    protected void notifyDataSetChanged() {
        // Swaps in fresh cursors from TradeDao for both lists, so the rows show the current
        // database state.
        mTradeOutAdapter.changeCursor(TradeDao.getTradeOutCards(getContext()));
        mTradeInAdapter.changeCursor(TradeDao.getTradeInCards(getContext()));
    }

    /**
     * Builds the popup for one row. It checks card_id on the row at position in the list for
     * tradeType.
     */
    protected void onCreateQuickActionMenu(android.support.v7.widget.PopupMenu menu, int position, TradeType tradeType) {
        super.onCreateQuickActionMenu(menu, position);
        menu.inflate(R.menu.list_item_card_list);

        String cardId = null;
        switch (tradeType) {
            case TradeIn:
                cardId = mTradeInAdapter.getColumnAtPosition("card_id", position);
                break;
            case TradeOut:
                cardId = mTradeOutAdapter.getColumnAtPosition("card_id", position);
                break;
        }

        MenuItem viewMenu = menu.getMenu().findItem(R.id.quick_action_view_card);
        MenuItem searchMenu = menu.getMenu().findItem(R.id.quick_action_search_card);
        // When card_id is null or "0", the search item replaces the view item.
        if (cardId == null || cardId.equals("0")) {
            viewMenu.setVisible(false);
            searchMenu.setVisible(true);
        } else {
            viewMenu.setVisible(true);
            searchMenu.setVisible(false);
        }
    }

    /**
     * Sends the chosen popup item to its handler. Search and view run the same handler.
     */
    protected void onQuickActionSelected(MenuItem item, int position, TradeType tradeType) {
        switch (item.getItemId()) {
            case R.id.quick_action_card_edit:
                editCardAtPosition(tradeType, position);
                break;
            case R.id.quick_action_card_select_set:
                setSetToCardAtPosition(tradeType, position);
                break;
            case R.id.quick_action_delete_card:
                deleteCardAtPosition(tradeType, position);
                break;
            case R.id.quick_action_search_card:
            case R.id.quick_action_view_card:
                viewCardAtPosition(tradeType, position);
                break;
        }
    }

    /**
     * Lists the card's sets from CardUtils in a dialog. Tapping a set passes its short name to
     * onSetSelectedForCard. Cancelling passes an empty set name, so cancelling still moves the
     * count to a row with an empty set.
     */
    private void setSetToCardAtPosition(final TradeType tradeType, int position) {
        final String cardId = getCardId(tradeType, position);
        final String cardName = getCardName(tradeType, position);
        final String tradeId = getStringByField(tradeType, position, "_id");
        final ArrayList<SetInfo> sets = CardUtils.getCardSets(getContext(), cardId);
        SetsAdapter adapter = new SetsAdapter(this, sets, cardId, cardName);
        new AlertDialog.Builder(getContext())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list given to SetsAdapter, so it selects the
                        // tapped set.
                        TradeFragment.this.onSetSelectedForCard(tradeType, tradeId, cardId, sets.get(which).getShortName());
                    }
                })
                .setTitle(cardName)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TradeFragment.this.onSetSelectedForCard(tradeType, tradeId, cardId, "");
                    }
                }).create().show();
    }

    /**
     * Moves only the count of the list acted on to the chosen set. If no row holds this card and
     * set, a row with both counts is split; otherwise the whole row changes set. Example from
     * the trade-in list: in 2, out 3 becomes a new row in 2, out 0 in the new set, and the old row
     * in 0, out 3. If another row exists, this list's count is added to it and zeroed here.
     */
    protected void onSetSelectedForCard(TradeType tradeType, String currentTradeId, String cardId, String setName) {
        TradeDao.Trade currentTrade = TradeDao.getTradeById(getContext(), currentTradeId);
        TradeDao.Trade existingTrade = TradeDao.checkForExistingCardById(getContext(), cardId, setName);
        if (existingTrade == null || existingTrade.mId.equals(currentTradeId)) {
            // Picking the set this row already has changes nothing.
            if (existingTrade == null && currentTrade.mTradeOut != 0 && currentTrade.mTradeIn != 0) {
                switch (tradeType) {
                    case TradeIn:
                        TradeDao.insertNewTrade(getContext(), currentTrade.mTradeIn, 0, cardId, setName, currentTrade);
                        currentTrade.updateValues(getContext(), 0, currentTrade.mTradeOut);
                        break;
                    case TradeOut:
                        TradeDao.insertNewTrade(getContext(), 0, currentTrade.mTradeOut, cardId, setName, currentTrade);
                        currentTrade.updateValues(getContext(), currentTrade.mTradeIn, 0);
                        break;
                }
            } else {
                // Reached when the row already has this set, or when no row exists and at most one
                // count is non-zero. The whole row then takes the new set.
                currentTrade.updateSet(getContext(), setName);
            }
        } else {
            // Example from the trade-in list: the current row holds in 2, out 1 and the target row
            // holds in 1. The target becomes in 3 and the current row becomes in 0, out 1.
            switch (tradeType) {
                case TradeIn:
                    existingTrade.updateValues(getContext(), existingTrade.mTradeIn + currentTrade.mTradeIn, existingTrade.mTradeOut);
                    currentTrade.updateValues(getContext(), 0, currentTrade.mTradeOut);
                    break;
                case TradeOut:
                    existingTrade.updateValues(getContext(), existingTrade.mTradeIn, existingTrade.mTradeOut + currentTrade.mTradeOut);
                    currentTrade.updateValues(getContext(), currentTrade.mTradeIn, 0);
                    break;
            }
        }

        loadCurrentTrade();
    }

    /**
     * Opens the card screen at the tapped position, inside the adapter of the list that was
     * tapped.
     */
    protected void viewCardAtPosition(TradeType tradeType, int position) {
        QuickActionCursorAdapter adapter = tradeType == TradeType.TradeIn ? mTradeInAdapter : mTradeOutAdapter;
        openCardActivity(new TradeCardList(adapter), position);
    }

    /**
     * Removes only this list's count. The row is deleted only when the other side's count is also
     * zero. Example: deleting from the trade-in list a row with out 3 keeps it as in 0, out 3.
     * With out 0, the row is deleted.
     */
    private void deleteCardAtPosition(TradeType tradeType, int position) {
        String tradeId = null;
        int tradeIn = 0;
        int tradeOut = 0;

        switch (tradeType) {
            case TradeIn:
                tradeId = mTradeInAdapter.getColumnAtPosition("_id", position);
                tradeIn = 0;
                tradeOut = Integer.parseInt(mTradeInAdapter.getColumnAtPosition("trade_out", position));
                break;
            case TradeOut:
                tradeId = mTradeOutAdapter.getColumnAtPosition("_id", position);
                tradeIn = Integer.parseInt(mTradeOutAdapter.getColumnAtPosition("trade_in", position));
                tradeOut = 0;
                break;
        }

        if (tradeIn == 0 & tradeOut == 0) {
            getContentResolver().delete(
                    MtgTrackerContentProvider.Trades.getContentUri(),
                    "_id = ?",
                    new String[] { tradeId });
        } else {
            ContentValues values = new ContentValues();
            values.put("trade_in", tradeIn);
            values.put("trade_out", tradeOut);
            getContentResolver().update(MtgTrackerContentProvider.Trades.getContentUri(), values,
                    "_id = ?", new String[] { tradeId });
        }
        loadCurrentTrade();
    }

    private void editCardAtPosition(TradeType tradeType, int position) {
        // The zero counts are replaced by the stored ones when a row with this name and set is
        // found.
        openEditDialogForCardName(getCardName(tradeType, position), getSetName(tradeType, position), 0, 0);
    }

    private String getCardId(TradeType tradeType, int position) {
        return getStringByField(tradeType, position, "card_id");
    }

    private String getCardName(TradeType tradeType, int position) {
        return getStringByField(tradeType, position, "card_name");
    }

    /**
     * Maps a null set to "" because the value is bound as a selection argument in
     * openEditDialogForCardName's query.
     */
    private String getSetName(TradeType tradeType, int position) {
        String setName = getStringByField(tradeType, position, "set_name");
        return setName == null ? "" : setName;
    }

    private String getStringByField(TradeType tradeType, int position, String field) {
        String columnAtPosition = null;
        switch (tradeType) {
            case TradeIn:
                columnAtPosition = mTradeInAdapter.getColumnAtPosition(field, position);
                break;
            case TradeOut:
                columnAtPosition = mTradeOutAdapter.getColumnAtPosition(field, position);
                break;
        }
        return columnAtPosition;
    }

    /**
     * Before onViewCreated the adapters are null, so the name is stored and loadCurrentTrade
     * applies it on resume.
     */
    public void setItemSelected(String cardName) {
        if (mTradeInAdapter == null) {
            mCardName = cardName;
        } else {
            mTradeInAdapter.setSelectedColumnAndValue("card_name", cardName);
            mTradeOutAdapter.setSelectedColumnAndValue("card_name", cardName);
            mTradeInAdapter.notifyDataSetChanged();
            mTradeOutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any set image download redraws both lists so that rows pick up the image. The arguments are
     * not used.
     */
    @Override
    public void onDownloadSetImageCompleted(Bitmap image, String cardId) {
        mTradeInAdapter.notifyDataSetChanged();
        mTradeOutAdapter.notifyDataSetChanged();
    }

    /**
     * One instance per list. The TradeType it stores tells the fragment methods which adapter a
     * position refers to.
     */
    public class TradeListHandler implements AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener,
            QuickActionViewListener {
        private TradeType mTradeType;

        public TradeListHandler(TradeType type) {
            mTradeType = type;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            viewCardAtPosition(mTradeType, position);
        }

        @Override
        public void onQuickActionClicked(final View widget, final int position) {
            // Anchors the popup on the row's quick action icon. This icon and the menu are kept in
            // fields of the base class.
            mLastQuickActionIcon = (ImageView) widget.findViewById(R.id.quick_action_selector);
            mQuickActionMenu = new android.support.v7.widget.PopupMenu(widget.getContext(), mLastQuickActionIcon);
            mQuickActionMenu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Dismisses the popup before handling the item, so the popup is already closed
                    // when the action runs.
                    mQuickActionMenu.dismiss();
                    onQuickActionSelected(item, position, mTradeType);
                    return true;
                }
            });
            mQuickActionMenu.setOnDismissListener(TradeFragment.this);
            onCreateQuickActionMenu(mQuickActionMenu, position, mTradeType);
            mQuickActionMenu.show();
        }

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // A long press opens the same popup as the quick action icon. Returning true marks the
            // press as consumed.
            onQuickActionClicked(view, position);
            return true;
        }
    }
}
