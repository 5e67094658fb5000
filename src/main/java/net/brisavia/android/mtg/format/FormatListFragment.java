/*
 * Lists the formats named in the available_formats string array and forwards a tap to the
 * activity's openFormatDetails. The activity calls setSelectedFormat, which may run before or
 * after onViewCreated. The chosen format id is therefore kept in the fragment until the adapter
 * exists, and the adapter then tints the matching row.
 */
package net.brisavia.android.mtg.format;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.FormatInfo;
import net.brisavia.android.mtg.utils.MtgBaseFragment;

public class FormatListFragment extends MtgBaseFragment implements AdapterView.OnItemClickListener {

    private FormatListAdapter mAdapter;
    /**
     * -1 means no format is highlighted.
     */
    private int mSelectedFormat = -1;

    public static FormatListFragment newInstance() {
        return new FormatListFragment();
    }

    @Override
    protected int getFragmentResId() {
        return R.layout.fragment_format_list;
    }

    @Override
    public String getTitle() {
        return getString(R.string.menu_formats);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView formatsList = (ListView) view.findViewById(R.id.formatslist);
        // Passes on any selection set before the view existed.
        mAdapter = new FormatListAdapter(getContext(), mSelectedFormat);
        formatsList.setAdapter(mAdapter);
        formatsList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FormatInfo fi = (FormatInfo) parent.getAdapter().getItem(position);
        // Sends the format id mapped from the position, not the position itself.
        getMtgActivity().openFormatDetails(fi.getFormatId());
    }

    public void setSelectedFormat(int format) {
        mSelectedFormat = format;
        // Before onViewCreated, mAdapter is null, so the value waits in mSelectedFormat.
        if(mAdapter != null) {
            mAdapter.setSelectedFormat(format);
        }
    }

    public static class FormatListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<FormatInfo> mFormatsArray;
        private int mSelectedFormat;

        public FormatListAdapter(Context context, int selectedFormat) {
            mInflater = LayoutInflater.from(context);
            mSelectedFormat = selectedFormat;

            mFormatsArray = new ArrayList<FormatInfo>();
            String[] formats = context.getResources().getStringArray(R.array.available_formats);
            for(int i = 0; i < formats.length; i ++) {
                // Each row's format id comes from its array index, so the order of the string
                // array decides which id each name gets.
                FormatInfo fi = new FormatInfo(formats[i], FormatInfo.convertFormatFromPosition(i));
                mFormatsArray.add(fi);
            }
        }

        @Override
        public int getCount() {
            return mFormatsArray.size();
        }

        @Override
        public FormatInfo getItem(int position) {
            return mFormatsArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FormatInfo fi = getItem(position);
            View result = FormatInfo.getFormatView(mInflater, convertView, getItem(position), false);
            // The background is set on every call because a recycled convertView may still carry
            // the previous row's tint.
            applySelectionIfNeeded(result, fi);
            return result;
        }

        private void applySelectionIfNeeded(View view, FormatInfo fi) {
            // Every non-matching row is reset to transparent. The match gets a translucent
            // yellow-brown tint with alpha 50 of 255.
            if (mSelectedFormat == -1 || fi.getFormatId() != mSelectedFormat) {
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                view.setBackgroundColor(Color.argb(50, 100, 100, 0));
            }
        }

        public void setSelectedFormat(int format) {
            mSelectedFormat = format;
            // Redraws the visible rows so the tint moves to the new format.
            notifyDataSetChanged();
        }
    }
}
