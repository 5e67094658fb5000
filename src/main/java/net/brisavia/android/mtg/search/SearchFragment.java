/*
 * Hosts the card search screen with three tabs: basic and advanced search, each driven by a
 * SearchController, and a random-card tab with no controller. Tab changes set
 * mCurrentSearchController, which sorting, clearing and quick actions act on; on the random tab it
 * is null, so clearing resets the random form instead. The last tab and the sort mode are saved to
 * default SharedPreferences in onPause and read back on view creation and in onResume, and Bundle
 * arguments decide whether search terms are also saved and restored. A query from the launching
 * Intent or from arguments goes to the basic controller and switches to the basic tab.
 */
package net.brisavia.android.mtg.search;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.CardListsDao;
import net.brisavia.android.mtg.deck.DeckUtils;
import net.brisavia.android.mtg.search.card.CardFragmentListener;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class SearchFragment extends MtgBaseFragment implements View.OnClickListener, SearchControllerListener {

    /**
     * Stores the selected tab position; 0 is the basic tab, since tabs are added basic, advanced,
     * random.
     */
    private static final String CARD_SEARCH_LAST_TAB = "search.last.tab.pref";

    // Saved arguments
    public static final String RESTORE_STATUS = "search.status.restore";
    /**
     * Boolean argument keys read by shouldRestore, shouldRestoreSearch and shouldSave
     * respectively.
     */
    public static final String RESTORE_SEARCH = "search.results.refresh";
    public static final String SAVE_STATUS = "search.status.save";

    /**
     * Argument key read by processQueryString when the intent carries neither a search action nor
     * data.
     */
    public static final String SEARCH_STRING = "search_string";

    /**
     * Without arguments, terms are saved on pause but are not restored on resume and no search is
     * re-run.
     */
    private static final boolean DEFAULT_STORE_TERMS = true;
    private static final boolean DEFAULT_RESTORE_TERMS = false;
    private static final boolean DEFAULT_RESTORE_SEARCH = false;
    /**
     * Holds the sort mode as a string, written by onPause and parsed back with valueOf in
     * onResume.
     */
    private static final String SORT_MODE = "prefs.search.sort.mode";

    /**
     * Null while the random tab is shown.
     */
    private SearchController mCurrentSearchController;
    private SearchController mAdvancedSearchController;
    private BasicSearchController mBasicSearchController;

    /**
     * Mirrored into the current controller on resume, on tab change and on each sort menu choice.
     */
    private SortMode mSortMode = SortMode.NAME_ASC;

    public static SearchFragment newInstance(Bundle arguments) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Starts with no arguments, so the should* accessors fall back to their defaults until
     * newInstance sets some.
     */
    public SearchFragment() {
        setArguments(null);
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.card_search_fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_search);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the sort and clean items appear.
        setHasOptionsMenu(true);

        // Both controllers must exist before processQueryString and openTabByPosition below, since
        // those use mBasicSearchController.
        mAdvancedSearchController = new AdvancedSearchController(this, R.id.advanced_search_view);
        mBasicSearchController = new BasicSearchController(this);
        mCurrentSearchController = mBasicSearchController;

        findViewById(R.id.perform_random_search).setOnClickListener(this);

        // Each segment id is paired with its content view; the order of these calls gives
        // positions 0, 1 and 2.
        addTab(R.id.segmented_basic_search, R.id.basic_search_view);
        addTab(R.id.segmented_advanced_search, R.id.advanced_search_view);
        addTab(R.id.segmented_random_search, R.id.random_search_view);

        // When a query is found this writes 0 to the last-tab preference, so the read below also
        // opens the basic tab.
        processQueryString();

        // Change to last selected tab
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int selectedPref = prefs.getInt(CARD_SEARCH_LAST_TAB, 0);
        openTabByPosition(selectedPref);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The main search option is hidden on the search screen
        boolean hasSearchController = false;
        MenuItem mainSearch = menu.findItem(R.id.menu_search);
        if (mainSearch != null) mainSearch.setVisible(false);

        if (mCurrentSearchController != null) {
            hasSearchController = true;
        }

        // The four sort items are shown only when a controller is active, which also keeps
        // onOptionsItemSelected from using a null controller.
        menu.findItem(R.id.menu_search_sort_name_asc).setVisible(hasSearchController);
        menu.findItem(R.id.menu_search_sort_name_desc).setVisible(hasSearchController);
        menu.findItem(R.id.menu_search_sort_cmc_asc).setVisible(hasSearchController);
        menu.findItem(R.id.menu_search_sort_cmc_desc).setVisible(hasSearchController);

        // Hides the item for the mode already in effect, e.g. with NAME_DESC only the other three
        // sort choices stay visible.
        switch (mSortMode) {
            case NAME_ASC:
                menu.findItem(R.id.menu_search_sort_name_asc).setVisible(false);
                break;
            case NAME_DESC:
                menu.findItem(R.id.menu_search_sort_name_desc).setVisible(false);
                break;
            case CMC_ASC:
                menu.findItem(R.id.menu_search_sort_cmc_asc).setVisible(false);
                break;
            case CMC_DESC:
                menu.findItem(R.id.menu_search_sort_cmc_desc).setVisible(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set sorting mode from menu
        boolean result = true;
        // Each sort branch stores the mode, passes it to the current controller and asks it to
        // re-run its search with the new order.
        int menuId = item.getItemId();
        if (menuId == R.id.menu_search_sort_name_asc) {
            mSortMode = SortMode.NAME_ASC;
            mCurrentSearchController.setSortMode(mSortMode);
            mCurrentSearchController.updateSortInSearch();
        }
        else if (menuId == R.id.menu_search_sort_name_desc) {
            mSortMode = SortMode.NAME_DESC;
            mCurrentSearchController.setSortMode(mSortMode);
            mCurrentSearchController.updateSortInSearch();
        }
        else if (menuId == R.id.menu_search_sort_cmc_asc) {
            mSortMode = SortMode.CMC_ASC;
            mCurrentSearchController.setSortMode(mSortMode);
            mCurrentSearchController.updateSortInSearch();
        }
        else if (menuId == R.id.menu_search_sort_cmc_desc) {
            mSortMode = SortMode.CMC_DESC;
            mCurrentSearchController.setSortMode(mSortMode);
            mCurrentSearchController.updateSortInSearch();
        }
        else if (menuId == R.id.menu_search_clean) {
            GoogleAnalyticsTracker.getInstance().trackEvent("search", "clean", "", 1);
            cleanCurrentSearch();
        }
        else {
            // Items this fragment does not handle go to the base class.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * On the random tab there is no controller, so the random form fields are reset instead.
     */
    private void cleanCurrentSearch() {
        if (mCurrentSearchController != null) {
            mCurrentSearchController.clearSearchTerms();
        } else {
            // Empty current options
            cleanRandomSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(getContext()).edit();
        // The tab position and the sort mode are always saved; search terms only when the
        // SAVE_STATUS argument allows it, true by default.
        editor.putInt(CARD_SEARCH_LAST_TAB, getSelectedTabPosition());
        editor.putString(SORT_MODE, mSortMode.toString());

        if (shouldSave()) {
            mBasicSearchController.saveSearchTerms(editor);
            mAdvancedSearchController.saveSearchTerms(editor);
        }

        // commit writes synchronously, so the values are stored before pausing goes on.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to NAME_ASC when nothing has been saved yet.
        mSortMode = SortMode.valueOf(prefs.getString(SORT_MODE, SortMode.NAME_ASC.toString()));
        if (mCurrentSearchController  != null) {
            mCurrentSearchController.setSortMode(mSortMode);
        }

        // Restore saved searches
        if (shouldRestore()) {
            // Only when the RESTORE_STATUS argument is true; off by default.
            restoreSearches(prefs);
        }
        // Runs after the restore, so a query from the intent or arguments is applied to the basic
        // controller after any restored terms.
        processQueryString();
    }


    // Public interface

    public void saveSearchStatus() {
        // Unlike onPause, saves both controllers' terms without checking SAVE_STATUS.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        mBasicSearchController.saveSearchTerms(editor);
        mAdvancedSearchController.saveSearchTerms(editor);
        editor.commit();
    }

    public void restoreSearchStatus() {
        restoreSearches(PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    /**
     * An optional card_name argument is passed to both controllers, together with the
     * RESTORE_SEARCH flag deciding whether they re-run the search.
     */
    private void restoreSearches(SharedPreferences prefs) {
        String cardName = null;
        if(getArguments() != null) {
            cardName = getArguments().getString("card_name");
        }
        mBasicSearchController.restoreSearchTerms(prefs, cardName, shouldRestoreSearch());
        mAdvancedSearchController.restoreSearchTerms(prefs, cardName, shouldRestoreSearch());
    }

    // Arguments private accessors

    private boolean shouldRestoreSearch() {
        // Each accessor uses its default when there are no arguments and also when the key is
        // missing from them.
        boolean restore = DEFAULT_RESTORE_SEARCH;
        if(getArguments() != null) {
            restore = getArguments().getBoolean(RESTORE_SEARCH, DEFAULT_RESTORE_SEARCH);
        }
        return restore;
    }

    private boolean shouldSave() {
        boolean save = DEFAULT_STORE_TERMS;
        if(getArguments() != null) {
            save = getArguments().getBoolean(SAVE_STATUS, DEFAULT_STORE_TERMS);
        }
        return save;
    }

    private boolean shouldRestore() {
        boolean restore = DEFAULT_RESTORE_TERMS;
        if(getArguments() != null) {
            restore = getArguments().getBoolean(RESTORE_STATUS, DEFAULT_RESTORE_TERMS);
        }
        return restore;
    }

    @Override
    public void onTabChanged(int position) {
        // Remove pending focus, if any, so we avoid autocomplete problems
        if(mCurrentSearchController != null) {
            // Clearing focus in the outgoing tab before switching keeps its autocomplete from
            // popping up.
            mCurrentSearchController.clearFocus();
        }
        super.onTabChanged(position);
        // position is compared with the segment ids given to addTab; anything else means the
        // random tab.
        if(position == R.id.segmented_basic_search) {
            mBasicSearchController.onResume();
            mCurrentSearchController = mBasicSearchController;
        }
        else if(position == R.id.segmented_advanced_search) {
            mAdvancedSearchController.onResume();
            mCurrentSearchController = mAdvancedSearchController;
        }
        else {
            mCurrentSearchController = null;
        }

        if (mCurrentSearchController != null) {
            // Keeps a newly selected controller on the fragment's sort mode.
            mCurrentSearchController.setSortMode(mSortMode);
        }

        // Rebuild menu options
        getMtgActivity().supportInvalidateOptionsMenu();
    }

    // Processes a query string coming from an Intent or invoke arguments
    private void processQueryString() {
        // Falls back to the activity's intent extras when the fragment has no arguments.
        Bundle arguments = getArguments();
        if(arguments == null) {
            arguments = getActivity().getIntent().getExtras();
        }

        // Check if we come from an Intent
        Intent intent = getActivity().getIntent();

        String query = null;
        // A search action takes SearchManager.QUERY; otherwise the intent data string is used,
        // then the SEARCH_STRING argument or extra if the data is null.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        else {
            query = intent.getDataString();
            if (query == null && arguments != null) {
                query = arguments.getString(SEARCH_STRING);
            }
        }

        // A null or empty query leaves the current tab and terms untouched.
        if (query != null && query.length() > 0) {
            mBasicSearchController.processQueryString(query);
            // And change to basic search
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(getContext())
                    .edit();
            // The last-tab preference is set to basic as well, so onViewCreated's later read does
            // not switch away.
            editor.putInt(CARD_SEARCH_LAST_TAB, 0);
            editor.commit();
            openTabByPosition(0);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        // Only the random search button is registered with this listener.
        if (id == R.id.perform_random_search) {
            getRandomCard();
        }
    }

    // Get a random card
    private void getRandomCard() {
        GoogleAnalyticsTracker.getInstance().trackEvent("search", "random", "", 1);
        // Check in another thread, so we don't lock the UI
        new RandomCardSearchTask(this).execute();
    }

    private void cleanRandomSearch() {
        // Resets the random form: empty mana value, first card type, and all four rarity boxes
        // unchecked.
        View view = findViewById(R.id.random_search_view);
        ((TextView) view.findViewById(R.id.random_cmc)).setText("");
        ((Spinner) view.findViewById(R.id.cardtype_spinner)).setSelection(0);
        ((CheckBox) view.findViewById(R.id.adv_search_mythic)).setChecked(false);
        ((CheckBox) view.findViewById(R.id.adv_search_rare)).setChecked(false);
        ((CheckBox) view.findViewById(R.id.adv_search_uncommon)).setChecked(false);
        ((CheckBox) view.findViewById(R.id.adv_search_common)).setChecked(false);
    }

    /**
     * The searching indicator is shown while controls are disabled, and the tabs are locked so the
     * tab cannot change mid-search.
     */
    public void enableControls(boolean enabled) {
        if (enabled) {
            findViewById(R.id.searching).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.searching)
                    .setVisibility(View.VISIBLE);
        }
        enableTabs(enabled);
    }

    // MtgBaseFragment, QuickActionViewListener implementation

    @Override
    protected void onCreateQuickActionMenu(PopupMenu menu, int position) {
        // Add to deck and add to card list are shown only when the latest id lookups return
        // something other than -1.
        menu.inflate(R.menu.list_item_search);
        if ( DeckUtils.getLatestDeckId(getContext()) != -1) {
            menu.getMenu().findItem(R.id.quick_action_add_to_deck).setVisible(true);
        } else {
            menu.getMenu().findItem(R.id.quick_action_add_to_deck).setVisible(false);
        }
        if ( CardListsDao.getLatestCardListId(getContext()) != -1) {
            menu.getMenu().findItem(R.id.quick_action_add_to_cardlist).setVisible(true);
        } else {
            menu.getMenu().findItem(R.id.quick_action_add_to_cardlist).setVisible(false);
        }
    }

    @Override
    protected void onQuickActionSelected(MenuItem item, int position) {
        // Extract name from cursor
        String cardName = mCurrentSearchController.getCardName(position);

        int actionId = item.getItemId();
        // The hosting activity must implement CardFragmentListener, or these casts throw
        // ClassCastException.
        if (actionId == R.id.quick_action_add_to_deck) {
            ((CardFragmentListener) getActivity()).addToDeck(cardName);
        } else if (actionId == R.id.quick_action_add_to_cardlist) {
            ((CardFragmentListener) getActivity()).addToCardList(cardName);
        }
    }

    @Override
    protected void onQuickActionDismissed() {
        // Uses the current controller with no null check.
        mCurrentSearchController.onQuickActionDismissed();
    }

    @Override
    public void onAdvancedSearchUnlockClicked() {
        // Propagate the event to the main activity
        getMtgActivity().onAdvancedSearchUnlockClicked();
    }

    @Override
    public void finish() {
        getActivity().finish();
    }

    public void setItemSelected(String columnName, String value) {
        // Position 2 is the random tab, which has no controller to mark a row in.
        if (getSelectedTabPosition() != 2) {
            mCurrentSearchController.setItemSelected(columnName, value);
        }
    }

    /**
     * This and the methods below do nothing on the search screen.
     */
    protected void displayDiceResult(int result) {
        // Nothing to do on the search screen
    }

    public void rollPlanechaseDice() {
        // Nothing to do on the search screen
    }


    public void onDiceDialogClick(View view) {
        // Nothing to do on the search screen
    }

    public void showDicePopUp(View view) {
        // Nothing to do on the search screen
    }

    protected void flipCoin() {
        // Nothing to do on the search screen
    }
}
