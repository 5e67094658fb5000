/*
 * Shows the user's decks from the Decks content provider, filtered by a format chosen in the
 * action bar selector and by a name typed into the filter box. The format survives restarts
 * through a shared preference, and reloadDecks rebuilds the cursor adapter from both filters
 * whenever the format, the selection after a delete or the set of decks changes. Deck changes
 * arrive as a broadcast that this fragment both listens for and sends after creating a deck; a
 * reload that throws in the receiver is retried in onResume. Creating or importing a deck is
 * blocked at five decks unless decks are unlocked, while taps, long presses and quick actions pass
 * deck ids to the owning activity or to DeckUtils and DecksDao.
 */
package net.brisavia.android.mtg.deck;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.utils.InAppPurchase;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.QuickActionCursorAdapter;
import net.brisavia.android.mtg.utils.SelectorItem;
import net.brisavia.android.mtg.utils.SelectorMenu;
import net.brisavia.filebrowser.FileBrowserActivity;

public class DeckListFragment extends MtgBaseFragment implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeleteDeckListener {

    /**
     * Free users may hold this many decks; creating or importing at or above this count shows the
     * purchase offer instead.
     */
    private static final int MAX_NUM_DECKS_FREE = 5;
    private static final String SETTINGS_DECK_FORMAT_FILTER = "settings_Deck_format_filter";
    /**
     * Last text typed into the name filter; reloadDecks reapplies it to each new adapter.
     */
    private CharSequence mLastText = "";
    private ListView mDeckList;
    private int mCurrentFormat;
    /**
     * -1 means no deck is marked as selected.
     */
    private long mSelectedDeckId = -1;
    QuickActionCursorAdapter mDeckAdapter;
    /**
     * Set when a broadcast-triggered reload throws, so that onResume reloads instead.
     */
    private boolean mReloadDecksOnResume = false;

    private BroadcastReceiver mReceiver;

    @Override
    protected int getFragmentResId() {
        return R.layout.decks_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        mDeckList = (ListView) findViewById(R.id.deck_list);
        mDeckList.setOnItemClickListener(this);
        mDeckList.setOnItemLongClickListener(this);

        // Add a footer to the deck list. To prevent the fab to block the last item.
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.list_item_deck_end, mDeckList, false);
        // Passing false makes the footer unselectable, so taps on it never reach onItemClick.
        mDeckList.addFooterView(footer, null, false);

