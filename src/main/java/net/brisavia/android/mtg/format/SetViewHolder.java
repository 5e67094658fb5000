package net.brisavia.android.mtg.format;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.brisavia.android.mtg.R;
import net.brisavia.android.mtg.search.card.SetInfo;
import net.brisavia.android.mtg.search.tasks.GetSetImageTask;

/**
 * Row of a set list: set name and set symbol.
 */
public class SetViewHolder {

	private TextView mName;
	private ImageView mImage;
	private DisplayMetrics mMetrics;
	/** Set whose symbol was last requested, so a failed download is not retried on every refresh. */
	private String mRequestedSet;

	public SetViewHolder(View row, DisplayMetrics metrics) {
		mName = (TextView) row.findViewById(R.id.set_name);
		mImage = (ImageView) row.findViewById(R.id.set_image);
		mMetrics = metrics;
	}

	/**
	 * A missing symbol is downloaded; the listener is told when it is stored.
	 */
	public void populateSet(SetInfo set, Activity activity, GetSetImageTask.SetImageTaskListener listener) {
		mName.setText(set.getName());
		Bitmap image = GetSetImageTask.getFromDisk(set);
		if (image == null) {
			mImage.setVisibility(View.INVISIBLE);
			if (!set.getName().equals(mRequestedSet)) {
				mRequestedSet = set.getName();
				GetSetImageTask.getSetImage(set, listener);
			}
		} else {
			// Symbols are stored in pixels; scaled here to density-independent size.
			mImage.setImageBitmap(Bitmap.createScaledBitmap(image, (int) (image.getWidth() * mMetrics.density),
					(int) (image.getHeight() * mMetrics.density), true));
			mImage.setVisibility(View.VISIBLE);
		}
	}
}
