/*
 * Dashboard screen that shows a grid of six tiles, each an icon with a label, and opens the
 * matching section of the host activity when a tile is tapped. The two parallel arrays hold the
 * drawable and string ids that the inner ImageAdapter reads by position. onResume fills both
 * arrays and tells the adapter to refresh. onItemClick uses the same index constants, so a tile's
 * position picks both its look and its action. onCreateOptionsMenu adds a migrate entry only in
 * the pro version when the free version is also installed.
 */
package net.brisavia.android.mtg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.utils.MtgBaseFragment;

@SuppressLint("InflateParams")
public class DashboardFragment extends MtgBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * These constants are grid positions: each one is the array index for its tile and the case
     * value in onItemClick. They must stay distinct and within 0 to NUM_DASHBOARD_ITEMS minus 1.
     */
    private static final int DASHBOARD_ITEM_LIFE_COUNTER = 0;
    private static final int DASHBOARD_ITEM_DECKS = 1;
    private static final int DASHBOARD_ITEM_TRADE = 2;
    private static final int DASHBOARD_ITEM_WISHLIST = 3;
    private static final int DASHBOARD_ITEM_SETTINGS = 4;
    private static final int DASHBOARD_ITEM_SEARCH = 5;
    /**
     * Sets the length of both arrays, and so the number of tiles that getCount reports.
     */
    private static final int NUM_DASHBOARD_ITEMS = 6;

    private GridView mGridview;

    /**
     * Until onResume fills these arrays, every slot is null.
     */
    Integer[] mThumbIds = new Integer[NUM_DASHBOARD_ITEMS];
    Integer[] mStringIds = new Integer[NUM_DASHBOARD_ITEMS];

    @Override
    protected int getFragmentResId() {
        return R.layout.dashboard_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        mGridview = (GridView) findViewById(R.id.gridview);
        // The adapter's constructor calls getActivity, so it must be created while the fragment is
        // attached.
        mGridview.setAdapter(new ImageAdapter());

        mGridview.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // getActivity can be null when the fragment is detached, and the null check then skips the
        // menu entry.
        MTGTrackerActivity activity = (MTGTrackerActivity) getActivity();

        // The item is added in code rather than from a menu resource, so it appears only when both
        // conditions hold.
        if (activity != null && activity.mIsProVersion && activity.isFreeVersionInstalled())
            menu.add(Menu.NONE, R.id.menu_import, Menu.NONE, getText(R.string.migrate))
                .setIcon(R.drawable.ic_menu_import);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Every slot is filled by its constant, not in sequence, so the order of these pairs does
        // not matter. For example, trade is written after wishlist but still shows as the third
        // tile, index 2, ahead of wishlist at index 3.
        mThumbIds[DASHBOARD_ITEM_LIFE_COUNTER] = R.drawable.dashboard_life;
        mStringIds[DASHBOARD_ITEM_LIFE_COUNTER] = R.string.life_tab;

        mThumbIds[DASHBOARD_ITEM_DECKS] = R.drawable.dashboard_decks;
        mStringIds[DASHBOARD_ITEM_DECKS] = R.string.decks_tab;

        mThumbIds[DASHBOARD_ITEM_WISHLIST] = R.drawable.dashboard_wishlist;
        mStringIds[DASHBOARD_ITEM_WISHLIST] = R.string.menu_card_lists;

        mThumbIds[DASHBOARD_ITEM_TRADE] = R.drawable.dashboard_trade;
        mStringIds[DASHBOARD_ITEM_TRADE] = R.string.menu_trade;

        mThumbIds[DASHBOARD_ITEM_SETTINGS] = R.drawable.dashboard_settings;
        mStringIds[DASHBOARD_ITEM_SETTINGS] = R.string.menu_settings;

        mThumbIds[DASHBOARD_ITEM_SEARCH] = R.drawable.dashboard_search;
        mStringIds[DASHBOARD_ITEM_SEARCH] = R.string.menu_search;

        ((BaseAdapter) mGridview.getAdapter()).notifyDataSetChanged();
    }

    public class ImageAdapter extends BaseAdapter {

        /**
         * Obtained once from the host activity and reused for every row.
         */
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Always equals NUM_DASHBOARD_ITEMS, whether or not the slots are filled yet.
            return mThumbIds.length;
        }

        @Override
        public Object getItem(int position) {
            return mThumbIds[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which matches the index constants that onItemClick
            // switches on.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled view already carries a ViewHolder in its tag, so the two findViewById
            // lookups run only when a new row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dashboard_item, null);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.dashboard_image);
                holder.text = (TextView) convertView.findViewById(R.id.dashboard_text);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The Integer ids are unboxed here, so they must already be set by onResume.
            holder.image.setImageResource(mThumbIds[position]);
            holder.text.setText(mStringIds[position]);

            return convertView;
        }

        public class ViewHolder {

            public ImageView image;
            public TextView text;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position passed here equals one of the index constants. A position outside 0 to 5
        // matches no case and does nothing.
        switch (position) {
            case DASHBOARD_ITEM_DECKS:
                getMtgActivity().openDecks();
                break;
            case DASHBOARD_ITEM_LIFE_COUNTER:
                getMtgActivity().openLifeCounter();
                break;
            case DASHBOARD_ITEM_WISHLIST:
                getMtgActivity().openCardLists();
                break;
            case DASHBOARD_ITEM_TRADE:
                getMtgActivity().openTrade();
                break;
            case DASHBOARD_ITEM_SETTINGS:
                getMtgActivity().openSettings();
                break;
            case DASHBOARD_ITEM_SEARCH:
                // Opens search with a null argument rather than with a preset query.
                getMtgActivity().openSearchActivity(null);
                break;
        }

    }
}
