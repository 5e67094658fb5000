/*
 * Feeds a list of SetInfo into a ListView, one simple_set_list_item row per set, reusing rows
 * through a SetViewHolder kept in each view's tag. Display metrics are read once from the
 * activity's window and given to each holder. The adapter is passed to each holder as the listener
 * for set image downloads, and it redraws all rows when one finishes.
 */
package net.brisavia.android.mtg.format;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;

public class SimpleSetsAdapter extends BaseAdapter implements GetSetImageTask.SetImageTaskListener {

	/**
	 * Holds the activity, inflater, metrics and set list shared by all rows.
	 */
	private SimpleSetsAdapterData data = new SimpleSetsAdapterData();

    public SimpleSetsAdapter(Activity activity, List<SetInfo> array) {
        data.mActivity = activity;
        data.mInflater = (LayoutInflater) data.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data.mMetrics = new DisplayMetrics();
        data.mActivity.getWindowManager().getDefaultDisplay().getMetrics(data.mMetrics);
        data.mSetsArray = array;
    }

    public int getCount() {
        return data.mSetsArray.size();
    }

    public Object getItem(int position) {
        return data.mSetsArray.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SetInfo item = (SetInfo) getItem(position);

        SetViewHolder holder;
        if(convertView == null) {
            convertView = data.mInflater.inflate(R.layout.simple_set_list_item, null);
            holder = new SetViewHolder(convertView, data.mMetrics);
            convertView.setTag(holder);
        } else {
            holder =  (SetViewHolder) convertView.getTag();
        }

        // Called for new and recycled rows alike, so each holder is refilled with the current
        // item.
        holder.populateSet(item, data.mActivity, this);
        return convertView;
    }

    @Override
    public void onDownloadSetImageCompleted(Bitmap image, String setName) {
        // The image and set name are not used here; the whole list is redrawn instead.
        notifyDataSetChanged();
    }
}
