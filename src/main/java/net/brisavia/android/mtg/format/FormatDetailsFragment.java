/*
 * Shows one format in two tabs: the sets legal in it and its banned cards. The format id comes
 * from the fragment arguments. onViewCreated queries the content provider for the format's sets,
 * falling back to all tournament-valid sets. It also queries the format's banned cards, and that
 * cursor stays open in mCursor for the list adapter and for click handling. Each tab change is
 * saved to default shared preferences, and onResume reopens the saved tab.
 */
package net.brisavia.android.mtg.format;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.deck.FormatUtils;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.sql.MtgContentProvider;
import net.brisavia.android.mtg.sql.MtgTrackerContentProvider.Decks;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class FormatDetailsFragment extends MtgBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key holding the format id; an absent key falls back to Decks.FORMAT_VINTAGE.
     */
    public static final String ARGUMENT_FORMAT_INT = "format.name.argument.int";
    /**
     * Preference key for the last selected tab position, shared by every format shown here.
     */
    private static final String FORMATS_LAST_TAB = "format.last.tab.position.int";

    private Cursor mCursor;
    private CardDetailsCursorAdapter mAdapter;

    private int mFormatId;

    public static FormatDetailsFragment newInstance(Bundle args) {
        FormatDetailsFragment fragment = new FormatDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.format_details_fragment;
    }

    @Override
    public String getTitle() {
        // Also sets mFormatId, so the field holds the argument's format whenever the title has
        // been requested.
        mFormatId = getArguments().getInt(ARGUMENT_FORMAT_INT, Decks.FORMAT_VINTAGE);
        return getString(FormatUtils.getFormatLocalizedString(mFormatId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addTab(R.id.segmentedSets, R.id.formatSets);
        addTab(R.id.segmentedBanned, R.id.formatBanned);

        mFormatId = getArguments().getInt(ARGUMENT_FORMAT_INT, Decks.FORMAT_VINTAGE);
        String formatString = FormatUtils.getFormatString(mFormatId);

        ListView setsList = (ListView) findViewById(R.id.formatSets);
        Cursor c = getContentResolver().query(MtgContentProvider.SetsFormat.getContentUri(), null,
                "format = ?",
                new String[]{formatString},
                "set_name ASC");
        // With no per-format set rows, every set flagged tournamentValid is shown instead, sorted
        // the same way.
        if(c.getCount() == 0) {
            c.close();
            c = getContentResolver().query(MtgContentProvider.Sets.getContentUri(), null,
                    "tournamentValid != 0",
                    null,
                    "set_name ASC");
        }

        // The rows are turned into SetInfo objects before this cursor is closed, unlike the
        // banned-card cursor.
        List<SetInfo> sets = createSetsInfoFromCursor(c);
        c.close();
        SimpleSetsAdapter setsAdapter = new SimpleSetsAdapter(getActivity(), sets);
        setsList.setAdapter(setsAdapter);

        ListView bannedList = (ListView) findViewById(R.id.formatBannedList);
        // Kept open as a field because the adapter reads it and onItemClick wraps it in a
        // FormatCardList.
        mCursor = getContentResolver().query(MtgContentProvider.BannedFormat.getContentUri(), null,
                "format = ?",
                new String[]{formatString},
                "name ASC");
        // An empty result hides the list and shows the bannedEmpty view. mAdapter then stays null,
        // which the selection code checks.
        if(mCursor.getCount() == 0) {
            bannedList.setVisibility(View.GONE);
            findViewById(R.id.bannedEmpty).setVisibility(View.VISIBLE);
        } else {
            bannedList.setVisibility(View.VISIBLE);
            findViewById(R.id.bannedEmpty).setVisibility(View.GONE);

            mAdapter = new CardDetailsCursorAdapter(null, getContext(), mCursor);
            bannedList.setAdapter(mAdapter);
            bannedList.setOnItemClickListener(this);
        }

        // Highlights the card named in the arguments, but only when a banned list adapter exists.
        String selectedCard = getArguments().getString("extra.selected.card.name");
        if(selectedCard != null && selectedCard.length() > 0 && mAdapter != null) {
            mAdapter.setSelectedColumnAndValue("name", selectedCard);
        }

        View rulesView = view.findViewById(R.id.format_view_rules);
        // The rules link appears only for formats with special rules and opens the format website.
        if(FormatUtils.hasSpecialRules(mFormatId)) {
            rulesView.setVisibility(View.VISIBLE);
            rulesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openInBrowser(FormatUtils.getFormatWebsite(mFormatId));
                }
            });
        } else {
            rulesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Restores the saved tab, defaulting to the first one (position 0).
        openTabByPosition(prefs.getInt(FORMATS_LAST_TAB, 0));
    }

    /**
     * Starts at the first row and keeps only rows with a non-empty imageDir. An empty cursor gives
     * an empty list.
     */
    private List<SetInfo> createSetsInfoFromCursor(Cursor cursor) {
        ArrayList<SetInfo> result = new ArrayList<SetInfo>();
        while(cursor.moveToNext()) {
            String imageDir = cursor.getString(cursor.getColumnIndex("imageDir"));
            if(imageDir != null && imageDir.length() > 0) {
                result.add(SetInfo.fromCursor(cursor));
            }
        }
        return result;
    }

    @Override
    public void onTabChanged(int position) {
        super.onTabChanged(position);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Saves getSelectedTabPosition rather than the position argument; commit writes
        // synchronously.
        editor.putInt(FORMATS_LAST_TAB, getSelectedTabPosition());
        editor.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked position indexes the same cursor, so the card view can page through all the
        // banned cards.
        openCardActivity(new FormatCardList(mCursor), position);
    }

    /**
     * The card name is matched against the name column, not card_id. notifyDataSetChanged redraws the
     * highlight.
     */
    public void setItemSelected(String cardName) {
        if(mAdapter != null) {
            mAdapter.setSelectedColumnAndValue("name", cardName);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the value read in getTitle or onViewCreated; it is 0 until one of them runs.
     */
    public int getCurrentFormat() {
        return mFormatId;
    }
}
