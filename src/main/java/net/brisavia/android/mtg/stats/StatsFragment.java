/*
 * Shows game statistics for one selected player, grouped by one of three breakdowns (opponent,
 * opponent's deck, own deck) and optionally narrowed by filters taken from fragment arguments or
 * the activity's intent. onResume and a player pick both end in reloadStats, which rebuilds the
 * SQL selection and argument array in adjustBreakdownsAndFilters and hands them to
 * ReloadGamesStatsTask with the current breakdown. The selection and the first mNumFilters
 * argument slots are shared state that per-row delete, undo and filtering extend with one row
 * identifier, so they only hold valid values after a reload. Changes are reported to the hosting
 * activity, which is cast to StatsFragmentListener.
 */
package net.brisavia.android.mtg.stats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.dao.DecksDao;
import net.brisavia.android.mtg.game.dialogs.PlayerInfo;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider;
import net.brisavia.android.mtg.utils.MtgBaseFragment;
import net.brisavia.android.mtg.utils.SelectorItem;
import net.brisavia.android.mtg.utils.SelectorMenu;

public class StatsFragment extends MtgBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Breakdown values are persisted under SETTINGS_STATS_BREAKDOWN, passed as the task's execute
     * parameter, and used as item ids in the breakdown chooser dialog.
     */
    public static final int BY_OPPONENT = 0;
    public static final int BY_OPPONENT_DECK = 1;
    public static final int BY_MY_DECK = 2;

    /**
     * Keys read in onResume; values are id strings, and the two deck ids must parse as long
     * because getDeckName converts them.
     */
    public static final String FILTER_DECK = "filter_deck";
    public static final String FILTER_OPPONENT = "filter_oponent";
    public static final String FILTER_OP_DECK = "filter_op_deck";

    /**
     * Holds the last chosen player id as a string; onResume falls back to "1" when nothing was
     * saved.
     */
    private static final String PREFS_LAST_PLAYER_ID = "prefs.last.player.id";
    private static final String SETTINGS_STATS_BREAKDOWN = "stats_breakdown";

    private PlayerInfo mPlayerInfo;

    StatsAdapter mStatsAdapter;

    private String mQueryString;
    private String mQueryStringAsOpponent;
    private String[] mQueryArguments;
    /**
     * Count of used slots in mQueryArguments: 1 for the player alone, up to 4 with all three
     * filters set.
     */
    private int mNumFilters;
    /**
     * Row last picked from the quick-action menu; filterStats reads its identifier after
     * onQuickActionSelected sets it.
     */
    private Stats mItem;

    /**
     * May be moved off a dimension that a filter already fixes, in memory only, by
     * adjustBreakdownsAndFilters.
     */
    private int mBreakdown = BY_OPPONENT;
    private String mDeckId = null;
    private String mOpponentDeckId = null;
    private String mOpponentId = null;

    public interface StatsFragmentListener {
        void onStatsChanged();
        void filterStats(String myDeckId, String opId, String opDeckId);
    }

    public StatsFragment() {
    }

    public static StatsFragment newInstance(Bundle args) {
        StatsFragment fragment = new StatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.stats_fragment;
    }

    @Override
    protected boolean usingSelectorOnActionBar() {
        return true;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(getUsesOptionsMenu());

        ListView listView = (ListView) findViewById(R.id.stats_list);

        mStatsAdapter = new StatsAdapter(getContext());
        listView.setAdapter(mStatsAdapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.stats_separator).setOnClickListener(this);
    }

    protected boolean getUsesOptionsMenu() {
        return true;
    }

    @Override
    protected void onMenuSelectorCreated(SelectorMenu adapter) {
        adapter.setTitle(getString(R.string.prompt_select_player));

        // Each player row becomes a selector entry keyed by its numeric _id, so the selected item
        // id can be turned back into a player lookup.
        Cursor c = getContentResolver().query(MtgTrackerContentProvider.Players.getContentUri(), null, null, null, "name ASC");

        int colName = c.getColumnIndex("name");
        int colId = c.getColumnIndex("_id");

        while (c.moveToNext()) {
            String name = c.getString( colName );
            // Null or empty names get a placeholder label so the entry is never blank.
            if (name==null || name.length()==0)
                name = getString( R.string.unnamed_player );

            adapter.add( c.getInt(colId) , name );
        }
        c.close();
    }

    @Override
    protected void onMenuSelectorSelected(SelectorItem item) {
        super.onMenuSelectorSelected(item);
        // The selector item id is the player's _id; getById takes it as a string.
        mPlayerInfo = PlayerInfo.getById(String.valueOf(item.getItemId()), getContext());
        setMenuSelectorText(String.format(getString(R.string.stats_player), mPlayerInfo.getPlayerName()));

        // Stats are reloaded before the choice is persisted; onResume restores the saved id on the
        // next visit.
        reloadStats();

        // Saving the current player
        SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor ed = settingsPrefs.edit();
        ed.putString(PREFS_LAST_PLAYER_ID, String.valueOf(mPlayerInfo.getPlayerId()));
        ed.commit();

    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read on every resume so a breakdown chosen in the dialog survives across visits.
        mBreakdown = settingsPrefs.getInt(SETTINGS_STATS_BREAKDOWN, BY_OPPONENT);

        // Fragment arguments take precedence; intent extras are read only when no arguments were
        // set, and absent keys leave the filter null.
        Bundle extras = getArguments();
        if (extras==null)
            extras = getActivity().getIntent().getExtras();

        if (extras!=null) {
            mDeckId = extras.getString(FILTER_DECK);
            mOpponentDeckId = extras.getString(FILTER_OP_DECK);
            mOpponentId = extras.getString(FILTER_OPPONENT);
        }

        // Set default player
        mPlayerInfo = PlayerInfo.getById(settingsPrefs.getString( PREFS_LAST_PLAYER_ID, "1"), getContext());
        // If the saved or default player cannot be found, a new PlayerInfo with the default
        // first-player name is used so the title and query still have a player.
        if (mPlayerInfo==null) {
            mPlayerInfo = new PlayerInfo();
            mPlayerInfo.setPlayerName(getString(R.string.player_1));
        }

        setMenuSelectorText(String.format(getString(R.string.stats_player), mPlayerInfo.getPlayerName()));

        reloadStats();

    }

    /**
     * Builds the selection from the player id plus each non-null filter, appending one placeholder
     * and one argument per filter in the fixed order opponent, opponent deck, own deck. The
     * breakdown checks are chained in that same order: with opponent and opponent-deck filters
     * both set, BY_OPPONENT becomes BY_OPPONENT_DECK, then BY_MY_DECK.
     */
    private void adjustBreakdownsAndFilters() {
        mQueryArguments = new String[5];

        mQueryString = "player_id = ?";
        // The second selection puts the player id in opponent_id, matching games recorded with the
        // selected player on the other side; both strings share the same argument array.
        mQueryStringAsOpponent = "opponent_id = ?";
        mQueryArguments[0] = String.valueOf(mPlayerInfo.getPlayerId());

        mNumFilters = 1;
        if (mOpponentId!=null) {
            mQueryString += "AND opponent_id = ? ";
            mQueryStringAsOpponent += "AND player_id = ? ";
            // Example: player 3 with opponent filter "7" gives arguments ["3","7"] and mNumFilters
            // 2.
            mQueryArguments[mNumFilters++] = mOpponentId;

            // Exhibiting the active filter
            TextView filterView = (TextView) findViewById(R.id.stats_filter_oponent);
            filterView.setVisibility(View.VISIBLE);
            PlayerInfo opponent = PlayerInfo.getById(mOpponentId, getContext());
            filterView.setText(String.format(getString(R.string.filtered_by_oponent), opponent.getPlayerName()));

            // Adjust breakdown to the one still in use
            if (mBreakdown==BY_OPPONENT)
                mBreakdown = BY_OPPONENT_DECK;
        }

        if (mOpponentDeckId!=null) {
            mQueryString += " AND opponent_deck = ?";
            mQueryStringAsOpponent += " AND opponent_deck = ?";
            mQueryArguments[mNumFilters++] = mOpponentDeckId;

            // Exhibiting the active filter
            TextView filterView = (TextView) findViewById(R.id.stats_filter_oponent_deck);
            filterView.setVisibility(View.VISIBLE);
            filterView.setText(String.format(getString(R.string.filtered_by_oponent_deck), getDeckName(mOpponentDeckId)));

            // Adjust breakdown to the one still in use
            if (mBreakdown==BY_OPPONENT_DECK)
                mBreakdown = BY_MY_DECK;
        }

        if (mDeckId!=null) {
            mQueryString += " AND deck = ?";
            mQueryStringAsOpponent += " AND deck = ?";
            mQueryArguments[mNumFilters++] = mDeckId;

            // Exhibiting the active filter
            TextView filterView = (TextView) findViewById(R.id.stats_filter_deck);
            filterView.setVisibility(View.VISIBLE);
            filterView.setText(String.format(getString(R.string.filtered_by_deck), getDeckName(mDeckId)));

            // Adjust breakdown to the one still in use
            if (mBreakdown==BY_MY_DECK)
                mBreakdown = BY_OPPONENT;
        }
    }

    private String getDeckName(String deckId) {
        // Long.valueOf throws NumberFormatException for a non-numeric deck id.
        return DecksDao.getDeckName(getActivity(), Long.valueOf(deckId));
    }

    /**
     * Depends on mPlayerInfo already being set, as onResume and onMenuSelectorSelected both do
     * before calling it.
     */
    public void reloadStats() {

        adjustBreakdownsAndFilters();

        // The task runs asynchronously and fills mStatsAdapter; getQueryArguments(null) passes
        // only the used argument slots.
        new ReloadGamesStatsTask(getContext(), getView(), mStatsAdapter,
                mQueryString, mQueryStringAsOpponent, getQueryArguments(null))
                .execute(mBreakdown);

    }

    /**
     * Confirming deletes every game matching the current filters whose breakdown column equals the
     * row identifier.
     */
    private void showDeleteDialog(final String identifier) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanStats(identifier);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getText(R.string.clean_stats_confirm_body))
                .setTitle(getText(R.string.clean_stats))
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();

    }
    /**
     * The breakdown decides which of the three filter slots receives the tapped row's identifier
     * while the others keep their current values. Example: under BY_OPPONENT_DECK a row "12" calls
     * filterStats(mDeckId, mOpponentId, "12").
     */
    private void filterStats() {
        if (mBreakdown==BY_OPPONENT)
            ((StatsFragmentListener)getActivity()).filterStats(mDeckId, mItem.mIdentifier, mOpponentDeckId);
        else if (mBreakdown==BY_OPPONENT_DECK)
            ((StatsFragmentListener)getActivity()).filterStats(mDeckId, mOpponentId, mItem.mIdentifier);
        else
            ((StatsFragmentListener)getActivity()).filterStats(mItem.mIdentifier, mOpponentId, mOpponentDeckId);
    }

    /**
     * With a null identifier this removes all games matching the current filters; with one, it
     * also restricts to the row's breakdown column. The activity is notified in both cases.
     */
    private void cleanStats(String identifier) {

        getContentResolver().delete(MtgTrackerContentProvider.Games.getContentUri(),
                getQueryString(identifier),
                getQueryArguments(identifier));

        ((StatsFragmentListener)getActivity()).onStatsChanged();

    }

    private void removeLastRecord(String identifier) {

        // Sorting by date descending makes the first row the newest matching game, the only one
        // removed.
        Cursor cursor = getContentResolver().query(MtgTrackerContentProvider.Games.getContentUri(), new String[]{"games._id"},
                getQueryString(identifier),
                getQueryArguments( identifier ),
                "date DESC");
        if ( cursor.moveToFirst() ) {
            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Deletes by primary key, so exactly that game goes even if several share its date.
            getContentResolver().delete(MtgTrackerContentProvider.Games.getContentUri(), "_id = " + recordId, null);

            Toast.makeText(getContext(), getString(R.string.undo_stats_completed), Toast.LENGTH_LONG).show();
        }

        // The listener is notified even when no matching game existed and nothing was deleted.
        cursor.close();
        ((StatsFragmentListener)getActivity()).onStatsChanged();
    }

    /**
     * Adds the breakdown's column as an extra placeholder. Example: "player_id = ?" under
     * BY_MY_DECK with an identifier gives "player_id = ? AND deck = ?".
     */
    private String getQueryString(String identifier) {
        if ( identifier == null )
            return mQueryString;

        String queryString = mQueryString;
        if (queryString.length()>0)
            queryString += " AND ";

        if ( mBreakdown == BY_OPPONENT )
            queryString = queryString + "opponent_id = ?";
        else if ( mBreakdown == BY_OPPONENT_DECK )
            queryString = queryString + "opponent_deck = ?";
        else
            queryString = queryString + "deck = ?";

        return queryString;
    }

    /**
     * The identifier goes last so it lines up with the placeholder getQueryString appends after
     * the filter placeholders. Example: ["3","7"] plus "12" gives ["3","7","12"].
     */
    private String[] getQueryArguments(String identifier) {
        String[] arguments;
        if ( identifier == null )
            arguments = new String[ mNumFilters ];
        else {
            arguments = new String[ mNumFilters + 1 ];
            arguments[mNumFilters] = identifier;
        }

        // Only the first mNumFilters slots are copied, so unused slots of the five-element array
        // never reach the query.
        System.arraycopy(mQueryArguments, 0, arguments, 0, mNumFilters);

        return arguments;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.stats, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Undo here passes no identifier, so it removes the newest game matching the filters
        // whatever its row.
        if (item.getItemId() == R.id.menu_clear)
            cleanAllStats();
        else if (item.getItemId() == R.id.menu_undo)
            removeLastRecord(null);
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    private void cleanAllStats() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanStats(null);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getText(R.string.clean_stats_confirm_body))
                .setTitle(getText(R.string.clean_stats))
                .setPositiveButton(getText(android.R.string.yes), dialogClickListener)
                .setNegativeButton(getText(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Can run before onViewCreated has created the adapter, so the menu is left as inflated.
        if (mStatsAdapter==null)
            return;

        // Undo and clear are hidden while the list is empty.
        boolean visibility = mStatsAdapter.getCount() > 0;

        menu.findItem(R.id.menu_undo).setVisible(visibility);
        menu.findItem(R.id.menu_clear).setVisible(visibility);
    }

    @Override
    protected void onCreateQuickActionMenu(PopupMenu menu, int index) {
        menu.inflate(R.menu.list_item_stats);

        // mNumFilters counts the player, so below 2 means no opponent or deck filter is active;
        // filtering is offered only then.
        if (mNumFilters<2)
            menu.getMenu().findItem(R.id.menu_filter_stats).setVisible(true);
        else
            menu.getMenu().findItem(R.id.menu_filter_stats).setVisible(false);
    }

    @Override
    protected void onQuickActionSelected(MenuItem item, int index) {

        // Stored in a field because filterStats reads the row from mItem rather than taking it as
        // a parameter.
        mItem = mStatsAdapter.getItem(index);

        switch (item.getItemId()) {
            case R.id.menu_clear_stats:
                showDeleteDialog(mItem.mIdentifier);
                break;
            case R.id.menu_undo_stats:
                removeLastRecord(mItem.mIdentifier);
                break;
            case R.id.menu_filter_stats:
                filterStats();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // A tap on a row opens the quick-action popup through the base class, which then calls
        // onCreateQuickActionMenu and onQuickActionSelected.
        super.onQuickActionClicked(view, index);
    }

    @Override
    public void onClick(View view) {
        if ( view.getId() == R.id.stats_separator) {

            // Creating a menu for the breakdowns options
            final SelectorMenu menuAdapter = new SelectorMenu(getActivity());
            menuAdapter.setTitle(getString(R.string.stats_breakdown));

            // Only breakdowns not already fixed by a filter are offered, so the list can have
            // fewer than three entries.
            if (mDeckId==null)
                menuAdapter.add(BY_MY_DECK, getString(R.string.stats_separator_deck));
            if (mOpponentId==null)
                menuAdapter.add(BY_OPPONENT, getString(R.string.stats_separator));
            if (mOpponentDeckId==null)
                menuAdapter.add(BY_OPPONENT_DECK, getString(R.string.stats_separator_oponent_deck));

            new AlertDialog.Builder(getActivity())
                    .setTitle(menuAdapter.getTitle())
                    .setAdapter(menuAdapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in the possibly shortened list, so the breakdown
                            // is read from the item's id instead of the position.
                            mBreakdown = ((SelectorItem) menuAdapter.getItem(which)).getItemId();

                            // Saving the selected breakdown
                            SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor ed = settingsPrefs.edit();
                            ed.putInt(SETTINGS_STATS_BREAKDOWN, mBreakdown);
                            // Persisted before reloading so onResume restores this choice next
                            // time.
                            ed.commit();

                            reloadStats();
                        }
                    })
                    .setInverseBackgroundForced(true)
                    .create()
                    .show();
        }
    }
}
