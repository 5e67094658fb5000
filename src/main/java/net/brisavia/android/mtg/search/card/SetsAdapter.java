/*
 * Turns a list of SetInfo into rows built from set_list_item, each bound through a
 * CardSetViewHolder together with the card's name and id. The constructor reads the display
 * metrics and the theme's background colour once from the fragment's activity, so the fragment
 * must already have an activity when this adapter is created. Every new row reuses both values.
 * FormatsAndSetsAdapter wraps this adapter and passes it set-list indexes rather than list
 * positions.
 */
package net.brisavia.android.mtg.search.card;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class SetsAdapter extends BaseAdapter {

    private MtgBaseFragment mFragment;
    private List<SetInfo>   mSetsArray;
    private LayoutInflater  mInflater;

    private DisplayMetrics  mMetrics;

    private int mBgColor;

    private String mCardName;
    private String mCardId;

    public SetsAdapter(MtgBaseFragment fragment, List<SetInfo> sets, String cardId, String cardName) {
        mSetsArray = sets;

        Activity activity = fragment.getActivity();
        mFragment = fragment;

        mCardName = cardName;
        mCardId   = cardId;

        mMetrics = new DisplayMetrics();
        // Measured once here and passed to every holder created later, so rows never query the
        // display themselves.
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TypedValue bgValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, bgValue, true);
        // The theme's colorBackground attribute resolves to a resource id, which is then turned
        // into the colour given to each new row as an opaque background.
        mBgColor = activity.getResources().getColor(bgValue.resourceId);
    }

    public int getCount() {
        return mSetsArray.size();
    }

    public SetInfo getItem(int position) {
        return mSetsArray.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        return getSetView(view, getItem(position));
    }

    private View getSetView(View view, SetInfo set) {
        CardSetViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.set_list_item, null);

            holder = new CardSetViewHolder(view, mMetrics);
            view.setTag(holder);

            // A recycled row keeps the background it was given when first inflated, so only new
            // rows need it set.
            view.setBackgroundColor(mBgColor);
        } else {
            holder = (CardSetViewHolder) view.getTag();
        }

        // Runs for new and recycled rows alike, since a recycled row still shows whatever set it
        // was last bound to.
        holder.populateSet(set, mFragment, mCardName, mCardId);

        return view;
    }
    
}