        // The list and format read by reloadDecks are set here, before onActivityCreated runs the
        // first reload.
        mCurrentFormat = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                SETTINGS_DECK_FORMAT_FILTER, Decks.FORMAT_ALL);

        ((EditText) findViewById(R.id.decks_filter)).addTextChangedListener(this);

        // Any exception from the reload is caught and turned into a deferred reload.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    reloadDecks();
                } catch (Exception e) {
                    mReloadDecksOnResume = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter("net.brisavia.mtg.action.decks.changed");
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        getActivity().registerReceiver(mReceiver, filter);

        findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReloadDecksOnResume) {
            reloadDecks();
        }
        // The flag is cleared even when no reload was pending.
        mReloadDecksOnResume = false;
    }

    @Override
    protected boolean usingSelectorOnActionBar() {
        return true;
    }

    @Override
    protected void onMenuSelectorCreated(SelectorMenu menu) {
        menu.setTitle(getString(R.string.decks_tab));
        menu.add(Decks.FORMAT_ALL, getString(R.string.format_all));
        menu.add(Decks.FORMAT_BLOCK, getString(R.string.format_block));
        menu.add(Decks.FORMAT_STANDARD, getString(R.string.format_standard));
        menu.add(Decks.FORMAT_MODERN, getString(R.string.format_modern));
        menu.add(Decks.FORMAT_LEGACY, getString(R.string.format_legacy));
        menu.add(Decks.FORMAT_VINTAGE, getString(R.string.format_vintage));
        menu.add(Decks.FORMAT_EDH, getString(R.string.format_edh));
        menu.add(Decks.FORMAT_TINY_LEADERS, getString(R.string.format_tiny_leaders));
        menu.add(Decks.FORMAT_DUEL_COMMANDER, getString(R.string.format_duel_commander));
        menu.add(Decks.FORMAT_PAUPER, getString(R.string.format_pauper));
        menu.add(Decks.FORMAT_UNKNOWN, getString(R.string.format_undefined));
    }

    @Override
    protected void onMenuSelectorSelected(SelectorItem item) {
        // Item ids are the format constants added in onMenuSelectorCreated, so the id is stored
        // directly as the format.
        mCurrentFormat = item.getItemId();
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getBaseContext()).edit();
        prefsEdit.putInt(SETTINGS_DECK_FORMAT_FILTER, mCurrentFormat);
        // commit writes synchronously, so the choice is saved before the reload.
        prefsEdit.commit();
        // The selected deck may not belong to the new format, so the selection is cleared.
        mSelectedDeckId = -1;
        reloadDecks();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadDecks();
    }

    void reloadDecks() {
        Cursor decks = null;
        // A specific format filters on the type column; FORMAT_ALL lists every deck, and both
        // queries sort by name.
        if (mCurrentFormat != Decks.FORMAT_ALL) {
            decks = getActivity().getContentResolver().query(Decks.getContentUri(), null,
                    "type = ?",
                    new String[] { String.valueOf(mCurrentFormat) },
                    "name ASC");
        } else {
            decks = getActivity().getContentResolver().query(Decks.getContentUri(), null, null,
                    null, "name ASC");
        }

        // The header shows the format name and the number of decks matched by the format alone,
        // before any name filter.
        setMenuSelectorText(String.format(getString(R.string.deck_view_header),
                DeckUtils.getFormatString(getActivity(), mCurrentFormat)) + " (" + decks.getCount() + ")");

        // The previous adapter's cursor is closed before a new adapter takes the list.
        if (mDeckAdapter != null) {
            mDeckAdapter.changeCursor(null);
        }
        mDeckAdapter = new QuickActionCursorAdapter(this, getActivity(), R.layout.deck_list_item, decks,
                new String[] { "name", "colors", "type" }, new int[] { R.id.deck_name,
                        R.id.deck_colors, R.id.deck_format });

        mDeckAdapter.setViewBinder(new DeckListViewBinder());
        // The provider reads mCurrentFormat each time a filter query runs, not when it is created.
        // The constraint is wrapped in percent signs, so elf becomes %elf% and matches names
        // containing it anywhere.
        mDeckAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (mCurrentFormat != Decks.FORMAT_ALL) {
                    return getActivity().getContentResolver().query(Decks.getContentUri(), null,
                            "type = ? AND name LIKE ?",
                            new String[] { String.valueOf(mCurrentFormat), "%" + constraint + "%" },
                            "name ASC");
                } else {
                    return getActivity().getContentResolver().query(Decks.getContentUri(), null,
                            "name LIKE ?", new String[] { "%" + constraint + "%" },
                            "name ASC");
                }
            }
        });

        // A selection set earlier through setSelectedDeck carries over to the new adapter.
        if (mSelectedDeckId != -1) {
            mDeckAdapter.setSelectedId(mSelectedDeckId);
        }
        mDeckList.setAdapter(mDeckAdapter);
        mDeckAdapter.notifyDataSetInvalidated();
        // The empty state is decided on the format result alone, since the name filter is applied
        // afterwards; the format hint shows only when a specific format yields no decks.
        if (mDeckAdapter.getCount() > 0) {
            findViewById(R.id.empty_result).setVisibility(View.GONE);
            mDeckList.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_result).setVisibility(View.VISIBLE);
            if (mCurrentFormat == Decks.FORMAT_ALL)
                findViewById(R.id.format_hint).setVisibility(View.INVISIBLE);
            else
                findViewById(R.id.format_hint).setVisibility(View.VISIBLE);
            mDeckList.setVisibility(View.GONE);
        }
        // Name filter text typed before the reload applies to the new list too.
        if (mLastText.length() > 0) {
            mDeckAdapter.getFilter().filter(mLastText);
        }
    }

    @Override
    protected void onCreateQuickActionMenu(PopupMenu popup, int position) {
        popup.inflate(R.menu.list_item_deck_list);
    }

    @Override
    protected void onQuickActionSelected(MenuItem menuItem, int position) {
        // The adapter's item id is the deck row id that the DAO and DeckUtils calls expect.
        long deckId = mDeckAdapter.getItemId(position);
        switch (menuItem.getItemId()) {
            case R.id.menu_deck_delete:
                // This fragment is passed as the listener, so onDeckDeleted runs for the deleted
                // deck.
                DecksDao.deleteDeck(getActivity(), deckId, this);
                break;
            case R.id.menu_deck_save:
                DeckUtils.saveDeck(getActivity(), deckId, getDeckSortMode());
                break;
            case R.id.menu_deck_share:
                DeckUtils.shareDeck(getActivity(), deckId, getDeckSortMode());
                break;
        }
    }

    @Override
    protected void onQuickActionDismissed() {
        /* Update the list to reflect the selected item. */
        mDeckAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Open deck or edit
        DecksFragmentListener listener = (DecksFragmentListener) getActivity();
        // The cast fails unless the activity implements DecksFragmentListener; id is the clicked
        // deck's row id from the cursor.
        listener.openDeckActivity(id);
    }

    public void setSelectedDeck(long deckId) {
        // A repeated id is ignored; without an adapter yet, the id is only stored and applied by
        // the next reloadDecks.
        if (deckId != mSelectedDeckId) {
            mSelectedDeckId = deckId;
            if (mDeckAdapter != null) {
                mDeckAdapter.setSelectedId(mSelectedDeckId);
                mDeckAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDeckDeleted(long deckId) {
        // If the latest deck was deleted, clear the preference.
        if (DeckUtils.getLatestDeckId(getActivity()) == deckId) {
            DeckUtils.setLatestDeck(getActivity(), -1L);
        }
        // The selection is cleared because the deck is gone, and the list reloads before the
        // activity is told.
        mSelectedDeckId = -1;
        reloadDecks();

        // DecksFragmentListener extends DeleteDeckListener, so an activity meeting the click
        // contract also satisfies this cast.
        DeleteDeckListener listener = (DeleteDeckListener) getActivity();
        listener.onDeckDeleted(deckId);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Keep the item highlighted.
        QuickActionCursorAdapter.onItemLongClick(view);

        // Open the pop-up menu.
        onQuickActionClicked(view, position);

        // Returning true consumes the long press, so onItemClick does not also open the deck.
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Kept so a later reloadDecks can reapply it; filtering here needs mDeckAdapter, which the
        // first reload creates.
        mLastText = s.toString();
        mDeckAdapter.getFilter().filter(mLastText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Deck fragment activity that owns this fragment needs to implement this interface.
     */
    public interface DecksFragmentListener extends DeleteDeckListener {
        public void openDeckActivity(long deckId);

        public void openPlaySimulatorActivity(long deckId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.deck_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledAction = true;
        if (item.getItemId() == R.id.menu_import_deck) {
            // Example: with five decks and decks locked, import opens the purchase offer for
            // unlimited decks instead of the file browser.
            if (!areDecksUnlocked() && DecksDao.getNumDecks(getContentResolver()) >= MAX_NUM_DECKS_FREE) {
                getMtgActivity().showInAppPurchaseOfItem(InAppPurchase.UnlimitedDecks);
            } else {
                // Create a fileBrowser activity to select a file.
                Intent importFileBrowser = new Intent(getContext(), FileBrowserActivity.class);
                importFileBrowser.putExtra("fileBrowser.callbackActivityClass", SingleDeckActivity.class.getName());
                startActivity(importFileBrowser);
            }
        } else if (item.getItemId() == R.id.menu_new_deck) {
            // Add a new deck
            createNewDeckAndOpenEdit();
        } else {
            // Any other item goes to the superclass, whose result is returned.
            handledAction = super.onOptionsItemSelected(item);
        }

        return handledAction;
    }

    public void createNewDeckAndOpenEdit() {
        // Same limit as import, counted over all decks rather than only those in the current
        // format.
        if (!areDecksUnlocked() && DecksDao.getNumDecks(getContentResolver()) >= MAX_NUM_DECKS_FREE) {
            getMtgActivity().showInAppPurchaseOfItem(InAppPurchase.UnlimitedDecks);
        } else {
            ContentValues vals = new ContentValues();
            // The all-formats filter (10) is no deck format, so such a deck starts undefined (0).
            if (mCurrentFormat != Decks.FORMAT_ALL)
                vals.put("type", mCurrentFormat);
            else
                vals.put("type", Decks.FORMAT_UNKNOWN);
            // Insert a new deck and get its database id.
            Uri newUri = getContentResolver().insert(Decks.getContentUri(), vals);
            // The new deck's id is taken from the last path segment of the URI the provider
            // returns.
            long deckId = Long.parseLong(newUri.getLastPathSegment());
            GoogleAnalyticsTracker.getInstance().trackEvent("deck", "new", "", 1);
            GoogleAnalyticsTracker.getInstance().trackEvent("deck", "edit", "", -1);
            getMtgActivity().openDeckActivity(deckId);
            // The broadcast also reaches this fragment's own receiver, which reloads the list to
            // include the new deck.
            Intent broadcast = new Intent();
            broadcast.setAction("net.brisavia.mtg.action.decks.changed");
            getActivity().sendBroadcast(broadcast);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            createNewDeckAndOpenEdit();
        }
    }
}
