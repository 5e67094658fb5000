/*
 * Collects id and label pairs in insertion order via add, keeps an optional title for the caller
 * to read, and serves each pair as a one-line text row; getItemId returns the id given to add, not
 * the position, so a click handler can act on that id.
 */
package net.brisavia.android.mtg.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a selection dialog; each row shows the label of one SelectorItem.
 */
public class SelectorMenu extends BaseAdapter {

	private Context mContext;
	private String mTitle;
	private List<SelectorItem> mItems = new ArrayList<SelectorItem>();

	public SelectorMenu(Context context) {
		mContext = context;
	}

	public void add(int id, String text) {
		mItems.add(new SelectorItem(id, text));
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_list_item_1 is a single TextView, which the cast below relies on;
			// recycled rows skip inflation.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(mItems.get(position).toString());
		return convertView;
	}
}
