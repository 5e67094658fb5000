/*
 * Shows the stored card lists in a list view, opens one on tap, and offers delete, save and share
 * from a long-press quick action menu. reloadAdapter is the single refresh path: it builds a fresh
 * adapter over a new cursor and runs on view creation, on the card-lists-changed broadcast, after
 * a delete and after a create. New lists come from the floating button, with an empty name, or
 * from an activity intent carrying a data URI. Both ways, like the import menu item, are capped at
 * MAX_NUM_CARD_LISTS_FREE for users without the unlock.
 */
package net.brisavia.android.mtg.cardlists;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.InAppPurchase;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.QuickActionViewListener;
import net.brisavia.filebrowser.FileBrowserActivity;

public class CardListsListFragment extends MtgBaseFragment
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        QuickActionViewListener {

    /**
     * Users without the unlock are capped here: with 2 lists already stored, creating or importing
     * shows the purchase screen instead, while with 1 it goes ahead.
     */
    private static final int MAX_NUM_CARD_LISTS_FREE = 2;

    /**
     * Boolean extra read from the hosting activity's intent in onResume. When it is absent it
     * defaults to true, so a data URI alone is enough to create a list.
     */
    public static final String SHOULD_CREATE_LIST =
            "net.brisavia.android.mtg.shouldCreateList.boolean";

    /**
     * Holds a selection asked for before any adapter existed; -1 means none.
     */
    private long mSelectedInitialItem = -1;

    private QuickActionCursorAdapter mAdapter;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so each view lifetime holds
     * one receiver.
     */
    private BroadcastReceiver mReceiver;

    public static CardListsListFragment newInstance() {
        return new CardListsListFragment();
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.fragment_card_lists_list;
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_card_lists);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) findViewById(R.id.card_lists_list);
        // Fills the list before the listeners and receiver are set up, so mAdapter is non-null
        // before any click or broadcast can reach this fragment.
        reloadAdapter();

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        setHasOptionsMenu(true);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadAdapter();
            }
        };

        IntentFilter filter = new IntentFilter(
                "net.brisavia.mtg.action.cardlists.changed");
        getActivity().registerReceiver(mReceiver, filter);

        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated; without it each recreated view would add
        // one more receiver to the activity.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // First select the item
        QuickActionCursorAdapter.onItemLongClick(view);
        // Then show the menu
        onQuickActionClicked(view, position);
        // Returning true consumes the long press, so onItemClick does not also open the list.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        // id is the adapter's row id, the same value onQuickActionSelected gets through getItemId.
        getMtgActivity().openCardList(id);
    }

    @Override
    protected void onCreateQuickActionMenu(PopupMenu menu, int position) {
        menu.inflate(R.menu.list_item_card_list_list);
    }

    @Override
    protected void onQuickActionSelected(MenuItem item, int position) {
        final long elementId = mAdapter.getItemId(position);
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_deck_delete) {
            askForDeleteConfirmation(elementId);
        } else if (itemId == R.id.menu_deck_save) {
            CardListsDao.saveCardList(getContext(), elementId);
        }  else if (itemId == R.id.menu_deck_share) {
            CardListsDao.shareCardList(getContext(), elementId);
        }
    }

    private void askForDeleteConfirmation(final long elementId) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_list_confirm_title)
                .setMessage(R.string.delete_list_confirm_text)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CardListsDao.deleteCardList(getContentResolver(),
                                elementId);
                        // Reloads at once rather than waiting for a change broadcast; choosing
                        // Cancel changes nothing.
                        reloadAdapter();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    protected void onQuickActionDismissed() {
        // Makes the list rebind its rows once the popup closes, refreshing the row that the long
        // press selected.
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.card_lists_list, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A list is created only when the activity was started with a data URI and
        // SHOULD_CREATE_LIST is true or missing. The list is named after the URI's last path
        // segment, so a URI ending in modern.txt yields a list named modern.txt.
        if (getActivity().getIntent().getDataString() != null &&
                getActivity().getIntent().getBooleanExtra(
                SHOULD_CREATE_LIST, true)) {
            Uri uri = getActivity().getIntent().getData();
            createNewCardListAndOpenIt(uri.getLastPathSegment());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if (item.getItemId() == R.id.menu_import_list) {
            if (!areCardListsUnlocked() &&
                    CardListsDao.getNumCardLists(getContentResolver()) >=
                    MAX_NUM_CARD_LISTS_FREE ) {
                getMtgActivity().showInAppPurchaseOfItem(
                        InAppPurchase.UnlimitedCardLists);
            } else {
                Intent intent = new Intent(getContext(),
                        FileBrowserActivity.class);
                intent.putExtra("fileBrowser.callbackActivityClass",
                        CardListsListActivity.class.getName());
                startActivity(intent);
            }
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void createNewCardListAndOpenIt(String listName) {
        if (!areCardListsUnlocked() && 
                CardListsDao.getNumCardLists(getContentResolver()) >=
                MAX_NUM_CARD_LISTS_FREE) {
            getMtgActivity().showInAppPurchaseOfItem(
                    InAppPurchase.UnlimitedCardLists);
        } else {
            // The reload comes before opening so the new row is already listed. listName may be
            // empty, which the view binder shows as the unnamed-deck label.
            long id = CardListsDao.createNewList(getContentResolver(), listName);
            reloadAdapter();
            getMtgActivity().openCardList(id, false);
        }
    }

    private void reloadAdapter() {
        Cursor cursor = CardListsDao.getAllCardListsCursor(
                getContentResolver());
        ListView listView = (ListView) findViewById(R.id.card_lists_list);
        // The old cursor is set aside so it can be closed only after the new adapter is attached.
        Cursor oldCursor = mAdapter == null ? null : mAdapter.getCursor();

        String[] from = new String[] { "name" };
        int[] to = new int[] { R.id.card_list_name };

        // A new adapter is built on every reload instead of swapping the cursor. It binds the name
        // column to the card_list_name text view through CardListsViewBinder.
        mAdapter = new QuickActionCursorAdapter(this, getContext(),
                R.layout.card_lists_list_item,
                cursor, from, to);
        mAdapter.setViewBinder(new CardListsViewBinder());

        if (mSelectedInitialItem != -1) {
            mAdapter.setSelectedId(mSelectedInitialItem);
        }
        listView.setAdapter(mAdapter);
        // The previous adapter's cursor is closed once the list no longer shows it.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * With an adapter present, the selection is set and the rows are redrawn at once. Before the
     * first reload the id is only stored for reloadAdapter to apply.
     */
    public void setSelectedItem(long id) {
        if (mAdapter != null) {
            mAdapter.setSelectedId(id);
            mAdapter.notifyDataSetChanged();
        } else {
            mSelectedInitialItem = id;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            createNewCardListAndOpenIt("");
        }
    }

    /**
     * The collection and wishlist rows always show their fixed labels whatever name is stored, and
     * a null or empty name shows the unnamed-deck label.
     */
    public class CardListsViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor,
                int columnIndex) {
            boolean retValue = false;
            if (view.getId() == R.id.card_list_name) {
                long id = cursor.getLong(cursor.getColumnIndex(
                        "_id"));
                TextView textView = (TextView) view;
                if (id == MtgTrackerContentProvider.CardLists.CARDLIST_COLLECTION) {
                    textView.setText(R.string.collection);
                } else if (id == MtgTrackerContentProvider.CardLists.CARDLIST_WISHLIST) {
                    textView.setText(R.string.wishlist);
                } else {
                    String text = cursor.getString(columnIndex);
                    if (text != null && text.length() != 0) {
                        textView.setText(text);
                    } else {
                        textView.setText(R.string.unnamed_deck);
                    }
                }
                retValue = true;
            }
            // Returning false for any other view lets SimpleCursorAdapter apply its default
            // binding.
            return retValue;
        }
    }
}
