/*
 * Backs a list view with the contents of one directory, read once in the constructor. Unless the
 * directory is the external storage root, its parent folder comes first, followed by
 * subdirectories and then plain files. Each of those groups is sorted by File's natural ordering.
 * getView labels the parent entry "Up" and picks a folder, deck or text icon per row. The list is
 * never refreshed; the fragment builds a new adapter for each directory visited.
 */
package net.brisavia.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brisavia.android.mtg.R;

public class FileSystemAdapter extends BaseAdapter {

	private List<File> mItems;
	private LayoutInflater mInflater;
	private Drawable mDirDrawable;
	private Drawable mDeckDrawable;
	private Drawable mDefaultDrawable;
	private File mDir;
	/**
	 * True when mDir is the external storage root. In that case no parent entry is added and
	 * position 0 is an ordinary item.
	 */
	private boolean mIsRoot;

	public FileSystemAdapter(Context context, File dir) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Bounds are set here because setCompoundDrawables, unlike its intrinsic-bounds variant,
		// draws each drawable with its existing bounds.
		mDirDrawable = context.getResources()
				.getDrawable(R.drawable.directory_icon);
		mDirDrawable.setBounds(0, 0, mDirDrawable.getIntrinsicWidth(),
				mDirDrawable.getIntrinsicHeight());
		mDeckDrawable = context.getResources()
				.getDrawable(R.drawable.deck_icon);
		mDeckDrawable.setBounds(0, 0, mDeckDrawable.getIntrinsicWidth(),
				mDeckDrawable.getIntrinsicHeight());
		mDefaultDrawable = context.getResources().getDrawable(
				R.drawable.text_icon);
		mDefaultDrawable.setBounds(0, 0, mDefaultDrawable.getIntrinsicWidth(),
				mDefaultDrawable.getIntrinsicHeight());
		mDir = dir;
		mItems = new ArrayList<File>();

		// listFiles returns null when the path is not a readable directory. The list then stays
		// empty and mIsRoot stays false.
		File[] files = mDir.listFiles();
		if (files == null) {
			Toast.makeText(context, context.getText(R.string.sdcard_error),
					Toast.LENGTH_LONG).show();
		} else {
			File sdCard = Environment.getExternalStorageDirectory();
			// Absolute path strings are compared, so the same folder reached by another spelling
			// does not count as root.
			if (mDir.getAbsolutePath().equals(sdCard.getAbsolutePath())) {
				mIsRoot = true;
			} else {
				mItems.add(mDir.getParentFile());
				mIsRoot = false;
			}
			List<File> directories = new ArrayList<File>();
			List<File> plainFiles = new ArrayList<File>();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					directories.add(files[i]);
				} else {
					plainFiles.add(files[i]);
				}
			}
			// File ordering compares pathnames, which on Android is case-sensitive, so "Zeta"
			// sorts before "alpha".
			Collections.sort(directories);
			Collections.sort(plainFiles);
			mItems.addAll(directories);
			mItems.addAll(plainFiles);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public File getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1,
					null);
		}
		TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
		textView.setCompoundDrawablePadding(10);
		File file = getItem(position);
		// The text icon is set first so recycled rows are reset. Files without a ".dec" extension,
		// including names with no dot, keep it.
		textView.setCompoundDrawables(mDefaultDrawable, null, null, null);
		if (file.isDirectory()) {
			textView.setCompoundDrawables(mDirDrawable, null, null, null);
		} else {
			String name = file.getName();
			// The extension starts at the last dot: "a.dec" and "a.b.dec" both get the deck icon.
			int idx = name.lastIndexOf('.');
			if (idx != -1) {
			    if (name.substring(idx).equals(".dec")) {
				textView.setCompoundDrawables(mDeckDrawable, null, null, null);
			    }
			}
		}
		// Outside the root, position 0 holds the parent folder, so it shows "Up" instead of that
		// folder's name.
		if (position == 0 && !mIsRoot) {
			textView.setText("Up");
		} else {
			textView.setText(file.getName());
		}

		return convertView;
	}
}
